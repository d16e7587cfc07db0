package progress.message.jclient;

/**
 * A part of a multipart message that holds a whole message.
 */
public interface MessagePart extends Part
{
}
