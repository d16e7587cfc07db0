/*
 * Supplies four keyed messages, each wrapped in a TranslatableString, through getContents to the
 * ProgressResources base. prAccessor loads this class by name and asks it for a key, and it echoes
 * the key back when the lookup fails.
 */
package progress.message.net.http.client.tunnel;

import java.util.Locale;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

public class prBundle extends ProgressResources {
    double version = 1.0;
    Locale locale;
    
    static final Object[][] contents = {
        {"STR001", new TranslatableString( "Invalid broker response.", "HttpClientSocket", 76.0, "", true)} ,
        {"STR002", new TranslatableString( "Location already set!", "HttpClientSocket", 52.0, "", true)} ,
        {"STR003", new TranslatableString( "Socket has been closed", "HttpClientSocket", 71.0, "", true)} ,
	{"STR004", new TranslatableString( "Already connected!", "HttpClientSocket", 30.0, "", true)}
    };
    
    
    /**
     * Returns the shared static array itself, so a change made through it reaches every instance.
     */
    public Object[][] getContents() {
        return contents;
    }
}
