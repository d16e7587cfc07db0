// Stand-in for a cipher suite of the outside SSL toolkit: it carries the JDK's name of the suite. The
// classes of com.rsa.ssl.ciphers, one a suite that can be set by name, are named after their JDK suite.
package com.rsa.ssl;

public class CipherSuite
{
    private final String name;

    CipherSuite(String name)
    {
        this.name = name;
    }

    protected CipherSuite()
    {
        name = getClass().getSimpleName();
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
