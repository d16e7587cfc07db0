package progress.message.jimpl;

import java.util.Enumeration;
import java.util.Vector;

import javax.jms.ConnectionMetaData;
import javax.jms.JMSException;

/**
 * The ConnectionMetaData object lets the client query the provider about the
 * properties of a JMS Connection.
 */
class ConnectionMetaDataImpl implements ConnectionMetaData {
    /**
     * Get the JMS version
     * 
     * @exception JMSException
     *                if JMS provider fails to get the version due to some
     *                internal error.
     */
    public java.lang.String getJMSVersion() throws javax.jms.JMSException {
        // This value must stay consistent with getJMSMajorVersion (1) and getJMSMinorVersion (1).
        return "1.1";
    }

    /**
     * Get the JMS major version
     * 
     * @exception JMSException
     *                if JMS provider fails to get the version due to some
     *                internal error.
     * @return the JMS major version.
     */
    public int getJMSMajorVersion() throws javax.jms.JMSException {
        return 1;
    }

    /**
     * Get the JMS minor version
     * 
     * @exception JMSException
     *                if JMS provider fails to get the version due to some
     *                internal error.
     * @return the JMS minor version.
     */
    public int getJMSMinorVersion() throws javax.jms.JMSException {
        return 1;
    }

    /**
     * Get the JMS provider name
     * 
     * @exception JMSException
     *                if JMS provider fails to get the name due to some internal
     *                error.
     * @return the JMS provider name.
     */
    public java.lang.String getJMSProviderName() throws javax.jms.JMSException {
        // The name is a fixed string, not read from configuration.
        return "SonicMQ";
    }

    /**
     * Get the JMS provider version
     * 
     * @exception JMSException
     *                if JMS provider fails to get the version due to some
     *                internal error.
     */
    public java.lang.String getProviderVersion() throws javax.jms.JMSException {
        // This value must stay consistent with getProviderMajorVersion (6) and
        // getProviderMinorVersion (1), which return its leading parts.
        return "6.1.399";
    }

    /**
     * Get the JMS provider major version
     * 
     * @exception JMSException
     *                if JMS provider fails to get the version due to some
     *                internal error.
     * @return the JMS provider major version.
     */
    public int getProviderMajorVersion() throws javax.jms.JMSException {
        return 6;
    }

    /**
     * Get the JMS provider minor version
     * 
     * @exception JMSException
     *                if JMS provider fails to get the version due to some
     *                internal error.
     * @return the JMS provider minor version.
     */
    public int getProviderMinorVersion() throws javax.jms.JMSException {
        return 1;
    }

    /**
     * Get an enumeration of JMSX property names.
     * 
     * @return an enumeration of all the names of JMSX properties.
     * 
     * @exception JMSException
     *                if JMS provider fails to get the property names due to
     *                some internal error.
     */
    public Enumeration getJMSXPropertyNames() throws javax.jms.JMSException {
        // Only these two JMSX properties are advertised. A new Vector is built on each call, so
        // separate enumerations never share state.
        Vector v = new Vector();
        v.addElement("JMSXGroupID");
        v.addElement("JMSXGroupSeq");
        return v.elements();
    }
}
