package progress.message.net.ssl;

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
	 * Returns a <code>ProgressResources</code> object.  It first
	 * tries to load it as a resource bundle.  If that fails, then it
	 * tries to instantiate the class with the same name; if both
	 * operations fail, it returns <code>null</code>.
	 *
	 * @param name Either the name of the class or the base name of the
	 *	resource bundle
	**/
	public static ProgressResources getResource(String name)
	{
		Object obj = null;
		try
		{
			obj = ResourceBundle.getBundle(name);
		}
		catch(Throwable tValue)
		{
			try
			{
				obj = Class.forName(name).newInstance();
			}
			catch(Exception t1)
			{
				unavailable = true;
			}
		}
		return (ProgressResources)obj;
	}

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

		if (bundle == null)
		{
			bundle = getResource("progress.message.net.ssl.prBundle");
			if (unavailable)
			{
				return key;
			}
		}
		String val = null;
		try
		{
			val = bundle.getTranString(key);
		}
		catch(Exception e)
		{
			val = key;
		}
		return val;
	}
}
