package progress.message.jimpl;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Vector;

import javax.jms.JMSException;

/**
 * A special Queue designed to hold Messages which are pending acknowledgment
 */
public class UnacknowledgedMessagesQueue extends progress.message.util.Queue {

    /**
     * Add the given Message to the queue's tail and mark it as JMSRedelivered
     * 
     * @param msg -
     *            The Message being queued
     */
    public void addMessage(Message msg) {
        try {
            // The message is flagged redelivered before queuing, so anything taken back from this
            // queue carries the flag. The catch converts a JMSException into an InternalError.
            msg.setJMSRedelivered(true, true);
        }
        catch (JMSException e) {
            // Impossible case
            throw new InternalError();
        }

        synchronized (this) {
            enqueue(msg);
        }
    }

    /**
     * Remove the given Message from the queue.
     * 
     * @param msg -
     *            The Message being dequeued; this is really used to get the
     *            MessageConsumer reference for the search
     * @return boolean - true if the Message was removed and false otherwise
     */
    public synchronized boolean removeMessage(Message msg) {
        Message subMsg = null;

        // A match needs both equals and the same consumer reference. The presence check guarantees
        // the loop below stops at a match. Messages ahead of it are discarded.
        if (!containsMessage(msg)) {
            return false;
        }

        do {
            subMsg = (Message) dequeue();
        }
        while (!msg.equals(subMsg) || subMsg.getConsumer() != msg.getConsumer());

        return true;
    }

    /**
     * Remove the given Message from the queue.
     * 
     * @param msg -
     *            The Message being dequeued; this is really used to get the
     *            MessageConsumer reference for the search. The Message will be
     *            placed to the end of the reQ and the order is not affected
     * @param reQ -
     *            A list for keeping the order
     * @return boolean - true if the Message was removed and false otherwise
     */
    public synchronized boolean removeMessage(Message msg, Vector reQ) {
        Message subMsg = null;

        // Messages ahead of the match go to reQ in order, then msg is appended; later messages
        // stay queued. Example: queue [a,b,m,c] removing m adds a,b,m to reQ and leaves [c].
        if (!containsMessage(msg)) {
            return false;
        }

        do {
            subMsg = (Message) dequeue();
            if (!msg.equals(subMsg) || subMsg.getConsumer() != msg.getConsumer()) {
                reQ.addElement(subMsg);
            }
        }
        while (!msg.equals(subMsg) || subMsg.getConsumer() != msg.getConsumer());

        reQ.addElement(msg);
        return true;
    }

    /**
     * Remove the given Message from the queue at once. This method dequeues
     * all messages into an array, drops the required Message and returns the
     * other Messages to this queue
     * 
     * @param msg -
     *            The Message being dequeued; this is really used to get the
     *            MessageConsumer reference for the search
     * @return boolean - true if the Message was removed and false otherwise
     */
    public synchronized boolean removeSingleMessage(Message msg) {
        boolean msgRemoved = false;

        // Only the first match is dropped, and the rest are re-enqueued in their original order.
        // Example: [a,m,m] becomes [a,m] and the call returns true.
        Message[] msgs = removeAllMessages();
        for (int i = 0; i < msgs.length; i++) {
            if (!msgRemoved && (msgs[i].equals(msg)) && (msgs[i].getConsumer() == msg.getConsumer())) {
                msgRemoved = true;
                continue;
            }

            enqueue(msgs[i]);
        }

        return msgRemoved;
    }

    /**
     * Remove all Messages from the queue
     * 
     * @return Message[] - The array of all Messages in the queue which
     *         previously constituted the queue
     */
    public synchronized Message[] removeAllMessages() {
        // Size is read once because each dequeue shrinks it; an empty queue gives an empty array.
        int dcount = size();
        Message[] msgs = new Message[dcount];

        for (int i = 0; i < dcount; i++) {
            msgs[i] = (Message) dequeue();
        }

        return msgs;
    }

    /**
     * Remove all Messages from the queue.
     * 
     * @param connCons -
     *            The LinkedList of Messages which were on ConnectionConsumer
     * @param sess -
     *            The LinkedList of Messages which belonged to Sessions
     */
    public synchronized void removeAllMessages(LinkedList connCons, LinkedList sess) {
        int dcount = size();
        Message msg;

        for (int i = 0; i < dcount; i++) {
            msg = (Message) dequeue();
            // Messages are split by whether they have a ConnectionConsumer, keeping queue order,
            // and the queue ends empty.
            if (msg.getConnectionConsumer() != null) {
                connCons.add(msg);
            }
            else {
                sess.add(msg);
            }
        }
    }

    /** package only */
    synchronized boolean drainInto(Collection dst) {
        Message[] msgs = removeAllMessages();
        // It returns false only for an empty queue, leaving dst untouched.
        if (msgs.length == 0) {
            return false;
        }
        for (int i = 0; i < msgs.length; i++) {
            dst.add(msgs[i]);
        }
        return true;
    }

    /**
     * Check if the queue contains the given Message, using the instance method
     * equals for comparison
     * 
     * @param msg -
     *            The Message being checked for existence in queue
     * @return boolean - true if the Message is found and false otherwise
     */
    boolean containsMessage(Message msg) {
        // This walks the circular buffer from head to tail, wrapping to 0 at the end. It takes no
        // lock itself; the synchronized removals call it while holding the queue lock.
        int p = head;
        while (p < elements.length && p != tail) {
            if (msg.equals(elements[p])) {
                if (msg.getConsumer() == ((Message) elements[p]).getConsumer()) {
                    return true;
                }
            }
            p++;
            if (p == elements.length) {
                p = 0;
            }
        }

        return false;
    }

    /**
     * Check if the queue contains a Message of the given consumer
     * 
     * @param consumer -
     *            The consumer whose Messages are searched for
     * @return boolean - true if such a Message is found and false otherwise
     */
    boolean containsConsumer(MessageConsumer consumer) {
        int p = head;
        Message msg = null;

        // This is the same walk as containsMessage but matches on the consumer reference only.
        while (p < elements.length && p != tail) {
            msg = (Message) elements[p];
            if (consumer == msg.getConsumer()) {
                return true;
            }

            p++;
            if (p == elements.length) {
                p = 0;
            }
        }

        return false;
    }
}
