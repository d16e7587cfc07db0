// Stand-in for the management framework that the installer talks to.
// Wraps an error of the domain store; links a VersionOutofSyncException on a version conflict.
package com.bradetec.mx.config;

public class ConfigServiceException extends Exception {

    public ConfigServiceException(String message, Exception linkedException) {
        super(message, linkedException);
    }

    public Exception getLinkedException() {
        return (Exception) getCause();
    }
}
