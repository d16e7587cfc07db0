/*
 * Round-trips three text messages over one topic on a single non-transacted session: it
 * subscribes, starts delivery, publishes, then reads the messages back synchronously.
 */
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import progress.message.jclient.TopicConnectionFactory;

/**
 * Subscribes to a topic, publishes a few text messages to it and prints what arrives.
 * Argument: the broker URL (default tcp://localhost:2506).
 */
public class PubSub
{
    public static void main(String[] args) throws Exception
    {
        String url = args.length > 0 ? args[0] : "tcp://localhost:2506";
        TopicConnection connection = new TopicConnectionFactory(url).createTopicConnection();
        TopicSession session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        Topic topic = session.createTopic("examples.news");
        // The subscriber is made before publishing because a non-durable subscriber only gets
        // messages published while it exists.
        TopicSubscriber subscriber = session.createSubscriber(topic);
        // Without start the connection delivers nothing to receive.
        connection.start();

        TopicPublisher publisher = session.createPublisher(topic);
        for (int i = 1; i <= 3; i++)
            publisher.publish(session.createTextMessage("message " + i));
        // Each receive waits up to 5000 ms.
        for (int i = 1; i <= 3; i++)
            System.out.println("received: " + ((TextMessage) subscriber.receive(5000)).getText());
        connection.close();
    }
}
