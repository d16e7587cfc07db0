/*
 * Joins the library's XASession with the JMS XA topic session type.
 */
package progress.message.jclient.xa;

public interface XATopicSession extends XASession, javax.jms.XATopicSession
{
}
