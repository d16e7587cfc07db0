package progress.message.jimpl;

import javax.jms.JMSException;

/**
 * Reads destinations and selectors the way the broker takes them. A topic name may start with its
 * routing node and "::".
 */
class DestinationUtil
{
    private static final String NODE_SEPARATOR = "::";
    private static final String SELECTOR_FACTORY_CLASS = "progress.message.jimpl.parser.SelectorFactory";

    /**
     * Refuses a selector that does not parse; null and "" select everything.
     */
    static void checkSelector(String selector) throws JMSException
    {
        createSelector(selector);
    }

    /**
     * The parsed selector, or null for null and "".
     */
    static IMessageSelector createSelector(String selector) throws JMSException
    {
        if (selector == null || selector.length() == 0)
            return null;
        ISelectorFactory factory;
        try
        {
            factory = (ISelectorFactory) Class.forName(SELECTOR_FACTORY_CLASS).newInstance();
        }
        catch (Exception e)
        {
            throw JMSExceptionUtil.createJMSException(
                progress.message.client.prAccessor.getString("LOAD_CLASS_FAILED") + SELECTOR_FACTORY_CLASS, e);
        }
        return factory.createMessageSelector(selector);
    }

    /**
     * The routing node a topic names, or null.
     */
    static String getTopicNodeName(javax.jms.Topic topic) throws JMSException
    {
        String name = topic.getTopicName();
        int sep = name.indexOf(NODE_SEPARATOR);
        return sep < 0 ? null : name.substring(0, sep);
    }

    /**
     * The text a header field keeps a destination as: "T:" and a topic name, "Q:" and a queue
     * name, or "" for none.
     */
    static String toText(javax.jms.Destination destination) throws JMSException
    {
        if (destination == null)
            return "";
        if (destination instanceof javax.jms.Queue)
            return "Q:" + ((javax.jms.Queue) destination).getQueueName();
        return "T:" + ((javax.jms.Topic) destination).getTopicName();
    }

    static javax.jms.Destination fromText(String text)
    {
        if (text.length() == 0)
            return null;
        String name = text.substring(2);
        return text.startsWith("Q:") ? (javax.jms.Destination) new progress.message.jclient.Queue(name)
            : new progress.message.jclient.Topic(name);
    }

    /**
     * The subject a topic is published and subscribed under.
     */
    static String getTopicSubject(javax.jms.Topic topic) throws JMSException
    {
        return topic.getTopicName();
    }
}
