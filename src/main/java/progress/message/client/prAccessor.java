package progress.message.client;

import progress.message.resources.ProgressResources;

/** Class to provide access to this packages resource bundles, used for internationalization.
 */
public class prAccessor
{
    /**
     * An unknown tag, or a bundle that cannot be loaded, gives the tag itself.
     */
    public final static String getString(String tag)
    {
        return ProgressResources.getString("progress.message.client.prBundle", tag);
    }
}
