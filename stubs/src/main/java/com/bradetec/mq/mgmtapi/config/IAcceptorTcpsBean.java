// Stand-in for the management framework that the installer talks to.
// A broker's TCP acceptor.
package com.bradetec.mq.mgmtapi.config;

public interface IAcceptorTcpsBean {

    void setAcceptorUrl(String url);
}
