// Stand-in for the trust decision hook of the outside SSL toolkit: SSLParams asks its truster about
// every peer's certificate chain.
package com.rsa.ssl.external;

import com.rsa.certj.cert.X509Certificate;

public interface Truster
{
    /**
     * Whether the peer's chain (its own certificate first) is trusted, given the CA certificates
     * added to the params.
     */
    boolean isTrusted(X509Certificate[] chain, X509Certificate[] caCertificates);
}
