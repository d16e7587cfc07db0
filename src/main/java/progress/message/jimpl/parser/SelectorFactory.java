/*
 * Compiles a selector string once into an Artemis BooleanExpression. It returns an
 * IMessageSelector that evaluates that expression for each message it is given. During evaluation,
 * MessageValues answers each name the expression asks for, turning JMS header fields into values
 * the expression can compare and passing other names to the message properties.
 */
package progress.message.jimpl.parser;

import javax.jms.DeliveryMode;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;

import org.apache.activemq.artemis.api.core.SimpleString;
import org.apache.activemq.artemis.selector.filter.BooleanExpression;
import org.apache.activemq.artemis.selector.filter.FilterException;
import org.apache.activemq.artemis.selector.filter.Filterable;
import org.apache.activemq.artemis.selector.impl.SelectorParser;

import progress.message.jimpl.IMessageSelector;
import progress.message.jimpl.ISelectorFactory;
import progress.message.jimpl.JMSExceptionUtil;
import progress.message.jimpl.Message;

/**
 * Parses JMS message selectors with the Artemis selector parser and matches them against the header
 * fields and properties of a message.
 */
public class SelectorFactory implements ISelectorFactory
{
    public IMessageSelector createMessageSelector(String selector) throws JMSException
    {
        final BooleanExpression expression;
        try
        {
            expression = SelectorParser.parse(selector);
        }
        catch (FilterException e)
        {
            // A selector that does not parse is reported as InvalidSelectorException, with the
            // parser's exception linked for detail.
            InvalidSelectorException ise = new InvalidSelectorException(e.getMessage());
            ise.setLinkedException(e);
            throw ise;
        }
        // The parsed expression is shared by every match call, and each call wraps the message in
        // a new MessageValues.
        return new IMessageSelector()
        {
            public boolean match(Message message) throws JMSException
            {
                try
                {
                    return expression.matches(new MessageValues(message));
                }
                catch (FilterException e)
                {
                    // An error while the expression is evaluated becomes a JMSException for the
                    // caller of match.
                    throw JMSExceptionUtil.createJMSException(e);
                }
            }
        };
    }

    /**
     * The values a selector names: a header field by its JMS name, else a property.
     */
    private static class MessageValues implements Filterable
    {
        private final Message message;

        MessageValues(Message message)
        {
            this.message = message;
        }

        public Object getProperty(SimpleString propertyName)
        {
            String name = propertyName.toString();
            try
            {
                // Delivery mode is given as a string, so a selector compares it as text, for
                // example JMSDeliveryMode = 'PERSISTENT'.
                if (name.equals("JMSDeliveryMode"))
                    return message.getJMSDeliveryMode() == DeliveryMode.PERSISTENT ? "PERSISTENT" : "NON_PERSISTENT";
                // Priority and timestamp are boxed so that numeric comparisons such as JMSPriority
                // > 4 work.
                if (name.equals("JMSPriority"))
                    return Integer.valueOf(message.getJMSPriority());
                if (name.equals("JMSMessageID"))
                    return message.getJMSMessageID();
                if (name.equals("JMSTimestamp"))
                    return Long.valueOf(message.getJMSTimestamp());
                if (name.equals("JMSCorrelationID"))
                    return message.getJMSCorrelationID();
                if (name.equals("JMSType"))
                    return message.getJMSType();
                // Any name that is not one of these header fields is looked up as a message
                // property.
                return message.getObjectProperty(name);
            }
            catch (JMSException e)
            {
                // A header or property that cannot be read counts as a missing value in the
                // expression.
                return null;
            }
        }

        public <T> T getBodyAs(Class<T> type)
        {
            // The body is not exposed, so a selector can match only on header fields and
            // properties.
            return null;
        }

        public Object getLocalConnectionId()
        {
            return null;
        }
    }
}
