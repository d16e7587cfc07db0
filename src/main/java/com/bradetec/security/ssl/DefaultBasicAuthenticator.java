/*
 * Hands the same user id and password, fixed at construction, to every authentication request the
 * java.net Authenticator machinery makes; a null password fails with NullPointerException at
 * request time.
 */
package com.bradetec.security.ssl;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

public class DefaultBasicAuthenticator extends Authenticator {

    String m_id = null;
    String m_pwd = null;

    public DefaultBasicAuthenticator(String userid,    String password) {
        m_id = userid;
        m_pwd = password;
    }

    
    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(m_id, m_pwd.toCharArray());
    }

}
