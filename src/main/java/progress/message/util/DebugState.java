package progress.message.util;

/**
 * Debug switches, read from System properties:
 *   DebugState.on=true              turns diagnostics on (read once, when this class loads)
 *   DebugState.threadName=true      starts each debug line with the thread's name
 *   DebugState.flags.NAME=FLAGS     DebugMasks bits (e.g. 0x80 for DIAG_LEVEL2) for debug objects
 *                                   named NAME, or whose name starts with the token NAME
 *   DebugState.callback.NAME=CLASS  IDebugCallback class for debug objects named NAME
 */
public class DebugState
{
  public static boolean GLOBAL_DEBUG_ON = Boolean.getBoolean("DebugState.on");

  public static boolean getDebugThreadName()
  {
    return Boolean.getBoolean("DebugState.threadName");
  }

  /**
   * Flags set for the full name win over those set for its first token; 0 when none or not a
   * number.
   */
  public static int getDiagnosticFlags(String name)
  {
    String value = System.getProperty("DebugState.flags." + name.trim());
    if (value == null)
      value = System.getProperty("DebugState.flags." + getFirstToken(name));
    try
    {
      return (value == null) ? 0 : Integer.decode(value.trim()).intValue();
    }
    catch (NumberFormatException e)
    {
      return 0;
    }
  }

  public static String getCallback(String name)
  {
    return System.getProperty("DebugState.callback." + name.trim());
  }

  /**
   * The name up to its first blank: "CDefaultDispatchList 12" gives "CDefaultDispatchList".
   */
  public static String getFirstToken(String name)
  {
    String trimmed = name.trim();
    int blank = trimmed.indexOf(' ');
    return (blank < 0) ? trimmed : trimmed.substring(0, blank);
  }
}
