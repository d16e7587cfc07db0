package progress.message.zclient;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import progress.message.util.DebugState;

/**
 * The <tt>DebugObject</tt> class implements a facility for
 * diagnostic message output.
 *
 */
public class DebugObject
{
    /**
     * Specifies if the <tt>DebugObject</tt> should print messages or not.
     */
    protected boolean debugEnabled = false;
    /**
     * Set from DIAG_CALLBACK in initDebugState.
     */
    protected boolean callbackEnabled = false;
        
    /**
     * A name assigned to this object.
     */
    String name;

    /**
     * Specifies diagnostic capabilities for the <tt>DebugObject</tt>.
     */
    public int debugFlags = 0;

    /**
     * Created by reflection in initDebugState; while it is null, callback() falls back to debug().
     */
    private IDebugCallback debugCallback = null;

    /**
     * The date and time format used for message prefixes; each use formats with a clone of it,
     * since a format is not safe for threads.
     */
    private static DateFormat dateFormat;
    
    static {
        // In the pattern below, kk counts hours 1 to 24, so the hour after midnight prints as 24.
        dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        // The pattern applies only when the locale yields a SimpleDateFormat; otherwise the
        // locale's short style stays.
        if (dateFormat instanceof SimpleDateFormat) {
            ((SimpleDateFormat)dateFormat).applyPattern("yy/MM/dd kk:mm:ss");
        }
    }
    
    /** 
     *  Creates an instance of a <tt>DebugObject</tt>.
     * 
     * @param name A name by which the object can be identified.
     */
    public DebugObject(String name) 
    {
        this.name = name;
        // Flags are read only when global debugging is on. Otherwise debugFlags stays 0 and
        // debug(String) prints nothing.
        if (DebugState.GLOBAL_DEBUG_ON)
            initDebugState();
    }

    /**
     * Leaves name null; toString then returns an empty string.
     */
    protected DebugObject() {}
    
    /**
     * Enables or disables debug messaging for this object.
     * @param on Specifies if the <tt>DebugObject</tt> should print messages.
     */
    public void debug(boolean on)
    {
        debugEnabled = on;
    }

    /**
     *  Forces the instance to print a message
     * @param message A message to print
     */
    public void debug(String message)
    {
        debug(message, true);
    }

    /**
     * Forces the instance to print a message.
     * 
     * @param message A message to print.
     * @param printTimestamp True if the message should be prepended with a timestamp.
     */
    public void debug(String message, boolean printTimestamp)
    {
        // Output depends on debugFlags, not on debugEnabled.
        if (debugFlags > 0)
        {
        	String timestamp = "";
        	if (printTimestamp)
        	{
        		timestamp = "[" 
	                 + ((DateFormat)dateFormat.clone()).format(new Date(System.currentTimeMillis())) + "] ";
        	}
        	if (DebugState.getDebugThreadName()) 
        	{
				SessionConfig.logln(timestamp + Thread.currentThread().getName() + ": " + name + ": " + message);
        	}
        	else 
        	{
				SessionConfig.logln(timestamp + name + ": " + message);
        	}
        }
    }

    /** 
     *  Sends a diagnostic message to the callback, or prints it if no callback is set.
     * 
     * @param message A diagnostic message in String format.
     * @param flag A flag passed to the callback.
     * @param payload An object passed to the callback.
     */
    protected void callback(String message, int flag, Object payload)
    {
        if (debugCallback != null)
        {
            debugCallback.callback(message, flag, payload);
        }
        else
        {
            debug(message);
        }
    }

    public static void class_debug(String className, String message)
    {
        // This form prints only when the class's flags include DIAG_LEVEL2; the other form takes
        // the mask to test.
        if (DebugState.GLOBAL_DEBUG_ON)
            if ((DebugState.getDiagnosticFlags(className) & DebugMasks.DIAG_LEVEL2) > 0)
            {
                String timestamp =  "["
                     + ((DateFormat)dateFormat.clone()).format(new Date(System.currentTimeMillis())) + "] ";

                if (DebugState.getDebugThreadName()) 
                {
	                SessionConfig.logln(timestamp + Thread.currentThread().getName() + ": " + className + ": " + message);
                }
                else 
                {
	                SessionConfig.logln(timestamp + className + ": " + message);
                }
            }
    }

    public static void class_debug(String className, int classInstFlags, String message)
    {
        if (DebugState.GLOBAL_DEBUG_ON)
            if ((DebugState.getDiagnosticFlags(className) & classInstFlags) > 0) 
            {
                String timestamp =  "["
                    + ((DateFormat)dateFormat.clone()).format(new Date(System.currentTimeMillis())) + "] ";

                if (DebugState.getDebugThreadName()) 
                {
	                SessionConfig.logln(timestamp + Thread.currentThread().getName() + ": " + className + ": " + message);
                }
                else 
                {
	                SessionConfig.logln(timestamp + className + ": " + message);
                }
            }
    }

    /**
     *  Converts this <tt>DebugObject</tt> into a String format.
     * 
     * @return The name assigned to this <tt>DebugObject</tt>.
     */
    public String toString()
    {
        if (name == null)
        {
            return "";
        }
        return name;
    }

    /**
     * Rename this debug object.
     * 
     * @param name The new name to assign to the debug object.
     */
    public void debugName(String name)
    {
        this.name = name;
        // When global debugging is off, the flags read under the old name stay in effect.
        if (DebugState.GLOBAL_DEBUG_ON)
            initDebugState();
    }

    public boolean checkDebugFlags(int flags)
    {
        // True when any of the given bits is set.
        return(debugFlags & flags) > 0;
    }

    /**
     * Get the debug status of this object.
     * 
     * @return The debug status as true (on) or false (off).
     */
    public boolean getDebug()
    {
    	return debugEnabled;
    }
    
    /** 
     * Reads the diagnostic settings for this object's name.
     */
    private void initDebugState()
    {
        // Cleared first so that a name without LEVEL2 leaves debugging off, and one without a
        // callback leaves none.
        debugEnabled = false;
        debugCallback = null;

        if (name != null)
        {
            debugFlags = DebugState.getDiagnosticFlags(name);
            // Expanded so that a LEVEL2 setting also passes checkDebugFlags for LEVEL1 and LEVEL0.
            debugFlags = DebugMasks.expandFlags(debugFlags);
            debugEnabled = (debugFlags & DebugMasks.DIAG_LEVEL2) > 0;
            callbackEnabled = (debugFlags & DebugMasks.DIAG_CALLBACK) > 0;
            try 
            {
               if (callbackEnabled)
               {
                   // determine callback
                   String callbackClassName = DebugState.getCallback(name);
                   // A callback class registered for the full name wins. Otherwise the system
                   // property "<first token>.debugClassName" is tried.
                   if (callbackClassName != null)
                   {
                       // The named class must implement IDebugCallback and have a public
                       // no-argument constructor.
                       debugCallback = (IDebugCallback)(Class.forName(callbackClassName)).newInstance();
                   }
                   else
                   {
                       String firstToken = DebugState.getFirstToken(name);
                       try 
                       {
                           callbackClassName = (String)System.getProperties().get(firstToken + ".debugClassName");
                           if (callbackClassName != null)
                           {
                               debugCallback = (IDebugCallback)(Class.forName(callbackClassName)).newInstance();
                           }
                       }
                       catch (SecurityException e)
                       {
                           // security, exception means no callback
                       }
                   }            
               }
            }
            catch (Exception e)
            {
               // Any failure to load the callback is only printed to standard error. The flags
               // read above stay in effect and no callback is set.
               System.err.println(e.getMessage());
            }
        }
    }
}
