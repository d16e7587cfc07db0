// Stand-in for the certificate base type of the outside certificate toolkit (see X509Certificate).
package com.rsa.certj.cert;

public abstract class Certificate
{
}
