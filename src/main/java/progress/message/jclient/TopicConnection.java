/*
 * Joins this library's Connection type with the JMS topic connection type.
 */
package progress.message.jclient;

public interface TopicConnection extends Connection, javax.jms.TopicConnection
{
}
