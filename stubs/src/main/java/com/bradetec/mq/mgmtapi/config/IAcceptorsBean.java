// Stand-in for the management framework that the installer talks to.
// A broker's acceptors, by name.
package com.bradetec.mq.mgmtapi.config;

import com.bradetec.ma.mgmtapi.config.IMgmtMapBase;
import com.bradetec.mq.mgmtapi.config.gen.IAbstractAcceptorsBean;

public interface IAcceptorsBean extends IAbstractAcceptorsBean {

    IAcceptorMapType getAcceptors();

    public interface IAcceptorMapType extends IMgmtMapBase, IAbstractAcceptorsBean.IAbstractAcceptorMapType {
    }
}
