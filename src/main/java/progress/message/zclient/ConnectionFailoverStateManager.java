/*
 * Holds the most recent failover status for one connection. Each update call replaces it with a
 * new status object built from a notification handle, then passes the URLs to the connection's
 * reconnector. The getter returns null until the first update.
 */
package progress.message.zclient;

import progress.message.msg.IFailoverStatusNotificationHandle;
import progress.message.util.DebugState;

public class ConnectionFailoverStateManager extends DebugObject {
    private ConnectionFailoverStatus connectionFailoverStatus = null;
    private Connection               connection               = null;

    public ConnectionFailoverStateManager(Connection connection) {
        // The debug name is passed only when global debugging is on; otherwise the name is null.
        super(DebugState.GLOBAL_DEBUG_ON ? "ConnectionFailoverStateManager" : null);
        this.connection = connection;
    }

    public ConnectionFailoverStatus getConnectionFailoverStatus() {
        return connectionFailoverStatus;
    }

    public void update(IFailoverStatusNotificationHandle handle) {
        // The local URL comes from the connection, not from the handle, while the state and both
        // URL lists come from the handle.
        this.connectionFailoverStatus = new ConnectionFailoverStatus(
            handle.getState(), 
            this.connection.localURL, 
            handle.getLocalURLs(), 
            handle.getStandbyURLs());

        // The URLs are read back from the new status object, so the reconnector receives the same
        // values that the getter now returns.
        connection.getReconnector().notifyRedundancyAssociation(connectionFailoverStatus.getLocalURL(),
                                                             connectionFailoverStatus.getLocalURLs(),
                                                             connectionFailoverStatus.getStandbyURLs());
    }
}
