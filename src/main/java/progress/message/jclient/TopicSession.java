/*
 * Joins this library's Session type with the JMS topic session type.
 */
package progress.message.jclient;

public interface TopicSession extends Session, javax.jms.TopicSession
{
}
