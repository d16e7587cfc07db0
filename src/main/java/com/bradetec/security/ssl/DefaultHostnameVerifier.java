/*
 * Delegates hostname checks to the platform's default HttpsURLConnection verifier, captured once
 * at class load, and rejects every host when that default is missing or is itself this class,
 * which would otherwise recurse.
 */
package com.bradetec.security.ssl;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class DefaultHostnameVerifier implements HostnameVerifier {

    private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    /* (non-Javadoc)
     * @see javax.net.ssl.HostnameVerifier#verify(java.lang.String, javax.net.ssl.SSLSession)
     */
    public boolean verify(String hostname, SSLSession session) {
        if (PLATFORM_VERIFIER == null || PLATFORM_VERIFIER instanceof DefaultHostnameVerifier) {
            return false;
        }
        return PLATFORM_VERIFIER.verify(hostname, session);
    }

}
