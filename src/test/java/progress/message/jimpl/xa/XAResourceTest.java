/*
 * Drives the XA resource of an XA topic session directly, without a transaction manager. Work
 * published or received through the session's topic session belongs to the branch whose Xid was
 * passed to start, and end, prepare, commit and rollback settle it. A separate non-transacted
 * session on the same connection watches or publishes to show when branch work becomes visible.
 * Each test gets a fresh broker and connection, started in setup.
 */
package progress.message.jimpl.xa;

import static org.junit.Assert.*;

import javax.jms.TextMessage;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.jms.XATopicConnection;
import javax.jms.XATopicSession;
import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import progress.message.broker.Broker;
import progress.message.jclient.xa.XATopicConnectionFactory;
import progress.message.xa.XidImpl;

public class XAResourceTest
{
    private Broker broker;
    private XATopicConnection connection;
    private XATopicSession xaSession;
    private javax.transaction.xa.XAResource resource;
    private TopicSession work;
    private TopicSession plain;
    private javax.jms.Topic topic;

    @Before
    public void start() throws Exception
    {
        broker = new Broker(0);
        connection = new XATopicConnectionFactory(broker.getURL()).createXATopicConnection();
        connection.start();
        xaSession = connection.createXATopicSession();
        resource = xaSession.getXAResource();
        // work is the session whose sends and receives join the active branch; plain is outside XA
        // and acts as watcher or publisher.
        work = xaSession.getTopicSession();
        plain = connection.createTopicSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
        topic = plain.createTopic("xa");
    }

    @After
    public void stop() throws Exception
    {
        connection.close();
        broker.stop();
    }

    /**
     * Builds an Xid that differs only in the single byte n; tests pass new objects for the same n
     * and expect the resource to treat them as one branch.
     */
    private static Xid xid(int n)
    {
        return new XidImpl(7, new byte[] {(byte) n}, new byte[] {1});
    }

    @Test
    public void branchesCommitAndRollBackTheirWork() throws Exception
    {
        TopicSubscriber watcher = plain.createSubscriber(topic);
        // TMNOFLAGS starts a new branch, and the publish that follows belongs to it until end is
        // called.
        resource.start(xid(1), javax.transaction.xa.XAResource.TMNOFLAGS);
        work.createPublisher(topic).publish(work.createTextMessage("committed"));
        resource.end(xid(1), javax.transaction.xa.XAResource.TMSUCCESS);
        assertEquals(javax.transaction.xa.XAResource.XA_OK, resource.prepare(xid(1)));
        assertNull("held until the commit", watcher.receive(300));
        // A scan with both start and end flags returns all prepared but unsettled branches in one
        // call, here only xid(1).
        assertEquals(1, resource.recover(javax.transaction.xa.XAResource.TMSTARTRSCAN
            | javax.transaction.xa.XAResource.TMENDRSCAN).length);
        // false requests a two-phase commit, matching the prepare above; only after this does
        // watcher get the message.
        resource.commit(xid(1), false);
        assertEquals("committed", ((TextMessage) watcher.receive(2000)).getText());

        resource.start(xid(2), javax.transaction.xa.XAResource.TMNOFLAGS);
        work.createPublisher(topic).publish(work.createTextMessage("rolled back"));
        resource.end(xid(2), javax.transaction.xa.XAResource.TMSUCCESS);
        resource.rollback(xid(2));
        assertNull(watcher.receive(300));

        // A branch with no work returns XA_RDONLY from prepare instead of XA_OK, so there is
        // nothing left to commit.
        resource.start(xid(3), javax.transaction.xa.XAResource.TMNOFLAGS);
        resource.end(xid(3), javax.transaction.xa.XAResource.TMSUCCESS);
        assertEquals("a branch that did nothing", XAException.XA_RDONLY, resource.prepare(xid(3)));
    }

    /**
     * A message received inside a branch that is rolled back goes back to the subscriber, flagged
     * redelivered, and is delivered only one further time.
     */
    @Test
    public void aReceiveInARolledBackBranchComesAgain() throws Exception
    {
        TopicSubscriber subscriber = work.createSubscriber(topic);
        plain.createPublisher(topic).publish(plain.createTextMessage("once"));
        resource.start(xid(4), javax.transaction.xa.XAResource.TMNOFLAGS);
        assertEquals("once", ((TextMessage) subscriber.receive(2000)).getText());
        resource.end(xid(4), javax.transaction.xa.XAResource.TMSUCCESS);
        resource.rollback(xid(4));
        // Received outside any branch, after the rollback.
        javax.jms.Message again = subscriber.receive(2000);
        assertEquals("once", ((TextMessage) again).getText());
        assertTrue(again.getJMSRedelivered());
        assertNull("it comes once again, not twice", subscriber.receive(300));
    }

    @Test
    public void unknownAndDuplicateXidsAreRefused() throws Exception
    {
        try
        {
            // true requests a one-phase commit; an Xid that was never started is unknown to the
            // resource, so it reports XAER_NOTA.
            resource.commit(xid(9), true);
            fail("an Xid that was never started");
        }
        catch (XAException e)
        {
            assertEquals(XAException.XAER_NOTA, e.errorCode);
        }
        resource.start(xid(5), javax.transaction.xa.XAResource.TMNOFLAGS);
        resource.end(xid(5), javax.transaction.xa.XAResource.TMSUCCESS);
        try
        {
            // xid(5) has ended but has not been committed or rolled back, so starting it again
            // with TMNOFLAGS is refused as a duplicate.
            resource.start(xid(5), javax.transaction.xa.XAResource.TMNOFLAGS);
            fail("an Xid started twice");
        }
        catch (XAException e)
        {
            assertEquals(XAException.XAER_DUPID, e.errorCode);
        }
    }
}
