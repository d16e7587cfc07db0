/*
 * Keeps CryptoInfo entries in a LinkedList that callers can use from either end: addFirst and
 * addLast insert, getFirst and getLast peek, and removeFirst takes from the head. The peek and
 * remove methods return null on an empty list instead of throwing, so callers test for null.
 * listIterator gives direct access to the backing list.
 */
package progress.message.zclient;

import java.util.LinkedList;
import java.util.ListIterator;
import java.util.NoSuchElementException;

public class CryptoInfoLinkedList 
{    
    // this list can be treated as a FIFO, LILO, or LIFO queue...
    private LinkedList list = new LinkedList();

    public CryptoInfoLinkedList() 
    {
    }
    
    public CryptoInfo getFirst()
    {
        // A null result means either an empty list or a null entry stored at the head, since
        // addFirst and addLast accept null.
        CryptoInfo retObject = null;
        
        try
        {
            if (this.list.isEmpty())
            {
                retObject = null;
            }
            else
            {
                Object o = this.list.getFirst();
                if (o != null)
                {
                    retObject = (CryptoInfo)o;
                }
                else
                {
                    retObject = null;
                }
            }
            
        } catch (NoSuchElementException e) {
            retObject = null;
        }
                
        return retObject;
    }
    
    public CryptoInfo getLast()
    {
        CryptoInfo retObject = null;
        
        try
        {
            if (this.list.isEmpty())
            {
                retObject = null;
            }
            else
            {
                Object o = this.list.getLast();
                if (o != null)
                {
                    retObject = (CryptoInfo)o;
                }
                else
                {
                    retObject = null;
                }
            }
            
        } catch (NoSuchElementException e) {
            retObject = null;
        }
        
        return retObject;
    }
    
    public CryptoInfo removeFirst()
    {
        // Paired with addLast this takes entries in FIFO order, and with addFirst in LIFO order:
        // after addLast(a) then addLast(b), removeFirst returns a; after addFirst(a) then
        // addFirst(b), it returns b.
        CryptoInfo retObject = null;
        
        try
        {
            if (this.list.isEmpty())
            {
                retObject = null;
            }
            else
            {
                Object o = this.list.removeFirst();
                if (o != null)
                {
                    retObject = (CryptoInfo)o;
                }
                else
                {
                    retObject = null;
                }
            }
            
        } catch (NoSuchElementException e) {
            retObject = null;
        }
        
        return retObject;
    }
    
    public void addFirst(CryptoInfo o)
    {
        this.list.addFirst(o);
    }

    public void addLast(CryptoInfo o)
    {
        this.list.addLast(o);
    }

    public int size()
    {
        return this.list.size();
    }
        
    public ListIterator listIterator()
    {
        // Changes made through the returned iterator, such as remove or add, act on this list
        // itself.
        return this.list.listIterator();
    }
    
    public boolean equals(CryptoInfoLinkedList list) 
    {
        throw new UnsupportedOperationException("Method equals() not yet implemented.");
    }
    
}
