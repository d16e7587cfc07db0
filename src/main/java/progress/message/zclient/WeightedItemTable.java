package progress.message.zclient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * A table of weighted items whose iterator cycles over them without end, heaviest first, each
 * item as many times in a row as its weight.
 */
public class WeightedItemTable
{
    private ArrayList items = new ArrayList();

    public void add(WeightedItem item)
    {
        items.add(item);
    }

    public Iterator iterator()
    {
        return new ContinuousWeightedItemIterator(this);
    }

    /**
     * A copy of the items by falling weight; items of equal weight keep the order they were added.
     */
    Collection sort()
    {
        ArrayList sorted = new ArrayList(items);
        Collections.sort(sorted, new Comparator()
        {
            public int compare(Object a, Object b)
            {
                return Long.compare(((WeightedItem)b).getWeight(), ((WeightedItem)a).getWeight());
            }
        });
        return sorted;
    }
}
