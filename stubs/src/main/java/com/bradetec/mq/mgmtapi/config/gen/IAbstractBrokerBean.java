// Stand-in for the management framework that the installer talks to.
// Parts of a broker's configuration.
package com.bradetec.mq.mgmtapi.config.gen;

public interface IAbstractBrokerBean {

    public interface IAbstractProductInformationType {

        void setControlNumber(String controlNumber);
    }

    public interface IAbstractSecurityParametersType {

        void setEnableSecurity(boolean enable);
    }
}
