package progress.message.zclient;

import java.io.IOException;
import java.io.ObjectInput;

/**
 * What the broker tells a connection of message protection, in its QoP cache message
 * (MgramFactory.buildQopCache, the directed kind DirectedAddressUtil.QOP_CACHE): the protection of
 * the link, and the destinations whose messages it protects.
 */
public class ClientQopCache
{
    private MessageProtection protection = null;
    private String[] patterns = new String[0];

    public void handleMessage(Session session, Envelope envelope)
    {
        try
        {
            ObjectInput in = envelope.getMgramV25().getPayloadInputStreamHandle();
            String[] list = new String[in.readInt()];
            byte[] key = new byte[in.readInt()];
            in.readFully(key);
            for (int i = 0; i < list.length; i++)
                list[i] = in.readUTF();
            synchronized (this)
            {
                protection = new MessageProtection(key);
                patterns = list;
            }
        }
        catch (IOException e)
        {
            SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
        }
    }

    /**
     * The link's protection, which secure frames that arrive on it are decrypted with.
     */
    public synchronized IMessageProtection getProtection()
    {
        return protection;
    }

    /**
     * The protection of a topic or queue the cache names, or null.
     */
    public synchronized MessageProtection getProtection(String destination)
    {
        String topic = SubjectUtil.getSubjectTopic(destination);
        for (int i = 0; i < patterns.length; i++)
        {
            if (SubjectUtil.matches(patterns[i], topic))
                return protection;
        }
        return null;
    }
}
