// Stand-in for the management framework that the installer talks to.
// A view path such as "/a/b", split into its names.
package com.bradetec.mf.common.config.impl;

public class EntityName {

    private String path;

    public EntityName(String path) {
        this.path = path;
    }

    public String[] getNameComponents() {
        String names = path.replaceAll("^/+|/+$", "");
        return names.length() == 0 ? new String[0] : names.split("/+");
    }
}
