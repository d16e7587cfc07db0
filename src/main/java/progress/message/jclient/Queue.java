/*
 * A serializable queue whose identity is its name string: it equals any javax.jms.Queue whose
 * toString matches the name, and hashCode is the name's hash.
 */
package progress.message.jclient;

import java.io.Serializable;

/**
 * A queue named by its name.
 */
public class Queue implements javax.jms.Queue, Serializable
{
    private final String name;

    public Queue(String name)
    {
        this.name = name;
    }

    public String getQueueName()
    {
        return name;
    }

    public String toString()
    {
        return name;
    }

    public boolean equals(Object o)
    {
        return o instanceof javax.jms.Queue && o.toString().equals(name);
    }

    public int hashCode()
    {
        return name.hashCode();
    }
}
