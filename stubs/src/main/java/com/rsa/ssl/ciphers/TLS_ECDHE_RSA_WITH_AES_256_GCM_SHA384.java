// Stand-in for the outside SSL toolkit's cipher suite of this name: the JDK's TLS 1.2 suite of the same name.
package com.rsa.ssl.ciphers;

import com.rsa.ssl.CipherSuite;

public class TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384 extends CipherSuite
{
}
