// Stand-in for the management framework that the installer talks to.
// Thrown by the bean factory; links the store error behind it.
package com.bradetec.ma.mgmtapi.config;

public class MgmtException extends Exception {

    public MgmtException(String message, Exception linkedException) {
        super(message, linkedException);
    }

    public Exception getLinkedException() {
        return (Exception) getCause();
    }
}
