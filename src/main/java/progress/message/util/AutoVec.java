package progress.message.util;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A vector that grows on set. count tracks the number of non-null slots, firstEmptyIndex the
 * lowest null slot (-1 if none), and lastIndex the highest non-null slot.
 */
public class AutoVec
{
  private Vector    elements;
  private int       count;
  private int       firstEmptyIndex;
  private int       lastIndex;

  public AutoVec ()
  {
    elements = new Vector();
    count = 0;
    firstEmptyIndex = -1;
    lastIndex = -1;
  }

  /**
   * Autosets the element size 
   */
  public synchronized void setElementAt(Object obj, int pos)
  {
    // Setting past the end pads the vector with nulls up to pos; the first of them is a hole
    // unless a lower one is known.
    elements.ensureCapacity(pos+1);
    if (elements.size() < pos+1) 
    {
      if (firstEmptyIndex == -1)
        firstEmptyIndex = elements.size();
      elements.setSize(pos+1);
    }

    try
    {
      Object value = elements.elementAt(pos);
      elements.setElementAt(obj, pos);

      // Check for null and continue if appropriate
      if (obj == null)
      {
        // The counters change only when a slot changes between null and non-null; replacing one
        // object with another leaves them as they are.
        if (value != null)
        {
          count--;
          if (firstEmptyIndex==-1 || pos < firstEmptyIndex )
          {
            firstEmptyIndex = pos;
          }
          // Clearing the highest element trims trailing nulls from the vector.
          if ( pos == lastIndex ) 
          {
            int i = pos-1;
            while ((i >= 0) && (elements.elementAt(i) == null)) i--;
            lastIndex = i;
            elements.setSize( lastIndex + 1 ); //messes with elementAt(i);
            // After trimming, a first-empty index at or beyond the end means no hole is left.
            if ( firstEmptyIndex >= elements.size() )
              firstEmptyIndex = -1;
          }            
        }
      }
      else
      {
        if (value == null)
        {
          count++;
          if ( lastIndex == -1 || pos > lastIndex ) lastIndex = pos;
          // Filling the first hole moves the search forward; -1 means the vector has no null slot.
          if ( pos == firstEmptyIndex ) 
          {
            // Find the next 'first' empty pos.
            int i = pos+1;
            int size = elements.size();
            while ((i < size) && (elements.elementAt(i) != null)) i++;
            if ( i == size )
              firstEmptyIndex = -1;
            else
              firstEmptyIndex = i;
          }
        }
      }
    }
    catch(ArrayIndexOutOfBoundsException e){ e.printStackTrace(); }
  }

  // Elements must start at 0 
  public synchronized Object elementAt(int pos)
  {
    Object obj = null;

    if (pos >= elements.size() || pos < 0) 
      return obj;

    try { obj = elements.elementAt(pos); } 
    catch(ArrayIndexOutOfBoundsException e){ e.printStackTrace(); }

    return obj;
  }

  public synchronized Enumeration elements()
  {
    return elements.elements();
  }

  public synchronized int numElements()
  {
    return count;
  }

  public synchronized int size()
  {
    return elements.size();
  }

  /**
   * This is not synchronized. With no hole it returns the size, which is the next append position.
   */
  public int getFirstEmpty()
  {
    if ( firstEmptyIndex == -1 )
      return elements.size();
    return firstEmptyIndex;
  }

  /**
   * Only clones the underlying Vector (elements) but not the elements themselves.
   **/
  public Object clone ()
  {
    // The clone is filled through setElementAt, so its counters are rebuilt rather than copied.
    AutoVec clone = new AutoVec ();
    
    synchronized (this)
    {
      int n = this.size ();
      //copy over references to the non-null elements
      for (int i = 0; i<n; i++)
      {
	Object obj = this.elementAt (i);
	if (obj != null)
	  clone.setElementAt (obj, i);
      }
    }
    
    return clone;
  }
}
