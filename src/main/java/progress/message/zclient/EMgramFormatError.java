package progress.message.zclient;

// A frame read from the broker does not follow the frame format.
public class EMgramFormatError extends Exception
{
    public EMgramFormatError(String message)
    {
        super(message);
    }
}
