/*
 * Part of the stand-in broker (see Broker): the error of a broker that aborts.
 */
package progress.message.broker;

public class EBrokerAborted extends Exception
{
    public EBrokerAborted(String message)
    {
        super(message);
    }
}
