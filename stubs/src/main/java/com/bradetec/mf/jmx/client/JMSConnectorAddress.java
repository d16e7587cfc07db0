// Stand-in for the management framework that the installer talks to.
// Where and as whom to connect: the keys BrokerURL, DefaultUser and DefaultPassword.
package com.bradetec.mf.jmx.client;

import java.util.Hashtable;

public class JMSConnectorAddress {

    Hashtable env;

    public JMSConnectorAddress(Hashtable env) {
        this.env = env;
    }
}
