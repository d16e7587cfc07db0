// Stand-in for the management framework that the installer talks to.
// The domain's Directory Service: the domain's folder in the store, named after the domain part of
// the service's name ("<domain>.DIRECTORY SERVICE"). A domain without a folder there does not exist.
package com.bradetec.mf.jmx.client;

import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.IDirectoryFileSystemService;

import java.io.File;

import javax.management.ObjectName;

public class DirectoryServiceProxy implements IDirectoryAdminService, IDirectoryFileSystemService {

    private File domainFolder;

    public DirectoryServiceProxy(JMSConnectorClient client, ObjectName name) {
        if (client.store == null)
            throw new IllegalStateException("Not connected");
        String domain = name.getDomain().replaceFirst("\\.DIRECTORY SERVICE$", "");
        domainFolder = new File(client.store, domain);
        if (domain.length() == 0 || !domainFolder.isDirectory())
            throw new IllegalStateException("Domain " + domain + " doesn't exist.");
    }

    public File getDomainFolder() {
        return domainFolder;
    }
}
