// Stand-in for the outside certificate toolkit's error for a provider given bad parameters.
package com.rsa.certj;

public class InvalidParameterException extends Exception
{
    public InvalidParameterException(String message)
    {
        super(message);
    }
}
