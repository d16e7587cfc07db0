package progress.message.jimpl;

import javax.jms.JMSException;

/**
 * A parsed message selector.
 */
public interface IMessageSelector
{
    public boolean match(Message message) throws JMSException;
}
