/*
 * Builds JMS exceptions around other failures: each factory creates a JMSException or
 * JMSSecurityException with a reason and passes it to link. link records the failure both as the
 * linked exception and as the cause, then returns that same object.
 */
package progress.message.jimpl;

import javax.jms.JMSException;
import javax.jms.JMSSecurityException;

/**
 * Turns the client's failures into JMS exceptions that link them.
 */
public final class JMSExceptionUtil
{
    private JMSExceptionUtil()
    {
    }

    private static String text(Exception e)
    {
        if (e == null)
            return null;
        // A failure with no message is described by its class name, so a non-null e always yields
        // some text.
        return e.getMessage() != null ? e.getMessage() : e.getClass().getName();
    }

    static JMSException link(JMSException jmse, Exception e)
    {
        if (e != null)
        {
            jmse.setLinkedException(e);
            // initCause runs only on exceptions created just above, which have no cause yet; a
            // null e leaves both links empty.
            jmse.initCause(e);
        }
        return jmse;
    }

    public static JMSException createJMSException(Exception e)
    {
        // An existing JMSException comes back as it is instead of being wrapped a second time.
        if (e instanceof JMSException)
            return (JMSException) e;
        return link(new JMSException(text(e)), e);
    }

    public static JMSException createJMSException(String reason, Exception e)
    {
        return link(new JMSException(reason), e);
    }

    public static JMSException createJMSException(String reason, String errorCode, Exception e)
    {
        return link(new JMSException(reason, errorCode), e);
    }

    public static JMSSecurityException createJMSSecurityException(Exception e)
    {
        return (JMSSecurityException) link(new JMSSecurityException(text(e)), e);
    }

    public static JMSSecurityException createJMSSecurityException(String reason, Exception e)
    {
        return (JMSSecurityException) link(new JMSSecurityException(reason), e);
    }

    public static JMSSecurityException createJMSSecurityException(String reason, int errorCode, Exception e)
    {
        // The numeric code becomes the decimal text the constructor takes, e.g. 7 gives "7".
        return (JMSSecurityException) link(new JMSSecurityException(reason, Integer.toString(errorCode)), e);
    }
}
