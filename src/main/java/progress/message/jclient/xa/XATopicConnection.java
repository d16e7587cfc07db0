package progress.message.jclient.xa;

/**
 * A topic connection whose sessions take part in global (XA) transactions.
 */
public interface XATopicConnection extends progress.message.jclient.TopicConnection, javax.jms.XATopicConnection
{
}
