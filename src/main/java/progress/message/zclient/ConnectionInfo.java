/*
 * Holds one connection's frames in FIFO order until the sender's writer thread writes them. add
 * and isEmpty share the entry's lock with dispatch, which takes one frame under it and writes it
 * outside it, so a slow write does not block callers adding frames.
 */
package progress.message.zclient;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;

import progress.message.msg.IMgram;

/**
 * A connection's entry in its sender's list: the frames it has yet to write.
 */
class ConnectionInfo implements IDispatchable
{
    private final Connection connection;
    private final LinkedList pending = new LinkedList();

    ConnectionInfo(Connection connection)
    {
        this.connection = connection;
    }

    Connection getConnection()
    {
        return connection;
    }

    synchronized void add(IMgram mg)
    {
        pending.addLast(mg);
    }

    synchronized boolean isEmpty()
    {
        return pending.isEmpty();
    }

    public boolean dispatch(OutputStream out) throws IOException
    {
        IMgram mg;
        synchronized (this)
        {
            // Returns false when nothing is waiting, and true after writing exactly one frame.
            if (pending.isEmpty())
                return false;
            mg = (IMgram) pending.removeFirst();
        }
        mg.writeMgramToStream(out);
        return true;
    }
}
