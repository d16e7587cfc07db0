// Stand-in for the outside SSL toolkit's error type (see SSLParams).
package com.rsa.ssl;

import java.io.IOException;

public class SSLException extends IOException
{
    public SSLException(String message)
    {
        super(message);
    }
}
