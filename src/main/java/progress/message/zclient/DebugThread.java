package progress.message.zclient;

import progress.message.util.DebugState;

/**
 * A named thread that runs threadMain and can print debug lines under its name.
 */
public abstract class DebugThread extends Thread
{
    /**
     * Set when diagnostics are on and the thread's name has DIAG_LEVEL2 among its flags.
     */
    protected boolean DEBUG = false;

    public DebugThread(String name)
    {
        super(name);
        if (DebugState.GLOBAL_DEBUG_ON)
            DEBUG = (DebugState.getDiagnosticFlags(name) & DebugMasks.DIAG_LEVEL2) > 0;
    }

    public void debug(String message)
    {
        SessionConfig.logln(getName() + ": " + message);
    }

    public void run()
    {
        threadMain();
    }

    public abstract void threadMain();
}
