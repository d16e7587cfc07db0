/*
 * Exercises the client Connection and ConnectionManager against a Broker started fresh for each
 * test and stopped after it. Hand-made servers are used where a broker must misbehave. The tests
 * cover connect and child attachment, managed connect, tunnel and reconnect, and retries while a
 * request is disabled or the broker is down. They also cover the exception each kind of refused
 * connect raises, and sync versus async pings, where silentBroker answers the connect and then
 * stays silent.
 */
package progress.message.zclient;

import static org.junit.Assert.*;

import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import progress.message.broker.Broker;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENotConnected;
import progress.message.client.EUnknownBrokerHost;
import progress.message.client.EUserAlreadyConnected;
import progress.message.msg.MgramFactory;
import progress.message.msg.v25.Mgram;

public class ConnectionTest
{
    private Broker broker;

    @Before
    public void startBroker() throws Exception
    {
        // One broker per test, so application ids used in one test cannot clash with another's.
        broker = new Broker(0);
    }

    @After
    public void stopBroker()
    {
        broker.stop();
    }

    static Connection connection(String appId) throws Exception
    {
        return new Connection(appId, null, new MessageHandler(null, true, true));
    }

    @Test
    public void connectsAttachesAChildAndDisconnects() throws Exception
    {
        Connection primary = connection("$APP$");
        assertTrue(primary.connect(broker.getURL()));
        assertTrue(primary.getClientId() > 0);
        assertEquals(broker.getURL(), primary.localURL);
        assertTrue(primary.getBrokerSessionVer() >= 23);

        Connection child = connection("$CHILD$");
        // The child attaches through the primary's existing link, passing the primary's client id.
        child.connect(primary, primary.getClientId());
        assertTrue(child.hierarchicallyConnected());
        assertEquals("a child registers under its parent's user connection",
            DirectedAddressUtil.clientIdToUid(primary.getClientId()),
            DirectedAddressUtil.clientIdToUid(child.getClientId()));
        // Same user id but a different client id: the child is a separate client under the same
        // user.
        assertTrue(child.getClientId() != primary.getClientId());

        primary.disconnect(false);
        assertFalse(primary.isConnected());
        // Dropping the primary also ends the child's hierarchical link.
        assertFalse(child.hierarchicallyConnected());
        // The child still has to be disconnected on its own; a second disconnect then raises
        // ENotConnected.
        child.disconnect(false);
        try
        {
            child.disconnect(false);
            fail("a second disconnect");
        }
        catch (ENotConnected expected)
        {
        }
    }

    @Test
    public void connectionManagerConnects() throws Exception
    {
        Connection primary = connection("$MANAGED$");
        ConnectionManager manager = new ConnectionManager(primary);
        assertTrue(manager.requestConnect(broker.getURL()));
        Connection tunnel = connection("$TUNNEL$");
        // The tunnel connection is attached through the manager and is connected once
        // requestTunnel returns.
        manager.requestTunnel(tunnel);
        assertTrue(tunnel.isConnected());
        // Disconnecting through the manager disconnects its primary connection.
        manager.requestDisconnect(false);
        assertFalse(primary.isConnected());
        assertTrue("a manager connects again after a disconnect", manager.requestConnect(broker.getURL()));
        manager.requestDisconnect(false);
    }

    @Test
    public void aManagerKeepsADisabledRequestAndTriesOnWhileTheBrokerIsDown() throws Exception
    {
        Connection disabled = connection("$DISABLED$");
        ConnectionManager manager = new ConnectionManager(disabled);
        // A 20 ms retry interval, so the 200 ms sleep spans many retry rounds.
        manager.setReconnectInterval(20);
        // The second argument makes this a disabled request: it returns false and is kept without
        // connecting.
        assertFalse(manager.requestConnect(broker.getURL(), true));
        Thread.sleep(200);
        assertFalse("a disabled request is not connected by the reconnect thread", disabled.isConnected());
        // Stops the retry thread so it does not run on after the checks.
        manager.stopReconnectThread();

        String url = broker.getURL();
        // No broker listens at url any more.
        broker.stop();
        Connection primary = connection("$DOWN$");
        manager = new ConnectionManager(primary);
        final List errorTypes = Collections.synchronizedList(new ArrayList());
        manager.setConnectionListener(new ConnectionListener()
        {
            public void connected(Connection c) {}

            public void disconnected(Connection c, String reason, int errorType)
            {
                errorTypes.add(Integer.valueOf(errorType));
            }
        }, primary);
        manager.setReconnectInterval(20);
        // Retries every 20 ms against the dead URL; the listener records the error type of any
        // disconnected notice.
        manager.requestConnect(new String[] {url}, false, false, null, null);
        Thread.sleep(200);
        assertEquals("no notice before a timeout", Collections.EMPTY_LIST, errorTypes);
        manager.stopReconnectThread();
    }

    @Test
    public void refusedConnectsRaiseTheirExceptions() throws Exception
    {
        try
        {
            // A host under .invalid never resolves, which must surface as EUnknownBrokerHost and
            // not as a network failure.
            connection("$A$").connect("tcp://no-such-host.invalid:2506");
            fail("unknown host");
        }
        catch (EUnknownBrokerHost expected)
        {
        }

        // Binds a free loopback port and closes it at once, giving a port with no listener for the
        // ENetworkFailure case.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int port = closed.getLocalPort();
        closed.close();
        try
        {
            connection("$A$").connect("tcp://127.0.0.1:" + port);
            fail("no broker listening");
        }
        catch (ENetworkFailure expected)
        {
        }

        // The first connection stays open, so the second one with the same id is refused.
        connection("durable-app").connect(broker.getURL());
        try
        {
            connection("durable-app").connect(broker.getURL());
            fail("the broker refuses an application id in use");
        }
        catch (EUserAlreadyConnected expected)
        {
        }
    }

    /**
     * A broker that answers the connect and then only records the frame types it reads.
     */
    private static List silentBroker(final ServerSocket server)
    {
        final List types = Collections.synchronizedList(new ArrayList());
        Thread t = new Thread()
        {
            public void run()
            {
                try
                {
                    Socket s = server.accept();
                    InputStream in = s.getInputStream();
                    OutputStream out = new BufferedOutputStream(s.getOutputStream());
                    MgramFactory factory = MgramFactory.getMgramFactory();
                    // Reads and discards the client's connect request before replying.
                    factory.createMgram(in);
                    // A connect reply the client accepts; after it the server never answers
                    // anything.
                    factory.buildFrame(Mgram.TYPE_CONNECT_REPLY, 0, new Object[] {"", Long.valueOf(1),
                        Integer.valueOf(27), Integer.valueOf(1), "tcp://silent"}).writeMgramToStream(out);
                    out.flush();
                    // Records each frame's type until the socket closes and createMgram throws,
                    // which ends the thread.
                    while (true)
                        types.add(Byte.valueOf(((Mgram) factory.createMgram(in)).getType()));
                }
                catch (Exception e)
                {
                }
            }
        };
        // Daemon, so a thread blocked on an unclosed socket cannot keep the JVM alive.
        t.setDaemon(true);
        t.start();
        return types;
    }

    @Test
    public void pingsFlowAndAnUnansweredSyncPingDropsTheLink() throws Exception
    {
        Connection answered = connection("$PING$");
        // A sync ping every 100 ms, about five during the 500 ms sleep, each answered by the real
        // broker.
        answered.setSyncPingInterval(100);
        answered.connect(broker.getURL());
        Thread.sleep(500);
        assertTrue("the broker answers every ping", answered.isConnected());

        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        List types = silentBroker(server);
        Connection unanswered = connection("$PING$");
        unanswered.setSyncPingInterval(100);
        unanswered.connect("tcp://127.0.0.1:" + server.getLocalPort());
        Thread.sleep(500);
        assertTrue(types.contains(Byte.valueOf(Mgram.TYPE_PING)));
        // silentBroker never answers, so the unanswered sync ping drops the link.
        assertFalse(unanswered.isConnected());
        server.close();

        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        types = silentBroker(server);
        Connection async = connection("$PING$");
        // Async pings every 50 ms need no answer, so at least two must arrive and the link must
        // stay up.
        async.setAsyncPingInterval(50);
        async.connect("tcp://127.0.0.1:" + server.getLocalPort());
        Thread.sleep(500);
        assertTrue("async pings go on unanswered", Collections.frequency(types, Byte.valueOf(Mgram.TYPE_PING)) >= 2);
        assertTrue(async.isConnected());
        // cleanUp releases the connection before the server socket is closed.
        async.cleanUp();
        server.close();
    }
}
