/*
 * Deploys a resource adapter archive to a deployment target. init reads the deployment plan, may
 * unzip the archive, and then reads META-INF/ra.xml into fields. createDeploymentObjects turns
 * those fields into a "RarFile" MetaData record and collects every jar under m_explodeDirectory
 * under a generated name. deploy runs cleanup, uploads each jar, and uploads the record last. The
 * calls must run in that order, because each step reads fields the previous one fills; the
 * init(AgiUndeployInfo) overload only sets the deployed name, and undeploy always throws.
 */
package com.syrorio.srvtools.deploy.rar;

import com.syrorio.des.impl.jarconverter.JarConverter;
import com.syrorio.rt.util.AgiMessageDisplay;
import com.syrorio.rt.util.ContentType;
import com.syrorio.rt.util.MDHelper;
import com.syrorio.rt.util.MetaData;
import com.syrorio.shr.util.Archive;
import com.syrorio.shr.util.FileUtil;
import com.syrorio.shr.util.JarUtil;
import com.syrorio.shr.util.PathHelper;
import com.syrorio.srvtools.deploy.AgiDeployInfo;
import com.syrorio.srvtools.deploy.AgiDeployer;
import com.syrorio.srvtools.deploy.AgiUndeployInfo;
import com.syrorio.srvtools.deploy.AgoDeployer;
import com.syrorio.srvtools.deploy.AgoDeploymentException;
import com.syrorio.srvtools.deploy.AgoUndeployInfo;
import com.syrorio.srvtools.deploy.DeployResources;
import com.syrorio.srvtools.deploy.DeployUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.jdom.Document;
import org.jdom.Element;

/**
 * This class is responsible for deploying RARs to the SilverStream Application Server; uploading all
 * components of RAR, including all jars found in the extracted archive, to the server, and uploading
 * RAR deployment data to the server.
 */

public class AgoRARDeployer extends AgoDeployer
{

    /**
     * The value string for the "resource-class" modifier in the deployment type.
     */
    private static final String RAR_RESOURCE_TYPE  = "com.syrorio.srv.resources.AgRARResource";
    /**
     * Typed view of the info given to init(AgiDeployInfo). It stays null when only
     * init(AgiUndeployInfo) ran, so cleanup, init and parseDeploymentPlan all need the deploy-path
     * init.
     */
    private AgoRARDeployInfo    m_deployInfo;
    /** Table where jar names (as keys) and jar files (as values) are stored. */
    private HashMap             m_jars             = new HashMap();
    /** Deployment data metadata uploaded to the server. */
    private MetaData            m_deployMeta;
    /**
     * Resource adapter name. It comes from the deploy info first, then from the plan's
     * resourceAdapterName, and otherwise from the archive's base file name. init rejects it if it
     * contains a space.
     */
    private String              m_rarName;
    /**
     * Name of the resource as it appears in the deployment structure on the SilverStream server.
     */
    protected String            m_deployedObjectName;
    /**
     * Set of the names of the jars deployed to the server. May be used in case of an unsuccessfull
     * deployment to undeploy all successfully deployed jars.
     */
    private HashSet             m_deployedJars     = new HashSet();
    /**
     * Directory where RAR deployment archive is extracted.
     */
    private File                m_extractDirectory;
    //details from ra.xml
    private String              m_displayName;
    /**
     * Trimmed text of the root's description element, or null when that element is absent.
     */
    private String              m_description;
    /**
     * Managed connection factory class name read from the resourceadapter element of ra.xml.
     */
    private String              m_mcf;
    /**
     * Built with new Boolean(String), which is true only for the text "true" in any case, so a
     * missing element gives FALSE.
     */
    private Boolean             m_reauthSupport;
    /**
     * Always one of the three canonical spellings set in parseDeploymentDescriptor, because any
     * other value makes parsing throw.
     */
    private String              m_txSupport;
    /**
     * Name/value pairs from ra.xml config-property entries that carry a value. getMCFConfigProps
     * returns this same object, not a copy, for pools without their own list.
     */
    private Properties          m_mcfConfigProps;
    /**
     * One Hashtable per connectionPool element of the plan, in plan order. It is stored whole
     * under PoolsConfigurationProperties.
     */
    private List                m_poolsConfigProps = new ArrayList();
    /**
     * Deployed name of the parent deployer. It is set only when the plan has a rarJar element and
     * a parent exists; otherwise it stays null.
     */
    private String              m_application;
    /**
     * Record of type "MCFProperties" with one "MCFProperty" child per config-property. It is
     * created only when the descriptor's config-property list is non-null.
     */
    private MetaData            m_propDefinitions;

    /**
     * Constructs a new AgoRARDeployer instance
     * @param display for display messaging (debug, warning, error, message).
     *
     * @param parentDeployer an instance of AgiDeployer that is parent deployer for this instance
     *            of RAR deployer.
     */
    public AgoRARDeployer(AgiMessageDisplay display, AgiDeployer parentDeployer)
    {
        super(RARResources.getIC(), display, parentDeployer);
    }

    /**
     * Clears any earlier deployment at this RAR's location before new uploads. If the undeployer
     * fails to initialise, it returns quietly. If an object of another type sits at the location,
     * it aborts with an unchecked exception. A full deployment is undeployed; otherwise only jars
     * recorded in m_deployedJars are removed. Undeploy errors are reported at the verbose levels
     * and then swallowed.
     */
    public void cleanup()
    {
        if (deployDebug(AgiDeployInfo.VERBOSE_HIGH))
            displayMessage(new StringBuffer("Beginning deployment removal for the RAR ").append(
                    getDisplayName()).toString());
        AgoRARUndeployer undeployer = new AgoRARUndeployer(m_display, getParentDeployer());
        try
        {
            AgoUndeployInfo undeployInfo = new AgoUndeployInfo(m_deploymentTarget,
                    getDeployedName(), m_deployInfo.getVerboseLevel(), true);
            undeployer.init(undeployInfo);
        } catch (AgoDeploymentException aode)
        {
            if (deployDebug(AgiDeployInfo.VERBOSE_LOW))
                displayError(new StringBuffer(
                        "Having exception when initializing undeployer for RAR ").append(
                        getDisplayName()).toString());
            if (deployDebug(AgiDeployInfo.VERBOSE_HIGH))
                aode.printStackTrace();
            return;
        }
        MetaData deployMeta;
        try
        {
            // Any failure while reading the existing object is treated as no object, which skips
            // the type check below.
            deployMeta = (MetaData) m_deploymentTarget.getDeployedObject(getDeploymentObjectLocation());
        } catch (Exception e)
        {
            deployMeta = null;
        }
        if (deployMeta != null)
        {
            String strType = deployMeta.getType();
            if (!"RarFile".equals(strType))
            {
                displayError("The object on server that you are trying to overwrite is not a RAR!\nStop deployment.");
                // Unchecked and not caught here, so it leaves deploy before any jar is uploaded.
                throw new IllegalStateException();
            }
        }
        boolean isDeployed = false;
        try
        {
            // If the check itself fails, isDeployed stays false and control takes the
            // partial-removal branch.
            isDeployed = m_deploymentTarget.isDeployed(getDeploymentObjectLocation());
        } catch (AgoDeploymentException aode)
        {/*do nothing*/
        }

        if (isDeployed)
        {
            if (deployDebug(AgiDeployInfo.VERBOSE_HIGH))
                displayMessage(new StringBuffer("Trying deployment removal for deployed RAR ").append(
                        getDisplayName()).toString());
            try
            {
                // Removes the whole deployed RAR through the undeployer set up above. Failure is
                // logged only, so deploy carries on with uploads.
                undeployer.undeploy();
            } catch (AgoDeploymentException aode)
            {
                if (deployDebug(AgiDeployInfo.VERBOSE_LOW))
                    displayError(new StringBuffer(
                            "Having exception thrown by undeployer in the forced mode for RAR ").append(
                            getDisplayName()).toString());
                if (deployDebug(AgiDeployInfo.VERBOSE_HIGH))
                    aode.printStackTrace();
            }
        } else
        {
            if (deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
                displayMessage(new StringBuffer(
                        "Trying deployment removal for unsuccessfully deployed RAR ").append(
                        getDisplayName()).toString());
            try
            {
                // Only jars uploaded by this instance's own deploy are listed. With none recorded,
                // nothing is sent to the undeployer.
                if (!m_deployedJars.isEmpty())
                {
                    String jars[] = new String[m_deployedJars.size()];
                    // toArray fills the presized array and returns it typed as String[], so the
                    // cast holds.
                    jars = (String[]) m_deployedJars.toArray(jars);
                    undeployer.undeployJars(jars, true);
                }

            } catch (AgoDeploymentException aode)
            {
                if (deployDebug(AgiDeployInfo.VERBOSE_LOW))
                    displayError(new StringBuffer(
                            "Having Exception thrown by undeployer in the forced mode for RAR ").append(
                            getDisplayName()).toString());
                if (deployDebug(AgiDeployInfo.VERBOSE_HIGH))
                    aode.printStackTrace();
            }
        }
        if (deployDebug(AgiDeployInfo.VERBOSE_HIGH))
            displayMessage(new StringBuffer("Finished deployment removal for the RAR ").append(
                    getDisplayName()).toString());
    }

    /**
     * Must run after init, because it copies the descriptor and plan fields into the record and
     * reads m_explodeDirectory. It also fills m_jars, which deploy uploads.
     */
    public void createDeploymentObjects() throws AgoDeploymentException
    {
        if (deployDebug(AgiDeployInfo.VERBOSE_HIGH))
        {
            displayMessage(new StringBuffer(
                    "Entering the 'create deployment objects' step in RAR deployer for ").append(
                    getDisplayName()).toString());
        }
        m_deployMeta = new MetaData();
        // "RarFile" is the type cleanup checks before it lets an existing server object be
        // replaced.
        m_deployMeta.setType("RarFile");
        MDHelper.setMetaDataVersion(m_deployMeta, JarConverter.CURRENT_VERSION);
        m_deployMeta.setValue("Name", getDeployedName());
        m_deployMeta.setValue("DisplayName", m_displayName);
        m_deployMeta.setValue("Description", m_description);
        m_deployMeta.setValue("ManagedConnectionFactoryClassName", m_mcf);
        m_deployMeta.setValue("ReauthenticationSupport", m_reauthSupport);
        m_deployMeta.setValue("TransactionSupport", m_txSupport);
        m_deployMeta.setValue("PoolsConfigurationProperties", m_poolsConfigProps);
        m_deployMeta.setValue("ResourceAdapterName", m_rarName);
        m_deployMeta.setValue("AppName", m_application);
        // Property definitions from parseDeploymentDescriptor are attached as a child record, not
        // as a value.
        m_deployMeta.addChild(m_propDefinitions);
        ArrayList files = null;
        try
        {
            // Collects the jar files beneath the explode directory that match "*.jar"; a read
            // failure becomes RAR_ERROR_READING_JARS.
            files = FileUtil.getFiles(m_explodeDirectory, "*.jar");
        } catch (IOException ie)
        {
            throw new AgoDeploymentException(buildMessage(RARResources.RAR_ERROR_READING_JARS),
                    ie, getDisplayName());
        }
        // An archive with no jars is rejected before any record lists them.
        if (files == null || files.size() == 0)
            throw new AgoDeploymentException(buildMessage(RARResources.RAR_NO_JARS_IN_RAR),
                    getDisplayName());
        // The array and m_jars are filled in one pass, so ResourceAdapterJARs names exactly the
        // keys deploy will upload.
        String[] jars = new String[files.size()];
        int i = 0;
        for (Iterator iter = files.iterator(); iter.hasNext();)
        {
            File file = (File) iter.next();
            String name = getJarDeploymentName(file);
            // If two files map to the same name, for example lib/a.jar and lib_a.jar, both become
            // "…-lib_a.jar". The map then keeps only the later file, while the array lists the
            // name twice.
            m_jars.put(name, file);
            jars[i++] = name;
        }
        m_deployMeta.setValue("ResourceAdapterJARs", jars);
        AgiDeployer parent = getParentDeployer();
        // J2EEParentName is set only for a nested deployment, from the parent's deployed name.
        if (parent != null)
            m_deployMeta.setValue("J2EEParentName", parent.getDeployedName());
        if (deployDebug(AgiDeployInfo.VERBOSE_HIGH))
        {
            displayMessage(new StringBuffer(
                    "Finished the 'create deployment objects' step in CAR deployer for ").append(
                    getDisplayName()).toString());
        }
    }

    /**
     * Runs cleanup first, then uploads every jar in m_jars, then uploads m_deployMeta last. The
     * record that lists the jars therefore arrives only after all of them have succeeded. A jar
     * failure stops the loop, and jars already sent stay recorded in m_deployedJars.
     */
    public void deploy() throws AgoDeploymentException
    {
        if (deployDebug(AgiDeployInfo.VERBOSE_LOW))
        {
            displayMessage(new StringBuffer("Beginning deployment to the server for the RAR ").append(
                    getDisplayName()).toString());
        }
        if (deployDebug(AgiDeployInfo.VERBOSE_LOW))
        {
            displayMessage(new StringBuffer("Cleaning up previously deployed RAR ").append(
                    getDisplayName()).toString());
        }
        cleanup();
        if (deployDebug(AgiDeployInfo.VERBOSE_MEDIUM))
        {
            displayMessage(new StringBuffer(
                    "Uploading the following deployment files to the server for the RAR ").append(
                    getDisplayName()).append(":").toString());
        } else if (deployDebug(AgiDeployInfo.VERBOSE_LOW))
        {
            displayMessage(new StringBuffer(
                    "Uploading deployment files to the server for the RAR ").append(
                    getDisplayName()).toString());
        }
        // Holds the key of the most recently read map entry and is named in JAR_DEPLOY_FAILURE. It
        // is still null if the first Archive cannot be built.
        String jarName = null;
        try
        {
            for (Iterator iter = m_jars.entrySet().iterator(); iter.hasNext();)
            {
                Map.Entry entry = (Map.Entry) iter.next();
                // The whole jar is read into memory by getBytes and sent as a byte stream with
                // MIME type application/x-jar-file.
                Archive jar = new Archive((File) entry.getValue());
                jarName = (String) entry.getKey();
                // Plain concatenation: if getJarsPath() returned "P/" and the key were
                // "rar_adapter-lib_util.jar", the location would be "P/rar_adapter-lib_util.jar".
                String jarLocation = new StringBuffer(String.valueOf(getJarsPath())).append(
                        jarName).toString();
                if (deployDebug(AgiDeployInfo.VERBOSE_MEDIUM))
                {
                    displayMessage(new StringBuffer("Deploying Jar to URL: ").append(jarLocation).append(
                            " for RAR ").append(getDisplayName()).toString());
                }
                m_deploymentTarget.deploy(jarLocation, new ByteArrayInputStream(jar.getBytes()),
                        "application/x-jar-file");
                // Recorded right after the upload call, so later cleanup for a partial deployment
                // can find this jar.
                m_deployedJars.add(jarName);
                // Only in standalone mode is the target's stored exception checked after each
                // upload and turned into a failure for that jar.
                if (standalone())
                {
                    Exception ex = m_deploymentTarget.getDeploymentException();
                    if (ex != null)
                        throw new AgoDeploymentException(
                                "Upload of JAR files to the server failed", ex, getDisplayName());
                }
            }
        } catch (Exception e)
        {
            // Every exception, including the AgoDeploymentException just thrown, lands here and is
            // wrapped again with the jar name.
            if (deployDebug(AgiDeployInfo.VERBOSE_LOW))
            {
                displayError(new StringBuffer("Failure to deploy components of RAR ").append(
                        getDisplayName()).append(" Reason: ").append(e.getMessage()).toString());
            }
            if (deployDebug(AgiDeployInfo.VERBOSE_HIGH))
                e.printStackTrace();
            throw new AgoDeploymentException(
                    buildMessage(RARResources.JAR_DEPLOY_FAILURE, jarName), e,
                    getDisplayName());
        }
        if (deployDebug(AgiDeployInfo.VERBOSE_LOW))
        {
            displayMessage(new StringBuffer("Uploading RAR ").append(getDisplayName()).append(
                    " deployment data to server URL: ").append(getDeploymentObjectLocation()).toString());
        }
        try
        {
            // Content type is the deployed-object type with subtype RAR plus the parameter
            // resource-class=com.syrorio.srv.resources.AgRARResource.
            String mimeType = new StringBuffer(
                    String.valueOf(ContentType.setSubtype("text/x-silver-deployed-obj", "RAR")))
                    .append(";").append("resource-class").append("=").append(
                            RAR_RESOURCE_TYPE).toString();
            // The record goes to the same location cleanup inspects, so the next deploy of this
            // name finds a "RarFile" there.
            m_deploymentTarget.deploy(getDeploymentObjectLocation(), m_deployMeta, mimeType);
            if (standalone())
            {
                Exception ex = m_deploymentTarget.getDeploymentException();
                if (ex != null)
                    throw new AgoDeploymentException(
                            "Upload of deployment data to the server failed.", ex, getDisplayName());
            }
        } catch (AgoDeploymentException aode)
        {
            if (deployDebug(AgiDeployInfo.VERBOSE_LOW))
            {
                displayError(new StringBuffer("Failure to upload deployment data of RAR ").append(
                        getDisplayName()).append(" Reason: ").append(aode.getMessage()).toString());
            }
            // Rethrown unchanged after logging. Uploaded jars remain on the target and their names
            // remain in m_deployedJars.
            throw aode;
        }
        if (deployDebug(AgiDeployInfo.VERBOSE_LOW))
        {
            displayMessage(new StringBuffer("Completed deployment to the server for the RAR ").append(
                    getDisplayName()).toString());
        }
    }

    /**
     * Set by either init overload and null before init; getName and getDisplayName return the same
     * field.
     */
    public String getDeployedName()
    {
        return m_deployedObjectName;
    }

    /**
     * Obtain the deployer type.
     * @return the RAR deployer type.
     */
    public int getDeployerType()
    {
        return 4;
    }

    /**
     * Get the location of the deployment object on the server.
     * @return the location of the deployment object on the server.
     */
    public String getDeploymentObjectLocation()
    {
        String location = null;
        // Nested deployments place the record under the parent's name. With parent "app.ear" and
        // name "adapter.rar", the result is getJarObjectsPath() + "app.ear/adapter.rar";
        // standalone, it is getJarObjectsPath() + "adapter.rar".
        if (getParentDeployer() != null)
            location = new StringBuffer(String.valueOf(getJarObjectsPath())).append(
                    getParentDeployer().getName()).append("/").append(getDeployedName()).toString();
        else
            location = new StringBuffer(String.valueOf(getJarObjectsPath())).append(
                    getDeployedName()).toString();

        return location;
    }

    /**
     * Returns the name used for this RAR in messages.
     * @return the deployed name of the RAR.
     */
    protected String getDisplayName()
    {
        return getDeployedName();
    }

    /**
     * Builds the upload key: "rar_", the base name of getName(), "-", then the relative path
     * without its first character and with '/' turned into '_'. For archive adapter.rar and
     * relative path "/lib/util.jar", that gives "rar_adapter-lib_util.jar". A parent name plus "/"
     * is prefixed when nested, and a null relative path is returned as null.
     */
    private String getJarDeploymentName(File file) throws AgoDeploymentException
    {
        String jarName = null;
        try
        {
            jarName = FileUtil.getParentRelativePath(m_explodeDirectory, file, true);
        } catch (IOException ie)
        {
            throw new AgoDeploymentException(ie, getDisplayName());
        }

        if (jarName != null)
        {
            jarName = new StringBuffer("rar_").append(PathHelper.getBaseFileName(getName(), true)).append(
                    '-').append(jarName.substring(1).replace('/', '_')).toString();
            if (getParentDeployer() != null)
                jarName = new StringBuffer(String.valueOf(getParentDeployer().getName())).append(
                        "/").append(jarName).toString();
        }
        return jarName;
    }

    /**
     * Reads name/value pairs from a pool's configPropertyList/configProperty children into a new
     * Properties. Without such a list it returns m_mcfConfigProps itself, possibly null, so every
     * such pool shares one object. Properties rejects null keys and values, so a configProperty
     * missing name or value raises NullPointerException.
     */
    private Properties getMCFConfigProps(Element connectionPoolElement)
            throws AgoDeploymentException
    {
        Properties mcfConfigProps = null;
        Element configPropertyListElement = connectionPoolElement.getChild("configPropertyList");
        List configProps = null;
        if (configPropertyListElement != null)
        {
            configProps = DeployUtil.getElementChildrenAsList(configPropertyListElement,
                    "configProperty");
        }
        if (configProps != null)
        {
            mcfConfigProps = new Properties();
        }else{
            if(m_mcfConfigProps != null){
                mcfConfigProps = m_mcfConfigProps;
            }
            return mcfConfigProps;
        }
        for (Iterator iter = configProps.iterator(); iter.hasNext();)
        {
            Element prop = (Element) iter.next();
            String propName = prop.getChildTextTrim("name");
            String propValue = prop.getChildTextTrim("value");
            mcfConfigProps.put(propName, propValue);
        }
        return mcfConfigProps;

    }

    /**
     * Returns the same field as getDeployedName; getJarDeploymentName uses it as the base for jar
     * keys.
     */
    public String getName()
    {
        return m_deployedObjectName;
    }

    /**
     * The steps run in a fixed order. The base init comes first, and the deployed name is set
     * before parseDeploymentPlan, which can fall back to it for the adapter name. The plan may
     * replace the extract directory before extraction uses it. Name and permission checks run
     * before anything is unzipped, and ra.xml is parsed last.
     */
    public void init(AgiDeployInfo deployInfo) throws AgoDeploymentException
    {
        m_deployInfo = (AgoRARDeployInfo) deployInfo;
        super.init(m_deployInfo);
        if (deployDebug(AgiDeployInfo.VERBOSE_HIGH))
            displayMessage(new StringBuffer("Initializing RAR deployer ").append(getDisplayName()).toString());
        if (deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
            displayMessage(new StringBuffer("AgoRARDeployer.init(): Contents of the RAR ").append(
                    getDisplayName()).append(" are extracted into directory ").append(
                    m_explodeDirectory).toString());
        // The deploy info's name comes first; the plan only fills m_rarName while it is still
        // null.
        m_rarName = m_deployInfo.getResourceAdapterName();
        m_deployedObjectName = getDeployInfo().getDeploymentArchive().getName();
        m_extractDirectory = m_deployInfo.getExtractDirectory();
        parseDeploymentPlan();
        // Reached when the plan supplied no name or had no rarJar element, e.g. "adapter.rar"
        // gives its base file name.
        if (m_rarName == null)
            //rar name is by default a rar name w/o .rar suffix
            m_rarName = PathHelper.getBaseFileName(m_deployedObjectName, true);
        // Any space is rejected; for example, "my adapter" fails with RAR_WHITE_SPACE_IN_NAME.
        if (m_rarName.indexOf(" ") != -1)
            throw new AgoDeploymentException(
                    buildMessage(RARResources.RAR_WHITE_SPACE_IN_NAME, m_rarName),
                    getDisplayName());
        // The location depends on m_deployedObjectName and the parent, so this check needs the
        // name set above.
        if (!ifPermitDeploy(getDeploymentObjectLocation()))
            throw new AgoDeploymentException(DeployResources.getIC().buildMessage(
                    DeployResources.ERROR_OBJECT_ALREADY_EXIST, getDeployedName(), null),
                    getDisplayName());
        // Extraction happens only when the deploy info or the plan named a directory.
        if (m_extractDirectory != null)
        {
            if (deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
                displayMessage(new StringBuffer("Extracting RAR ").append(getDisplayName()).append(
                        " contents into directory: ").append(m_extractDirectory).toString());
            // mkdir creates only the final directory level, so the parent directories must already
            // exist.
            if (!m_extractDirectory.exists())
                m_extractDirectory.mkdir();
            try
            {
                // Any unzip failure, checked or not, is wrapped as RAR_ERROR_UNZIP.
                JarUtil.unzip(m_deployInfo.getDeploymentArchive(), m_extractDirectory);
            } catch (Exception ex)
            {
                throw new AgoDeploymentException(
                        buildMessage(RARResources.RAR_ERROR_UNZIP), ex,
                        getDisplayName());
            }
            if (deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
            {
                displayMessage(new StringBuffer("Extracted RAR ").append(getDisplayName()).append(
                        " contents successfully").toString());
            }
        }
        parseDeploymentDescriptor();
        if (deployDebug(AgiDeployInfo.VERBOSE_HIGH))
            displayMessage(new StringBuffer("Finished initializing RAR deployer ").append(
                    getDisplayName()).toString());
    }

    /**
     * Used on the undeploy path, where only the deployed name is needed; no plan or descriptor is
     * read.
     */
    public void init(AgiUndeployInfo undeployInfo) throws AgoDeploymentException
    {
        super.init(undeployInfo);
        if (getParentDeployer() == null)
        {
            m_deployedObjectName = undeployInfo.getDeploymentName();
        } else
        {
            // Drops everything up to the first '/', so "app.ear/adapter.rar" becomes
            // "adapter.rar". With no '/', indexOf gives -1, the start is 0, and the whole name is
            // kept.
            m_deployedObjectName = undeployInfo.getDeploymentName().substring(
                    undeployInfo.getDeploymentName().indexOf('/') + 1);
        }
    }

    /**
     * Parse the deployment descriptor for RAR
     * @throws AgoDeploymentException
     */
    private void parseDeploymentDescriptor() throws AgoDeploymentException
    {
        if (deployDebug(AgiDeployInfo.VERBOSE_HIGH))
        {
            displayMessage(new StringBuffer(
                    "Beginning parsing deployment descriptor for CAR ").append(getDisplayName()).toString());
        }
        // The descriptor is always taken from m_explodeDirectory at META-INF/ra.xml, with
        // validation unless the deploy info says to skip it.
        File dd = new File(m_explodeDirectory, "META-INF/ra.xml");
        Document ddDoc = DeployUtil.parseXMLFile(dd, !getDeployInfo().skipXMLValidation());
        // A missing or unparsable file gives a null document, which becomes RAR_ERROR_PARSING_DD.
        if (ddDoc == null)
            throw new AgoDeploymentException(buildMessage(RARResources.RAR_ERROR_PARSING_DD));
        Element resourceAdapterElement = ddDoc.getRootElement().getChild("resourceadapter");
        if (resourceAdapterElement == null)
            throw new AgoDeploymentException(buildMessage(RARResources.RAR_ERROR_PARSING_DD));

        // display-name and description come from the root element, while the remaining settings
        // come from resourceadapter.
        m_displayName = ddDoc.getRootElement().getChildTextTrim("display-name");
        m_description = ddDoc.getRootElement().getChildTextTrim("description");
        m_mcf = resourceAdapterElement.getChildTextTrim("managedconnectionfactory-class");
        m_reauthSupport = new Boolean(resourceAdapterElement.getChildTextTrim("reauthentication-support"));
        String txSupport = resourceAdapterElement.getChildTextTrim("transaction-support");
        // The match ignores case and normalises spelling, so "xatransaction" becomes
        // "XATransaction". A missing element passes null to NO_TX_SUPPORT.
        if ("NoTransaction".equalsIgnoreCase(txSupport))
        {
            m_txSupport = "NoTransaction";
        } else if ("LocalTransaction".equalsIgnoreCase(txSupport))
        {
            m_txSupport = "LocalTransaction";
        } else if ("XATransaction".equalsIgnoreCase(txSupport))
        {
            m_txSupport = "XATransaction";
        } else
        {
            throw new AgoDeploymentException(buildMessage(
                    RARResources.NO_TX_SUPPORT, txSupport));
        }

        List configProps = DeployUtil.getElementChildrenAsList(resourceAdapterElement,
                "config-property");
        if (configProps != null)
        {
            m_mcfConfigProps = new Properties();
            m_propDefinitions = new MetaData();
            m_propDefinitions.setType("MCFProperties");
            for (Iterator iter = configProps.iterator(); iter.hasNext();)
            {
                Element prop = (Element) iter.next();
                String propName = prop.getChildTextTrim("config-property-name");
                // A name is required for every entry, while value, type and description may be
                // absent.
                if(propName == null)
                    //wrong deployment descriptor - no config property name specified!
                    throw new AgoDeploymentException(buildMessage(RARResources.NO_PROP_NAME));
                String propValue = prop.getChildTextTrim("config-property-value");
                String propType = prop.getChildTextTrim("config-property-type");
                String propDescription = prop.getChildTextTrim("description");
                // Entries without a value are left out of the defaults but still get a definition
                // whose MCFPropertyValue is null.
                if (propValue != null)
                {
                    m_mcfConfigProps.put(propName, propValue);
                }
                MetaData propDef = m_propDefinitions.addChild();
                propDef.setType("MCFProperty");

                propDef.setValue("MCFPropertyName", propName);
                propDef.setValue("MCFPropertyType", propType);
                propDef.setValue("MCFPropertyValue", propValue);
                propDef.setValue("MCFPropertyDescription", propDescription);
            }
        }

        if (deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
            displayMessage(new StringBuffer("Finished Parsing deployment descriptor for RAR ").append(
                    getDisplayName()).toString());
    }

    /**
     * Parse the deployment plan for RAR
     * @throws AgoDeploymentException
     */
    private void parseDeploymentPlan() throws AgoDeploymentException
    {
        if (deployDebug(AgiDeployInfo.VERBOSE_HIGH))
        {
            displayMessage(new StringBuffer("Beginning parsing deployment plan for RAR ").append(
                    getDisplayName()).toString());
        }
        // The plan is looked for in three places in turn: an explicit file, an in-memory document
        // from the deploy info, then the default META-INF plan file in the exploded directory.
        Document dpDoc = null;
        File dp = m_deployInfo.getDeploymentPlanFile();
        if (dp != null)
        {
            dpDoc = DeployUtil.parseXMLFile(dp, !getDeployInfo().skipXMLValidation());
            // An explicit plan file that fails to parse is fatal, whereas a missing default plan
            // only produces a warning below.
            if (dpDoc == null)
            {
                if (deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
                    displayError("Failure to parse deployment plan, XML parser returned null");
                throw new AgoDeploymentException(
                        buildMessage(RARResources.RAR_ERROR_PARSING_DP), getDisplayName());
            }
        } else
        {
            dpDoc = m_deployInfo.getDeploymentPlanDocument();
            if (dpDoc == null)
            {
                dp = new File(getExplodedDir(), "META-INF/silverstream.xml");
                dpDoc = DeployUtil.parseXMLFile(dp, !getDeployInfo().skipXMLValidation());
            }
        }
        if (dpDoc != null)
        {
            if (deployDebug(AgiDeployInfo.VERBOSE_HIGH))
                displayMessage(new StringBuffer("Reading deployment plan for RAR ").append(
                        getDisplayName()).toString());

            // Pool and name settings are read only from a rarJar child of the root; without one,
            // the plan changes nothing.
            Element rarJarOptionsElement = dpDoc.getRootElement();
            if (rarJarOptionsElement != null)
            {
                Element rarJarElement = rarJarOptionsElement.getChild("rarJar");
                if (rarJarElement != null)
                {
                    if(getParentDeployer() != null){
                        m_application = getParentDeployer().getDeployedName();
                    }
                    String name = rarJarElement.getChildTextTrim("resourceAdapterName");
                    // The plan's name is taken only if the deploy info gave none, and the next
                    // line guarantees m_rarName is non-null for the pool tables.
                    if (name != null && m_rarName == null)
                    {
                        m_rarName = name;
                    }
                    if (m_rarName == null)
                        m_rarName = PathHelper.getBaseFileName(m_deployedObjectName, true);
                    String dir = rarJarElement.getChildTextTrim("extractDirectory");
                    // Replaces any extract directory set from the deploy info, since init reads
                    // the info's value first.
                    if (dir != null)
                        m_extractDirectory = new File(dir);
                    Element connectionPoolListElement = rarJarElement.getChild("connectionPoolList");
                    if (connectionPoolListElement != null)
                    {
                        List connectionPoolElements = DeployUtil.getElementChildrenAsList(
                                connectionPoolListElement, "connectionPool");

                        Iterator iter = connectionPoolElements.iterator();
                        while (iter.hasNext())
                        {
                            Element connectionPoolElement = (Element) iter.next();
                            String poolName = connectionPoolElement.getChildTextTrim("poolName");
                            String user = connectionPoolElement.getChildTextTrim("user");
                            String password = connectionPoolElement.getChildTextTrim("password");
                            // Each option stays null unless present. Integer parsing of
                            // non-numeric text, such as "ten", throws NumberFormatException, which
                            // is not wrapped and leaves init unchecked.
                            Boolean isXA = null;
                            if(connectionPoolElement.getChildTextTrim("xa") != null)
                                isXA = new Boolean(connectionPoolElement.getChildTextTrim("xa"));
                            Integer minPoolSize = null;
                            if(connectionPoolElement.getChildTextTrim("initialPoolSize") != null)
                                minPoolSize = new Integer(connectionPoolElement.getChildTextTrim("initialPoolSize"));
                            Integer maxPoolSize = null;
                            if(connectionPoolElement.getChildTextTrim("maxPoolSize") != null)
                                maxPoolSize = new Integer(connectionPoolElement.getChildTextTrim("maxPoolSize"));
                            Integer waitTimeout = null;
                            if(connectionPoolElement.getChildTextTrim("waitTimeout") != null)
                                waitTimeout = new Integer(connectionPoolElement.getChildTextTrim("waitTimeout"));
                            Integer idleTimeout = null;
                            if(connectionPoolElement.getChildTextTrim("idleTimeout") != null)
                                idleTimeout = new Integer(connectionPoolElement.getChildTextTrim("idleTimeout"));
                            Integer logLevel = null;
                            if(connectionPoolElement.getChildTextTrim("logLevel") != null)
                                logLevel = new Integer(connectionPoolElement.getChildTextTrim("logLevel"));

                            // This pool either gets its own property list or shares
                            // m_mcfConfigProps, as getMCFConfigProps decides.
                            Properties mcfConfigProps = getMCFConfigProps(connectionPoolElement);
                            
                            // Hashtable rejects null values, which is why each optional entry is
                            // guarded. ConnectionPoolName is put unguarded, so a pool without
                            // poolName raises NullPointerException.
                            Hashtable poolProps = new Hashtable();
                            poolProps.put("ConnectionPoolName", poolName);
                            poolProps.put("ResourceAdapterName", m_rarName);
                            if(mcfConfigProps != null)
                                poolProps.put( "ManagedConnectionFactoryConfigurationProperties", mcfConfigProps);
                            if(user != null)
                                poolProps.put("User", user);
                            if(password != null)
                                poolProps.put("Passwd", password);
                            if(isXA != null)
                                poolProps.put("IsXA", isXA);
                            if(minPoolSize != null)
                                poolProps.put("MinConns", minPoolSize);
                            if(maxPoolSize != null)
                                poolProps.put("MaxConns", maxPoolSize);
                            if(waitTimeout != null)
                                poolProps.put("ConnWaitTimeout", waitTimeout);
                            if(idleTimeout != null)
                                poolProps.put("IdleConnTimeout", idleTimeout);
                            if(logLevel != null)
                                poolProps.put("LoggingLevel", logLevel);

                            // Tables are added in plan order; createDeploymentObjects stores the
                            // whole list in the record.
                            m_poolsConfigProps.add(poolProps);
                        }
                    }
                }
            }
            if (deployDebug(AgiDeployInfo.VERBOSE_HIGH))
                displayMessage(new StringBuffer("Finished reading deployment plan for RAR ").append(
                        getDisplayName()).toString());
        } else
        {
            // A RAR without any plan still deploys, using defaults for its name and having no
            // pools.
            if (deployDebug(AgiDeployInfo.VERBOSE_LOW))
                displayWarning(new StringBuffer("Deployment plan is not found for RAR ").append(
                        getDisplayName()).toString());
        }
        if (deployDebug(AgiDeployInfo.VERBOSE_HIGH))
            displayMessage(new StringBuffer("Finished parsing deployment plan for RAR ").append(
                    getDisplayName()).toString());
    }

    /**
     * Always throws IllegalStateException with UNDEPLOY_MODE_MISMATCH. cleanup shows the working
     * path, which builds an AgoRARUndeployer and calls it.
     */
    public void undeploy() throws AgoDeploymentException
    {
        // There shouldn't ever be a call to undeploy -- instead the AgoRARUndeployer is used
        throw new IllegalStateException(
                buildMessage(RARResources.UNDEPLOY_MODE_MISMATCH));
    }
}
