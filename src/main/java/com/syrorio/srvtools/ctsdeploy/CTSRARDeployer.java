/*
 * Deploys a resource adapter archive by writing an XML deployment plan into a temp directory and
 * then running a DeployRAR command with that plan. init(Properties) checks that the archive exists
 * and reads the connector settings from the property manager, and setTempDir sets where the plan
 * goes. deploy then builds the plan with getDeploymentPlan, writes it to a file with
 * getDeploymentPlanFile and runs the command, and only status 0 counts as success. The plan's xa
 * flag comes from the transaction-support entry in the archive's own ra.xml.
 */
package com.syrorio.srvtools.ctsdeploy;

import com.syrorio.des.cmd.AgoCommandLineProcessor;
import com.syrorio.rt.util.AgiMessageDisplay;
import com.syrorio.rts.rtsutil.WebBase;
import com.syrorio.shr.util.PathHelper;
import com.syrorio.srvtools.deploy.AgoDeploymentException;
import com.sun.cts.porting.DeploymentInfo;
import com.sun.cts.util.CTSPropertyManager;
import com.sun.cts.util.PropertyNotSetException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class CTSRARDeployer extends CTSDeployer
{

    /**
     * Names of the config properties written into the plan's configPropertyList.
     */
    public static final String XA_DATA_SOURCE = "XADataSourceName";
    public static final String SERVER_NAME = "ServerName";
    public static final String PORT_NUMBER = "PortNumber";
    public static final String CONNECTION_URL = "ConnectionURL";
    /**
     * Property manager keys read by init(Properties).
     */
    public static final String XA_DATA_SOURCE_CLASS = "porting.cts.connector.xaDataSource.class";
    public static final String CONNECTOR_CONNECTION_URL = "connector_connectionURL";
    public static final String CONNECTOR_SERVER_NAME = "connector_serverName";
    public static final String CONNECTOR_PORT_NUMBER = "connector_portNumber";
    public static final String USER1 = "user1";
    public static final String PASSWORD1 = "password1";
    
    /**
     * Archive path as given, and the adapter name derived from it; the adapter name also serves as
     * the pool name and as the plan file's base name.
     */
    private String m_rarFileName;
    private String m_raName;
    private File m_tempDir;

    // Properties from cts.jte
    private String m_dataSource;
    private String m_serverName;
    private String m_portNumber;
    private String m_connectionURL;
    private String m_user;
    private String m_password;

    /**
     * Both arguments go straight to CTSDeployer; the inherited m_webbase supplies the host and
     * server names for the command line.
     */
    public CTSRARDeployer(WebBase webbase,AgiMessageDisplay displayMessage) throws AgoDeploymentException
    {
        super(webbase,displayMessage);
    }
    
    /**
     * Builds and writes the plan, then runs DeployRAR in-process. A thrown exception and a nonzero
     * status both end in AgoDeploymentException, and the nonzero case is logged first.
     */
    public void deploy() throws AgoDeploymentException
    {
        File deplPlanFile = getDeploymentPlanFile();
        
        // Perform RAR deployment.
        String[] commandLine = getDeployCommandLine(deplPlanFile);
        int status = -1;
        try
        {
             status = AgoCommandLineProcessor.processCommandStandAloneWithStatus(commandLine);
        }
        catch (Exception e)
        {
            throw new AgoDeploymentException("XXX - problem deploying RAR", e);
        }
        
        if (status == 0)
        {
            log(new StringBuffer("RAR ").append(m_rarFileName).append(
                " was deployed").toString());
        }
        else
        {
            String res = new StringBuffer("Deploy of RAR ").append(
                m_rarFileName).append(" failed with status ").append(status).toString();
            log(res);
            throw new AgoDeploymentException(res);
        }
    }

    /**
     * Wraps a pair such as ("ServerName", "db1") as
     * <configProperty><name>ServerName</name><value>db1</value></configProperty>.
     */
    private Element getConfigProperty(String name, String value)
    {
        Element configProperty = new Element("configProperty");
        Element configPropertyName = new Element("name");
        configPropertyName.addContent(name);
        Element configPropertyValue = new Element("value");
        configPropertyValue.addContent(value);
        configProperty.addContent(configPropertyName);
        configProperty.addContent(configPropertyValue);
        return configProperty;
    }

    /**
     * The path of the written plan file goes after "-f"; the archive path and the adapter name
     * come from init.
     */
    public String[] getDeployCommandLine(File planFile)
    {
        String[] commandLine = 
        {
            "DeployRAR",
            m_webbase.getHost().getName(),
            m_webbase.getName(),
            m_rarFileName,
            "-d",
            m_raName,
            "-f",
            planFile.toString(),
            "-o",
            "-x"
        };

        return commandLine;
    }
    
    /**
     * Builds the rarJar element: the adapter name, the archive name and one connection pool that
     * holds the credentials, the pool sizes, the xa flag, the log level and the connector config
     * properties.
     */
    public Element getDeploymentPlan() throws AgoDeploymentException
    {
        Element rarJarElement = new Element("rarJar");

        // <resourceAdapterName>
        Element raNameElement = new Element("resourceAdapterName");
        raNameElement.addContent(m_raName);
        rarJarElement.addContent(raNameElement);

        // <rarJarName>, which an EAR's module plan requires
        Element rarJarNameElement = new Element("rarJarName");
        rarJarNameElement.addContent(m_rarFileName);
        rarJarElement.addContent(rarJarNameElement);

        // <connectionPoolList>
        Element connectionPoolListElement = new Element("connectionPoolList");
        
        // <connectionPool>
        Element connectionPoolElement = new Element("connectionPool");
        connectionPoolListElement.addContent(connectionPoolElement);

        // <poolName>
        Element poolNameElement = new Element("poolName");
        poolNameElement.addContent(m_raName);
        connectionPoolElement.addContent(poolNameElement);
        // The list is attached to rarJar here, and pool children added later still appear inside
        // it because the same element objects are shared.
        rarJarElement.addContent(connectionPoolListElement);
        
        // <user>
        Element poolUserElement = new Element("user");
        poolUserElement.addContent(m_user);
        connectionPoolElement.addContent(poolUserElement);

        // <password>
        Element poolPasswordElement = new Element("password");
        poolPasswordElement.addContent(m_password);
        connectionPoolElement.addContent(poolPasswordElement);
                  
        // <initialPoolSize>
        Element minPoolSizeElement = new Element("initialPoolSize");
        // Pool sizes are fixed at 2 initial and 10 maximum, and are not read from properties.
        minPoolSizeElement.addContent("2");
        connectionPoolElement.addContent(minPoolSizeElement);
        
        // <maxPoolSize>
        Element maxPoolSizeElement = new Element("maxPoolSize");
        maxPoolSizeElement.addContent("10");
        connectionPoolElement.addContent(maxPoolSizeElement);
        
        // <xa>
        Element xaElement = new Element("xa");
        // m_rarFileName is opened as a file path, so a relative path resolves against the working
        // directory.
        Document ddDoc = getDeploymentDescriptor(new File(m_rarFileName), "META-INF/ra.xml");
        String txSupport = "true";
        Element ddRoot = ddDoc.getRootElement();
        Element raElement = ddRoot.getChild("resourceadapter", ddRoot.getNamespace());
        // Only a transaction-support of NoTransaction, in any letter case, sets xa to false; a
        // missing resourceadapter element or any other value leaves it true.
        if (raElement != null && "NoTransaction".equalsIgnoreCase(
            raElement.getChildTextTrim("transaction-support", ddRoot.getNamespace())))
        {
            txSupport = "false";
        }            
        xaElement.addContent(txSupport);     
        connectionPoolElement.addContent(xaElement);
                  
        // <logLevel>
        Element logLevelElement = new Element("logLevel");
        logLevelElement.addContent("2");
        connectionPoolElement.addContent(logLevelElement);
        
        // <configPropertyList>
        Element configPropertyList = new Element("configPropertyList");
        connectionPoolElement.addContent(configPropertyList);

        // <configProperty>
        Element configProperty = getConfigProperty(XA_DATA_SOURCE, m_dataSource);
        configPropertyList.addContent(configProperty);

        configProperty = getConfigProperty(SERVER_NAME, m_serverName);
        configPropertyList.addContent(configProperty);

        // The port is the only optional connector property, and it is left out of the plan when it
        // is not set.
        if (m_portNumber != null)
        {
            configProperty = getConfigProperty(PORT_NUMBER, m_portNumber);
            configPropertyList.addContent(configProperty);
        }
        
        configProperty = getConfigProperty(CONNECTION_URL, m_connectionURL);
        configPropertyList.addContent(configProperty);
        
        return rarJarElement;
    }
    
    /**
     * Wraps the plan in rarJarOptions and writes it to "<adapter name>.plan.xml" inside m_tempDir.
     */
    private File getDeploymentPlanFile() throws AgoDeploymentException
    {
        // <rarJarOptions>
        Element rarJarOptions = new Element("rarJarOptions");
        rarJarOptions.addContent(getDeploymentPlan());
        
        Document dpDoc = new Document(rarJarOptions);
        // String.valueOf means a null m_raName gives the file name "null.plan.xml" instead of
        // throwing.
        String planFileName = new StringBuffer(String.valueOf(m_raName)).append(".plan.xml").toString();
        // If setTempDir was never called, m_tempDir is null and the file is created relative to
        // the working directory.
        File dpFile = new File(m_tempDir, planFileName);
        FileOutputStream fos = null;
        try
        {
            // The path is returned only if writing succeeded; errors throw AgoDeploymentException.
            fos = new FileOutputStream(dpFile);
            XMLOutputter outputter = new XMLOutputter();
            outputter.output(dpDoc, fos);
        }
        catch (Exception e)
        {
            throw new AgoDeploymentException("XXX - problem writing deployment plan", e);
        }
        finally
        {
            // The stream is closed whether or not writing succeeded, and an error from close is
            // ignored.
            if (fos != null)
            {
                try
                {
                    fos.close();
                }
                catch (IOException e)
                {
                    // Ignore.
                }
            }
        }
        
        return dpFile;
    }
    
    /**
     * Sets only the archive path (from the element text) and the adapter name; the connector
     * properties keep their previous values.
     */
    public void init(DeploymentInfo unused, Element moduleElement) throws AgoDeploymentException
    {
        m_rarFileName = moduleElement.getTextTrim();
        m_raName = PathHelper.getBaseFileName(m_rarFileName, true);
    }

    /**
     * Requires a "rar_file" entry that names an existing file, and fails before any property is
     * read if it does not.
     */
    public void init(Properties props) throws AgoDeploymentException
    {
        m_rarFileName = (String) props.get("rar_file");
        if (m_rarFileName == null)
        {
            throw new AgoDeploymentException("XXX - RAR file is not specified");
        }
        if (!new File(m_rarFileName).exists())
        {
            throw new AgoDeploymentException("XXX - specified file does not exist");
        }
        m_raName = PathHelper.getBaseFileName(m_rarFileName, true);
        
        CTSPropertyManager propMgr = CTSPropertyManager.getCTSPropertyManager();
        
        try
        {
            // The data source class, connection URL and server name are required and throw when
            // null, while the port, user and password may be null.
            m_dataSource = propMgr.getProperty(XA_DATA_SOURCE_CLASS);
            if (m_dataSource == null)
            {
                throw new AgoDeploymentException(
                    "XADataSource class must be specified in cts.jte");
            }
            
            m_connectionURL = propMgr.getProperty(CONNECTOR_CONNECTION_URL);
            if (m_connectionURL == null)
            {
                throw new AgoDeploymentException(
                    "Connection URL must be specified in cts.jte");
            }

            m_serverName = propMgr.getProperty(CONNECTOR_SERVER_NAME);
            if (m_serverName == null)
            {
                throw new AgoDeploymentException(
                    "Server name must be specified in cts.jte");
            }

            m_portNumber = propMgr.getProperty(CONNECTOR_PORT_NUMBER);
            m_user = propMgr.getProperty(USER1);
            m_password = propMgr.getProperty(PASSWORD1);
        }
        catch (PropertyNotSetException e)
        {
            throw new AgoDeploymentException(
                "XXX - property not set exception", e);
        }
    }

    /**
     * Should be set before deploy, because getDeploymentPlanFile resolves the plan file against
     * this directory.
     */
    public void setTempDir(File tempDir)
    {
        m_tempDir = tempDir;
    }
    
}
