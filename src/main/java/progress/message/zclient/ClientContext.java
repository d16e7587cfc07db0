package progress.message.zclient;

/**
 * What a link's sender shares with the rest of the link: its reader.
 */
class ClientContext
{
    private final ClientListener listener;

    ClientContext(ClientListener listener)
    {
        this.listener = listener;
    }

    ClientListener getClientListener()
    {
        return listener;
    }
}
