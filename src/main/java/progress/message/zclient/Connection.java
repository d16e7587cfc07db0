package progress.message.zclient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.OutputStream;
import java.net.UnknownHostException;
import java.security.Principal;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import progress.message.client.EAlreadyConnected;
import progress.message.client.EDefaultHandlerNotSet;
import progress.message.client.EGeneralException;
import progress.message.client.EInvalidApplicationId;
import progress.message.client.EInvalidUserId;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENotConnected;
import progress.message.client.ESecurityGeneralException;
import progress.message.client.EUnknownBrokerHost;
import progress.message.client.EUnusableConnection;
import progress.message.client.EUserAlreadyConnected;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.msg.v25.Mgram;
import progress.message.net.ProgressSocket;
import progress.message.net.ProgressSocketFactory;
import progress.message.util.ArrayUtil;
import progress.message.util.DebugState;

/**
 * One link to a broker, under an application id. A primary connection reaches the broker at a
 * URL (tcp://host:port, ssl://, http:// or https://) and gets a client id; a child connection
 * opens its own link to its parent's broker and registers under the parent's client id. When the
 * parent has a reconnector (a ConnectionManager), the child is one of its tunnels: after a lost
 * link the manager connects it again, and it registers again with the broker what it had
 * registered (subscriptions, queue receivers, started delivery).
 */
public class Connection extends DebugObject
{
    /** the protocol version of this client; ConnectionManager refuses brokers below 23 */
    public static final int SESSION_VERSION = 27;
    public static final int DEFAULT_PORT = 2506;

    /** connect reply codes: another connection holds the application id */
    public static final int ERR_APP_ID_IN_USE = 1;
    /** connect reply codes: the parent client id is not connected */
    public static final int ERR_UNKNOWN_PARENT = 2;

    /** the URL this connection reached, as the broker reports it */
    public String localURL;

    private final String appId;
    private final Principal user;
    private final MessageHandler messageHandler;
    private Connection parent = null;
    private String brokerURL = null;

    private ProgressSocket socket = null;
    private ClientSender sender = null;
    private volatile boolean connected = false;
    private long clientId = 0;
    private int brokerSessionVer = 0;
    private int channel = 0;

    private boolean disableConnectException = false;
    private boolean followRedirect = false;
    private boolean flowControlDisabled = false;
    private long syncPingInterval = 0;
    private long asyncPingInterval = 0;
    private short ackMode = 0;
    /** the manager that connects this primary link again after a loss; tunnels have their parent's */
    ConnectionManager reconnector = null;
    /** attached to its parent by the parent's reconnector, which connects it again after a loss */
    private boolean managed = false;
    /** the subscriptions and queue receivers this link registered with the broker */
    private final Vector registrations = new Vector();
    private volatile boolean deliveryStarted = false;
    private final ConnectionFailoverStateManager failoverStateManager = new ConnectionFailoverStateManager(this);
    private final ClientQopCache qopCache = new ClientQopCache();
    private final DirectedMessageHandler directedHandler = new DirectedMessageHandler();

    /** set when the link is lost; a tunnel registers again once its manager has connected them all again */
    private volatile boolean restorePending = false;

    /**
     * Registers again what the manager's lost tunnels had with the broker, once it has connected
     * all of them again: a consumer's link then delivers only when its session's link, which its
     * acknowledgements go over, is back.
     */
    private static final ConnectionListener RESTORER = new ConnectionListener()
    {
        public void connected(Connection connection)
        {
            Connection[] tunnels = connection.getReconnector().connectedTunnels();
            for (int i = 0; i < tunnels.length; i++)
            {
                if (tunnels[i].restorePending)
                {
                    tunnels[i].restorePending = false;
                    tunnels[i].restore();
                }
            }
        }

        public void disconnected(Connection connection, String reason, int errorType)
        {
        }
    };

    private final Hashtable jobs = new Hashtable();
    private long trackingNumber = 0;

    public Connection(String appId, Principal user, MessageHandler handler)
        throws EGeneralException, EDefaultHandlerNotSet, EInvalidApplicationId, EInvalidUserId
    {
        super(DebugState.GLOBAL_DEBUG_ON ? "Connection " + appId : null);
        if (appId == null || appId.length() == 0)
            throw new EInvalidApplicationId("An application id is required");
        if (user != null && (user.getName() == null || user.getName().length() == 0))
            throw new EInvalidUserId("A user needs a name");
        if (handler == null)
            throw new EDefaultHandlerNotSet("A connection needs a message handler");
        this.appId = appId;
        this.user = user;
        this.messageHandler = handler;
        handler.attach(this);
    }

    public String getApplicationId()
    {
        return appId;
    }

    public MessageHandler getMessageHandler()
    {
        return messageHandler;
    }

    /**
     * The high 32 bits number the application id under the user connection, the low 32 bits
     * number the user connection.
     */
    public long getClientId()
    {
        return clientId;
    }

    public int getChannel()
    {
        return channel;
    }

    public int getBrokerSessionVer()
    {
        return brokerSessionVer;
    }

    public boolean isConnected()
    {
        return connected;
    }

    /**
     * Connected, and so is every parent up to the primary connection.
     */
    public boolean hierarchicallyConnected()
    {
        return connected && (parent == null || parent.hierarchicallyConnected());
    }

    /**
     * Attaches this connection under a primary one, before it connects: the primary's reconnector
     * does so for its tunnels.
     */
    public void attachToParent(Connection parent)
    {
        this.parent = parent;
        managed = true;
    }

    /**
     * The manager that connects this link again after a loss, or null.
     */
    public ConnectionManager getReconnector()
    {
        return parent != null ? parent.getReconnector() : reconnector;
    }

    /**
     * Delivers received messages to this link's subscriptions.
     */
    public MessageHandler getDispatcher()
    {
        return messageHandler;
    }

    public ClientQopCache getQopCache()
    {
        return qopCache;
    }

    public ConnectionFailoverStateManager getConnectionFailoverStateManager()
    {
        return failoverStateManager;
    }

    /**
     * Records the broker to reach, without connecting.
     */
    public void initCon0Data(String host)
    {
        brokerURL = host;
    }

    public void setDisableConnectException(boolean disable)
    {
        disableConnectException = disable;
    }

    public void setFollowRedirect(boolean follow)
    {
        followRedirect = follow;
    }

    public void setFlowControlDisabled(boolean disabled)
    {
        flowControlDisabled = disabled;
    }

    /**
     * A ping each interval that must be answered within it, or the link is dropped.
     */
    public void setSyncPingInterval(long millis)
    {
        syncPingInterval = millis;
        if (sender != null)
            sender.setPingInterval(millis, false);
    }

    /**
     * A ping each interval that only keeps the link busy.
     */
    public void setAsyncPingInterval(long millis)
    {
        asyncPingInterval = millis;
        if (sender != null && syncPingInterval == 0)
            sender.setPingInterval(millis, true);
    }

    public short getAckMode()
    {
        return ackMode;
    }

    public void setAckMode(short mode)
    {
        ackMode = mode;
    }

    // --- connecting

    /**
     * Connects to the broker at the given URL. Returns false when the broker cannot be reached
     * and connect exceptions are disabled.
     */
    public boolean connect(String host) throws EGeneralException
    {
        if (connected)
            throw new EAlreadyConnected("Already connected");
        try
        {
            open(host, -1);
        }
        catch (ENetworkFailure e)
        {
            if (!disableConnectException)
                throw e;
        }
        catch (EUnknownBrokerHost e)
        {
            if (!disableConnectException)
                throw e;
        }
        return connected;
    }

    /**
     * Tries each host in turn, with its port when ports are given.
     */
    public void connect(String[] hosts, boolean useSsl, boolean compressed, int[] ports, ClientData ticket)
        throws EGeneralException
    {
        EGeneralException last = null;
        for (int i = 0; i < hosts.length && !connected; i++)
        {
            String url = hosts[i];
            if (url.indexOf("://") < 0)
                url = (useSsl ? "ssl://" : "tcp://") + url;
            if (ports != null && i < ports.length)
                url = url + ":" + ports[i];
            try
            {
                connect(url);
            }
            catch (ENetworkFailure e)
            {
                last = e;
            }
            catch (EUnknownBrokerHost e)
            {
                last = e;
            }
        }
        if (!connected && last != null)
            throw last;
    }

    /**
     * Connects as a child of the given connection, under its client id; as a tunnel of the parent's
     * reconnector when it has one.
     */
    public void connect(Connection parent, long clientId) throws EGeneralException
    {
        if (connected)
            throw new EAlreadyConnected("Already connected");
        ConnectionManager manager = parent.getReconnector();
        if (manager != null && !managed)
        {
            manager.setConnectionListener(RESTORER, this);
            manager.requestTunnel(this, clientId);
            if (!connected)
                throw new EUnusableConnection("The link to the broker could not be made");
            return;
        }
        this.parent = parent;
        if (!parent.isConnected())
            throw new EUnusableConnection("The parent connection is not connected");
        open(parent.brokerURL, clientId);
    }

    private void open(String url, long parentClientId) throws EGeneralException
    {
        int sep = url.indexOf("://");
        String scheme = sep < 0 ? "tcp" : url.substring(0, sep).toLowerCase();
        String rest = sep < 0 ? url : url.substring(sep + 3);
        int colon = rest.lastIndexOf(':');
        String host = colon < 0 ? rest : rest.substring(0, colon);
        int type = Arrays.asList(ProgressSocketFactory.SCHEMES).indexOf(scheme);
        if (type < 0)
            throw new EUnknownBrokerHost("Unknown transport in " + url);
        ProgressSocket s = null;
        try
        {
            int port = colon < 0 ? DEFAULT_PORT : Integer.parseInt(rest.substring(colon + 1));
            s = ProgressSocketFactory.getFactory(type).createProgressSocket(user, host, port, null);
            s.startTransportHandshake();
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = new BufferedOutputStream(s.getOutputStream());

            Mgram request = MgramFactory.getMgramFactory().buildFrame(Mgram.TYPE_CONNECT, SESSION_VERSION,
                new Object[] {appId, user == null ? "" : user.getName(), Long.valueOf(parentClientId)});
            request.writeMgramToStream(out);
            out.flush();
            Mgram reply = (Mgram) MgramFactory.getMgramFactory().createMgram(in);
            // directed messages ahead of the reply, the link's QoP cache, are taken before it is up
            while (reply.getType() == Mgram.TYPE_DATA)
            {
                directedHandler.handleMessage(messageHandler.getSession(), new Envelope(reply, true, this,
                    messageHandler));
                reply = (Mgram) MgramFactory.getMgramFactory().createMgram(in);
            }
            if (reply.getType() != Mgram.TYPE_CONNECT_REPLY)
                throw new ENetworkFailure(-1, "Unexpected answer to a connect: frame type " + reply.getType());
            ObjectInput body = reply.getPayloadInputStreamHandle();
            int err = body.readInt();
            String message = body.readUTF();
            if (err != 0)
            {
                s.close();
                throw refusal(err, message);
            }
            clientId = body.readLong();
            brokerSessionVer = body.readInt();
            channel = body.readInt();
            localURL = body.readUTF();
            brokerURL = url;
            socket = s;
            connected = true;
            sender = new ClientSender(this, out, new ClientListener(this, in));
            if (syncPingInterval > 0)
                sender.setPingInterval(syncPingInterval, false);
            else if (asyncPingInterval > 0)
                sender.setPingInterval(asyncPingInterval, true);
            if (debugEnabled)
                debug("connected to " + url + " as " + clientId);
        }
        catch (UnknownHostException e)
        {
            throw new EUnknownBrokerHost(host);
        }
        catch (NumberFormatException e)
        {
            throw new EUnknownBrokerHost("Bad port in " + url);
        }
        catch (IOException e)
        {
            closeQuietly(s);
            throw new ENetworkFailure(-1, "Cannot reach " + url + ": " + e);
        }
        catch (EMgramFormatError e)
        {
            closeQuietly(s);
            throw new ENetworkFailure(-1, "Bad answer from " + url + ": " + e.getMessage());
        }
    }

    private static EGeneralException refusal(int err, String message)
    {
        switch (err)
        {
            case ERR_APP_ID_IN_USE:
                return new EUserAlreadyConnected(message);
            case ERR_UNKNOWN_PARENT:
                return new EUnusableConnection(message);
            default:
                return new EGeneralException(err, message);
        }
    }

    private static void closeQuietly(ProgressSocket s)
    {
        try
        {
            if (s != null)
                s.close();
        }
        catch (IOException e) {}
    }

    /**
     * Ends the link after the broker has taken everything sent before.
     */
    public void disconnect(boolean shutdown) throws EGeneralException
    {
        if (!connected)
        {
            cleanUp();
            throw new ENotConnected();
        }
        try
        {
            request(new Mgram(Mgram.TYPE_DISCONNECT));
        }
        finally
        {
            cleanUp();
        }
    }

    /**
     * Drops the link without asking the broker, for good: a tunnel leaves its reconnector. Throws
     * nothing.
     */
    public void cleanUp()
    {
        drop();
        ConnectionManager manager = managed ? getReconnector() : null;
        managed = false;
        try
        {
            if (manager != null)
                manager.requestTunnelClosed(this, false);
        }
        catch (EGeneralException e) {}
    }

    private void drop()
    {
        ClientSender s;
        synchronized (this)
        {
            connected = false;
            s = sender;
            sender = null;
        }
        closeQuietly(socket);
        if (s != null)
            s.stop();
        failJobs();
        messageHandler.stop();
    }

    /**
     * Called by the link's threads when the link ends; a reconnector, if there is one, connects it
     * again.
     */
    void linkLost(String reason)
    {
        if (!connected)
            return;
        restorePending = true;
        drop();
        if (debugEnabled)
            debug("link lost: " + reason);
    }

    /**
     * Registers again with the broker what this link had registered before it was lost. A failure
     * is only logged: the link is lost again, and its next reconnect registers again.
     */
    private void restore()
    {
        try
        {
            for (Enumeration e = ((Vector) registrations.clone()).elements(); e.hasMoreElements();)
                ((Subscription) e.nextElement()).register();
            if (deliveryStarted)
                startDelivery();
        }
        catch (EGeneralException e)
        {
            SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
        }
    }

    Subscription register(Subscription subscription) throws EGeneralException
    {
        subscription.register();
        registrations.addElement(subscription);
        return subscription;
    }

    void unregister(Subscription subscription)
    {
        registrations.removeElement(subscription);
    }

    private void failJobs()
    {
        Hashtable pending;
        synchronized (jobs)
        {
            pending = (Hashtable) jobs.clone();
            jobs.clear();
        }
        for (Enumeration e = pending.elements(); e.hasMoreElements();)
            ((Job) e.nextElement()).finish(-5, null);
    }

    // --- requests

    public synchronized long genPubTrackingNum()
    {
        return ++trackingNumber;
    }

    public void addJob(long tracking, Job job)
    {
        jobs.put(Long.valueOf(tracking), job);
    }

    public void removeJob(long tracking)
    {
        jobs.remove(Long.valueOf(tracking));
    }

    /**
     * Queues a frame for the link, protected where the QoP cache says so. Overridden, with
     * request, by the links of the local store.
     */
    protected void send(IMgram mg) throws EGeneralException
    {
        ClientSender s = sender;
        if (s == null)
            throw new ENotConnected();
        s.send(mg instanceof Mgram ? protect((Mgram) mg) : mg);
    }

    /**
     * Sends a request and waits for the broker's answer; a refusal comes back as the exception of
     * its status.
     */
    protected IMgram request(Mgram mg) throws EGeneralException
    {
        long tracking = genPubTrackingNum();
        mg.setTrackingNumber(tracking);
        SynchronousAckJob job = new SynchronousAckJob(MgramFactory.getMgramFactory().buildAck(tracking, clientId, 0),
            null);
        addJob(tracking, job);
        try
        {
            send(mg);
            job.join();
        }
        finally
        {
            removeJob(tracking);
        }
        return job.getReply();
    }

    /**
     * Protects a message to a destination the QoP cache names, or each one an operation frame
     * carries; a frame that is secure already stays as it is.
     */
    private Mgram protect(Mgram mg) throws ESecurityGeneralException
    {
        if (mg.getType() == Mgram.TYPE_OPERATION && mg.getOperationHandle().getMgramList() != null)
        {
            for (Iterator it = mg.getOperationHandle().getMgramList().iterator(); it.hasNext();)
                protect((Mgram) it.next());
        }
        else if (mg.getType() == Mgram.TYPE_DATA && !mg.isSecure() && mg.getSubject() != null)
        {
            MessageProtection protection = qopCache.getProtection(mg.getSubject());
            if (protection != null)
                protection.protect(mg);
        }
        return mg;
    }

    /**
     * Sends a control request with its operation code and arguments, and waits for the answer.
     */
    IMgram control(int op, Object[] args) throws EGeneralException
    {
        try
        {
            return request(MgramFactory.getMgramFactory().buildFrame(Mgram.TYPE_CONTROL, op, args));
        }
        catch (IOException e)
        {
            throw new ENetworkFailure(-1, e.toString());
        }
    }

    /**
     * The broker delivers to this link from now on.
     */
    public void startDelivery() throws EGeneralException
    {
        control(MgramFactory.OP_START_DELIVERY, new Object[0]);
        deliveryStarted = true;
    }

    /**
     * The broker holds what it has for this link until delivery starts again.
     */
    public void stopDelivery() throws EGeneralException
    {
        control(MgramFactory.OP_STOP_DELIVERY, new Object[0]);
        deliveryStarted = false;
    }

    /**
     * The subscriptions of this connection's application id whose subject matches the pattern
     * ("#" for all).
     */
    public Subscription[] getSubscriptions(String pattern) throws EGeneralException
    {
        return new Session(this, false).getSubscriptions(pattern);
    }

    /**
     * Handles a frame the link's reader took from the broker.
     */
    void handleFrame(Mgram mg)
    {
        switch (mg.getType())
        {
            case Mgram.TYPE_ACK:
                finishJob(mg.getAckHandle().getTrackingNumber(), mg.getAckHandle().getErr(), mg);
                break;
            case Mgram.TYPE_CONTROL_REPLY:
                finishJob(mg.getTrackingNumber(), 0, mg);
                break;
            case Mgram.TYPE_PING_REPLY:
                finishJob(ArrayUtil.readLong(mg.getBody(), 0), 0, mg);
                break;
            case Mgram.TYPE_PING:
                try
                {
                    send(MgramFactory.getMgramFactory().buildPingReply(mg));
                }
                catch (EGeneralException e) {}
                break;
            case Mgram.TYPE_DATA:
                if (mg.isSecure() && !decrypt(mg))
                    break;
                Envelope envelope = new Envelope(mg, true, this, messageHandler);
                if (isDirectedHere(mg))
                {
                    messageHandler.getMessageQueue().addElement(envelope, directedHandler);
                    break;
                }
                if (mg.getDestinationAddressFormat() == 1)
                    delivered(mg.getSubject());
                messageHandler.deliver(envelope);
                break;
            case Mgram.TYPE_DISCONNECT:
                linkLost("The broker closed the link");
                break;
            default:
                if (debugEnabled)
                    debug("ignored a frame of type " + mg.getType());
        }
    }

    /**
     * Decrypts a secure frame with this link's protection; one that cannot be is dropped.
     */
    private boolean decrypt(Mgram mg)
    {
        IMessageProtection protection = qopCache.getProtection();
        try
        {
            if (protection == null)
                throw new ESecurityGeneralException("No protection for a secure frame");
            mg.decryptWithMessageKey(protection);
            return true;
        }
        catch (ESecurityGeneralException e)
        {
            SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
            return false;
        }
    }

    /**
     * Whether a frame has a directed address (DirectedAddressUtil) of this link's client id, of any
     * kind.
     */
    private boolean isDirectedHere(Mgram mg)
    {
        byte[] addr = mg.getDestinationAddress();
        if (mg.getDestinationAddressFormat() != 3 || addr == null || addr.length < 30)
            return false;
        byte[] own = DirectedAddressUtil.directedAddr(clientId, ArrayUtil.readInt(addr, 10), null);
        return Arrays.equals(Arrays.copyOfRange(own, 2, 30), Arrays.copyOfRange(addr, 2, 30));
    }

    /**
     * A queue receiver of this link got one of the messages it asked for.
     */
    private void delivered(String queue)
    {
        for (Enumeration e = ((Vector) registrations.clone()).elements(); e.hasMoreElements();)
        {
            Subscription s = (Subscription) e.nextElement();
            if (s.isQueueReceiver() && s.getSubject().equals(queue))
            {
                s.grant(-1);
                return;
            }
        }
    }

    private void finishJob(long tracking, int status, IMgram reply)
    {
        Job job = (Job) jobs.remove(Long.valueOf(tracking));
        if (job != null)
            job.finish(status, reply);
    }
}
