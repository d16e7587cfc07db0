/*
 * Tests Queue's circular array: walk reads its head, tail and elements fields directly. The tests
 * check order across wraparound and growth, and the rules of dequeueFromEnd.
 */
package progress.message.util;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.Test;

public class QueueTest
{
    /** Walks head to tail the way jimpl.UnacknowledgedMessagesQueue does. */
    private static List<Object> walk(Queue q)
    {
        List<Object> seen = new ArrayList<Object>();
        // Steps from head, wraps to slot 0 at the array end and stops at tail, so head == tail
        // reads as empty.
        int p = q.head;
        while (p < q.elements.length && p != q.tail)
        {
            seen.add(q.elements[p]);
            p++;
            if (p == q.elements.length)
                p = 0;
        }
        return seen;
    }

    @Test
    public void wrapsGrowsAndKeepsOrder()
    {
        Queue q = new Queue();
        // Ten enqueues and dequeues move head off slot 0, so the later enqueues reach the array
        // end and wrap.
        for (int i = 0; i < 10; i++)
            q.enqueue(Integer.valueOf(-1));
        for (int i = 0; i < 10; i++)
            q.dequeue();
        List<Object> expected = new ArrayList<Object>();
        for (int i = 0; i < 40; i++)
        {
            q.enqueue(Integer.valueOf(i));
            expected.add(Integer.valueOf(i));
            // Thirteen elements after the moved head, the tail has wrapped past the array end to
            // sit behind it.
            if (i == 12)
                assertTrue("wrapped", q.tail < q.head);
            // Checked after every enqueue, so order must hold through the wrap and through each
            // growth up to 40 elements.
            assertEquals(expected, walk(q));
        }
        assertEquals(40, q.size());
        for (int i = 0; i < 40; i++)
            assertEquals(Integer.valueOf(i), q.dequeue());
        assertEquals(0, q.size());
    }

    @Test
    public void dequeueFromEndTakesOnlyTheLastElement()
    {
        Queue q = new Queue();
        try
        {
            q.dequeueFromEnd("a");
            fail("empty queue");
        }
        catch (NoSuchElementException e)
        {
            // expected
        }
        String a = "a", b = "b";
        q.enqueue(a);
        q.enqueue(b);
        // a is not the last element, so null comes back and nothing is removed.
        assertNull(q.dequeueFromEnd(a));
        assertEquals(2, q.size());
        assertSame(b, q.dequeueFromEnd(b));
        assertEquals(1, q.size());
        assertSame(a, q.dequeue());
    }
}
