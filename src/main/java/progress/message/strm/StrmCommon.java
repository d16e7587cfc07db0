package progress.message.strm;

/**
 * Settings shared by the stream segment versions.
 */
public class StrmCommon
{
    /**
     * The low four bits of the flags give the crc type: 1 is CRC-16, any other value none.
     */
    public static int getCRCType(byte crcFlags)
    {
        return crcFlags & 0x0F;
    }
}
