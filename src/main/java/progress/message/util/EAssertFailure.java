package progress.message.util;

// An internal check failed, such as an unknown type code or bad UTF data in a buffer.
public class EAssertFailure extends RuntimeException
{
  public EAssertFailure(String message)
  {
    super(message);
  }
}
