package progress.message.jimpl;

import java.util.EventObject;

/**
 * Told of the events of a session it is registered with.
 */
public interface EventHandler
{
    public void handleEvent(EventObject event);
}
