// Stand-in for the outside certificate toolkit's error for a provider that cannot be set up.
package com.rsa.certj;

public class ProviderManagementException extends Exception
{
    public ProviderManagementException(String message)
    {
        super(message);
    }
}
