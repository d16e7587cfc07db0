// Stand-in for the management framework that the installer talks to.
// The domain's Directory Service as the bean factory uses it: here, the domain's folder in the store.
package com.bradetec.mf.common;

import java.io.File;

public interface IDirectoryFileSystemService {

    File getDomainFolder();
}
