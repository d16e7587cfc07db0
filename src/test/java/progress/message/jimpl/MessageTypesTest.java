/*
 * Checks the JMS message classes two ways. One test publishes one message of each type through an
 * in-process broker to a subscriber on the same session and reads them back in order, checking
 * bodies, headers and that received messages are read-only. The other tests use the message
 * classes directly, with no broker, to check property conversions and the read and write modes and
 * conversions of stream, bytes and map bodies. The expected exceptions follow the JMS rules:
 * reading the wrong type throws MessageFormatException, an unparsable string throws
 * NumberFormatException, and reading past the end throws MessageEOFException.
 */
package progress.message.jimpl;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Date;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;
import javax.jms.Session;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import org.junit.Test;

import progress.message.broker.Broker;
import progress.message.jclient.TopicConnectionFactory;

public class MessageTypesTest
{
    @Test
    public void everyMessageTypeCrossesTheBroker() throws Exception
    {
        // Port 0 gives a free port; the broker is stopped in finally.
        Broker broker = new Broker(0);
        TopicConnection connection = new TopicConnectionFactory(broker.getURL()).createTopicConnection();
        try
        {
            TopicSession session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            javax.jms.Topic topic = session.createTopic("types");
            // Subscriber and publisher share a session and topic, so the messages arrive in the
            // order published.
            TopicSubscriber subscriber = session.createSubscriber(topic);
            TopicPublisher publisher = session.createPublisher(topic);
            connection.start();

            javax.jms.Message plain = session.createMessage();
            plain.setJMSType("plain");
            plain.setJMSCorrelationID("corr");
            plain.setJMSReplyTo(session.createTopic("replies"));
            plain.setStringProperty("s", "v");
            plain.setDoubleProperty("d", 1.5);
            // Non-persistent, priority 7, time to live 60000 ms; the receiving checks below expect
            // these values to come across.
            publisher.publish(plain, DeliveryMode.NON_PERSISTENT, 7, 60000);

            javax.jms.BytesMessage bytes = session.createBytesMessage();
            bytes.writeInt(42);
            bytes.writeUTF("bytes");
            bytes.writeBytes(new byte[] {1, 2, 3});
            publisher.publish(bytes);

            javax.jms.MapMessage map = session.createMapMessage();
            map.setLong("long", 5L);
            map.setString("string", "map");
            map.setBytes("bytes", new byte[] {9});
            publisher.publish(map);

            publisher.publish(session.createObjectMessage(new Date(1000)));

            javax.jms.StreamMessage stream = session.createStreamMessage();
            stream.writeBoolean(true);
            stream.writeString("stream");
            stream.writeChar('c');
            publisher.publish(stream);

            publisher.publish(session.createTextMessage("text"));

            javax.jms.Message m = subscriber.receive(2000);
            assertEquals("plain", m.getJMSType());
            assertEquals("corr", m.getJMSCorrelationID());
            assertEquals("replies", ((javax.jms.Topic) m.getJMSReplyTo()).getTopicName());
            assertEquals("v", m.getStringProperty("s"));
            assertEquals(1.5, m.getDoubleProperty("d"), 0);
            assertEquals(7, m.getJMSPriority());
            assertEquals(DeliveryMode.NON_PERSISTENT, m.getJMSDeliveryMode());
            // A non-zero time to live makes the expiration the timestamp plus 60000 ms, hence
            // greater.
            assertTrue(m.getJMSExpiration() > m.getJMSTimestamp());

            javax.jms.BytesMessage b = (javax.jms.BytesMessage) subscriber.receive(2000);
            assertEquals(42, b.readInt());
            assertEquals("bytes", b.readUTF());
            // A 5-byte buffer for the 3 bytes left: the first read returns 3 and the next -1 at
            // the end of the body.
            byte[] rest = new byte[5];
            assertEquals(3, b.readBytes(rest));
            assertEquals(-1, b.readBytes(rest));

            javax.jms.MapMessage mm = (javax.jms.MapMessage) subscriber.receive(2000);
            // A long read as a string converts, 5 becoming "5".
            assertEquals("5", mm.getString("long"));
            assertEquals("map", mm.getObject("string"));
            assertArrayEquals(new byte[] {9}, mm.getBytes("bytes"));

            // Date equality compares the millisecond value, so the object must come back with
            // 1000.
            assertEquals(new Date(1000), ((javax.jms.ObjectMessage) subscriber.receive(2000)).getObject());

            javax.jms.StreamMessage sm = (javax.jms.StreamMessage) subscriber.receive(2000);
            // A boolean read as a string gives "true", and readObject returns the String as
            // written.
            assertEquals("true", sm.readString());
            assertEquals("stream", sm.readObject());
            assertEquals('c', sm.readChar());

            javax.jms.TextMessage t = (javax.jms.TextMessage) subscriber.receive(2000);
            assertEquals("text", t.getText());
            // A received body and received properties are read-only; each write is expected to
            // throw MessageNotWriteableException.
            try
            {
                t.setText("changed");
                fail("a received body is read only");
            }
            catch (MessageNotWriteableException expected)
            {
            }
            try
            {
                t.setStringProperty("p", "x");
                fail("received properties are read only");
            }
            catch (MessageNotWriteableException expected)
            {
            }
            // clearBody makes the body writable again, so setText now succeeds.
            t.clearBody();
            t.setText("changed");
        }
        finally
        {
            connection.close();
            broker.stop();
        }
    }

    @Test
    public void propertiesConvertAsJmsAllows() throws Exception
    {
        // Made directly, with no session or broker.
        Message m = new Message();
        m.setByteProperty("b", (byte) 3);
        m.setStringProperty("s", "12");
        m.setFloatProperty("f", 2.5f);
        // byte widens to long and converts to "3"; "12" parses to int 12; float widens to double
        // 2.5.
        assertEquals(3L, m.getLongProperty("b"));
        assertEquals("3", m.getStringProperty("b"));
        assertEquals(12, m.getIntProperty("s"));
        assertEquals(2.5, m.getDoubleProperty("f"), 0);
        // A missing property reads as false for boolean and null for String.
        assertFalse(m.getBooleanProperty("missing"));
        assertNull(m.getStringProperty("missing"));
        try
        {
            // A float cannot narrow to int.
            m.getIntProperty("f");
            fail("a float is not an int");
        }
        catch (MessageFormatException expected)
        {
        }
        try
        {
            // A missing numeric property is read as if parsing null, so NumberFormatException.
            m.getByteProperty("b2");
            fail("a missing number");
        }
        catch (NumberFormatException expected)
        {
        }
        try
        {
            // Only primitive wrappers and String are property values, so a Date is refused.
            m.setObjectProperty("o", new Date());
            fail("not a property type");
        }
        catch (MessageFormatException expected)
        {
        }
        m.setStringProperty("bad", "x1");
        try
        {
            m.getIntProperty("bad");
            fail("a string that is not a number");
        }
        catch (NumberFormatException expected)
        {
        }
    }

    @Test
    public void bodiesKeepTheirModesAndConversions() throws Exception
    {
        StreamMessage stream = new StreamMessage();
        // Writing leaves the stream write-only until reset.
        stream.writeInt(7);
        stream.writeBytes(new byte[] {1, 2, 3});
        try
        {
            stream.readInt();
            fail("a written stream is not readable");
        }
        catch (MessageNotReadableException expected)
        {
        }
        stream.reset();
        try
        {
            // An int cannot narrow to short; readLong on the same field then widens it to 7L.
            stream.readShort();
            fail("an int is not a short");
        }
        catch (MessageFormatException expected)
        {
        }
        assertEquals("the failed read kept the position", 7L, stream.readLong());
        byte[] two = new byte[2];
        // The 3-byte field read into a 2-byte buffer: 2 bytes, then the remaining 1, then -1 for
        // the field's end.
        assertEquals(2, stream.readBytes(two));
        assertEquals(1, stream.readBytes(two));
        assertEquals(-1, stream.readBytes(two));
        try
        {
            // Past the last field, readObject throws MessageEOFException.
            stream.readObject();
            fail("the end of the stream");
        }
        catch (MessageEOFException expected)
        {
        }

        BytesMessage bytes = new BytesMessage();
        bytes.writeShort((short) 1);
        bytes.reset();
        // A short takes 2 bytes in a bytes body.
        assertEquals(2, bytes.getBodyLength());
        assertEquals(1, bytes.readShort());
        try
        {
            // The short used the whole body, so there is no byte left to read.
            bytes.readByte();
            fail("the end of the body");
        }
        catch (MessageEOFException expected)
        {
        }

        MapMessage map = new MapMessage();
        map.setChar("c", 'x');
        map.setBytes("b", new byte[] {1});
        try
        {
            // In a map a char converts only to String, so getInt fails while getString gives "x".
            map.getInt("c");
            fail("a char is only a char or a string");
        }
        catch (MessageFormatException expected)
        {
        }
        assertEquals("x", map.getString("c"));
        try
        {
            // A byte array converts to nothing else, not even String.
            map.getString("b");
            fail("bytes are only bytes");
        }
        catch (MessageFormatException expected)
        {
        }
        assertTrue(Arrays.equals(new byte[] {1}, map.getBytes("b")));
    }
}
