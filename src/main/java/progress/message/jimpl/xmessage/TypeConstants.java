package progress.message.jimpl.xmessage;

/**
 * Extended message type constants.
 */
public final class TypeConstants
{
    /**
     * The MIME extended type string for base sonic messages
     */
    public static final String BASE_MESSAGE_TYPE   =
        "application/x-sonicmq-message";

    /**
     * The MIME extended type string for bytes sonic messages
     */
    public static final String BYTES_MESSAGE_TYPE  =
        "application/x-sonicmq-bytesmessage";

    /**
     * The MIME extended type string for map sonic messages
     */
    public static final String MAP_MESSAGE_TYPE    =
        "application/x-sonicmq-mapmessage";

    /**
     * The MIME extended type string for multi-part sonic messages
     */
    public static final String MULTIPART_MESSAGE_TYPE  =
        "application/x-sonicmq-multipartmessage";

    /**
     * MIME extended type string for object sonic messages
     */
    public static final String OBJECT_MESSAGE_TYPE =
        "application/x-sonicmq-objectmessage";

    /**
     * MIME extended type string for stream sonic messages
     */
    public static final String STREAM_MESSAGE_TYPE  =
        "application/x-sonicmq-streammessage";

    /**
     * MIME extended type string for text sonic messages
     */
    public static final String TEXT_MESSAGE_TYPE   =
        "application/x-sonicmq-textmessage";

    /**
     * MIME extended type string for xml sonic messages
     */
    public static final String XML_MESSAGE_TYPE    =
        "application/x-sonicmq-xmlmessage";

}
