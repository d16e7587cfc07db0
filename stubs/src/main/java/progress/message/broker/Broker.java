/*
 * Stand-in for the message broker the client library connects to, which this project does not
 * hold. A small broker kept in memory that speaks the project's own frames (progress.message.msg):
 * it accepts links, gives client ids, answers pings, routes published messages to matching
 * subscriptions, tracks acknowledgements of guaranteed deliveries, keeps durable subscriptions and
 * local and global transactions. After each connect it tells the client its fault-tolerant state
 * (its own URLs and the standby brokers' URLs it is given), and it can send a message to one client
 * as a directed frame. Messages to the destinations it is told to protect travel encrypted under
 * each link's key. Run it with: java progress.message.broker.Broker -tcp <port>
 */
package progress.message.broker;

import java.io.IOException;
import java.io.ObjectInput;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.transaction.xa.XAException;

import progress.message.msg.MgramFactory;
import progress.message.msg.v25.Mgram;
import progress.message.net.ProgressServerSocket;
import progress.message.net.ProgressSocket;
import progress.message.net.ProgressSocketFactory;
import progress.message.zclient.Connection;
import progress.message.zclient.DirectedAddressUtil;
import progress.message.zclient.SubjectUtil;

public class Broker
{
    private final List acceptors = new ArrayList();
    private String url = null;
    /** the URLs of every transport the broker listens on */
    final List localURLs = new ArrayList();
    /** the URLs of the standby brokers it announces */
    String[] standbyURLs = new String[0];
    /** the patterns of the topics and queues whose messages travel protected */
    String[] protectedDestinations = new String[0];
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
    /** global transactions by their Xid's text: transaction id, Xid fields and XA state */
    final Hashtable globalTransactions = new Hashtable();
    /** open transactions by id */
    final Hashtable transactions = new Hashtable();

    public Broker()
    {
    }

    /**
     * A broker that accepts TCP links on the port (0 for any free one).
     */
    public Broker(int port) throws IOException
    {
        listen(ProgressSocketFactory.TCP, port, null);
    }

    /**
     * Arguments: -tcp, -ssl, -http or -https and a port, as often as wanted (default -tcp 2506),
     * -standby with the comma-separated URLs of the standby brokers to announce, and -protect with
     * the comma-separated patterns of the destinations whose messages travel protected. The
     * settings of a transport (its certificate, key and so on) are read from the system properties.
     */
    public static void main(String[] args) throws Exception
    {
        Broker broker = new Broker();
        List schemes = Arrays.asList(ProgressSocketFactory.SCHEMES);
        for (int i = 0; i < args.length; i++)
        {
            int transport = args[i].startsWith("-") ? schemes.indexOf(args[i].substring(1)) : -1;
            boolean option = args[i].equals("-standby") || args[i].equals("-protect");
            if ((transport < 0 && !option) || i + 1 >= args.length)
            {
                System.err.println("usage: Broker [-tcp|-ssl|-http|-https port] ... [-standby url,...] "
                    + "[-protect pattern,...]");
                System.exit(2);
            }
            if (args[i].equals("-standby"))
                broker.setStandbyURLs(args[++i].split(","));
            else if (option)
                broker.setProtectedDestinations(args[++i].split(","));
            else
                System.out.println("Broker listening on "
                    + broker.listen(transport, Integer.parseInt(args[++i]), System.getProperties()));
        }
        if (broker.getURL() == null)
            System.out.println("Broker listening on " + broker.listen(ProgressSocketFactory.TCP,
                Connection.DEFAULT_PORT, null));
        synchronized (broker)
        {
            while (broker.running)
                broker.wait();
        }
    }

    /**
     * The URLs of the standby brokers to announce to each client after it connects.
     */
    public void setStandbyURLs(String[] urls)
    {
        standbyURLs = urls;
    }

    /**
     * The patterns of the topics and queues whose messages travel protected (`*` one segment, a
     * trailing `#` the rest), told to each link after it connects.
     */
    public void setProtectedDestinations(String[] patterns)
    {
        protectedDestinations = patterns;
    }

    /**
     * The URL of the first transport the broker listens on.
     */
    public String getURL()
    {
        return url;
    }

    /**
     * Accepts links of a transport (ProgressSocketFactory.TCP, SSL, HTTP or HTTPS) on a port of
     * this machine's loopback address, on a daemon thread. Returns the URL clients reach it at.
     */
    public synchronized String listen(int transport, int port, Properties properties) throws IOException
    {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        final ProgressServerSocket server = ProgressSocketFactory.getFactory(transport)
            .createProgressServerSocket(null, port, 50, loopback, properties);
        acceptors.add(server);
        String reached = ProgressSocketFactory.SCHEMES[transport] + "://" + loopback.getHostAddress() + ":"
            + server.getLocalPort();
        if (url == null)
            url = reached;
        localURLs.add(reached);
        Thread t = new Thread(new Runnable()
        {
            public void run()
            {
                accept(server);
            }
        }, "Broker acceptor " + reached);
        t.setDaemon(true);
        t.start();
        return reached;
    }

    private void accept(ProgressServerSocket server)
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
        List all;
        synchronized (this)
        {
            running = false;
            notifyAll();
            for (Iterator it = acceptors.iterator(); it.hasNext();)
            {
                try
                {
                    ((ProgressServerSocket) it.next()).close();
                }
                catch (IOException e) {}
            }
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

    /**
     * Sends a message to one client (the low 32 bits of a client id): to each of its links that
     * subscribes to the subject, as a directed frame that the client delivers to its subscriptions
     * of the subject.
     */
    public synchronized void direct(long clientId, String subject, Mgram mg)
    {
        List sent = new ArrayList();
        for (Iterator it = subscriptions.iterator(); it.hasNext();)
        {
            Subscription sub = (Subscription) it.next();
            if (sub.link != null && sub.queue == null && (int) sub.link.clientId == (int) clientId
                && SubjectUtil.matches(sub.subject, subject) && !sent.contains(sub.link))
            {
                sent.add(sub.link);
                sub.link.sendDirected(DirectedAddressUtil.REDISPATCH, subject, (Mgram) mg.protectedClone());
            }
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
     * rollback drops both, so what it acknowledged stays delivered and unacknowledged (the client
     * delivers it again itself).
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
            else if (commit)
            {
                Object[] ack = (Object[]) item;
                ((Subscription) ack[0]).acknowledged(((Long) ack[1]).longValue());
            }
        }
        return true;
    }

    private static final int XA_ACTIVE = 0;
    private static final int XA_FAILED = 1;
    private static final int XA_PREPARED = 2;

    /**
     * Serves a global transaction operation; the reply starts with the XA status.
     */
    synchronized Object[] xa(int op, ObjectInput in) throws IOException
    {
        if (op == MgramFactory.OP_XA_START)
        {
            Object[] xid = {Integer.valueOf(in.readInt()), bytes(in), bytes(in), null, null};
            String key = xid[0] + ":" + Arrays.toString((byte[]) xid[1]) + ":" + Arrays.toString((byte[]) xid[2]);
            if (globalTransactions.containsKey(key))
                return new Object[] {Integer.valueOf(XAException.XAER_DUPID)};
            int tid = newTid();
            xid[3] = Integer.valueOf(tid);
            xid[4] = Integer.valueOf(XA_ACTIVE);
            globalTransactions.put(key, xid);
            return new Object[] {Integer.valueOf(0), Integer.valueOf(tid)};
        }
        if (op == MgramFactory.OP_XA_RECOVER)
        {
            List list = new ArrayList();
            for (Iterator it = globalTransactions.values().iterator(); it.hasNext();)
            {
                Object[] xid = (Object[]) it.next();
                if (((Integer) xid[4]).intValue() == XA_PREPARED)
                    list.addAll(Arrays.asList(xid).subList(0, 4));
            }
            list.add(0, Integer.valueOf(list.size() / 4));
            return list.toArray();
        }
        int tid = in.readInt();
        Object key = null;
        for (Iterator it = globalTransactions.keySet().iterator(); it.hasNext() && key == null;)
        {
            Object k = it.next();
            if (((Object[]) globalTransactions.get(k))[3].equals(Integer.valueOf(tid)))
                key = k;
        }
        if (key == null)
            return new Object[] {Integer.valueOf(XAException.XAER_NOTA)};
        Object[] xid = (Object[]) globalTransactions.get(key);
        boolean failed = ((Integer) xid[4]).intValue() == XA_FAILED;
        int status = 0;
        switch (op)
        {
            case MgramFactory.OP_XA_END:
                if (!in.readBoolean())
                    xid[4] = Integer.valueOf(XA_FAILED);
                break;
            case MgramFactory.OP_XA_PREPARE:
                if (failed)
                    status = XAException.XA_RBROLLBACK;
                else if (((LinkedList) transactions.get(Integer.valueOf(tid))).isEmpty())
                    status = XAException.XA_RDONLY;
                else
                    xid[4] = Integer.valueOf(XA_PREPARED);
                if (status != 0)
                {
                    endTransaction(tid, false);
                    globalTransactions.remove(key);
                }
                break;
            default:
                status = failed ? XAException.XA_RBROLLBACK : 0;
                endTransaction(tid, op == MgramFactory.OP_XA_COMMIT && !failed);
                globalTransactions.remove(key);
        }
        return new Object[] {Integer.valueOf(status)};
    }

    private static byte[] bytes(ObjectInput in) throws IOException
    {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return b;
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
