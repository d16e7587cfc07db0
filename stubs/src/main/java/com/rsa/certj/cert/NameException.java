// Stand-in for the outside certificate toolkit's error for a distinguished name it cannot read.
package com.rsa.certj.cert;

public class NameException extends Exception
{
    public NameException(String message)
    {
        super(message);
    }
}
