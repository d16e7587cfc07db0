// Stand-in for the management framework that the installer talks to.
// An authentication domain, read from the domain store.
package com.bradetec.mf.mgmtapi.config;

public interface IAuthenticationDomainBean {
}
