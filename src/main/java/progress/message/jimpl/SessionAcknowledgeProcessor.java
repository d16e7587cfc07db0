/*
 * Runs on its own thread and acknowledges, one at a time, each consumer and envelope pair that
 * SessionDeliveryHelper has queued. It blocks in nextAcknowledgement until a pair is queued, then
 * acknowledges it through the consumer. A failed acknowledgement is logged as a warning and the
 * loop goes on. Interrupting the thread ends run.
 */
package progress.message.jimpl;

import javax.jms.JMSException;

import progress.message.zclient.Envelope;
import progress.message.zclient.SessionConfig;

/**
 * Acknowledges the messages a session's consumers dropped; see SessionDeliveryHelper.
 */
class SessionAcknowledgeProcessor extends Thread
{
    private final Session session;

    SessionAcknowledgeProcessor(Session session)
    {
        super("Session acknowledger");
        this.session = session;
    }

    public void run()
    {
        SessionDeliveryHelper helper = session.getDeliveryHelper();
        try
        {
            while (true)
            {
                // Blocks while the queue is empty; element 0 is the consumer and element 1 is the
                // envelope, as acknowledgeLater stores them.
                Object[] ack = helper.nextAcknowledgement();
                try
                {
                    ((MessageConsumer) ack[0]).acknowledge((Envelope) ack[1]);
                }
                catch (JMSException e)
                {
                    // Logged only, so one failure does not stop later acknowledgements.
                    SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
                }
            }
        }
        catch (InterruptedException e)
        {
        }
    }
}
