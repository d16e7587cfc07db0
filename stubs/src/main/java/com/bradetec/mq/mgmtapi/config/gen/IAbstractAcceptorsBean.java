// Stand-in for the management framework that the installer talks to.
// A broker's acceptors, by name.
package com.bradetec.mq.mgmtapi.config.gen;

public interface IAbstractAcceptorsBean {

    public interface IAbstractAcceptorMapType {

        Object getItem(String name);
    }
}
