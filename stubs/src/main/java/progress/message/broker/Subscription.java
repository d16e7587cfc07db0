/*
 * Part of the stand-in broker (see Broker): one subscription, the messages it has yet to send and
 * the guaranteed deliveries it waits to see acknowledged.
 */
package progress.message.broker;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;

import progress.message.msg.v25.Mgram;

class Subscription
{
    final Broker broker;
    final long id;
    final String appId;
    final String subject;
    final String selector;
    final boolean durable;
    final boolean guaranteed;
    /** the queue a receiver takes from; null for a topic subscription */
    final String queue;
    Link link;
    /** the messages a queue receiver asked for and has not been sent */
    private int credit = 0;

    private final LinkedList pending = new LinkedList();
    private final LinkedHashMap unacked = new LinkedHashMap();

    Subscription(Broker broker, Link link, String subject, String selector, boolean durable, boolean guaranteed)
    {
        this(broker, link, subject, selector, durable, guaranteed, null);
    }

    Subscription(Broker broker, Link link, String subject, String selector, boolean durable, boolean guaranteed,
        String queue)
    {
        this.queue = queue;
        this.broker = broker;
        this.id = broker.newSubscriptionId();
        this.link = link;
        this.appId = link.appId;
        this.subject = subject;
        this.selector = selector;
        this.durable = durable;
        this.guaranteed = guaranteed;
    }

    void offer(Mgram mg)
    {
        pending.addLast(mg.protectedClone());
        flush();
    }

    /**
     * Sends what is pending while the link takes deliveries.
     */
    void flush()
    {
        if (queue != null)
            broker.dispatch(queue);
        while (link != null && link.deliveryStarted && !pending.isEmpty())
            send((Mgram) pending.removeFirst());
    }

    /**
     * Whether a queue receiver takes a message now.
     */
    boolean takes()
    {
        return link != null && link.deliveryStarted && credit > 0;
    }

    void grant(int count)
    {
        credit += count;
        broker.dispatch(queue);
    }

    /**
     * A guaranteed delivery gets a new tracking number and waits for its acknowledgement.
     */
    void send(Mgram mg)
    {
        if (queue != null)
            credit--;
        if (guaranteed)
        {
            long tracking = broker.newTracking();
            mg.setTrackingNumber(tracking);
            unacked.put(Long.valueOf(tracking), mg);
        }
        link.deliver(mg);
    }

    boolean holds(long tracking)
    {
        return unacked.containsKey(Long.valueOf(tracking));
    }

    void acknowledged(long tracking)
    {
        unacked.remove(Long.valueOf(tracking));
    }

    /**
     * The link went away: what it did not acknowledge is delivered again, by a queue to another
     * receiver, by a durable subscription when a link takes it back.
     */
    void detach()
    {
        link = null;
        LinkedList back = new LinkedList(unacked.values());
        unacked.clear();
        for (Iterator it = back.iterator(); it.hasNext();)
            ((Mgram) it.next()).setRedelivered(true);
        (queue != null ? broker.queue(queue) : pending).addAll(0, back);
    }

    void attach(Link link)
    {
        this.link = link;
        flush();
    }
}
