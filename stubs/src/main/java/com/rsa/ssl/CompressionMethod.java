// Stand-in for the compression method of an outside SSL toolkit's connection; the JDK's SSL never
// compresses, so every connection's method is NULL.
package com.rsa.ssl;

public class CompressionMethod
{
    static final CompressionMethod NULL = new CompressionMethod();

    public String getCompressionMethodName()
    {
        return "NULL";
    }
}
