package progress.message.resources;

import java.util.ListResourceBundle;
import java.util.ResourceBundle;

/**
 * Base of the packages' message bundles: each subclass lists key and TranslatableString pairs.
 */
public abstract class ProgressResources extends ListResourceBundle
{
    /**
     * Returns the text stored under the key; throws MissingResourceException for an unknown key.
     */
    public String getTranString(String key)
    {
        return getObject(key).toString();
    }

    /**
     * The text of a key in the named bundle; the key itself when the bundle or the key is missing.
     */
    public static String getString(String bundleName, String key)
    {
        try
        {
            return ((ProgressResources) ResourceBundle.getBundle(bundleName)).getTranString(key);
        }
        catch (RuntimeException e)
        {
            return key;
        }
    }
}
