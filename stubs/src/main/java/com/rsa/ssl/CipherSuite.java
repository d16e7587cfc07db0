// Stand-in for a cipher suite of the outside SSL toolkit: it carries the JDK's name of the suite.
package com.rsa.ssl;

public class CipherSuite
{
    private final String name;

    CipherSuite(String name)
    {
        this.name = name;
    }

    public String getCipherSuiteName()
    {
        return name;
    }

    public String toString()
    {
        return name;
    }
}
