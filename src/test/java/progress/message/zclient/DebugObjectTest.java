/*
 * Checks that DebugObject.debug writes "<name>: <text>" to System.err only while
 * DebugState.GLOBAL_DEBUG_ON is set and a DebugState.flags property matches the object's name.
 * restore puts back the error stream, the global switch and the property after each test, because
 * all three are process-wide.
 */
package progress.message.zclient;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;

import progress.message.util.DebugState;

public class DebugObjectTest
{
    /**
     * JUnit makes a new instance for each test, so these fields hold the values from before that
     * test changed them.
     */
    private final PrintStream savedErr = System.err;
    private final boolean savedOn = DebugState.GLOBAL_DEBUG_ON;

    @After
    public void restore()
    {
        System.setErr(savedErr);
        DebugState.GLOBAL_DEBUG_ON = savedOn;
        System.clearProperty("DebugState.flags.TestDebug");
    }

    private static String output(String name)
    {
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // Autoflush makes sure the debug text has reached the buffer before toString reads it.
        System.setErr(new PrintStream(err, true));
        new DebugObject(name) {}.debug("hello");
        return err.toString();
    }

    @Test
    public void debugStateSwitchesOutputOn()
    {
        System.setProperty("DebugState.flags.TestDebug", "0x80");
        DebugState.GLOBAL_DEBUG_ON = false;
        assertEquals("", output("TestDebug 1"));

        DebugState.GLOBAL_DEBUG_ON = true;
        assertTrue(output("TestDebug 1").trim().endsWith("TestDebug 1: hello"));
        // The same switches are on, but no flag property matches "OtherDebug", so nothing is
        // printed.
        assertEquals("", output("OtherDebug 1"));
    }
}
