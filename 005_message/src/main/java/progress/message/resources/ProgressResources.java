package progress.message.resources;

import java.util.ListResourceBundle;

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
}
