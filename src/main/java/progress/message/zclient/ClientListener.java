package progress.message.zclient;

import java.io.IOException;
import java.io.InputStream;

import progress.message.msg.MgramFactory;
import progress.message.msg.v25.Mgram;

/**
 * The reader of a link: takes each frame from the broker and hands it to the connection.
 */
class ClientListener implements Runnable
{
    private final Connection connection;
    private final InputStream in;
    private ClientSender sender;
    private volatile boolean pinging = false;

    ClientListener(Connection connection, InputStream in)
    {
        this.connection = connection;
        this.in = in;
    }

    void start(ClientSender sender)
    {
        this.sender = sender;
        Thread thread = new Thread(this, "ClientListener " + connection.getApplicationId());
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * While a ping thread runs, every frame read counts as a sign of life.
     */
    void setPingState(boolean pinging)
    {
        this.pinging = pinging;
    }

    public void run()
    {
        try
        {
            while (true)
            {
                Mgram mg = (Mgram) MgramFactory.getMgramFactory().createMgram(in);
                if (pinging)
                    ClientSender.setPingFlag(sender, true);
                connection.handleFrame(mg);
            }
        }
        catch (IOException e)
        {
            connection.linkLost(e.toString());
        }
        catch (EMgramFormatError e)
        {
            connection.linkLost(e.getMessage());
        }
    }
}
