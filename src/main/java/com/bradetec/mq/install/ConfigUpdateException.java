/*
 * Checked exception that can hold another throwable and uses its toString as the message; when
 * built from a message alone it holds none, and getLinkedThrowable returns null.
 */
package com.bradetec.mq.install;

public class ConfigUpdateException
    extends Exception {

    Throwable linkedThrowable =null;

    public ConfigUpdateException(String message) {
        super(message);
    }

    public ConfigUpdateException(Throwable linkedException) {
        super(linkedException.toString());
        this.linkedThrowable = linkedException;
    }
    public Throwable getLinkedThrowable(){
          return linkedThrowable;
    }
}
