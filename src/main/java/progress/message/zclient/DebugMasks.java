/*
 * Defines diagnostic category flags, each a distinct bit, so a flag set combines them with OR and
 * tests them with AND; expandFlags widens a set so that a higher debug level also turns on the
 * lower ones.
 */
package progress.message.zclient;

public class DebugMasks
{
    public static final int DIAG_MGRAM = 1;
    public static final int DIAG_STATS = 2;
    public static final int DIAG_IDLE_TIMEOUT = 4;
    
    public  static final int DIAG_PTP_FLOW_CTRL_OPS = 0x00000008;
    public  static final int DIAG_PTP_GLOBAL_ROUTING_OPS = 0x00000010;

    public  static final int    DIAG_LEVEL0        = 0x00000020;   
    public  static final int    DIAG_LEVEL1        = 0x00000040;
    public  static final int    DIAG_LEVEL2        = 0x00000080;            
            
    public  static final int    DIAG_ACK = 0x00000100;
    public  static final int    DIAG_THREADS = 0x00000200;

    public  static final int    DIAG_CALLBACK      = 0x00000400;            
    public  static final int    DIAG_TXN = 0x00000800;
    public  static final int    DIAG_RECOVERY = 0x00001000;
    /**
     * Unlike the other flags, this one is not final.
     */
    public  static int DIAG_MSG_HIST = 0x00002000;
    
    // higher debug levels imply the lower ones
    protected static int expandFlags(int debugFlags)
    {
        
        // LEVEL2 is checked before LEVEL1 so that it reaches LEVEL0 too: 0x80 becomes 0xC0 here
        // and 0xE0 after the next check.
        if ( (debugFlags & DIAG_LEVEL2) > 0)
        {
            debugFlags |= DIAG_LEVEL1;
        }
                
        if ( (debugFlags & DIAG_LEVEL1) > 0 )
        {
            debugFlags |= DIAG_LEVEL0;
        }

        if ( (debugFlags & DIAG_LEVEL1) > 0)
        {
            debugFlags |= DIAG_LEVEL0;
        }

        if ( (debugFlags & DIAG_CALLBACK) > 0)
        {
            debugFlags |= DIAG_CALLBACK;
        }
        
        return debugFlags;
    }
}
