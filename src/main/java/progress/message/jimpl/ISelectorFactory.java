/*
 * Parses selector text into IMessageSelector; DestinationUtil loads it by name.
 */
package progress.message.jimpl;

import javax.jms.JMSException;

/**
 * Parses message selectors.
 */
public interface ISelectorFactory
{
    public IMessageSelector createMessageSelector(String selector) throws JMSException;
}
