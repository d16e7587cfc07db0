// Stand-in for the management framework that the installer talks to.
// Thrown on commit when a stored bean changed since it was read.
package com.bradetec.mf.common.dirconfig;

public class VersionOutofSyncException extends Exception {

    public VersionOutofSyncException(String message) {
        super(message);
    }
}
