package com.bradetec.security.ssl;

import java.applet.Applet;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Provides common API for properties, cipher suites
 * 
 */
public final class SSLUtil {

    /**
     * Gets and returns value of processed properties
     * 
     * @param properties
     *                  the parameter specifying properties <code>null</code> ,
     *                  <code>Hashtable</code> , <code>HashMap</code> , or
     *                  <code>Applet</code> object
     * @param key
     *                  property name
     * @param defaultValue
     *                  property default value
     * @return String value
     */
    public static String getProperty(Object properties, String key,
            String defaultValue) {
        // Lookup order is the given map or applet, then the system property, then defaultValue. A
        // SecurityException from the system lookup counts as "not found".
        String value = null;
        if (properties == null) {
            try {
                value = System.getProperty(key, defaultValue);
            } catch (SecurityException e) {
            }
        } else {
            // Any other container type is not read, so only the system property and the default
            // apply.
            if (properties instanceof Hashtable) {
                // A non-String value stored under key fails this cast with ClassCastException.
                value = (String) ((Hashtable) properties).get(key);
            } else if (properties instanceof HashMap) {
                value = (String) ((HashMap) properties).get(key);
            } else if (properties instanceof Applet) {
                value = ((Applet) properties).getParameter(key);
            }

            // The system property is consulted only when the container has no value for key.
            if (value == null) {
                try {
                    value = System.getProperty(key);
                } catch (SecurityException e) {
                }
            }
        }

        if (value == null) {
            value = defaultValue;
        }

        return value;
    }

    /**
     * Gets and returns value of processed properties
     * 
     * @param properties
     *                  the parameter specifying properties <code>null</code>,
     *                  <code>Hashtable</code>, <code>HashMap</code>, or
     *                  <code>Applet</code> object
     * @param key
     *                  property name
     * @param defaultValue
     *                  property default value
     * @return Boolean value
     */
    public static Boolean getBooleanProperty(Object properties, String key,
            Boolean defaultValue) {
        // Only a trimmed, case-insensitive "true" string or a Boolean object sets a value. Any
        // other string, including "false", is treated as absent. For example, a map value "false"
        // with system property "true" gives TRUE.
        Boolean value = null;
        if (properties == null) {
            try {
                String strValue = System.getProperty(key);
                if (strValue != null
                        && strValue.trim().equalsIgnoreCase("true")) {
                    value = Boolean.TRUE;
                }
            } catch (SecurityException e) {
            }
        } else {
            if (properties instanceof Hashtable) {
                Object oValue = ((Hashtable) properties).get(key);
                if (oValue != null) {
                    if (oValue instanceof String) {
                        String strValue = (String) oValue;
                        if (strValue != null
                                && strValue.trim().equalsIgnoreCase("true")) {
                            value = Boolean.TRUE;
                        }
                    } else if (oValue instanceof Boolean) {
                        value = (Boolean) oValue;
                    }
                }
            } else if (properties instanceof HashMap) {
                Object oValue = ((HashMap) properties).get(key);
                if (oValue != null) {
                    if (oValue instanceof String) {
                        String strValue = (String) oValue;
                        if (strValue != null
                                && strValue.trim().equalsIgnoreCase("true")) {
                            value = Boolean.TRUE;
                        }
                    } else if (oValue instanceof Boolean) {
                        value = (Boolean) oValue;
                    }
                }
            } else if (properties instanceof Applet) {
                Object oValue = ((Applet) properties).getParameter(key);
                if (oValue != null) {
                    if (oValue instanceof String) {
                        String strValue = (String) oValue;
                        if (strValue != null
                                && strValue.trim().equalsIgnoreCase("true")) {
                            value = Boolean.TRUE;
                        }
                    } else if (oValue instanceof Boolean) {
                        value = (Boolean) oValue;
                    }
                }
            }
            // Falls back to the system property only when the container gave neither "true" nor a
            // Boolean.
            if (value == null) {
                try {
                    String strValue = System.getProperty(key);
                    if (strValue != null
                            && strValue.trim().equalsIgnoreCase("true")) {
                        value = Boolean.TRUE;
                    }
                } catch (SecurityException e) {
                }
            }
        }
        // Also reached when the system lookup throws SecurityException.
        if (value == null) {
            value = defaultValue;
        }
        return value;
    }

    /**
     * Parses cipher suite string and returns <code>Vector</code> of suites
     * 
     * @param suiteStr
     *                  string that contains comma separated list of suites
     * 
     * @return <code>Vector</code> object
     */
    public static Vector getCipherSuites(String suiteStr) {
        // Returns null, not an empty Vector, for a null or blank string.
        Vector cipherSuites = null;
        if (suiteStr != null && suiteStr.trim().length() != 0) {
            cipherSuites = new Vector();
            StringTokenizer st = new StringTokenizer(suiteStr, ",");
            int length = st.countTokens() == 0 ? 1 : st.countTokens();
            for (int i = 0; i < length; ++i) {
                // Tokens are trimmed, so " A , B" gives ["A", "B"]. Empty tokens are dropped.
                String token = st.nextToken().trim();
                if (token.length() != 0) {
                    cipherSuites.addElement(token);
                }
            }
        }
        return cipherSuites;
    }
    
    /**
     * returns a Properties object populated with the applet parameters,
     * or null if the applet is null
     * 
     * @param applet
     * @return Properties object
     */
    public synchronized Properties getPropertiesFromParams(Applet applet) {

        if (applet == null)
            return null;

        // populate the Properties object w/the Applet parameters
        Properties prop = new Properties();

        // set the members of Properties object up
        // w/property name/property value pairs
        
        String[][] keys = applet.getParameterInfo();

        // Any exception while reading parameters returns whatever was collected up to that point.
        try {
            for (int i = 0; i < keys.length; i++) {
               String key = keys[i][0];
               String value = applet.getParameter(key);
               if (value != null) {
                   prop.put(key, value);
               }
            }
            return prop;
        } catch (Exception e) {
        }
        return prop;
    }    
}
