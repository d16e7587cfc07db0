package progress.message.zclient;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashSet;

import progress.message.client.EAlreadyConnected;
import progress.message.client.EAnonymousConnectionDisallowed;
import progress.message.client.EBrokerRedirected;
import progress.message.client.EBrokerVersionMismatch;
import progress.message.client.EConnectionLimitExceeded;
import progress.message.client.ECredentialInUse;
import progress.message.client.EGeneralException;
import progress.message.client.EInauthenticBroker;
import progress.message.client.EInauthenticClient;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENoSubscribersFound;
import progress.message.client.ENotConnected;
import progress.message.client.EParameterIsNull;
import progress.message.client.EPasswordExpired;
import progress.message.client.ESecurityGeneralException;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.EUnknownBrokerHost;
import progress.message.client.EUnusableConnection;
import progress.message.client.EUserAlreadyConnected;

/**
 * Keeps one primary connection plus tunnel connections that ride on it. A background thread
 * re-establishes the primary and then any unconnected tunnels. Every method that touches hosts,
 * tunnels or the connection is synchronized on this object, and the thread does its work under the
 * same lock.
 */
public class ConnectionManager extends DebugThread 
{

    private String[] hosts = null;
    private boolean useSsl = false;
    private boolean compressed = false;
    int[] ports = null;
    ClientData ticket = null;

    // tunnels is indexed by the tunnel Connection itself, and value is the tunnel Connection
    private Hashtable tunnels = new Hashtable();

    // listeners is indexed by a Connection object, and value is the listener
    private Hashtable listeners = new Hashtable();

    /**
     * The primary connection given at construction; nothing replaces it.
     */
    private Connection connection = null;
    private boolean reconnecting = false;
    /**
     * The thread that runs threadMain: this one first, a new one after each stop, since a thread
     * runs only once.
     */
    private Thread runner = null;
    /**
     * Milliseconds slept before each reconnect pass, so the first retry comes about 30 seconds
     * after the thread starts.
     */
    private long reconnectInterval = 30000L;
    /**
     * Zero means retry forever; see isReconnectTimedOut.
     */
    private long reconnectTimeout = 0L;
    /**
     * Set by a disabled connect request and cleared only by enableConnect. While it is set the
     * reconnect thread skips every pass.
     */
    private boolean connectDisabled;

    public ConnectionManager(Connection con) {
        super("ConnectionManager");
        connection = con;
        connection.reconnector = this;
        connection.setDisableConnectException(true);
        connection.setFollowRedirect(true);
    }
    
    public synchronized void requestConnect(
            String[] hosts, 
            boolean useSsl, 
            boolean compressed, 
                int ports[], 
                ClientData ticket) 
            throws      
                    EAlreadyConnected,
                EUnusableConnection,
                EParameterIsNull,
                ECredentialInUse,
                EUnknownBrokerHost,
                EUserAlreadyConnected,
                EBrokerVersionMismatch,
                EInauthenticClient,
                EInauthenticBroker,
                EAnonymousConnectionDisallowed,
                EConnectionLimitExceeded,
                ENetworkFailure,
                EPasswordExpired,
                ESecurityPolicyViolation,
                ESecurityGeneralException,
                EBrokerRedirected,
                EGeneralException  {
        requestConnect(hosts,useSsl,compressed,ports,ticket,false);
    }
    
public synchronized void requestConnect(
            String[] hosts, 
            boolean useSsl, 
            boolean compressed, 
                int ports[], 
                ClientData ticket,
                boolean disable)
            throws      
                    EAlreadyConnected,
                EUnusableConnection,
                EParameterIsNull,
                ECredentialInUse,
                EUnknownBrokerHost,
                EUserAlreadyConnected,
                EBrokerVersionMismatch,
                EInauthenticClient,
                EInauthenticBroker,
                EAnonymousConnectionDisallowed,
                EConnectionLimitExceeded,
                ENetworkFailure,
                EPasswordExpired,
                ESecurityPolicyViolation,
                ESecurityGeneralException,
                EBrokerRedirected,
                EGeneralException  {
        
        // A request with disable false does not clear an earlier disable; only enableConnect does.
        if (disable) { 
            connectDisabled = true;
        }
        
        // The parameters are kept even when disabled, so the reconnect thread can later connect
        // with them.
        this.hosts = hosts;
        this.useSsl = useSsl;
        this.compressed = compressed; 
        this.ports = ports;
        this.ticket = ticket;
        
        if (!disable) {
            connection.connect(this.hosts, this.useSsl, this.compressed, this.ports, this.ticket);
            
            // Brokers reporting a session version below 23 are refused. The check runs after
            // connect() has returned, only when it connected, and the connection is not closed here.
            if (connection.isConnected() && connection.getBrokerSessionVer()  < 23) {
            	throw new EBrokerVersionMismatch(
            			progress.message.client.prAccessor.getString("VERSION_MISMATCH"),
            			connection.getBrokerSessionVer(),
            			Connection.SESSION_VERSION);
            }
            
            ConnectionListener listener = (ConnectionListener)listeners.get(connection);
            // connect() can return without being connected, so the listener hears only of an
            // established connection.
            if ((listener != null) && (connection.isConnected())) {
                listener.connected(connection);
            }
        }
        else {
            // hosts must hold at least one element here.
            connection.initCon0Data(this.hosts[0]);
        }
                    
        // The thread is started only once; later requests find reconnecting already true.
        startReconnectThread();
    }
    
    
    /**
     * Does not connect by itself; the next reconnect pass does.
     */
    public synchronized void enableConnect() {
        connectDisabled = false;
    }
    
    synchronized void startReconnectThread() {
        if (!reconnecting) {
            reconnecting = true;
            runner = getState() == State.NEW ? this : new Thread(this, getName());
            runner.start();
        }
    }
    
    /**
     * Waits at most one second for the thread to end, so it may still be running when this
     * returns.
     */
    public synchronized void stopReconnectThread() {
        reconnecting = false;
        try {
            if (runner != null) {
                runner.interrupt();
                runner.join(1000);
            }
        }
        catch (InterruptedException ie) {
        }
    }
    
    public synchronized void setConnectionListener(
            ConnectionListener listener, 
            Connection con) {
        listeners.put(con,listener);
    }

    public synchronized boolean requestConnect(String host) 
    throws      
                EAlreadyConnected,
                EUnusableConnection,
                EParameterIsNull,
                ECredentialInUse,
                EUnknownBrokerHost,
                EUserAlreadyConnected,
                EBrokerVersionMismatch,
                EInauthenticClient,
                EInauthenticBroker,
                EAnonymousConnectionDisallowed,
                EConnectionLimitExceeded,
                ENetworkFailure,
                EPasswordExpired,
                ESecurityPolicyViolation,
                ESecurityGeneralException,
                EBrokerRedirected,
                EGeneralException {
        return requestConnect(host,false);
    }
    
public synchronized boolean requestConnect(String host,boolean disable) 
    throws      
                EAlreadyConnected,
                EUnusableConnection,
                EParameterIsNull,
                ECredentialInUse,
                EUnknownBrokerHost,
                EUserAlreadyConnected,
                EBrokerVersionMismatch,
                EInauthenticClient,
                EInauthenticBroker,
                EAnonymousConnectionDisallowed,
                EConnectionLimitExceeded,
                ENetworkFailure,
                EPasswordExpired,
                ESecurityPolicyViolation,
                ESecurityGeneralException,
                EBrokerRedirected,
                EGeneralException
    {
        // SSL, compression, ports and ticket are cleared, so later reconnects use this single host
        // with those defaults. As in the other form, only enableConnect clears a disable.
        if (disable) {
            connectDisabled = true;
        }
        hosts = new String[1];
        hosts[0] = host;
        useSsl = false;
        compressed = false;
        ports = null;
        ticket = null;
        boolean success = false;
        if (!disable) {
            success = connection.connect(host);
            // The version is checked only when connect reported success.
            if (success && connection.getBrokerSessionVer()  < 23) {
            	throw new EBrokerVersionMismatch(
            			progress.message.client.prAccessor.getString("VERSION_MISMATCH"),
            			connection.getBrokerSessionVer(),
            			Connection.SESSION_VERSION);
            }
            ConnectionListener listener = (ConnectionListener)listeners.get(connection);
            if ((listener != null) && success) {
                listener.connected(connection);
            }
        }
        else {
            connection.initCon0Data(hosts[0]);
        }
        startReconnectThread();
        return success;
    }
    
    /**
     * The tunnel is registered before connecting, so a failed connect is retried by the reconnect
     * thread. Each tunnel is kept until requestTunnelClosed.
     */
    public synchronized void requestTunnel(Connection tunnelCon)
    throws EAlreadyConnected,
            EAnonymousConnectionDisallowed,
            EConnectionLimitExceeded,
            EGeneralException,
            ENetworkFailure,
            ENoSubscribersFound,
            ESecurityPolicyViolation,
            EUserAlreadyConnected {
        attachTunnel(tunnelCon);
        tunnels.put(tunnelCon,tunnelCon);
        if (connection.isConnected()) {
            try {
                // Tunnels are connected only through a connected primary and reuse the primary's
                // client id.
                tunnelCon.connect(connection, connection.getClientId());
            }
            catch (ENetworkFailure nfe) {
                // ignore and let the reconnect thread connect up the tunnel
            }
        }
        ConnectionListener listener = (ConnectionListener)listeners.get(tunnelCon);
        if ((listener != null) && (tunnelCon.isConnected())) {
            listener.connected(tunnelCon);
        }
    }

    /**
     * Connects with the caller's client id, but a later reconnect by the thread uses the primary's
     * client id instead.
     */
    public synchronized void requestTunnel(Connection tunnelCon,long clientID)
        throws EAlreadyConnected,
                EUnusableConnection,
                EParameterIsNull,
                ECredentialInUse,
                EUnknownBrokerHost,
                EUserAlreadyConnected,
                EBrokerVersionMismatch,
                EInauthenticClient,
                EInauthenticBroker,
                EAnonymousConnectionDisallowed,
                EConnectionLimitExceeded,
                ENetworkFailure,
                EPasswordExpired,
                ESecurityPolicyViolation,
                ESecurityGeneralException,
                EGeneralException {
        attachTunnel(tunnelCon);
        tunnels.put(tunnelCon,tunnelCon);
        if (connection.isConnected()) {
            try {
                tunnelCon.connect(connection,clientID);
            }
            catch (ENetworkFailure nfe) {
                // ignore and let the reconnect thread connect up the tunnel
            }
        }
        ConnectionListener listener = (ConnectionListener)listeners.get(tunnelCon);
        if ((listener != null) && (tunnelCon.isConnected())) {
            listener.connected(tunnelCon);
        }
    }

    /**
     * The tunnels, once every one of them is connected; none while any is not.
     */
    synchronized Connection[] connectedTunnels() {
        for (Enumeration e = tunnels.elements(); e.hasMoreElements();) {
            if (!((Connection)e.nextElement()).isConnected()) {
                return new Connection[0];
            }
        }
        return (Connection[])tunnels.values().toArray(new Connection[0]);
    }

    private void attachTunnel(Connection tunnelCon) {
        tunnelCon.attachToParent(connection);
    }

    public synchronized void requestSetSyncPingInterval(long interval) {
        connection.setSyncPingInterval(interval);
    }

    public synchronized void requestSetAsyncPingInterval(long interval) {
        connection.setAsyncPingInterval(interval);
    }
    
    public synchronized void requestDisconnect(boolean shutdown)
        throws ENotConnected,
                ENetworkFailure,
                ESecurityPolicyViolation,
                EGeneralException {
        // A null hosts value tells the reconnect thread not to reconnect the primary. Tunnels are
        // dropped from the table so the thread will not reconnect them either.
        hosts = null;
        tunnels.clear();
        try {
            connection.disconnect(shutdown);
            ConnectionListener listener = (ConnectionListener)listeners.get(connection);
            // A requested disconnect reaches the listener with a null reason and error type 0.
            if (listener != null) {
                // disconnected(Connection con, String reason, int errorType);
                listener.disconnected(connection, null, 0);
            }
        }
        catch (ENotConnected enc) {
            // A connection that was not connected is ignored silently; the finally block still
            // stops the thread.
            return;
        }
        finally {
            stopReconnectThread();
        }
    }
    
public synchronized void requestTunnelClosed(Connection tunnelCon,boolean shutdown)
        throws ENotConnected,
                ENetworkFailure,
                ESecurityPolicyViolation,
                EGeneralException
                {
        synchronized(this){
            // Removing the tunnel first keeps the reconnect thread from reconnecting it, even if
            // the disconnect below fails.
            tunnels.remove(tunnelCon);
        }
        try {
            tunnelCon.disconnect(shutdown);
            ConnectionListener listener = (ConnectionListener)listeners.get(tunnelCon);
            if (listener != null) {
                // disconnected(Connection con, String reason, int errorType);
                listener.disconnected(tunnelCon, null, 0);
            }
        }
        catch (ENotConnected enc) {
            // ignore
        }
    }
    
    /**
     * Told the fault-tolerant partners of the broker the primary connection reached: later
     * reconnects try the broker's own URLs and then its standby brokers', after the hosts held.
     */
    public synchronized void notifyRedundancyAssociation(String localURL, String[] localURLs, String[] standbyURLs) {
        if (hosts == null) {
            return;
        }
        LinkedHashSet all = new LinkedHashSet(Arrays.asList(hosts));
        all.addAll(Arrays.asList(localURLs));
        all.addAll(Arrays.asList(standbyURLs));
        hosts = (String[]) all.toArray(new String[0]);
    }

    public void setReconnectInterval(long interval) {
        reconnectInterval = interval;
    }
    
    public long getReconnectInterval() {
        return reconnectInterval;
    }
    
    public void setReconnectTimeout(long timeout) {
        reconnectTimeout = timeout;
    }
    
    public long getReconnectTimeout() {
        return reconnectTimeout;
    }
    
    /**
     * Test to see if a reconnect operation has timed out. A reconnect timeout of
     * 0 indicates that the reconnect should never timeout. Otherwise test against
     * the current system time.
     * @param startTime Time to test against current system time.
     * @return True if a reconnect has timed out. 
     */
    private boolean isReconnectTimedOut(long startTime) {
        // A reconnect timeout of zero (0) indicates that the reconnect attempts
        // should never fail.
        if (reconnectTimeout == 0) {
            return false;
        }
        else {
            // The comparison is strict. With startTime 1000 and a timeout of 5000, the attempt
            // times out only once the clock passes 6000.
            return ((System.currentTimeMillis() - startTime) > reconnectTimeout);
        }
    }
    
    /**
     * Each pass sleeps first, then works under the object lock.
     */
    public void threadMain() {
        long reconnectStartTime = System.currentTimeMillis();
        while (reconnecting) {
            try {
                // An interrupt ends the loop only if reconnecting was cleared; otherwise the loop
                // simply sleeps again.
                Thread.sleep(reconnectInterval);
                
                synchronized(this) {
                    // this lock is so we don't interfere with a requestTunnelClosed
                    // in the middle of the thread loop, or even with a connection in the middle
                    if (!reconnecting)
                        // we were flagged to stop in the sync block
                        break;
                    
                    // Resetting the start time keeps time spent disabled from counting toward the
                    // timeout.
                    if (connectDisabled) {
                        // skip it
                        reconnectStartTime = System.currentTimeMillis();
                        continue;
                    }
                    
                    Enumeration e = tunnels.keys();
                    
                    // if no primary connection, don't even try to connect tunnels
                    if (hosts != null && !connection.isConnected()) {  // check hosts to see if initial connection established
                        connection.connect(hosts,useSsl,compressed,ports,ticket);
                        
                        if (connection.isConnected() && connection.getBrokerSessionVer()  < 23) {
                        	throw new EBrokerVersionMismatch(
                        			progress.message.client.prAccessor.getString("VERSION_MISMATCH"),
                        			connection.getBrokerSessionVer(),
                        			Connection.SESSION_VERSION);
                        }
                        
                        ConnectionListener listener = (ConnectionListener)listeners.get(connection);
                        if ((listener != null) && (connection.isConnected())) {
                            listener.connected(connection);
                        }
                        
                    }

                    if (!connection.isConnected()) {
                        // We've tried to connect but were unsuccessful.
                        if (isReconnectTimedOut(reconnectStartTime)) {
                            // Our reconnect attempt has timed out.
                            throw new EGeneralException(
                                    -1,
                                    progress.message.client.prAccessor.getString("CONNECTION_MANAGER_TIMEOUT"));
                        }
                    }
                    else {
                        // We are now connected so reset reconnect start time.
                        reconnectStartTime = System.currentTimeMillis();
                        
                        while (e.hasMoreElements()) {
                            // All changes to tunnels are made under this same lock, so every
                            // key enumerated here still maps to a connection.
                            Connection tunnelCon = (Connection)tunnels.get(e.nextElement());
                            if (connection.isConnected() && !tunnelCon.isConnected()) {
                                // An ENetworkFailure from one tunnel ends this pass; the remaining
                                // tunnels wait for the next one.
                                tunnelCon.connect(connection, connection.getClientId());
                                if(DEBUG) debug("connected tunnel; chan= "+ tunnelCon.getChannel());
                                ConnectionListener listener = (ConnectionListener)listeners.get(tunnelCon);
                                if ((listener != null) && (tunnelCon.isConnected())) {
                                    listener.connected(tunnelCon);
                                }
                            }
                        }
                    }
                } //  close synchronized block
            } //  close try
            catch (ENetworkFailure enf) {
                // don't bubble up, carry on until we've timed out.
            }
            catch (InterruptedException ie) {
                if (!reconnecting) {
                    break; // we were told to disconnect
                }
            }
            catch (EGeneralException ege) {
                // Didn't connect inside our reconnect timeout so we'll notify the listener
                ConnectionListener listener = (ConnectionListener)listeners.get(connection);
                // reconnectStartTime is not reset after a timeout. While the primary stays down,
                // every later pass notifies the listener again with error type -1, and the loop
                // keeps running.
                if (listener != null) {
                    listener.disconnected(
                            connection, 
                            ege.toString(), 
                            -1);
                }
            }
        }
    }

}
