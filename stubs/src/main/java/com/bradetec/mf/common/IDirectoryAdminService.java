// Stand-in for the management framework that the installer talks to.
// The domain's Directory Service as the installer holds it.
package com.bradetec.mf.common;

public interface IDirectoryAdminService {
}
