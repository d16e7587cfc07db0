/*
 * Builds low-level connections for a logical Connection, optionally through a sender-side local
 * message store. The constructor reads the Boolean "EnableLocalStore" entry from the properties
 * table. When it is true, the constructor loads the save-and-restore class by reflection and calls
 * its (Hashtable, Connection, String) constructor with the properties, connection and url.
 * createZConnection delegates to that store only when the caller asks for the message store and
 * the store is enabled; otherwise it builds a plain connection. setRejectionListener is likewise
 * forwarded only when the store is enabled.
 */
package progress.message.jimpl;

import java.lang.reflect.InvocationTargetException;
import java.security.Principal;
import java.util.Hashtable;

import javax.jms.JMSException;

import progress.message.client.EDefaultHandlerNotSet;
import progress.message.client.EGeneralException;
import progress.message.client.EInvalidApplicationId;
import progress.message.client.EInvalidUserId;
import progress.message.client.prAccessor;
import progress.message.jclient.RejectionListener;
import progress.message.zclient.MessageHandler;

public class ZConnectionFactory {
    static String saveAndRestoreClassName = "progress.message.sf.SaveAndRestoreSupportManager";
    Connection connection;
    boolean localStoreEnabled;
    Hashtable properties;
    IPSControl localStore;

    /**
     * Class objects for the reflective constructor lookup, filled lazily on first use and reused
     * by later factories.
     */
    static Class hashtableClass;
    static Class connectionClass;
    static Class stringClass;

    public ZConnectionFactory(Connection connection, Hashtable properties, String url) throws JMSException {
        this.connection = connection;
        this.properties = properties;

        // -- Determine whether the sender side Message Store facility is
        // -- enabled
        //
        if (properties == null) {
            localStoreEnabled = false;
        }
        else { // properties != null
            // A missing key leaves the store disabled, the same as a null properties table.
            Boolean enableLocalStore = (Boolean) this.properties.get("EnableLocalStore");
            if (enableLocalStore == null) {
                localStoreEnabled = false;
            }
            else {
                localStoreEnabled = enableLocalStore.booleanValue();
            }
        }

        if (localStoreEnabled) {
            try {
                localStore = (IPSControl) Class
                        .forName(saveAndRestoreClassName)
                        .getConstructor(
                                new Class[] { (hashtableClass == null ? (hashtableClass = loadClass("java.util.Hashtable")) : hashtableClass),
                                        (connectionClass == null ? (connectionClass = loadClass("progress.message.jclient.Connection")) : connectionClass),
                                        (stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass) }).newInstance(
                                new Object[] { this.properties, connection, url });
            }
            catch (InvocationTargetException e) {
                // The store constructor's own failure is unwrapped so the JMSException links the
                // real cause; if that cause is an Error rather than an Exception, the cast fails
                // and the wrapper itself is linked instead.
                try {
                    throw JMSExceptionUtil.createJMSException(prAccessor.getString("LOAD_CLASS_FAILED")
                            + saveAndRestoreClassName, Integer.toString(-4001), (Exception) e.getTargetException());
                }
                catch (ClassCastException notAnException) {
                    throw JMSExceptionUtil.createJMSException(prAccessor.getString("LOAD_CLASS_FAILED")
                            + saveAndRestoreClassName, Integer.toString(-4001), e);
                }
            }
            catch (Exception e) {
                // Any other reflective failure, such as a missing class, no matching constructor,
                // or failed access or instantiation, is reported with the same message and code.
                throw JMSExceptionUtil
                        .createJMSException(prAccessor.getString("LOAD_CLASS_FAILED") + saveAndRestoreClassName,
                                Integer.toString(-4001), e);
            }

        }
    }

    public progress.message.zclient.Connection createZConnection(String appId, Principal user, MessageHandler handler, boolean enableMessageStore)
            throws EGeneralException, EDefaultHandlerNotSet, EInvalidApplicationId, EInvalidUserId {
        progress.message.zclient.Connection zConn = null;

        // localStore is set whenever localStoreEnabled is true, because the constructor otherwise
        // throws, so requiring both flags keeps this call from reaching a null store.
        if (enableMessageStore && localStoreEnabled) {
            zConn = localStore.createZConnection(appId, user, handler);
        }
        else {
            zConn = new progress.message.zclient.Connection(appId, user, handler);
        }

        return zConn;
    }

    void setRejectionListener(RejectionListener listener) {
        if (localStoreEnabled) {
            localStore.setRejectionListener(listener);
        }
    }

    boolean isLocalStoreEnabled() {
        return localStoreEnabled;
    }

    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError so the call
     * can sit inside the inline caching expressions.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
