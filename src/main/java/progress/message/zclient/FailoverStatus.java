package progress.message.zclient;

/**
 * The fault-tolerant (active/standby) state of a connection, as the broker reports it.
 */
public interface FailoverStatus
{
}
