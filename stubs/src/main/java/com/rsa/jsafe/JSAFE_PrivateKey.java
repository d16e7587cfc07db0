// Stand-in for the private key type of the outside SSL and certificate toolkit that the jsafe SSL
// provider is written against; it holds a java.security private key.
package com.rsa.jsafe;

import java.security.PrivateKey;

public class JSAFE_PrivateKey
{
    private final PrivateKey key;

    public JSAFE_PrivateKey(PrivateKey key)
    {
        this.key = key;
    }

    public PrivateKey getPrivateKey()
    {
        return key;
    }
}
