package progress.message.zclient;

import java.util.Collection;
import java.util.Iterator;

/**
 * Cycles endlessly over the table's sorted items, returning each item as many times in a row as
 * its weight. With weights A=3 and B=1 the sequence is A, A, A, B, A, ...
 */
public class ContinuousWeightedItemIterator implements Iterator
{
    private Collection sortedItems = null;
    private Iterator currentIterator = null;
    private WeightedItemTable table = null;
    
    // this is the item that will be returned the next time next(); this means that 
    // it is already accounted for in the decision of what item to return...
    private WeightedItem currentItem = null;
    private long remainingWeight = 0;
    

    ContinuousWeightedItemIterator(WeightedItemTable table)
    {
        this.table = table;
        // sort() is called only here, so the order is fixed for the life of the iterator.
        this.sortedItems = this.table.sort();
    }
    
    /*
     * @see java.util.Iterator#hasNext()
     */
    public boolean hasNext() 
    {
        // we always have a next item, since we continuously loop through the entire table
        return (this.sortedItems.size() > 0);
    }

    /*
     * @see java.util.Iterator#next()
     */
    public Object next() 
    {
        if (remainingWeight > 0)
        {
            // if the current item has weight left to 'use up', return it again
            remainingWeight--;
            return currentItem;
        }

        // get a new iterator over our sorted collection
        // of WeightedItems.  Start over from the beginning
        // of the collection whenever we get to the end
        if (currentIterator == null || !currentIterator.hasNext())
        {
            // With no items, the fresh iterator's next() throws NoSuchElementException.
            currentIterator = sortedItems.iterator();
        }
      
        // this is the 'weighted' part;  Since we have run out of previous
        // weight for the current WeightedItem, get the next one from the
        // iterator so that it can be 'used up'
        currentItem = (WeightedItem)currentIterator.next();
        // A weight of zero or less still returns the item once. remainingWeight goes negative and
        // the next call moves on.
        remainingWeight = currentItem.getWeight();
        
        // reduce the weight by one for our return value
        remainingWeight--;
        return currentItem;
    }

    /*
     * @see java.util.Iterator#remove()
     */
    public void remove() {
    }

}
