/*
 * Holds the client library's message texts as a static table of key and text pairs, which
 * prAccessor.getString looks up by key through ProgressResources under this class's full name.
 * Each text is a TranslatableString carrying, besides the English text, a name such as
 * "jimpl.Session" or "ssl.JSSEConfig", then 1.0, an empty string and true, the last three passed
 * the same way in every row.
 */
package progress.message.client;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

/**
 * Message texts of the client library, by the keys its callers pass to prAccessor.getString.
 * Texts that callers extend start or end with the space they need.
 */
public class prBundle extends ProgressResources
{
    /**
     * Rows are listed in ASCII order of key (NOT_MESSAGE comes before NO_INPUTSTREAM because 'T'
     * sorts before '_'), so a new row can be placed by that order. Keys are distinct but texts are
     * not: CID_ALREADY_EXISTS and PART_EXISTS share one text, as do DEST_T_NULL and
     * TOP_PUB_UNIDENT_TOPIC, so a key cannot be found from its text. Fragment texts are joined to
     * a value by the caller, so "Failed to load class " followed by "a.B" reads "Failed to load
     * class a.B"; dropping the edge space would run the words together.
     */
    final static Object contents[][] =
    {
        { "ACCESS_ERROR", new TranslatableString(" class cannot be accessed", "ssl.JSSEConfig", 1.0, "", true) },
        { "CANNOT_INST_CLASS", new TranslatableString(" class cannot be instantiated", "ssl.JSSEConfig", 1.0, "", true) },
        { "CID_ALREADY_EXISTS", new TranslatableString("A part with this content id already exists", "xmessage.Header", 1.0, "", true) },
        { "CLASS_CAST_ERROR", new TranslatableString("does not implement ", "ssl.JSSEConfig", 1.0, "", true) },
        { "CLASS_NOT_FOUND", new TranslatableString(" class not found", "ssl.JSSEConfig", 1.0, "", true) },
        { "CONNECTION_MANAGER_TIMEOUT", new TranslatableString("Reconnect timed out", "zclient.ConnectionManager", 1.0, "", true) },
        { "DEST_T_NULL", new TranslatableString("Topic is null", "jimpl.Session", 1.0, "", true) },
        { "DUR_SUB_ALREADY_ACTIVE", new TranslatableString("The durable subscription is active", "jimpl.Session", 1.0, "", true) },
        { "DUR_SUB_DOES_NOT_EXIST", new TranslatableString("The durable subscription does not exist", "jimpl.Session", 1.0, "", true) },
        { "INVALID_ACKMODE", new TranslatableString("Invalid acknowledge mode", "jimpl.Session", 1.0, "", true) },
        { "INVALID_INDEX", new TranslatableString("Invalid part index: ", "xmessage.MultipartMessage", 1.0, "", true) },
        { "LOAD_CLASS_FAILED", new TranslatableString("Failed to load class ", "jimpl.Session", 1.0, "", true) },
        { "MSG_INVALID_BODY_TYPE", new TranslatableString("Message body type cannot be put in a part", "xmessage.MultipartMessage", 1.0, "", true) },
        { "MSG_PROPS_READ_ONLY", new TranslatableString("Message properties are read only", "xmessage.Header", 1.0, "", true) },
        { "NON_TRANSACTED", new TranslatableString("The session is not transacted", "jimpl.Session", 1.0, "", true) },
        { "NOT_AUTH_RECV", new TranslatableString("Not authorized to receive from topic ", "jimpl.TopicSubscriber", 1.0, "", true) },
        { "NOT_MESSAGE", new TranslatableString("The part does not hold a message", "xmessage.MultipartMessage", 1.0, "", true) },
        { "NO_INPUTSTREAM", new TranslatableString("The message has no input to parse", "xmessage.MultipartMessage", 1.0, "", true) },
        { "PART_EXISTS", new TranslatableString("A part with this content id already exists", "xmessage.MultipartMessage", 1.0, "", true) },
        { "PART_NOT_EXIST", new TranslatableString("The part does not exist", "xmessage.MultipartMessage", 1.0, "", true) },
        { "SECURITY_ERROR", new TranslatableString(" class cannot be loaded: security error", "ssl.JSSEConfig", 1.0, "", true) },
        { "SESSION_CLOSED", new TranslatableString("The session is closed", "jimpl.Session", 1.0, "", true) },
        { "SESSION_CLOSED_TXN_TIMEOUT", new TranslatableString("The session was closed because its transaction timed out", "jimpl.Session", 1.0, "", true) },
        { "SESSION_IS_ASYNC", new TranslatableString("The session delivers to message listeners", "jimpl.Session", 1.0, "", true) },
        { "SESSION_IS_CC", new TranslatableString("The session is used by a connection consumer", "jimpl.Session", 1.0, "", true) },
        { "SESSION_IS_SYNC", new TranslatableString("The session has synchronous receivers", "jimpl.Session", 1.0, "", true) },
        { "SSN_EXCEPT_IN_MSG_LSTNR", new TranslatableString("Exception in message listener: ", "jimpl.Session", 1.0, "", true) },
        { "STR006", new TranslatableString("Interrupted while waiting for message delivery to end", "jimpl.Session", 1.0, "", true) },
        { "TEMPORARY_QUEUE_INVALID_ACCESS", new TranslatableString("A temporary destination can only be consumed by its own connection", "jimpl.Session", 1.0, "", true) },
        { "TEMPORARY_TOPIC_INVALID_DURABLE_SUBSCRIPTION", new TranslatableString("A durable subscription cannot be made on a temporary topic", "jimpl.Session", 1.0, "", true) },
        { "TOPICSUBSCRIBER_CANNOT_USE_REMOTE_TOPIC", new TranslatableString("A subscriber cannot use a topic of another routing node", "jimpl.TopicSubscriber", 1.0, "", true) },
        { "TOP_PUB_UNIDENT_TOPIC", new TranslatableString("Topic is null", "jimpl.TopicSubscriber", 1.0, "", true) },
        { "TRANSACTED", new TranslatableString("The session is transacted", "jimpl.Session", 1.0, "", true) },
        { "VERSION_MISMATCH", new TranslatableString("The broker's version is not supported", "zclient.ConnectionManager", 1.0, "", true) }
    };

    /**
     * Gives out the shared static array itself, not a copy, so writing into the returned rows
     * would change the texts seen by every later lookup.
     */
    public Object[][] getContents()
    {
        return contents;
    }
}
