/*
 * Holds the texts for the error tags that prAccessor.getString looks up. prAccessor loads this
 * class by its full name, either as a resource bundle or by creating an instance, and reads the
 * tag-to-text table through getContents.
 */
package progress.message.jimpl.aspi;

import java.util.Locale;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

public class prBundle extends ProgressResources
{
    double version = 1.0;
    Locale locale;

    /**
     * The public no-argument constructor is required because prAccessor falls back to
     * Class.forName(...).newInstance().
     */
    public prBundle()
    {
    }
    
    /**
     * Each row pairs a tag passed to prAccessor.getString in this package with its
     * TranslatableString.
     */
    final static Object contents[][] =
    {
        { "INVALID_MAXMESSAGES",
            new TranslatableString("Invalid MaxMessages", 
                                    "jimpl.aspi.ConnectionConsumer", 
                                    72.0,
                                    "", true)},

		{ "NO_SESSION",
            new TranslatableString("No Session is retuned from ServerSessionPool", 
                                    "jimpl.aspi.ConnectionConsumer", 
                                    72.0,
                                    "", true)},

		{ "NOT_SAME_CONNECTION",
            new TranslatableString("The session and the connection consumer must be created from the same connection", 
                                    "jimpl.aspi.ConnectionConsumer", 
                                    72.0,
                                    "", true)},

        { "INVALID_SSPOOL",
            new TranslatableString("Invalid ServerSessionPool", 
                                    "jclient.aspi.ConnectionConsumer", 
                                    72.0,
                                    "", true)}
    };
    
    public Object[][] getContents()
    {
        // Returns the shared static array itself, so every instance serves the same rows.
        return contents;
    }
}
