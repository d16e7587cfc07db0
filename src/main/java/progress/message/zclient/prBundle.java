/*
 * Supplies the zclient resource bundle that prAccessor names: a table of tags, each paired with
 * the TranslatableString of its message text, which the ProgressResources base reads through
 * getContents.
 */
package progress.message.zclient;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

/**
 * Message texts of the connection layer and the frame codecs; {0} is filled by prMessageFormat.
 */
public class prBundle extends ProgressResources
{
    /**
     * Each row is a tag and its text; a text with {0} takes one argument.
     */
    final static Object contents[][] =
    {
        { "CONNECTION_UNRESUMABLE", new TranslatableString("The connection cannot be resumed", "zclient.SynchronousAckJob", 1.0, "", true) },
        { "STR067", new TranslatableString("Invalid reply field type: {0}", "msg.v25.DefaultPayload", 1.0, "", true) },
        { "STR071", new TranslatableString("Cannot read a message of type {0}", "msg.v25.DefaultPayload", 1.0, "", true) },
        { "STR079", new TranslatableString("Invalid address format: {0}", "msg.v25.DefaultPayload", 1.0, "", true) }
    };

    public Object[][] getContents()
    {
        return contents;
    }
}
