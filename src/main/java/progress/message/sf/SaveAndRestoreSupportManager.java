package progress.message.sf;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Principal;
import java.util.Arrays;
import java.util.Hashtable;

import javax.jms.JMSException;

import progress.message.client.EDefaultHandlerNotSet;
import progress.message.client.EGeneralException;
import progress.message.client.EInvalidApplicationId;
import progress.message.client.EInvalidUserId;
import progress.message.client.ENotConnected;
import progress.message.jclient.RejectionListener;
import progress.message.jimpl.IPSControl;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.msg.v25.Mgram;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.SessionConfig;

/**
 * The sender-side local store of a connection ("EnableLocalStore"): the session links it makes keep
 * each message published while the broker cannot be reached in a folder of the working folder, one
 * file a message, and send them, oldest first, once the link is back, removing each file when the
 * broker has acknowledged its message. The folder is localstore-CLIENTID for a connection with a
 * client id (what an earlier run left there is sent too), else a new localstore-NUMBER folder.
 */
public class SaveAndRestoreSupportManager implements IPSControl
{
    /** the kept messages, named by their order; also the lock that keeps sending in that order */
    private final File folder;
    private long next;
    private RejectionListener rejectionListener = null;

    public SaveAndRestoreSupportManager(Hashtable properties, progress.message.jclient.Connection connection, String url)
        throws JMSException, IOException
    {
        String id = connection.getClientID();
        if (id == null)
        {
            folder = Files.createTempDirectory(Paths.get(""), "localstore-").toFile();
        }
        else
        {
            folder = new File("localstore-" + id.replaceAll("[^\\w.-]", "_"));
            folder.mkdirs();
        }
        String[] names = folder.list();
        Arrays.sort(names);
        next = names.length == 0 ? 0 : Long.parseLong(names[names.length - 1]) + 1;
    }

    public progress.message.zclient.Connection createZConnection(String appId, Principal user, MessageHandler handler)
        throws EGeneralException, EDefaultHandlerNotSet, EInvalidApplicationId, EInvalidUserId
    {
        return new StoringConnection(appId, user, handler);
    }

    public void setRejectionListener(RejectionListener listener)
    {
        rejectionListener = listener;
    }

    private void keep(IMgram mg) throws ENotConnected
    {
        File file = new File(folder, String.format("%019d", Long.valueOf(next++)));
        try
        {
            OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
            try
            {
                mg.writeMgramToStream(out);
            }
            finally
            {
                out.close();
            }
        }
        catch (IOException e)
        {
            throw (ENotConnected) new ENotConnected().initCause(e);
        }
    }

    /**
     * A session link that keeps its messages in the store while it is not connected.
     */
    private class StoringConnection extends progress.message.zclient.Connection
    {
        StoringConnection(String appId, Principal user, MessageHandler handler)
            throws EGeneralException, EDefaultHandlerNotSet, EInvalidApplicationId, EInvalidUserId
        {
            super(appId, user, handler);
        }

        /**
         * Connects, as at first or on a reconnect, and sends what the store holds.
         */
        public void connect(progress.message.zclient.Connection parent, long clientId) throws EGeneralException
        {
            super.connect(parent, clientId);
            synchronized (folder)
            {
                flush();
            }
        }

        /**
         * A message sent without waiting. The frames of the requests made under the store's lock
         * come here too, and go to the link.
         */
        protected void send(IMgram mg) throws EGeneralException
        {
            if (!(mg instanceof Mgram) || ((Mgram) mg).getType() != Mgram.TYPE_DATA || Thread.holdsLock(folder))
            {
                super.send(mg);
                return;
            }
            synchronized (folder)
            {
                try
                {
                    if (flush())
                    {
                        super.send(mg);
                        return;
                    }
                }
                catch (ENotConnected e) {}
                keep(mg);
            }
        }

        /**
         * A message the broker acknowledges; null when it is kept.
         */
        protected IMgram request(Mgram mg) throws EGeneralException
        {
            if (mg.getType() != Mgram.TYPE_DATA)
                return super.request(mg);
            synchronized (folder)
            {
                try
                {
                    if (flush())
                        return super.request(mg);
                }
                catch (EGeneralException e)
                {
                    if (isConnected())
                        throw e;
                }
                keep(mg);
                return null;
            }
        }

        /**
         * Sends what the store holds, oldest first, waiting for each acknowledgement. A message
         * the broker refuses is logged and dropped. True when the store is empty and the link
         * still connected.
         */
        private boolean flush()
        {
            String[] names = folder.list();
            Arrays.sort(names);
            for (int i = 0; i < names.length && isConnected(); i++)
            {
                File file = new File(folder, names[i]);
                try
                {
                    InputStream in = new BufferedInputStream(new FileInputStream(file));
                    try
                    {
                        super.request((Mgram) MgramFactory.getMgramFactory().createMgram(in));
                    }
                    finally
                    {
                        in.close();
                    }
                }
                catch (Exception e)
                {
                    if (!isConnected())
                        return false;
                    SessionConfig.logMessage("A kept message was not sent", e, SessionConfig.getLevelWarning());
                }
                file.delete();
            }
            return isConnected();
        }
    }
}
