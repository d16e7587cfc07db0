/*
 * Stand-in for the message broker the client library connects to, which this project does not
 * hold. A small broker kept in memory that speaks the project's own frames (progress.message.msg):
 * it accepts links, gives client ids, answers pings, routes published messages to matching
 * subscriptions, tracks acknowledgements of guaranteed deliveries, keeps durable subscriptions and
 * local transactions. Run it with: java progress.message.broker.Broker -tcp <port>
 */
package progress.message.broker;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import progress.message.msg.v25.Mgram;
import progress.message.net.ProgressServerSocket;
import progress.message.net.ProgressSocket;
import progress.message.net.ProgressSocketFactory;
import progress.message.zclient.Connection;
import progress.message.zclient.SubjectUtil;

public class Broker
{
    private final ProgressServerSocket server;
    private final String url;
    private volatile boolean running = true;

    private int nextUid = 0;
    private long nextTracking = 0;
    private long nextSubscription = 0;
    private int nextTid = 0;
    private int nextChannel = 0;

    /** connected links by client id */
    final Hashtable links = new Hashtable();
    /** every subscription, durable ones included while their link is away */
    final List subscriptions = new ArrayList();
    /** the messages each queue holds, by queue name */
    final Hashtable queues = new Hashtable();
    /** open transactions by id */
    final Hashtable transactions = new Hashtable();

    public Broker(int port) throws IOException
    {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server = ProgressSocketFactory.getFactory(ProgressSocketFactory.TCP)
            .createProgressServerSocket(null, port, 50, loopback);
        url = "tcp://" + loopback.getHostAddress() + ":" + server.getLocalPort();
    }

    public static void main(String[] args) throws IOException
    {
        int port = Connection.DEFAULT_PORT;
        for (int i = 0; i < args.length; i++)
        {
            if (args[i].equals("-tcp") && i + 1 < args.length)
                port = Integer.parseInt(args[++i]);
            else
            {
                System.err.println("usage: Broker [-tcp port]");
                System.exit(2);
            }
        }
        Broker broker = new Broker(port);
        System.out.println("Broker listening on " + broker.getURL());
        broker.run();
    }

    public String getURL()
    {
        return url;
    }

    /**
     * Accepts links on a daemon thread.
     */
    public Broker start()
    {
        Thread t = new Thread(new Runnable()
        {
            public void run()
            {
                Broker.this.run();
            }
        }, "Broker acceptor");
        t.setDaemon(true);
        t.start();
        return this;
    }

    void run()
    {
        while (running)
        {
            try
            {
                ProgressSocket socket = server.accept();
                new Link(this, socket).start();
            }
            catch (IOException e)
            {
                if (running)
                    System.err.println("Broker: accept failed: " + e);
            }
        }
    }

    /**
     * Stops accepting and ends every link.
     */
    public void stop()
    {
        running = false;
        try
        {
            server.close();
        }
        catch (IOException e) {}
        List all;
        synchronized (this)
        {
            all = new ArrayList(links.values());
        }
        for (Iterator it = all.iterator(); it.hasNext();)
            ((Link) it.next()).close();
    }

    synchronized int newUid()
    {
        return ++nextUid;
    }

    synchronized int newChannel()
    {
        return ++nextChannel;
    }

    synchronized long newTracking()
    {
        return ++nextTracking;
    }

    synchronized long newSubscriptionId()
    {
        return ++nextSubscription;
    }

    synchronized int newTid()
    {
        int tid = ++nextTid;
        transactions.put(Integer.valueOf(tid), new LinkedList());
        return tid;
    }

    /**
     * Whether a link with this application id is connected. Application ids that start with '$'
     * may be used by any number of links.
     */
    synchronized boolean appIdInUse(String appId)
    {
        if (appId.startsWith("$"))
            return false;
        for (Iterator it = links.values().iterator(); it.hasNext();)
        {
            if (((Link) it.next()).appId.equals(appId))
                return true;
        }
        return false;
    }

    /**
     * Routes a published frame to every subscription its subject matches, or keeps it with its
     * transaction until that is committed.
     */
    synchronized void publish(Mgram mg)
    {
        if (mg.hasTxn())
        {
            LinkedList work = (LinkedList) transactions.get(Integer.valueOf(mg.getTxnId()));
            if (work != null)
            {
                work.add(mg);
                return;
            }
        }
        if (mg.getDestinationAddressFormat() == 1)
        {
            queue(mg.getSubject()).add(mg.protectedClone());
            dispatch(mg.getSubject());
            return;
        }
        String topic = SubjectUtil.getSubjectTopic(mg.getSubject());
        for (Iterator it = new ArrayList(subscriptions).iterator(); it.hasNext();)
        {
            Subscription sub = (Subscription) it.next();
            if (sub.queue == null && SubjectUtil.matches(sub.subject, topic))
                sub.offer(mg);
        }
    }

    synchronized LinkedList queue(String name)
    {
        LinkedList q = (LinkedList) queues.get(name);
        if (q == null)
        {
            q = new LinkedList();
            queues.put(name, q);
        }
        return q;
    }

    /**
     * Hands a queue's messages to its receivers that asked for them, in turn.
     */
    synchronized void dispatch(String name)
    {
        LinkedList q = queue(name);
        boolean sent = true;
        while (!q.isEmpty() && sent)
        {
            sent = false;
            for (Iterator it = new ArrayList(subscriptions).iterator(); it.hasNext() && !q.isEmpty();)
            {
                Subscription sub = (Subscription) it.next();
                if (name.equals(sub.queue) && sub.takes())
                {
                    sub.send((Mgram) q.removeFirst());
                    sent = true;
                }
            }
        }
    }

    /**
     * A subscription acknowledges the delivery with this tracking number, now or when its
     * transaction commits.
     */
    synchronized void acknowledge(long clientId, long tracking, int tid)
    {
        Subscription sub = findDelivery(clientId, tracking);
        if (sub == null)
            return;
        if (tid != 0)
        {
            LinkedList work = (LinkedList) transactions.get(Integer.valueOf(tid));
            if (work != null)
            {
                work.add(new Object[] {sub, Long.valueOf(tracking)});
                return;
            }
        }
        sub.acknowledged(tracking);
    }

    private Subscription findDelivery(long clientId, long tracking)
    {
        for (Iterator it = subscriptions.iterator(); it.hasNext();)
        {
            Subscription sub = (Subscription) it.next();
            if (sub.link != null && sub.link.clientId == clientId && sub.holds(tracking))
                return sub;
        }
        return null;
    }

    /**
     * Ends a transaction: a commit routes its messages and applies its acknowledgements; a
     * rollback drops its messages and delivers what it acknowledged again.
     */
    synchronized boolean endTransaction(int tid, boolean commit)
    {
        LinkedList work = (LinkedList) transactions.remove(Integer.valueOf(tid));
        if (work == null)
            return false;
        for (Iterator it = work.iterator(); it.hasNext();)
        {
            Object item = it.next();
            if (item instanceof Mgram)
            {
                Mgram mg = (Mgram) item;
                mg.clearTxnId();
                if (commit)
                    publish(mg);
            }
            else
            {
                Object[] ack = (Object[]) item;
                Subscription sub = (Subscription) ack[0];
                long tracking = ((Long) ack[1]).longValue();
                if (commit)
                    sub.acknowledged(tracking);
                else
                    sub.redeliver(tracking);
            }
        }
        return true;
    }

    /**
     * Commits a transaction and opens it again under the same id.
     */
    synchronized void commitAndContinue(int tid)
    {
        if (endTransaction(tid, true))
            transactions.put(Integer.valueOf(tid), new LinkedList());
    }

    synchronized void linkClosed(Link link)
    {
        links.remove(Long.valueOf(link.clientId));
        for (Iterator it = new ArrayList(subscriptions).iterator(); it.hasNext();)
        {
            Subscription sub = (Subscription) it.next();
            if (sub.link == link)
            {
                sub.detach();
                if (!sub.durable)
                    subscriptions.remove(sub);
                if (sub.queue != null)
                    dispatch(sub.queue);
            }
        }
    }
}
