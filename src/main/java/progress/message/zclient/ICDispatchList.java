package progress.message.zclient;

/**
 * The order in which a sender visits what it has to write.
 */
public interface ICDispatchList
{
    public boolean addDispatchable(IDispatchable d);

    public int getSize();

    public void remove(IDispatchable d);

    public void removeAll();

    public IDispatchable startDispatch();

    public IDispatchable getNextDispatchable(IDispatchable current, boolean success);
}
