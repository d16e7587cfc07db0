/*
 * Turns on client authentication and CRL checking on the broker's SSL acceptor, with CRLs coming
 * either from an in-memory LDAP server or from CRL files. It then checks which client certificates
 * can still connect. The LDAP tests republish the CRL at the distribution point entry and drive
 * CRLCachePolicy through forced updates, refresh intervals, cache lifetimes, deletion and a store
 * shutdown, to show when a newly published CRL takes effect. The helpers crl, clientCertificate,
 * connects, listen and write come from SslFixture.
 */
package progress.message.net.ssl;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import progress.message.broker.Config;

/**
 * CRL checks of client certificates on the broker's SSL acceptor. Client 10 is in good standing,
 * client 11 is revoked by the CA's first CRL.
 */
public class CRLCheckTest extends SslFixture
{
    /**
     * The distribution point name, used as the LDAP entry holding the CRL and as the key of the
     * cache policy.
     */
    private static final String DP = "cn=Test CA,o=test";
    /**
     * One hour in milliseconds, used to date CRLs in the past.
     */
    private static final long HOUR = 3600000;

    private InMemoryDirectoryServer ldap;

    @After
    public void stopLdap()
    {
        // Passing true also closes the server's open connections.
        if (ldap != null)
            ldap.shutDown(true);
    }

    /**
     * The broker's settings with client authentication and CRL checks.
     */
    private Properties checkingSettings()
    {
        // A static switch in Config, set before listen so the acceptor is created with CRL
        // checking on.
        Config.SSL_DO_CRL_CHECKING = true;
        Properties settings = brokerSettings();
        settings.setProperty("SSL_CLIENT_AUTHENTICATION", "true");
        settings.setProperty("SSL_CA_CERTIFICATES_DIR", caFile.getParent());
        return settings;
    }

    /**
     * An LDAP server that holds the CRL at the distribution point, and a cache policy for it.
     */
    private String ldapBroker(byte[] crl, long lifetime) throws Exception
    {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("o=test");
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        // a few at once: each fetch of a CRL closes its connection
        config.setMaxConnections(3);
        ldap = new InMemoryDirectoryServer(config);
        ldap.startListening();
        // The o=test root entry is added before publish, because the distribution point entry is
        // created beneath it.
        ldap.add("dn: o=test", "objectClass: organization", "o: test");
        publish(crl);
        CRLStore.setPrimaryCRLStoreParameters(new LDAPCRLStoreParameters("ldap://127.0.0.1:" + ldap.getListenPort()));
        // The third argument acts as the refresh interval in seconds: 3600 here, while a value of
        // 1 in later tests leads to a refresh within two seconds. The fourth argument is the cache
        // lifetime that each test passes in.
        CRLCachePolicy.addPolicy(null, DP, 3600, lifetime);
        return listen(checkingSettings());
    }

    private void publish(byte[] crl) throws Exception
    {
        // Adds the entry with the CRL on the first call; later calls replace only the CRL
        // attribute, so the entry stays at the same name.
        if (ldap.getEntry(DP) == null)
            ldap.add(new Entry(DP, new Attribute("objectClass", "cRLDistributionPoint"), new Attribute("cn", "Test CA"),
                new Attribute("certificateRevocationList;binary", crl)));
        else
            ldap.modify(DP, new Modification(ModificationType.REPLACE, "certificateRevocationList;binary", crl));
    }

    private boolean connectsAs(long serial, String url) throws Exception
    {
        clientCertificate(serial);
        return connects(url);
    }

    @Test
    public void ldapStoreRefusesRevokedClients() throws Exception
    {
        // A CRL dated now that lists serial 11: client 10 must connect and client 11 must be
        // refused.
        String url = ldapBroker(crl(new Date(), 11), -1);
        assertTrue(connectsAs(10, url));
        assertFalse(connectsAs(11, url));
        // The string form of store parameters with credentials set must not contain them.
        LDAPCRLStoreParameters parameters = new LDAPCRLStoreParameters("ldap://localhost");
        parameters.setCredentials("bind-secret");
        assertFalse("the string form hides the password", parameters.toString().contains("bind-secret"));
    }

    @Test
    public void fileStoreRefusesRevokedClients() throws Exception
    {
        // The CRL file goes under ca/CRL, and the CA directory is set both in Config and in the
        // acceptor's settings.
        write("ca/CRL/ca.crl", crl(new Date(), 11));
        Config.SSL_CA_CERTIFICATES_DIR = caFile.getParent();
        String url = listen(checkingSettings());
        assertTrue(connectsAs(10, url));
        assertFalse(connectsAs(11, url));
    }

    @Test
    public void aRefreshTakesOnlyANewerCRL() throws Exception
    {
        long now = System.currentTimeMillis();
        // The store starts with a CRL from an hour ago that revokes 11. An older CRL, from two
        // hours ago, that revokes 10 is then published and an update forced, but it is not taken,
        // so 10 still connects.
        String url = ldapBroker(crl(new Date(now - HOUR), 11), -1);
        publish(crl(new Date(now - 2 * HOUR), 10));
        CRLCachePolicy.forceCRLUpdate(DP);
        assertTrue("an older CRL is not taken", connectsAs(10, url));
        // A CRL dated now that revokes both 10 and 11 is published. Changing the refresh interval
        // returns true and refreshes, after which 10 is refused.
        publish(crl(new Date(now), 10, 11));
        assertTrue(CRLCachePolicy.updateRefreshInterval(DP, 60));
        assertFalse("a refresh takes the newer CRL", connectsAs(10, url));
        CRLCachePolicy policy = CRLCachePolicy.register(CRLStore.getCRLStore())[0];
        // The next update must fall within ten seconds of now plus 60 seconds, which is 60000 ms,
        // one refresh interval in seconds.
        assertTrue("the next update is due one refresh interval later",
            Math.abs(policy.getNextUpdate() - System.currentTimeMillis() - 60000) < 10000);
    }

    @Test
    public void policiesAddedAfterAResetAreRefreshed() throws Exception
    {
        long now = System.currentTimeMillis();
        String url = ldapBroker(crl(new Date(now - HOUR), 11), -1);
        // After the store is shut down, a new policy with a one-second refresh must still be
        // picked up: two seconds after a newer CRL revoking 10 is published, 10 is refused.
        CRLStore.shutdown();
        CRLCachePolicy.addPolicy(null, DP, 1, -1);
        publish(crl(new Date(now), 10, 11));
        Thread.sleep(2000);
        assertFalse("refreshed a second later", connectsAs(10, url));
    }

    @Test
    public void aDeletedPolicyIsNotRefreshed() throws Exception
    {
        String url = ldapBroker(crl(new Date(), 11), -1);
        // Both policies are added; only the DP one is deleted, with a one-second refresh. After
        // two seconds client 11, listed in the published CRL, still connects, and the other policy
        // can still be deleted afterwards.
        CRLCachePolicy.addPolicy(null, DP, 1, -1);
        CRLCachePolicy.addPolicy(null, "cn=Other CA,o=test", 3600, -1);
        assertTrue(CRLCachePolicy.deletePolicy(DP));
        Thread.sleep(2000);
        assertTrue("its CRL is not fetched again", connectsAs(11, url));
        assertTrue(CRLCachePolicy.deletePolicy("cn=Other CA,o=test"));
    }

    @Test
    public void aCachedCRLExpiresWhenItCannotBeRefreshedInItsLifetime() throws Exception
    {
        // Lifetime 3600. Deleting the entry makes the forced update fail, but the cached CRL is
        // kept, so 10 connects and 11 is refused.
        String url = ldapBroker(crl(new Date(), 11), 3600);
        ldap.delete(DP);
        CRLCachePolicy.forceCRLUpdate(DP);
        assertTrue("kept within its lifetime", connectsAs(10, url));
        assertFalse(connectsAs(11, url));
        // A lifetime of 0 plus a 5 ms pause lets the cached CRL lapse, and after the next failed
        // update even client 10 is refused.
        CRLCachePolicy.updateCacheLifetime(DP, 0);
        Thread.sleep(5);
        CRLCachePolicy.forceCRLUpdate(DP);
        assertFalse("an expired CRL refuses everyone", connectsAs(10, url));
        // Republishing a CRL dated an hour ago lets the next forced update fetch it and replace
        // the expired copy, so 10 connects again.
        publish(crl(new Date(System.currentTimeMillis() - HOUR), 11));
        CRLCachePolicy.forceCRLUpdate(DP);
        assertTrue("a fetched CRL replaces the expired one", connectsAs(10, url));
    }

    @Test
    public void fileStoreReadsAListOfFiles() throws Exception
    {
        final byte[] crl = crl(new Date(), 11);
        File file = write("list/ca.crl", crl);
        // The parameters take a comma-separated list of files: an empty file first, then the real
        // CRL.
        FSCRLStore store = new FSCRLStore(new FSCRLStoreParameters(write("list/none.crl", new byte[0]) + "," + file));
        // A CRLCache proxy that answers only getIssuerName, by parsing the bytes as an X.509 CRL
        // and returning the issuer name. Any other method, or empty bytes, gets null.
        store.bind((CRLCache) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {CRLCache.class},
            new InvocationHandler()
            {
                public Object invoke(Object proxy, Method method, Object[] args) throws Exception
                {
                    if (!method.getName().equals("getIssuerName") || ((byte[]) args[0]).length == 0)
                        return null;
                    return ((X509CRL) CertificateFactory.getInstance("X.509")
                        .generateCRL(new ByteArrayInputStream((byte[]) args[0]))).getIssuerX500Principal().getName();
                }
            }));
        // The store must return the file's exact bytes for issuer CN=Test CA, even though the
        // empty file comes first in the list.
        assertTrue(Arrays.equals(crl, store.getCRLByIssuer("CN=Test CA")));
    }
}
