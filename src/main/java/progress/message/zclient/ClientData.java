package progress.message.zclient;

/**
 * Credentials a connection may present to the broker besides its user; the broker this client
 * talks to asks for none.
 */
public class ClientData
{
}
