// Stand-in for the management framework that the installer talks to.
// A container's configuration: how it connects to the domain and the components it runs.
package com.bradetec.mf.mgmtapi.config.gen;

import com.bradetec.mf.mgmtapi.config.IContainerBean;

public interface IAbstractContainerBean {

    IAbstractConnectionType getConnection();

    IAbstractComponentsType getComponents();

    public interface IAbstractConnectionType {

        void setConnectionURLs(String urls);

        void setDefaultUser(String user);

        void setDefaultPassword(String password);

        void setManagementNode(String node);
    }

    public interface IAbstractComponentsType {

        IContainerBean.IStartupParams createEntry();

        void addEntry(String name, IContainerBean.IStartupParams params);
    }
}
