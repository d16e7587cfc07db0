package progress.message.zclient;

/**
 * What the broker tells a connection of message protection, in its QoP cache messages (the
 * directed kind DirectedAddressUtil.QOP_CACHE).
 */
public class ClientQopCache
{
    public void handleMessage(Session ctx, Envelope envelope)
    {
    }
}
