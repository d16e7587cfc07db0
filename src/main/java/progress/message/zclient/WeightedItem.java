package progress.message.zclient;

/**
 * An item, such as a broker URL, with the weight it gets in a WeightedItemTable.
 */
public class WeightedItem
{
    private Object item;
    private long weight;

    public WeightedItem(Object item, long weight)
    {
        this.item = item;
        this.weight = weight;
    }

    public Object getItem()
    {
        return item;
    }

    public long getWeight()
    {
        return weight;
    }
}
