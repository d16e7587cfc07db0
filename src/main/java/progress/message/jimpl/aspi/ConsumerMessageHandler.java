package progress.message.jimpl.aspi;

import javax.jms.JMSException;

import progress.message.client.EGeneralException;
import progress.message.jimpl.JMSExceptionUtil;
import progress.message.jimpl.Message;
import progress.message.jimpl.MessageConsumer;
import progress.message.jimpl.QueueReceiver;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Session;

/** IMessageHandler that hands the messages of a ConnectionConsumer to ServerSessions.
 */
class ConsumerMessageHandler implements IMessageHandler
{
    private final ConnectionConsumerImpl connectionConsumer;

    private ConsumerMessageHandler(ConnectionConsumerImpl ccImpl)
    {
        connectionConsumer = ccImpl;
    }

    /**
     * The only way in from outside the class. A null marker is accepted.
     */
    ConsumerMessageHandler(ConnectionConsumerImpl ccImpl, AccessMarker marker)
    {
        this(ccImpl);
    }

    /**Message handler method called by the Session's messageQueue.
     *
     * For ConnectionConsumer, we do the following:
     * 
     *   1) Turn the Envelope into a message.
     *   2) Check if the MessageSelector is a match. If not, the message is
     *      acknowledged and released.
     *   3) Call getServerSession() from our ServerSessionPool, to create/get a
     *      ServerSession.
     *   4) Call getSession() from the ServerSession. If null or a closing Session
     *      is returned, the message is released.
     *   5) If a Session is returned, it must have been created from the Connection
     *      that this ConnectionConsumer is a part of. If it has not, the message
     *      is released.
     *   6) Set ServerSession of the Session.
     *   7) Enqueue our message.
     *   8) Call start() on the ServerSession.
     *
     * @param zSession Session (where the message came from).
     * @param envelope Envelope
     */
    public void handleMessage(Session zSession, Envelope envelope)
    {
        // set when delivery failed and the message has to be released
        boolean releaseMsg = false;

        try
        {
            // Conversion comes before the closing check, so a conversion failure still releases
            // the envelope through the catch blocks.
            Message m = ConnectionConsumerImpl.messageFrom(connectionConsumer, envelope);
   
            // check if connection has been closed
            if(connectionConsumer.isClosing() || connectionConsumer.connection.isClosing())
            {
                // Release the message and return
                connectionConsumer.messageConsumer.release(envelope);
                // The envelope was already released here and releaseMsg is still false, so finally
                // does not release it a second time.
                return;
            }

            // if has MessageSelector
            if(connectionConsumer.messageSelector != null)
            {
                // check if match, otherwise return
            	if(!connectionConsumer.messageSelector.match(m))
            	{
                    // call ack to remove stores
                    try
                    {
                    	// A non-matching message is acknowledged so it is removed from the stores
                    	// rather than redelivered. A failure here is printed, and finally then
                    	// releases the message.
                    	connectionConsumer.messageConsumer.acknowledge(envelope, ConnectionConsumerImpl.sessionOf(connectionConsumer));

                        // remove the message from this client session
                        connectionConsumer.messageConsumer.release(envelope);                    	
                    }
                    catch(Exception e)
                    {
                        // not acknowledged, so the message has to be released
                        releaseMsg = true;
                        e.printStackTrace();
                    }
                    return; // did not match
            	}
            }
            
            // create a ServerSession
            ConnectionConsumerImpl.setServerSession(connectionConsumer, connectionConsumer.getServerSessionPool().getServerSession());
            
            // This stays null when the pool returns no ServerSession, so both cases go to the
            // release path below.
            progress.message.jimpl.Session jSession = null;

            // call getSession()
            if(ConnectionConsumerImpl.serverSessionOf(connectionConsumer) != null)
                jSession = (progress.message.jimpl.Session)ConnectionConsumerImpl.serverSessionOf(connectionConsumer).getSession();

            if( (jSession == null) || (ConnectionConsumerImpl.serverSessionOf(connectionConsumer) == null) )
                // for some reason, the application server did not allow us a Session,
                // or an application might have called closed on the ServerSession
                // in such a case, we must release our message
            {
        		releaseMsg = true;
        		// releaseMsg is set before each throw, so finally releases the envelope exactly
        		// once.
        		throw JMSExceptionUtil.createJMSException(prAccessor.getString("NO_SESSION"), null);
            }
            else if(jSession.isClosing())
            {
        		releaseMsg = true;
        		throw new JMSException(prAccessor.getString("NO_SESSION"));
            }
            else if(jSession.getJconnection() != connectionConsumer.connection)
            {
        		releaseMsg = true;
        		// A Session from another connection would acknowledge through the wrong
        		// connection, so the message is released.
        		throw JMSExceptionUtil.createJMSException(prAccessor.getString("NOT_SAME_CONNECTION"), null);
            }
            else
            {
                // have a Session

                // make a clone of our top message consumer
                MessageConsumer mc = (MessageConsumer)connectionConsumer.messageConsumer.clone();

                // tie the message to this connection consumer, the Session from
                // the ServerSession and the cloned consumer
                m.setConnectionConsumer(connectionConsumer, jSession, mc);

                // tell session to just enqueue the message
                jSession.loadMsgFromCC(m);

				// bind the clone to the new Session
                mc.bindSession(jSession);

                // The ServerSession is attached only after the message is loaded and the clone is
                // bound, so start() sees a complete Session.
                jSession.setServerSession(ConnectionConsumerImpl.serverSessionOf(connectionConsumer));

                // call start(), or alert internal DeliveryThread
                if(jSession.getUseInternalThreadForCCDelivery()) 
                {
					// The Session's own delivery thread replaces ServerSession.start(). Only one
					// of the two runs per message.
					jSession.startDeliveryThread();
				}
				else ConnectionConsumerImpl.serverSessionOf(connectionConsumer).start();

                // Only queue consumers pull messages. Topic and durable consumers get no new get
                // request here.
                if (connectionConsumer.consumerType == ConnectionConsumerImpl.QUEUE_CONSUMER) // we are a queue consumer
                {
                	// decrement the outstanding counts & send a new getRequest
                	// for a queue connection consumer with getQueueSize() messages
                    ((QueueReceiver)connectionConsumer.messageConsumer).decrementOutstandingRequested();

                	// Each request asks for as many messages as the handler's queue size. That
                	// happens after one outstanding request is counted off.
                	int messagesToGetCount = connectionConsumer.messageConsumer.getZmessageHandler().getQueueSize();
                    ((QueueReceiver)connectionConsumer.messageConsumer).makeGetRequest(messagesToGetCount);
                }
                // otherwise we are a topic/durable connection consumer
            }
        }
        catch(JMSException e)
        {
    		// delivery failed, so we need to release our message
    		releaseMsg = true;
    		// Errors during close are expected, so stack traces are printed only while the
    		// consumer is still open.
    		if(!connectionConsumer.isClosing())
        		e.printStackTrace();
    	}
    	catch(EGeneralException e)
        {
    		// delivery failed, so we need to release our message
    		releaseMsg = true;
    		if(!connectionConsumer.isClosing())
        		e.printStackTrace();
    	}
    	catch(Exception e)
        {
    		// delivery failed, so we need to release our message
    		releaseMsg = true;
    		if(!connectionConsumer.isClosing())
        		e.printStackTrace();
    	}
        finally
        {
            // This is the single release point for every failure after conversion. Successful
            // deliveries leave the envelope with the Session.
            if(releaseMsg)
                connectionConsumer.messageConsumer.release(envelope);
        }        
    }
}
