/*
 * Writes a connection's queued frames to its output stream on a daemon writer thread. send appends
 * a frame to the connection entry at slot 0 of the connections list and wakes the writer. The
 * writer sleeps while running and that entry is empty, then walks the dispatch list and flushes.
 * stop clears the running flag, wakes the writer and stops the ping thread; an IOException while
 * still running reports the link lost. Static accessors expose the shared state: connections,
 * context, ping flag and keep-pinging setting.
 */
package progress.message.zclient;

import java.io.IOException;
import java.io.OutputStream;

import progress.message.msg.IMgram;
import progress.message.util.AutoVec;

/**
 * The writer of a link. Frames are queued per connection and written by its own thread, in the
 * order its dispatch list visits the connections; it also runs the link's ping thread.
 */
class ClientSender implements Runnable
{
    private final OutputStream out;
    private final AutoVec connections = new AutoVec();
    private final ClientContext context;
    private final ICDispatchList dispatchList;
    private final PingIntervalGate pingGate = new PingIntervalGate();
    private final PingThread pingThread;
    private final Thread writer;
    private volatile boolean running = true;
    private volatile boolean pingFlag = false;
    private volatile boolean keepPinging = false;

    ClientSender(Connection connection, OutputStream out, ClientListener listener)
    {
        this.out = out;
        // The one connection sits at index 0; info() reads it back from there, and the run loop
        // waits only on its queue.
        connections.setElementAt(new ConnectionInfo(connection), 0);
        context = new ClientContext(listener);
        dispatchList = new DefaultDispatchList(this, connection.getApplicationId());
        listener.start(this);
        writer = new Thread(this, "ClientSender " + connection.getApplicationId());
        // As a daemon, a writer parked in wait() does not keep the JVM alive.
        writer.setDaemon(true);
        writer.start();
        pingThread = new PingThread(this, pingGate, "Ping " + connection.getApplicationId());
    }

    private ConnectionInfo info()
    {
        return (ConnectionInfo) connections.elementAt(0);
    }

    void send(IMgram mg)
    {
        info().add(mg);
        synchronized (this)
        {
            // The notify is taken under the same monitor the writer waits on, so a waiting writer
            // wakes to the new frame.
            notifyAll();
        }
    }

    public void run()
    {
        try
        {
            while (running)
            {
                synchronized (this)
                {
                    // Rechecking running lets stop() end the wait, and the loop also covers
                    // spurious wakeups.
                    while (running && info().isEmpty())
                        wait();
                }
                IDispatchable d = dispatchList.startDispatch();
                while (d != null)
                    d = dispatchList.getNextDispatchable(d, d.dispatch(out));
                out.flush();
            }
        }
        catch (InterruptedException e)
        {
        }
        catch (IOException e)
        {
            // The failure is reported only while still running; once stop() has cleared the flag
            // it is dropped silently.
            if (running)
                info().getConnection().linkLost(e.toString());
        }
    }

    void setPingInterval(long millis, boolean keepPingingOnTimeout)
    {
        keepPinging = keepPingingOnTimeout;
        pingGate.setPingInterval(millis);
    }

    void stop()
    {
        running = false;
        synchronized (this)
        {
            notifyAll();
        }
        pingThread.stop();
    }

    static AutoVec getConnectionList(ClientSender sender)
    {
        return sender.connections;
    }

    static ClientContext getClientContext(ClientSender sender)
    {
        return sender.context;
    }

    static boolean keepPingingOnTimeout(ClientSender sender)
    {
        return sender.keepPinging;
    }

    /**
     * A ping went unanswered; the link is dropped unless anything was heard from the broker since.
     */
    static void handlePingTimeout(ClientSender sender)
    {
        // With pingFlag still false nothing came back since the ping, so the link is dropped; a
        // true flag lets it live past this timeout.
        if (!sender.pingFlag)
            sender.info().getConnection().linkLost("The broker did not answer a ping");
    }

    static void setPingFlag(ClientSender sender, boolean flag)
    {
        sender.pingFlag = flag;
    }
}
