package progress.message.net.http.client.tunnel;

import java.util.ResourceBundle;

import progress.message.resources.ProgressResources;

/**
 * Loads the message bundle once. When the bundle cannot be obtained, each key is returned
 * unchanged.
 */
public class prAccessor {
    static ProgressResources resource = null;
    static boolean resourceMissing = false;
        
    public static ProgressResources getResource(String classname) {
        Object bundle;
        try {
            bundle = ResourceBundle.getBundle(classname);
        } catch (Throwable e){
            // Fall back to instantiating the bundle class directly
            try {
                bundle = Class.forName(classname).newInstance();
            } catch (Exception e2){
                // give up
                bundle = null;
                // Once set, this flag is never cleared, so every later getString returns its key
                // without another load attempt.
                resourceMissing = true;
            }
        }
        
        return (ProgressResources) bundle;
    }
    
    public static final String getString( String key ) {
        
        // In case we've previously failed, just echo right away
        // (No point trying over and over again...
        if (resourceMissing)
            return key;
        
        // If this is the first time we've been accessed, get
        // the resource object from the right class 
        if (resource == null) {            
            resource  = getResource("progress.message.net.http.client.tunnel.prBundle");
            if (resourceMissing)
                return key;
        } 
        
        // At this point, we better have a resource object
        // But it may be a null one
        try {
            // Any exception here, including one from a null resource, falls back to returning the
            // key.
            return resource.getTranString(key);
        } catch (Exception e) {
            return key;
        }
    }
}
