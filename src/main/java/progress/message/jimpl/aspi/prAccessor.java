package progress.message.jimpl.aspi;

import java.util.ResourceBundle;

import progress.message.resources.ProgressResources;

/** Class to provide access to this packages resource bundles, used for internationalization.
 */ 
public class prAccessor
{
    /**
     * The bundle is loaded lazily on the first getString call and then reused.
     */
    static ProgressResources resources = null;
    static boolean resourcesUnavailable = false;
    
    /**
     * @param resourceName Name of resource for which a resource bundle should be obtained.
     */
    public static ProgressResources getResource(String resourceName)
    {
        Object bundle = null;
        
        // First try to find a resource bundle with the given name
        try
        {
            bundle = ResourceBundle.getBundle(resourceName);
        }
        catch(Throwable e)
        {
            // Otherwise instantiate the resource by its full class name
            try
            {
                // Fallback: the name is treated as a class name, and the class is instantiated
                // directly.
                bundle = Class.forName(resourceName).newInstance();
            }
            catch(Exception ex)
            {
                // Once this is set, every later getString returns its tag unchanged.
                resourcesUnavailable = true;
            }            
        }

              
        return (ProgressResources)bundle;
    }
    
    public final static String getString(String tag)
    {
        // Callers still get a non-null message text: the tag itself.
        if(resourcesUnavailable)
            return tag;
        
        if(resources == null)
        {
            // need to first create an instance
            resources = getResource("progress.message.jimpl.aspi.prBundle");
            if(resourcesUnavailable)
                return tag;
        }
        
        try
        {
            return resources.getTranString(tag);
        }
        catch(Exception e)
        {
            // An unknown tag, or any lookup failure, falls back to the tag.
            return tag;
        }
    }        
}
