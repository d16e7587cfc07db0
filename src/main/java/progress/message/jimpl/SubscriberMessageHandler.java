package progress.message.jimpl;

import javax.jms.JMSException;

import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.SessionConfig;

/**
 * Takes what a subscriber's (or queue receiver's) link delivers: a message the subscriber does not want (its own with
 * no-local, or one its selector refuses) is acknowledged on the session's acknowledger, the others
 * go to the subscriber's received queue, read only.
 */
class SubscriberMessageHandler implements IMessageHandler
{
    private final MessageConsumer subscriber;

    SubscriberMessageHandler(MessageConsumer subscriber, AccessMarker marker)
    {
        this.subscriber = subscriber;
    }

    public void handleMessage(progress.message.zclient.Session zSession, Envelope envelope)
    {
        try
        {
            Message m = Message.createMessage(envelope);
            m.setPropertiesReadOnly(true);
            m.setBodyReadOnly(true);
            boolean own = (int) envelope.getSenderClientId() == (int) subscriber.zConnection.getClientId();
            boolean noLocal = subscriber instanceof TopicSubscriber ? ((TopicSubscriber) subscriber).noLocal
                : subscriber instanceof DurableSubscriber && ((DurableSubscriber) subscriber).isNoLocal();
            if ((noLocal && own)
                || (subscriber.messageSelector != null && !subscriber.messageSelector.match(m)))
            {
                SessionDeliveryHelper helper = subscriber.session.getDeliveryHelper();
                if (helper != null)
                    helper.acknowledgeLater(subscriber, envelope);
                return;
            }
            subscriber.received(m);
        }
        catch (JMSException e)
        {
            SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
        }
    }
}
