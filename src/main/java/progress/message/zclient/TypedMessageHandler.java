package progress.message.zclient;

import java.io.IOException;
import java.io.ObjectInput;

import progress.message.msg.MgramFactory;

/**
 * Takes the typed directed messages the broker sends a connection: the notice of its fault-tolerant
 * state (MgramFactory.TYPED_FAILOVER_STATUS) goes to the connection's failover state manager, which
 * tells the connection's reconnector.
 */
class TypedMessageHandler implements IMessageHandler
{
    public void handleMessage(Session session, Envelope envelope)
    {
        Connection con = session == null ? null : session.getConnection();
        if (con == null || con.getReconnector() == null)
            return;
        try
        {
            ObjectInput in = envelope.getMgramV25().getPayloadInputStreamHandle();
            if (in.readInt() == MgramFactory.TYPED_FAILOVER_STATUS)
                con.getConnectionFailoverStateManager().update(MgramFactory.getMgramFactory().readFailoverStatus(in));
        }
        catch (IOException e)
        {
            SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
        }
    }
}
