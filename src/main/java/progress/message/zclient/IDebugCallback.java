package progress.message.zclient;

/**
 * Receives a debug object's diagnostic messages instead of the log. Implementations are loaded by
 * class name (see DebugState) and need a public no-argument constructor.
 */
public interface IDebugCallback
{
    public void callback(String message, int flag, Object payload);
}
