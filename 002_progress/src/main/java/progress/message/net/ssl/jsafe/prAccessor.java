package progress.message.net.ssl.jsafe;

import java.util.ResourceBundle;

import progress.message.resources.ProgressResources;

///////////////////////////////////////////////////////////////////////////////
// Class name:  prAccessor
//
/**
 * Resource bundle helper with default values
 *
 **/
public class 	prAccessor
{
	/** <code>ProgressResources</code> object containing the bundles **/
	static ProgressResources bundle = null;

	/** boolean set to true if bundle cannot be accessed **/
	static boolean unavailable = false;

	/**
	 * Returns a <code>String</code> object from the resource bundle based
	 * on the key passed as a parameter.  This method returns the key
	 * passed if it can't find its associated value in the resource bundle.
	 *
	 * @param key The key to be searched in the resource bundle.
	**/
	public static final String getString(String key)
	{
		if (unavailable)
		{
			return key;
		}

		try
		{
			if (bundle == null)
			{
				bundle = (ProgressResources) ResourceBundle.getBundle("progress.message.net.ssl.jsafe.prBundle");
			}
			return bundle.getTranString(key);
		}
		catch(Exception e)
		{
			unavailable = bundle == null;
			return key;
		}
	}
}
