package progress.message.jimpl.aspi;

import javax.jms.ConnectionConsumer;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.ServerSession;
import javax.jms.ServerSessionPool;
import javax.jms.Topic;
import javax.jms.XAConnection;

import progress.message.jimpl.Connection;
import progress.message.jimpl.DurableSubscriber;
import progress.message.jimpl.IConnectionConsumer;
import progress.message.jimpl.IMessageSelector;
import progress.message.jimpl.JMSExceptionUtil;
import progress.message.jimpl.Message;
import progress.message.jimpl.MessageConsumer;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Session;

/** The implementation of ConnectionConsumer.
 */    
final class ConnectionConsumerImpl implements ConnectionConsumer, IConnectionConsumer
{
    /**
     * This is taken from the underlying consumer after it exists. When it is null, the handler
     * hands every message on without matching.
     */
    IMessageSelector messageSelector = null;
    
    ServerSessionPool serverSessionPool = null;

    MessageConsumer messageConsumer = null;
    Connection connection = null;

    // types of connection consumers for use when generating getRequests for queue connection consumers
    static final int TOPIC_CONSUMER   = 1;
    /**
     * Only QUEUE_CONSUMER makes the handler send a fresh get request after each delivery.
     */
    static final int DURABLE_CONSUMER = 2;
    static final int QUEUE_CONSUMER   = 3;
    
    /**
     * This stays 0 until a constructor finishes, and it is never changed afterwards.
     */
    int consumerType = 0;

    private Session session;

    private ServerSession serverSession = null;

    private IMessageHandler messageHandler;
    
    private javax.jms.Session jmsSession = null;
    
    /** Creates a non-durable ConnectionConsumer. 
     * @param c Connection
     * @param destination Destination
     * @param messageSelector
     * @param sessionPool
     * @param maxMessages
     * @exception JMSException Thrown if the ConnectionConsumer cannot be created.
     */
    ConnectionConsumerImpl(Connection c, Destination destination, 
                           String messageSelector, 
                           ServerSessionPool sessionPool, 
                           int maxMessages) 
                           throws JMSException
    {
        // Zero and negative counts are rejected before any session is touched. The count is only
        // checked.
        if(maxMessages < 1)
            throw JMSExceptionUtil.createJMSException(prAccessor.getString("INVALID_MAXMESSAGES"), null);

        if(sessionPool == null)
            throw JMSExceptionUtil.createJMSException(prAccessor.getString("INVALID_SSPOOL"), null);

        this.serverSessionPool = sessionPool;
           
    	// Consumers on the same connection share its default session. It is created once,
    	// non-transacted with AUTO_ACKNOWLEDGE, and then stored on the connection.
    	jmsSession = c.getDefaultJSession();
    	if (jmsSession == null)
    	{
			jmsSession = c.createSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE); 
			c.setDefaultJSession(jmsSession);
    	}

    	// On an XA connection the shared default session is flagged as coming from an XA session.
    	if (c instanceof XAConnection)
    	{
    		((progress.message.jimpl.Session)jmsSession).setFromXASession(true);
    	}

        // The handler must exist before the consumer so that the consumer delivers to it. The
        // marker argument is ignored.
        messageHandler = new ConsumerMessageHandler(this, null);
        
        // This cast assumes the connection's default session is a progress.message.jimpl.Session.
        messageConsumer =   ((progress.message.jimpl.Session) jmsSession).createConsumer(destination, messageSelector, messageHandler);
        
        connection = c;

        // The session and the selector come from the consumer, so they can only be read after it
        // is created.
        session = messageConsumer.getZmessageHandler().getSession();

        this.messageSelector = messageConsumer.getSelector();
        
        // Any destination that is not a Queue is treated as a topic.
        if (destination instanceof Queue)
        	consumerType = QUEUE_CONSUMER;
        else
        	consumerType = TOPIC_CONSUMER;
    }
    
    /** Creates a durable ConnectionConsumer. 
     * @param c Connection
     * @param topic Topic
     * @param subscriptionName
     * @param messageSelector
     * @param sessionPool
     * @param maxMessages
     * @exception JMSException Thrown if the ConnectionConsumer cannot be created.
     */    
    ConnectionConsumerImpl(Connection c, Topic topic, String subscriptionName, String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException
    {
        if(maxMessages < 1)
            throw JMSExceptionUtil.createJMSException(prAccessor.getString("INVALID_MAXMESSAGES"), null);

        if(sessionPool == null)
            throw JMSExceptionUtil.createJMSException(prAccessor.getString("INVALID_SSPOOL"), null);

        this.serverSessionPool = sessionPool;

        jmsSession = c.getDefaultJSession();
    	if (jmsSession == null)
    	{
			jmsSession = c.createSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE); 
			c.setDefaultJSession(jmsSession);
    	}

		if (c instanceof XAConnection)
		{
			((progress.message.jimpl.Session)jmsSession).setFromXASession(true);
		}

        messageHandler = new ConsumerMessageHandler(this, null);

        // A durable subscription uses the shared default session just like the non-durable case.
        messageConsumer = new DurableSubscriber(c, ((progress.message.jimpl.Session)jmsSession),
        											subscriptionName, topic, messageSelector, false, messageHandler);
        connection = c;

        session = messageConsumer.getZmessageHandler().getSession();

        this.messageSelector = messageConsumer.getSelector();
        
        consumerType = DURABLE_CONSUMER;
    }

	/** Returns the pool that supplies the ServerSessions. */
    public ServerSessionPool getServerSessionPool() throws JMSException
    {
        return serverSessionPool;
    }


    /** Closes a consumer.
      * @exception JMSException Thrown if the ConnectionConsumer cannot be closed.
      */
    public void close() throws JMSException
    {
        // Only the consumer is closed. The shared default session stays open for other users of
        // the connection.
        messageConsumer.close();
    }


    /** Takes an Envelope, and turns it into a read-only Message.
     * @return Message
     * @param e Envelope
     * @exception JMSException Thrown if the message cannot be construct from the Envelope.
     */
    private Message toMessage(Envelope e) throws JMSException
    {
        Message m = Message.createMessage(e);

        // The ServerSession's listener gets a message it cannot modify.
        m.setPropertiesReadOnly(true);
        m.setBodyReadOnly(true);

        return m;
    }


    /** Redelivers a message unless the consumer is closing.
     * @param e Envelope to be redelivered.
     */
    public void redeliver(Envelope e)
    {
        // Once closing has begun, the envelope is dropped rather than re-queued.
        if(!messageConsumer.isClosing())
        {
            messageConsumer.getZmessageHandler().getMessageQueue().addElement(e, messageHandler);
        }
    }


    /** Tells whether the underlying consumer is closing.
     */
    public boolean isClosing()
    {
        return messageConsumer.isClosing();
    }
    
    /** Called internally to extract the original consumer. 
     * @return MessageConsumer.
     */
    public MessageConsumer getMessageConsumer()
    {
        return messageConsumer;
    }

	/**
	 * These static accessors give ConsumerMessageHandler access to private state without widening
	 * its visibility.
	 */
	static Message messageFrom(ConnectionConsumerImpl ccImpl, Envelope e) throws JMSException
	{
		return ccImpl.toMessage(e);
	}

	static Session sessionOf(ConnectionConsumerImpl ccImpl)
	{
		return ccImpl.session;
	}
	
	/**
	 * This holds only the latest ServerSession and is overwritten for each delivered message.
	 */
	static ServerSession setServerSession(ConnectionConsumerImpl ccImpl, ServerSession ss)
	{
		return ccImpl.serverSession = ss;
	}
	
	static ServerSession serverSessionOf(ConnectionConsumerImpl ccImpl)
	{
		return ccImpl.serverSession;
	}
}
