// Stand-in for the distinguished name type of the outside certificate toolkit, over X500Principal:
// two names are equal when their canonical forms are.
package com.rsa.certj.cert;

import javax.security.auth.x500.X500Principal;

public class X500Name
{
    private final X500Principal name;

    public X500Name(String name) throws NameException
    {
        try
        {
            this.name = new X500Principal(name);
        }
        catch (IllegalArgumentException e)
        {
            throw new NameException(e.getMessage());
        }
    }

    X500Name(X500Principal name)
    {
        this.name = name;
    }

    public boolean equals(Object other)
    {
        return other instanceof X500Name && name.equals(((X500Name) other).name);
    }

    public int hashCode()
    {
        return name.hashCode();
    }

    public String toString()
    {
        return name.getName();
    }
}
