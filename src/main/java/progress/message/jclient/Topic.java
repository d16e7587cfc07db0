package progress.message.jclient;

import java.io.Serializable;

/**
 * A topic named by its subject; a routing node may be named before "::".
 */
public class Topic implements javax.jms.Topic, Serializable
{
    private final String name;

    public Topic(String name)
    {
        this.name = name;
    }

    public String getTopicName()
    {
        return name;
    }

    public String toString()
    {
        return name;
    }

    public boolean equals(Object o)
    {
        return o instanceof javax.jms.Topic && o.toString().equals(name);
    }

    public int hashCode()
    {
        return name.hashCode();
    }
}
