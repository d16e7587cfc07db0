// Stand-in for the management framework that the installer talks to.
// There is no network here: connect checks the address and opens the domain store, a folder on this
// machine given by the system property mf.domain.store, else domain-store under the working folder.
package com.bradetec.mf.jmx.client;

import java.io.File;
import java.io.IOException;

public class JMSConnectorClient {

    File store;

    public void connect(JMSConnectorAddress address, long timeout) throws IOException {
        if (address.env.get("BrokerURL") == null)
            throw new IOException("No BrokerURL given");
        File root = new File(System.getProperty("mf.domain.store",
                                                System.getProperty("user.dir") + File.separator + "domain-store"));
        if (!root.isDirectory() && !root.mkdirs())
            throw new IOException("Cannot open the domain store " + root);
        store = root;
    }
}
