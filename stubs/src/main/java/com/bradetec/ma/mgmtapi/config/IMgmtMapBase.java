// Stand-in for the management framework that the installer talks to.
// A bean that holds named items.
package com.bradetec.ma.mgmtapi.config;

import java.util.List;

public interface IMgmtMapBase {

    List getKeyNames();
}
