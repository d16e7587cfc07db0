package progress.message.zclient;

import java.io.PrintStream;

import progress.message.util.DebugState;

/**
 * Settings of the client library, and its log, which is standard error.
 */
public class SessionConfig
{
    /**
     * Turns on extra warnings; set when diagnostics are on (see DebugState).
     */
    public static boolean DEBUG = DebugState.GLOBAL_DEBUG_ON;

    /**
     * True only inside a broker, where frame bodies may carry serialized Java objects.
     */
    public static boolean IN_BROKER = false;

    public static boolean TCP_NODELAY = true;

    public static final String UNKNOWN_CODE = "Unknown status code";
    public static final String ERRMSG_TXN_ACC_VIOL = "Transaction access violation";
    public static final String ERRMSG_TXN_SEQ_ERR = "Transaction sequence error";

    private static final int LEVEL_WARNING = 2;
    private static final int LEVEL_INFO = 3;

    public static PrintStream getLog()
    {
        return System.err;
    }

    public static void logln(String message)
    {
        getLog().println(message);
    }

    public static int getLevelWarning()
    {
        return LEVEL_WARNING;
    }

    public static int getLevelInfo()
    {
        return LEVEL_INFO;
    }

    public static void logMessage(String message, int level)
    {
        logln(levelPrefix(level) + message);
    }

    public static void logMessage(String message, Throwable t, int level)
    {
        logMessage(message, level);
        t.printStackTrace(getLog());
    }

    public static void logMessage(Throwable t, int level)
    {
        getLog().print(levelPrefix(level));
        t.printStackTrace(getLog());
    }

    private static String levelPrefix(int level)
    {
        return (level == LEVEL_WARNING) ? "WARNING: " : "INFO: ";
    }

    /**
     * Subjects of the given kind of per-user destination start with this prefix, for example
     * "$ISYS.USERS.TemporaryTopics.".
     */
    public static String getDirectedSubjectPrefix(String kind)
    {
        return "$ISYS.USERS." + kind + ".";
    }

    /**
     * The application id under which a durable subscription is kept: "clientId:name", or in its
     * alternate form "name:clientId".
     */
    public static String createDurableAppid(String clientId, String name, boolean alternate)
    {
        return alternate ? name + ":" + clientId : clientId + ":" + name;
    }
}
