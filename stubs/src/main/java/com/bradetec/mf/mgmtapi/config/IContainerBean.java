// Stand-in for the management framework that the installer talks to.
// A container's configuration; a component entry refers to the bean it runs.
package com.bradetec.mf.mgmtapi.config;

import com.bradetec.mf.mgmtapi.config.gen.IAbstractContainerBean;

public interface IContainerBean extends IAbstractContainerBean {

    public interface IStartupParams {

        void setConfigRef(Object bean);

        void setAutoStart(boolean autoStart);
    }
}
