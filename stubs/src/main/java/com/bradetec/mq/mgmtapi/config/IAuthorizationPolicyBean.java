// Stand-in for the management framework that the installer talks to.
// An authorization policy, read from the domain store.
package com.bradetec.mq.mgmtapi.config;

public interface IAuthorizationPolicyBean {
}
