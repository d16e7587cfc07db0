// Stand-in for the management framework that the installer talks to.
// Reads and stores configuration beans in the domain's folder of the store: a view path folder is a
// folder, the bean "/a/b" is the Properties file a/b.properties with its TYPE and VERSION. Saved beans
// are written on commit, which fails with a VersionOutofSyncException when a bean's stored VERSION is
// no longer the one it had when this bean was read or created.
package com.bradetec.mq.mgmtapi.config;

import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.common.IDirectoryFileSystemService;
import com.bradetec.mf.common.dirconfig.VersionOutofSyncException;
import com.bradetec.mf.mgmtapi.config.IAuthenticationDomainBean;
import com.bradetec.mf.mgmtapi.config.IContainerBean;
import com.bradetec.mq.mgmtapi.config.constants.IBrokerConstants;
import com.bradetec.mx.config.ConfigServiceException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

public class MQMgmtBeanFactory {

    static final String CONTAINER_TYPE = "MF_CONTAINER";
    static final String AUTHENTICATION_DOMAIN_TYPE = "MF_AUTHENTICATION_DOMAIN";
    static final String AUTHORIZATION_POLICY_TYPE = "MQ_AUTHORIZATION_POLICY";
    private static final String ACCEPTOR = "ACCEPTOR.";
    private static final String COMPONENT = "COMPONENT.";
    private static final String CONFIG_REF = ".CONFIG_REF";
    private static final String AUTO_START = ".AUTO_START";

    private File domainFolder;
    private Map<String, Bean> saved = new LinkedHashMap<String, Bean>();

    public void connect(IDirectoryFileSystemService directory) {
        domainFolder = directory.getDomainFolder();
    }

    /** Gives null when the domain holds no authentication domain of that name. */
    public IAuthenticationDomainBean getAuthenticationDomainBean(String name) throws MgmtException {
        return (IAuthenticationDomainBean) load(new AuthenticationDomainBean(name));
    }

    /** Gives null when the domain holds no authorization policy of that name. */
    public IAuthorizationPolicyBean getAuthorizationPolicyBean(String name) throws MgmtException {
        return (IAuthorizationPolicyBean) load(new AuthorizationPolicyBean(name));
    }

    public IBrokerBean getBrokerBean(String path) throws MgmtException {
        return (IBrokerBean) existing(new BrokerBean(path));
    }

    public IContainerBean getContainerBean(String path) throws MgmtException {
        return (IContainerBean) existing(new ContainerBean(path));
    }

    /** A new container replaces the one stored at that path when committed. */
    public IContainerBean createContainerBean(String path) throws MgmtException {
        return (IContainerBean) created(new ContainerBean(path));
    }

    /** A new broker comes with one TCP acceptor and replaces the one stored at that path when committed. */
    public IBrokerBean createBrokerBean(String path) throws MgmtException {
        BrokerBean broker = (BrokerBean) created(new BrokerBean(path));
        broker.set(ACCEPTOR + "TCP_ACCEPTOR", "tcp://localhost:2506");
        return broker;
    }

    public void createFolder(String path) throws MgmtException {
        File folder = new File(domainFolder, path);
        if (!folder.isDirectory() && !folder.mkdirs())
            throw failure(new IOException("Cannot create the folder " + path));
    }

    public void saveContainerBean(IContainerBean bean) {
        saved.put(((Bean) bean).path, (Bean) bean);
    }

    public void saveBrokerBean(IBrokerBean bean) {
        saved.put(((Bean) bean).path, (Bean) bean);
    }

    public void commit() throws MgmtException {
        try {
            for (Bean bean : saved.values()) {
                long stored = version(read(bean.path));
                if (stored != bean.version)
                    throw new MgmtException("Commit failed", new ConfigServiceException("Commit failed",
                        new VersionOutofSyncException(bean.path + " is at version " + stored +
                                                      ", not " + bean.version)));
            }
            for (Bean bean : saved.values())
                write(bean);
        } finally {
            saved.clear();
        }
    }

    public String exportContainerBootConfiguration(IContainerBean container, String domainName) {
        Properties a = ((Bean) container).attributes;
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<container" + attr("domain", domainName) +
            attr("path", ((Bean) container).path) + ">\n  <connection" + attr("urls", a.getProperty("CONNECTION_URLS")) +
            attr("user", a.getProperty("DEFAULT_USER")) + attr("managementNode", a.getProperty("MANAGEMENT_NODE")) +
            "/>\n";
        for (String key : new TreeSet<String>(a.stringPropertyNames())) {
            if (key.startsWith(COMPONENT) && key.endsWith(CONFIG_REF)) {
                String name = key.substring(COMPONENT.length(), key.length() - CONFIG_REF.length());
                xml += "  <component" + attr("name", name) + attr("configRef", a.getProperty(key)) +
                    attr("autoStart", a.getProperty(COMPONENT + name + AUTO_START)) + "/>\n";
            }
        }
        return xml + "</container>\n";
    }

    private static String attr(String name, String value) {
        if (value == null)
            return "";
        return " " + name + "=\"" + value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;") + "\"";
    }

    private Bean load(Bean bean) throws MgmtException {
        Properties stored = read(bean.path);
        if (stored == null || !bean.type.equals(stored.getProperty("TYPE")))
            return null;
        bean.attributes.putAll(stored);
        bean.version = version(stored);
        return bean;
    }

    private Bean existing(Bean bean) throws MgmtException {
        if (load(bean) == null)
            throw new MgmtException(bean.path + " does not exist", null);
        return bean;
    }

    private Bean created(Bean bean) throws MgmtException {
        bean.version = version(read(bean.path));
        return bean;
    }

    private static long version(Properties stored) {
        return stored == null ? 0 : Long.parseLong(stored.getProperty("VERSION", "0"));
    }

    private File file(String path) {
        return new File(domainFolder, path + ".properties");
    }

    private Properties read(String path) throws MgmtException {
        File file = file(path);
        if (!file.isFile())
            return null;
        Properties stored = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            stored.load(in);
        } catch (IOException e) {
            throw failure(e);
        }
        return stored;
    }

    private void write(Bean bean) throws MgmtException {
        bean.set("TYPE", bean.type);
        bean.set("VERSION", String.valueOf(bean.version + 1));
        File file = file(bean.path);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bean.attributes.store(out, null);
        } catch (IOException e) {
            throw failure(e);
        }
        bean.version++;
    }

    private static MgmtException failure(Exception e) {
        return new MgmtException(e.getMessage(), new ConfigServiceException(e.getMessage(), e));
    }

    static class Bean {
        final String path;
        final String type;
        long version;
        final Properties attributes = new Properties();

        Bean(String path, String type) {
            this.path = path;
            this.type = type;
        }

        void set(String key, String value) {
            if (value == null)
                attributes.remove(key);
            else
                attributes.setProperty(key, value);
        }
    }

    static class AuthenticationDomainBean extends Bean implements IAuthenticationDomainBean {
        AuthenticationDomainBean(String path) {
            super(path, AUTHENTICATION_DOMAIN_TYPE);
        }
    }

    static class AuthorizationPolicyBean extends Bean implements IAuthorizationPolicyBean {
        AuthorizationPolicyBean(String path) {
            super(path, AUTHORIZATION_POLICY_TYPE);
        }
    }

    static class ContainerBean extends Bean implements IContainerBean, IContainerBean.IAbstractConnectionType,
            IContainerBean.IAbstractComponentsType {
        ContainerBean(String path) {
            super(path, CONTAINER_TYPE);
        }

        public IAbstractConnectionType getConnection() {
            return this;
        }

        public IAbstractComponentsType getComponents() {
            return this;
        }

        public void setConnectionURLs(String urls) {
            set("CONNECTION_URLS", urls);
        }

        public void setDefaultUser(String user) {
            set("DEFAULT_USER", user);
        }

        public void setDefaultPassword(String password) {
            set("DEFAULT_PASSWORD", password);
        }

        public void setManagementNode(String node) {
            set("MANAGEMENT_NODE", node);
        }

        public IContainerBean.IStartupParams createEntry() {
            return new StartupParams();
        }

        public void addEntry(String name, IContainerBean.IStartupParams params) {
            set(COMPONENT + name + CONFIG_REF, ((StartupParams) params).configRef);
            set(COMPONENT + name + AUTO_START, String.valueOf(((StartupParams) params).autoStart));
        }
    }

    static class StartupParams implements IContainerBean.IStartupParams {
        String configRef;
        boolean autoStart;

        public void setConfigRef(Object bean) {
            configRef = ((Bean) bean).path;
        }

        public void setAutoStart(boolean autoStart) {
            this.autoStart = autoStart;
        }
    }

    static class BrokerBean extends Bean implements IBrokerBean, IBrokerBean.IAbstractProductInformationType,
            IBrokerBean.IAbstractSecurityParametersType, IAcceptorsBean, IAcceptorsBean.IAcceptorMapType {
        BrokerBean(String path) {
            super(path, IBrokerConstants.DS_TYPE);
        }

        public IAbstractProductInformationType getProductInformation() {
            return this;
        }

        public IAbstractSecurityParametersType getBrokerSecurityParameters() {
            return this;
        }

        public IAcceptorsBean getAcceptorsBean() {
            return this;
        }

        public IAcceptorMapType getAcceptors() {
            return this;
        }

        public void setControlNumber(String controlNumber) {
            set(IBrokerConstants.CONTROL_NUMBER_ATTR, controlNumber);
        }

        public void setEnableSecurity(boolean enable) {
            set(IBrokerConstants.ENABLE_SECURITY_ATTR, String.valueOf(enable));
        }

        public void setAuthenticationDomain(String name) {
            set(IBrokerConstants.AUTHENTICATION_DOMAIN_CONFIG_ELEMENT_REF_ATTR, name);
        }

        public void setAuthorizationPolicy(String name) {
            set(IBrokerConstants.AUTHORIZATION_POLICY_CONFIG_ELEMENT_REF_ATTR, name);
        }

        public List getKeyNames() {
            List names = new ArrayList();
            for (String key : new TreeSet<String>(attributes.stringPropertyNames()))
                if (key.startsWith(ACCEPTOR))
                    names.add(key.substring(ACCEPTOR.length()));
            return names;
        }

        public Object getItem(final String name) {
            if (!attributes.containsKey(ACCEPTOR + name))
                return null;
            return new IAcceptorTcpsBean() {
                public void setAcceptorUrl(String url) {
                    set(ACCEPTOR + name, url);
                }
            };
        }
    }
}
