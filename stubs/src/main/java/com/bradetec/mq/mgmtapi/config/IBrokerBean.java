// Stand-in for the management framework that the installer talks to.
// A broker's configuration; the security references are the names of beans in the domain.
package com.bradetec.mq.mgmtapi.config;

import com.bradetec.mq.mgmtapi.config.gen.IAbstractBrokerBean;

public interface IBrokerBean extends IAbstractBrokerBean {

    IAbstractProductInformationType getProductInformation();

    IAcceptorsBean getAcceptorsBean();

    IAbstractSecurityParametersType getBrokerSecurityParameters();

    void setAuthenticationDomain(String name);

    void setAuthorizationPolicy(String name);
}
