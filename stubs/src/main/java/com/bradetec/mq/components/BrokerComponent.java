// Stand-in for the broker's component in the management framework that hosts it, which this project
// does not hold. It serves as its own component context: messages are written to the standard error
// stream with their level (1 severe, 2 warning, 3 information), and abort reports the failure and
// throws EBrokerAborted.
package com.bradetec.mq.components;

import progress.message.broker.EBrokerAborted;

public class BrokerComponent
{
    private static final BrokerComponent component = new BrokerComponent();
    private static final String[] LEVELS = {"", "SEVERE", "WARNING", "INFO"};

    public static BrokerComponent getComponentContext()
    {
        return component;
    }

    public static BrokerComponent getBrokerComponent()
    {
        return component;
    }

    public void logMessage(String message, int level)
    {
        System.err.println("Broker " + (level > 0 && level < LEVELS.length ? LEVELS[level] : "" + level) + ": " + message);
    }

    public void abort(String message, int code) throws EBrokerAborted
    {
        logMessage("aborted (" + code + "): " + message, 1);
        throw new EBrokerAborted(message);
    }
}
