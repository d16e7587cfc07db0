/*
 * Reads install settings from config/configcomponents.properties under the sonicmq.home directory
 * and applies them to a management domain through a bean factory. Constructing the object does the
 * whole run: loadProperties fills the fields, then configure connects and, when needed, checks the
 * authentication domain and policy. It then creates or reuses a container and, when a broker view
 * path is given, creates the broker and adds it to the container as an auto-started component.
 * After each container save, the boot configuration is exported to container.xml in the install
 * directory. A commit rejected for a version conflict sets VERSION_OUTOFSYNC in the properties
 * file, and the next run then accepts an existing container or broker instead of failing.
 */
package com.bradetec.mq.install;

import com.bradetec.ma.mgmtapi.config.IMgmtMapBase;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.IDirectoryFileSystemService;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.dirconfig.VersionOutofSyncException;
import com.bradetec.mf.jmx.client.DirectoryServiceProxy;
import com.bradetec.mf.jmx.client.JMSConnectorAddress;
import com.bradetec.mf.jmx.client.JMSConnectorClient;
import com.bradetec.mf.mgmtapi.config.IAuthenticationDomainBean;
import com.bradetec.mf.mgmtapi.config.IContainerBean;
import com.bradetec.mf.mgmtapi.config.gen.IAbstractContainerBean;
import com.bradetec.mq.mgmtapi.config.IAcceptorTcpsBean;
import com.bradetec.mq.mgmtapi.config.IAcceptorsBean;
import com.bradetec.mq.mgmtapi.config.IAuthorizationPolicyBean;
import com.bradetec.mq.mgmtapi.config.IBrokerBean;
import com.bradetec.mq.mgmtapi.config.MQMgmtBeanFactory;
import com.bradetec.mq.mgmtapi.config.gen.IAbstractAcceptorsBean;
import com.bradetec.mq.mgmtapi.config.gen.IAbstractBrokerBean;
import com.bradetec.mx.config.ConfigServiceException;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.management.ObjectName;

public class MFConfigAPIClient {

    private String domainName;

    private String connectionURL;
    private String userName;
    private String password;
    private String containerViewPath;
    private String managementNode;
    private String brokerViewPath;
    private String controlNumber;
    private String brokerPort;
    /**
     * Parsed from ENABLE_SECURITY; when true, the new broker is created with security on, and the
     * authentication domain and policy must already exist.
     */
    private boolean securityEnabled = false;
    private String authDomain;
    private String authPolicy;
    private Properties properties;

    private MQMgmtBeanFactory beanFactory;

    private IAuthenticationDomainBean authDomainBean;
    private IAuthorizationPolicyBean authPolicyBean;
    private IContainerBean containerBean;
    private IBrokerBean brokerBean;

    private String sonicHome;

    private IDirectoryAdminService directoryService = null;
    /**
     * Milliseconds handed to the connector's connect call.
     */
    private long connectTimeout = 60000; // 60 sec
    /**
     * Set by loadProperties when BROKER_VIEWPATH is non-empty; it also decides whether
     * configureContainer saves the container itself or leaves that to configureBroker.
     */
    private boolean brokerRequested = false;
    /**
     * Read from the VERSION_OUTOFSYNC property; when true, an existing container or broker is
     * logged and reused instead of stopping the run.
     */
    private boolean allowExisting = false;
    private static OutputStream logOutput = System.out;

    /**
     * The whole configuration run happens here, so a returned instance means every step succeeded;
     * the logger is set up first so that initialize can log failures.
     */
    public MFConfigAPIClient() throws Exception {
       Logger.createWriter(logOutput);
       initialize();
    }

    /**
     * On any failure, the message is logged with an [error] prefix, references are dropped through
     * cleanup and the same exception is rethrown to the caller.
     */
    protected void initialize() throws Exception {
        try {
            loadProperties();
            configure();
        } catch (Exception e) {
            Logger.logMessage("[error]" + e.getMessage());
            cleanup();
            throw e;
        }

    }

    /**
     * Order matters: the domain connection must exist before any bean lookup, the authentication
     * beans are checked before the broker refers to them, and the container is prepared before
     * configureBroker saves it and deploys the broker into it. A null container view path skips
     * the container step.
     */
    private void configure() throws Exception{
        connectToDomain();
        if(brokerRequested &&getSecurityEnabled())
            loadAuthentication();
        if(!(getContainerViewPath() == null))
            configureContainer();
        if(brokerRequested)
            configureBroker(); 
    }

    private void connectToDomain() throws Exception {
        beanFactory = new MQMgmtBeanFactory();
        JMSConnectorClient client = new JMSConnectorClient();
        Hashtable tbl = new Hashtable();

        tbl.put("BrokerURL", connectionURL);
        tbl.put("DefaultUser", userName);
        tbl.put("DefaultPassword", password);

        // For example, domain Domain1 gives the object name Domain1.DIRECTORY SERVICE:ID=DIRECTORY
        // SERVICE, which the proxy below is bound to.
        String objName = getDomainName() + "."
            + "DIRECTORY SERVICE:ID=DIRECTORY SERVICE";

        client.connect(new JMSConnectorAddress(tbl), connectTimeout);
        directoryService =
            new DirectoryServiceProxy(client, new ObjectName(objName));

        // The bean factory works on the same proxy, so every later lookup, save and commit goes
        // through this connection; the cast requires the proxy to implement
        // IDirectoryFileSystemService.
        beanFactory.connect((IDirectoryFileSystemService) directoryService);
        Logger.logMessage("[echo]Successfully connected to MF Domain: " +
                          getDomainName());
    }

    /**
     * Both lookups run before either null check, and the thrown message names whichever configured
     * entity came back null.
     */
    private void loadAuthentication() throws Exception {
        authDomainBean = beanFactory.getAuthenticationDomainBean(getAuthDomain());
        authPolicyBean = beanFactory.getAuthorizationPolicyBean(getAuthPolicy());
        if (authDomainBean == null)
            throw new Exception("Authentication Domain " +
                                getAuthDomain() + " doesn't exist.");
        if (authPolicyBean == null)
            throw new Exception("Authorization Policy " +
                                getAuthPolicy() + " doesn't exist.");
    }

    /**
     * Existence is judged only by whether getBrokerBean throws MgmtException; when it does not,
     * the bean is kept in brokerBean for configureBroker and deployBroker.
     */
    private boolean brokerExists() {
        boolean exists = false;
        try {
            brokerBean =
                beanFactory.getBrokerBean(this.getBrokerViewPath());
           exists = true;
        } catch (MgmtException e) {}
        return exists;
    }

    /**
     * Same pattern as brokerExists, leaving the found bean in containerBean for the connection
     * update and later saves.
     */
    private boolean containerExists() {
        boolean exists = false;
        try {
            containerBean =
                beanFactory.getContainerBean(this.getContainerViewPath());
            exists = true;
        } catch (MgmtException e) {}
        return exists;
    }

    /**
     * An empty view path means no container work at all, not even the connection settings.
     */
    private void configureContainer() throws Exception {
        if (getContainerViewPath().length() == 0)
            return;

        // Without allowExisting, an existing container stops the run; with it, the existing bean
        // is updated in place instead of a new one being created.
        if (containerExists())
            if (allowExisting)
                Logger.logMessage("[echo]Container <" + getContainerViewPath() +
                                  "> already exists.");
            else
                throw new Exception("Container <" + getContainerViewPath() +
                                    "> already exists.");
        else
            containerBean = beanFactory.createContainerBean(this.getContainerViewPath());

        // The connection settings are written whether the container is new or reused, so a reused
        // container gets the current URL and credentials.
        IAbstractContainerBean.IAbstractConnectionType connection =
                containerBean.getConnection();

        connection.setConnectionURLs(connectionURL);
        connection.setDefaultUser(userName);
        connection.setDefaultPassword(password);
        // managementNode is only ever set from a non-empty property, so null here means none was
        // configured.
        if (getManagementNode() != null)
            connection.setManagementNode(getManagementNode());

        // When a broker is requested, the save waits for configureBroker, which stores the
        // container after the broker exists.
        if(!brokerRequested)
            saveContainer();
    }

    private void saveContainer() throws Exception {
        try{
        // Drops the last path segment to get the parent, for example /a/b/ct1 gives /a/b; the loop
        // then creates one folder per cumulative prefix of the name components, so components a
        // and b give /a then /a/b, before the container is saved.
        EntityName name =
            new EntityName(getContainerViewPath().substring(0,
                                                            getContainerViewPath().
                                                            lastIndexOf("/")));
        String path = "";
        String[] nameComponents = name.getNameComponents();
        for (int i = 0; i < nameComponents.length; i++) {
            path += "/" + nameComponents[i];
            beanFactory.createFolder(path);
        }
        beanFactory.saveContainerBean(containerBean);
        beanFactory.commit();
        }catch(MgmtException e){
            // A commit that fails with a VersionOutofSyncException nested in a
            // ConfigServiceException marks the properties file before the error is thrown on. Any
            // other MgmtException is rethrown unchanged.
            if(!(e.getLinkedException() instanceof ConfigServiceException)){
                  throw e;
            }
            else if( ((ConfigServiceException)e.getLinkedException()).getLinkedException()
                        instanceof VersionOutofSyncException ){
                 markVersionOutOfSync();
                 throw new ConfigUpdateException(e.getLinkedException());
            }
            throw e;
        }
        Logger.logMessage("[echo]Container configuration is stored: " +
                          getContainerViewPath());

        // Runs only after a successful commit, so container.xml reflects what was stored.
        exportContainerConfig();
    }

    /**
     * Replaces container.xml in the install directory with the boot configuration generated for
     * this container and domain.
     */
    private void exportContainerConfig() throws Exception {
        String containerXML = beanFactory.exportContainerBootConfiguration(containerBean, domainName);
        String containerXMLLocation = sonicHome + File.separator + "container.xml";
        writeFile(containerXML, new File(containerXMLLocation));
    }

    /**
     * Any existing file is deleted first, then the string's bytes are written in the platform
     * default charset.
     */
    private void writeFile(String contents, File file) throws Exception {
           if (file.exists())
               file.delete();
           FileOutputStream fos = new FileOutputStream(file);
           fos.write(contents.getBytes());
           fos.close();

    }


    private void configureBroker() throws Exception {
        if (getBrokerViewPath().length() == 0)
            return;

        // An existing broker is reused as found, with none of the settings below applied; it still
        // goes through the container save and deployment at the end.
        if (brokerExists())
            if (allowExisting)
                Logger.logMessage( "[echo]Broker <" + getBrokerViewPath() +
                                                                  "> already exists.");
            else
                throw new Exception("Broker <" + getBrokerViewPath() +
                                                                  "> already exists.");

        else {

            brokerBean =
                beanFactory.createBrokerBean(this.getBrokerViewPath());
            ( (IAbstractBrokerBean.IAbstractProductInformationType) brokerBean.
                getProductInformation()).setControlNumber(getControlNumber());

            IAcceptorsBean.IAcceptorMapType acceptors =
                brokerBean.getAcceptorsBean().getAcceptors();
            List names = ((IMgmtMapBase)acceptors).getKeyNames();
            if (names.size() == 1) {
                IAbstractAcceptorsBean.IAbstractAcceptorMapType acceptor =
                    (IAbstractAcceptorsBean.IAbstractAcceptorMapType) acceptors;
                IAcceptorTcpsBean tcps = (IAcceptorTcpsBean) acceptor.getItem(
                    (String) names.get(0));
                tcps.setAcceptorUrl("tcp://" + getHostName() + ":" +
                                    getBrokerPort());
            }

            // Uses the authentication domain and policy names that loadAuthentication has already
            // checked.
            if (getSecurityEnabled()) {
                IAbstractBrokerBean.IAbstractSecurityParametersType params =
                    (IAbstractBrokerBean.IAbstractSecurityParametersType) brokerBean.
                    getBrokerSecurityParameters();
                params.setEnableSecurity(true);
                brokerBean.setAuthenticationDomain(getAuthDomain());
                brokerBean.setAuthorizationPolicy(getAuthPolicy());
            }
            // The broker is committed on its own before the container refers to it as a component.
            beanFactory.saveBrokerBean(brokerBean);
            beanFactory.commit();

            Logger.logMessage("[echo]Broker configuration is stored: " +
                              getBrokerViewPath());
        }

        // Stores the container and exports container.xml; deployBroker then adds the broker as a
        // component and saves the container again.
        saveContainer();
        beanFactory.commit();
        deployBroker();
    }

    private void deployBroker() throws Exception {

        // The broker is registered under the last segment of its view path, for example
        // /Brokers/br1 gives br1, and a path with no slash is used whole.
        IAbstractContainerBean.IAbstractComponentsType components =
                containerBean.getComponents();

        IContainerBean.IStartupParams params = components.createEntry();

        params.setConfigRef(brokerBean);
        params.setAutoStart(true);

        String brokerName = getBrokerViewPath();
        int index = brokerName.lastIndexOf('/');
        if (index != -1)
            brokerName = brokerName.substring(index + 1);

        components.addEntry(brokerName, params);
        // Same version-conflict handling as saveContainer: the properties file is marked, and the
        // error is rethrown wrapped in ConfigUpdateException; any other MgmtException is rethrown
        // unchanged.
        try{
           beanFactory.saveContainerBean(containerBean);
           beanFactory.commit();
        }catch(MgmtException e){
            if(!(e.getLinkedException() instanceof ConfigServiceException)){
                  throw e;
            }
            else if( ((ConfigServiceException)e.getLinkedException()).getLinkedException()
                        instanceof VersionOutofSyncException ){
                 markVersionOutOfSync();
                 throw new ConfigUpdateException(e.getLinkedException()); 					 
            }           
            throw e;

        }
        Logger.logMessage("[echo]Broker succesfully deployed.");
        // Exports again so that container.xml includes the deployed broker.
        exportContainerConfig();
    }

    /**
     * A missing key leaves its field null, except managementNode, whose setter ignores null and
     * empty values.
     */
    public void loadProperties() throws Exception {

        // Without the sonicmq.home system property there is no file to read and no directory to
        // export to, so the run stops here.
        sonicHome = System.getProperty("sonicmq.home");
        if (sonicHome == null)
            throw new Exception("Install path isn't specified");
        String fileName =
            sonicHome + File.separator + "config" + File.separator +
            "configcomponents.properties";
        properties = new Properties();
        try (FileInputStream in = new FileInputStream(fileName)) {
            properties.load(in);
        }

        setDomainName(properties.getProperty( "DOMAIN_NAME"));
        setConnectionURL(properties.getProperty( "MANAGEMENT_CONNECTION_URL"));
        setUserName(properties.getProperty( "USER_NAME"));
        setPassword(properties.getProperty( "PASSWORD"));
        setContainerViewPath(properties.getProperty( "CONTAINER_VIEWPATH"));
        setManagementNode(properties.getProperty( "MANAGEMENT_NODE"));
        setBrokerViewPath(properties.getProperty( "BROKER_VIEWPATH"));
        setBrokerPort(properties.getProperty( "TCP_ACCEPTOR_PORT"));
        setControlNumber(properties.getProperty( "CONTROL_NUMBER"));
        // new Boolean(String) is true only for the text true in any letter case, so a missing or
        // misspelled ENABLE_SECURITY means security is off.
        setSecurityEnabled(new Boolean(properties.getProperty( "ENABLE_SECURITY")).
                           booleanValue());
        // With security off, the authentication names stay null and are never used.
        if (getSecurityEnabled()) {
            setAuthDomain(properties.getProperty( "AUTH_DOMAIN"));
            setAuthPolicy(properties.getProperty( "AUTH_POLICY"));
        }

        if(getBrokerViewPath() != null && getBrokerViewPath().length() != 0)
            brokerRequested = true;

        // markVersionOutOfSync sets this key to true after a version conflict, so the rerun
        // accepts the container and broker that were already committed.
        allowExisting = properties.getProperty( "VERSION_OUTOFSYNC")  == null?
                        false : new Boolean(properties.getProperty( "VERSION_OUTOFSYNC")).booleanValue();

    }

    private void markVersionOutOfSync(){
    //write back properties and set VersionOutofSync set to true.
      properties.setProperty("VERSION_OUTOFSYNC",(new Boolean(true)).toString());
      // Lines come in the enumeration order of the Properties table and replace the whole file
      // that loadProperties read.
      String fileName =        sonicHome + File.separator + "config" + File.separator +
            "configcomponents.properties";
      File propertiesFile = new File(fileName);
        try{
             propertiesFile.delete();
             BufferedWriter writer = new BufferedWriter(new FileWriter(propertiesFile));             
             Enumeration propertiesEnum = properties.propertyNames();
             while(propertiesEnum.hasMoreElements()){
                String propName = (String)propertiesEnum.nextElement();
                writer.write(propName + "=" + properties.getProperty(propName));
                writer.newLine();
             }
             writer.close();
        }catch(Exception ex){
              // ignored
         }
    }


    /**
     * Drops references to the directory proxy, the beans and the log stream; it makes no call on
     * the connector client or the bean factory.
     */
    public void cleanup() {
        directoryService = null;
        containerBean = null;
        brokerBean = null;
        logOutput = null;
        authDomainBean = null;
        authPolicyBean = null;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setConnectionURL(String connectionURL) {
        this.connectionURL = connectionURL;
    }

    public String getConnectionURL() {
        return connectionURL;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    public void setContainerViewPath(String containerViewPath) {
        this.containerViewPath = containerViewPath;
    }

    public String getContainerViewPath() {
        return containerViewPath;
    }

    public void setManagementNode(String managementNode) {
        // A missing or empty value leaves the current value, so the management node is not set on
        // the connection.
        if(managementNode == null || managementNode.length() == 0) return;
        this.managementNode = managementNode;
    }

    public String getManagementNode() {
        return managementNode;
    }

    public void setBrokerViewPath(String brokerViewPath) {
        this.brokerViewPath = brokerViewPath;
    }

    public String getBrokerViewPath() {
        return brokerViewPath;
    }

    public void setControlNumber(String controlNumber) {
        this.controlNumber = controlNumber;
    }

    public String getControlNumber() {
        return controlNumber;
    }

    public void setBrokerPort(String brokerPort) {
        this.brokerPort = brokerPort;
    }

    public String getBrokerPort() {
        return brokerPort;
    }

    public boolean getSecurityEnabled() {
        return securityEnabled;
    }

    public void setSecurityEnabled(boolean securityEnabled) {
        this.securityEnabled = securityEnabled;
    }

    public void setAuthDomain(String authDomain) {
        this.authDomain = authDomain;
    }

    public String getAuthDomain() {
        return authDomain;
    }

    public void setAuthPolicy(String authPolicy) {
        this.authPolicy = authPolicy;
    }

    public String getAuthPolicy() {
        return authPolicy;
    }

    /**
     * Tries the local host name, then the local address, and falls back to localhost if both
     * lookups throw.
     */
    private String getHostName() {
        String hostname = "localhost";
        try {
            hostname = InetAddress.getLocalHost().getHostName();
        } catch (IOException io) {
            try {
                hostname = InetAddress.getLocalHost().getHostAddress();
            } catch (IOException io1) {}
        }
        return hostname;
    }

    /**
     * Exit status 0 means the constructor finished every step; on any throwable, the stack trace
     * is logged and the process exits with -1.
     */
    public static void main(String[] args){
        try{
           MFConfigAPIClient client = new MFConfigAPIClient();
           Logger.logMessage("[echo]Finished successfully");
           client.cleanup();
           System.exit(0);
        }catch(Throwable e){
            try{
               // The trace is collected in memory so that it goes through the same log writer as
               // the other messages.
               ByteArrayOutputStream bs = new ByteArrayOutputStream();
               PrintWriter out = new PrintWriter(bs, true);
               printStackTrace(out, e);
               Logger.logMessage(new String(bs.toByteArray()));
            }catch(Exception ex){
        }
           Logger.logMessage("Failed to store configuration.");
           System.exit(-1);
        }
    }

    /**
     * Prints a trace, then recurses into the wrapped cause of each listed wrapper type, writing
     * Caused by... to System.err while traces go to out. A ConfigUpdateException is first replaced
     * by its linked throwable, so one built from a message alone prints nothing. Recursion ends on
     * a null cause or a type not listed.
     */
    public static void printStackTrace(PrintWriter out, Throwable e)
       {

               if (e instanceof ConfigUpdateException) {
                    e = ((ConfigUpdateException)e).getLinkedThrowable();
                }
               if (e == null)
                   return;

               e.printStackTrace(out);

               if (e instanceof java.lang.reflect.InvocationTargetException)
               {
                   System.err.println("Caused by...");
                   printStackTrace( out,(((java.lang.reflect.InvocationTargetException)e).getTargetException()));
               }
               else if (e instanceof javax.management.ReflectionException)
               {
                   System.err.println("Caused by...");
                   printStackTrace(out,((javax.management.ReflectionException)e).getTargetException());
               }
               else if (e instanceof javax.management.RuntimeOperationsException)
               {
                   System.err.println("Caused by...");
                   printStackTrace(out,((javax.management.RuntimeOperationsException)e).getTargetException());
               }
               else if (e instanceof javax.management.MBeanException)
               {
                   System.err.println("Caused by...");
                   printStackTrace(out,((javax.management.MBeanException)e).getTargetException());
               }
               else if (e instanceof com.bradetec.ma.mgmtapi.config.MgmtException)
               {
                   System.err.println("Caused by...");
                   // A ConfigServiceException linked under a MgmtException is skipped, and its own
                   // linked exception is printed next.
                   if(((com.bradetec.ma.mgmtapi.config.MgmtException)e).getLinkedException() instanceof com.bradetec.mx.config.ConfigServiceException)
                      printStackTrace(out,((com.bradetec.mx.config.ConfigServiceException)((com.bradetec.ma.mgmtapi.config.MgmtException)e).
                                        getLinkedException()).getLinkedException());
                   else
                      printStackTrace(out,((com.bradetec.ma.mgmtapi.config.MgmtException)e).getLinkedException());

               }
               else if (e instanceof com.bradetec.mx.config.ConfigServiceException)
               {
                   System.err.println("Caused by...");
                   printStackTrace(out, ((com.bradetec.mx.config.ConfigServiceException)e).getLinkedException());
               }
       }



   }
