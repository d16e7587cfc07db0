package progress.message.util;

import java.util.NoSuchElementException;

/**
 * A first-in first-out queue in a growable circular buffer. head is the index of the first
 * element and tail the index after the last one; the queue is empty when they are equal, so the
 * buffer grows before it would become full. This class takes no lock; subclasses do.
 */
public class Queue
{
  protected Object [] elements = new Object[16];
  protected int head = 0;
  protected int tail = 0;

  public void enqueue(Object o)
  {
    if (size() == elements.length - 1)
      grow();
    elements[tail] = o;
    tail = (tail + 1) % elements.length;
  }

  public Object dequeue()
  {
    if (head == tail)
      throw new NoSuchElementException();
    Object o = elements[head];
    elements[head] = null;
    head = (head + 1) % elements.length;
    return o;
  }

  public int size()
  {
    return (tail - head + elements.length) % elements.length;
  }

  /**
   * Removes and returns the last element if it is o itself; otherwise returns null and leaves
   * the queue as it is.
   */
  public Object dequeueFromEnd(Object o)
  {
    if (head == tail)
      throw new NoSuchElementException();
    int last = (tail - 1 + elements.length) % elements.length;
    if (elements[last] != o)
      return null;
    elements[last] = null;
    tail = last;
    return o;
  }

  private void grow()
  {
    Object [] bigger = new Object[elements.length * 2];
    int n = size();
    for (int i = 0; i < n; i++)
      bigger[i] = elements[(head + i) % elements.length];
    elements = bigger;
    head = 0;
    tail = n;
  }
}
