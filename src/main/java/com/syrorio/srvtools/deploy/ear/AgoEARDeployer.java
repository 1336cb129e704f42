/*
 * Deploys an enterprise archive that has already been extracted to m_explodeDirectory. init reads
 * the deployment plan and META-INF/application.xml, creates one EARModuleDeployer per module, and
 * collects the role map and the utility JARs. The later phases (validate, resolve, codegen,
 * compile, createDeploymentObjects, deploy) then fan out to the module deployers. setClasspath has
 * to run before setClassLoader, createDeploymentObjects and deploy, because it builds the shared
 * classpath and the list of EJB client JARs that those steps use. createDeploymentObjects builds a
 * metadata tree that deploy sends to the server last, and cleanup removes what deploy put there.
 */
package com.syrorio.srvtools.deploy.ear;

import com.syrorio.des.impl.jarconverter.JarConverter;
import com.syrorio.rt.util.AgiMessageDisplay;
import com.syrorio.rt.util.ContentType;
import com.syrorio.rt.util.DeploymentVersion;
import com.syrorio.rt.util.MDHelper;
import com.syrorio.rt.util.MetaData;
import com.syrorio.shr.util.Archive;
import com.syrorio.shr.util.FileUtil;
import com.syrorio.shr.util.PathHelper;
import com.syrorio.srvtools.deploy.AgiDeployInfo;
import com.syrorio.srvtools.deploy.AgiUndeployInfo;
import com.syrorio.srvtools.deploy.AgoDeployer;
import com.syrorio.srvtools.deploy.AgoDeploymentException;
import com.syrorio.srvtools.deploy.DeployResources;
import com.syrorio.srvtools.deploy.DeployUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Relies on inherited state from AgoDeployer: m_explodeDirectory holds the extracted EAR,
 * m_deploymentTarget receives every deploy and undeploy call, and m_deployInfo holds the options
 * passed to init.
 */
public class AgoEARDeployer extends AgoDeployer
{
    /**
     * Sent as the resource-class parameter of the MIME type under which deploy sends the EAR
     * metadata object.
     */
    private static final String EAR_RESOURCE_TYPE = "com.syrorio.srv.resources.AgEarResource";

    // when set, getName() returns an empty module directory name
    protected boolean m_ifEAR12 = false;
    
    protected boolean m_ifAlreadySetupVersion = false;

    /**
     * Comes from the deploy info, from the archive file name, or from undeploy info. It is the
     * metadata Name, the last part of the object location, and the basis of the module directory
     * name returned by getName.
     */
    protected String  m_deployedObjectName;
    
    /**
     * Built by createDeploymentObjects and sent by deploy, so deploy needs createDeploymentObjects
     * to have run first.
     */
    private MetaData  m_deployMeta;

    /**
     * Maps each role name to an array of principal names read from the plan's roleMap. The same
     * map is handed to the resolve of every selected module.
     */
    private Map  m_roleMap = new HashMap();
    
    /**
     * Maps a JAR deployment name of the form "<getName()>/<flattened path>" to its File in the
     * exploded directory. Entries are the plan's usesJars first, then any other .jar or .zip that
     * is not a module archive.
     */
    private Map  m_usesJarsFiles = new HashMap();
    
    /**
     * One plan entry per module element under earJar/moduleList. getModuleDeploymentPlan matches
     * these to the descriptor modules.
     */
    private List m_moduleDPs = new ArrayList();

    /**
     * One deployer per module in application.xml. They are added in descriptor order, and init
     * sorts them before returning.
     */
    private List m_moduleDeployers = new ArrayList();
    
    /**
     * Root of the parsed deployment plan. createDeploymentObjects reads earJar/classpathJars from
     * it again, so init must have set it.
     */
    private Element m_dpRootElement;
    
    /**
     * The EAR-wide classpath built by setClasspath and read by setClassLoader.
     */
    private String m_classpath;
    
    /**
     * Names of EJB client JARs, in the same format as the m_usesJarsFiles keys. The list is filled
     * only by setClasspath, so until that runs it excludes nothing from utility JAR deployment.
     */
    private ArrayList m_ejbClientJarList = new ArrayList();

    /**
     * Modules whose deploy was attempted, in the order tried. cleanup works through exactly this
     * list.
     */
    private List   m_deployedModules = new ArrayList();
    
    /**
     * Archive URIs named in the deploy info's module list. When null, the whole EAR is deployed.
     */
    private List   m_partialDeployModules;

    /**
     * Passes the EAR message resources and the display to the base deployer; no other setup
     * happens until init.
     */
    public AgoEARDeployer(AgiMessageDisplay display)
    {
        super(EARResources.getIC(), display, null);
    }
    
    private boolean checkPartialDeployModule(String moduleName)
    {
        // A null list selects every module. Otherwise a module is selected only when its archive
        // URI exactly matches one of the tokens from getModuleList.
        if (m_partialDeployModules == null)
            return true;
        else
            return (m_partialDeployModules.contains(moduleName));
    }

    //================================================================
    //  DEPLOYER INTERFACE METHODS
    //================================================================

    public void cleanup()
    {
        if (deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
            displayMessage("cleanup(): Entering");
        if (deployDebug(AgiDeployInfo.VERBOSE_LOW))
            displayMessage("Cleaning up EAR deployment");

        // First let all deployed modules clean up
        EARModuleDeployer module;
        // Undo runs in a fixed order: module cleanup, then utility JARs, then the EAR object, then
        // the two module directories. Each server removal has its own try block, so a failure is
        // only reported in debug output and the remaining removals still run.
        for (Iterator iter = m_deployedModules.iterator(); iter.hasNext(); )
        {
            module = (EARModuleDeployer) iter.next();
            module.getDeployer().cleanup();
        }

        // Then remove all JARs deployed by the EAR
        if (deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
            displayMessage("cleanup(): Removing common JARs");
        Map.Entry entry;
        for (Iterator iter = m_usesJarsFiles.entrySet().iterator(); iter.hasNext(); )
        {
            entry = (Map.Entry) iter.next();
            // Builds the same location that deploy used for this JAR: the jars path followed by
            // the key, for example "<jars path>shop_ear_modules/lib_util.jar".
            String jarLocation = new StringBuffer(String.valueOf(getJarsPath())).append((String) entry.getKey()).toString();
            try 
            {
                m_deploymentTarget.undeploy(jarLocation);
            }
            catch (Exception e) 
            {
                debugOutputException(e, new StringBuffer("cleanup(): Exception removing JAR at ").append(jarLocation).toString());
            }
        }        

        // Then remove the EAR deployed object
        if (deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
            displayMessage("cleanup(): Removing EAR object");
        try 
        {
            m_deploymentTarget.undeploy(getDeploymentObjectLocation());
        }
        catch (Exception e) 
        {
            debugOutputException(e, "cleanup(): Exception removing EAR");
        }

        // Then remove the directories containing the EAR's JARs
        if (deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
            displayMessage("cleanup(): Removing EAR directories");
        String dir;
        // The module directories are named by getName with a trailing slash, once under the JAR
        // objects path and once under the jars path. Both are removed after their contents.
        dir = new StringBuffer(String.valueOf(getJarObjectsPath())).append(getName()).append("/").toString();
        try
        {
            m_deploymentTarget.undeploy(dir);
        }
        catch (AgoDeploymentException e)
        {
            debugOutputException(e, new StringBuffer("cleanup(): Exception removing EAR directory ").append(dir).toString());
        }
        dir = new StringBuffer(String.valueOf(getJarsPath())).append(getName()).append("/").toString();
        try
        {
            m_deploymentTarget.undeploy(dir);
        }
        catch (AgoDeploymentException e)
        {
            debugOutputException(e, new StringBuffer("cleanup(): Exception removing EAR directory ").append(dir).toString());
        }

        if (deployDebug(AgiDeployInfo.VERBOSE_LOW))
            displayMessage("Successfully cleaned up EAR deployment");
        if (deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
            displayMessage("AgoEARDeployer.cleanup(): Exiting");

        if (deployDebug(AgiDeployInfo.VERBOSE_LOW))
            displayMessage("Deployment failed. Server has been restored to previous state.");
    }

    public void codegen() throws AgoDeploymentException
    {
        if (deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
            displayMessage("codegen(): Entering");
        if (deployDebug(AgiDeployInfo.VERBOSE_LOW))
            displayMessage("Generating code in EAR module deployers");

        // Generate code for all module deployers
        if (deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
            displayMessage("codegen(): Triggering code generation in EAR module deployers");
        EARModuleDeployer moduleDeployer;
        // Only modules selected by the partial-deploy list generate code. compile,
        // createDeploymentObjects and deploy use the same filter.
        for (Iterator iter = m_moduleDeployers.iterator(); iter.hasNext(); )
        {
            moduleDeployer = (EARModuleDeployer) iter.next();
            if(checkPartialDeployModule(moduleDeployer.getArchiveURI()))
                moduleDeployer.getDeployer().codegen();
        }
        
        if (deployDebug(AgiDeployInfo.VERBOSE_LOW))
            displayMessage("Generated code in EAR module deployers successfully");
        if (deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
            displayMessage("codegen(): Exiting");
    }

    public void compile() throws AgoDeploymentException
    {
        if (deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
            displayMessage("codegen(): Entering");
        if (deployDebug(AgiDeployInfo.VERBOSE_LOW))
            displayMessage("Compiling code in EAR module deployers");

        // Compile code in all module deployers
        EARModuleDeployer moduleDeployer;
        // Compilation reaches each selected module deployer in the sorted order set at the end of
        // init.
        for (Iterator iter = m_moduleDeployers.iterator(); iter.hasNext(); )
        {
            moduleDeployer = (EARModuleDeployer) iter.next();
            if(checkPartialDeployModule(moduleDeployer.getArchiveURI()))
                moduleDeployer.getDeployer().compile();
        }
        
        if (deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
            displayMessage("compile(): Exiting");
        if (deployDebug(AgiDeployInfo.VERBOSE_LOW))
            displayMessage("Successfully compiled code in EAR module deployers");
    }

    public void createDeploymentObjects() throws AgoDeploymentException
    {
        if (deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
            displayMessage("createDeploymentObjects(): Entering");
        if (deployDebug(AgiDeployInfo.VERBOSE_LOW))
            displayMessage("Creating deployment EAR and EAR modules deployment objects");

        // Create deployment objects in all module deployers
        EARModuleDeployer moduleDeployer;
        // Module deployment objects are created before the EAR metadata object, and that object
        // lists every module whether or not it was selected.
        for (Iterator iter = m_moduleDeployers.iterator(); iter.hasNext(); )
        {
            moduleDeployer = (EARModuleDeployer) iter.next();
            if(checkPartialDeployModule(moduleDeployer.getArchiveURI()))
                moduleDeployer.getDeployer().createDeploymentObjects();
        }

        // Now create deployment object for the EAR itself
        if (deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
            displayMessage("createDeploymentObjects(): Instantiating EAR MetaData deployment object");
        // The root of the metadata tree gets type "EarFile", a metadata version, a deployment
        // version and the deployed name. Module and utility JAR entries are then added as
        // children.
        m_deployMeta = new MetaData();
        // TODO: need constants for deployment type
        m_deployMeta.setType("EarFile");
        MDHelper.setMetaDataVersion(m_deployMeta, JarConverter.CURRENT_VERSION);
        DeploymentVersion.setDeploymentVersion(m_deployMeta, "40EAR");
        m_deployMeta.setValue("Name", getDeployedName());

        // go and read information from <classpathJars>
        Element earJar = m_dpRootElement.getChild("earJar");
        Element classpathJars = earJar.getChild("classpathJars");
        if (classpathJars != null) {
            String excludeJ2EEXMLJars = classpathJars.getChildTextTrim("excludeJ2EEXMLJars");
            // The flag is set only when the trimmed text is "true" in any letter case. Any other
            // value, or no element, leaves it unset.
            if (excludeJ2EEXMLJars != null && "true".equalsIgnoreCase(excludeJ2EEXMLJars))
                m_deployMeta.setValue("J2EEExcludeJ2EEXMLJars", true);

            Element userlibJarsElement = classpathJars.getChild("userlibJars");
            if (userlibJarsElement != null) {
                // User library JAR names are recorded only when at least one el child yields text.
                String[] userlibJars = DeployUtil.getElementChildrenTextAsStringArray(userlibJarsElement, "el");
                if (userlibJars != null && userlibJars.length > 0) 
                    m_deployMeta.setValue("J2EEUserlibJars", userlibJars);
            }
        }


        // add deployment objects for modules
        EARModuleDeployer moduleDeployer1;
        // Adds one child per module deployer, including modules skipped by a partial deploy, so
        // the metadata always describes the whole EAR.
        for (Iterator iter = m_moduleDeployers.iterator(); iter.hasNext(); )
        {
            moduleDeployer1 = (EARModuleDeployer) iter.next();
            String deploymentType = moduleDeployer1.getDeploymentType();
            String deploymentName = null;
            // TODO: need constants for deployment type
            if (deploymentType == "EarCARJar")
            {
                deploymentName = moduleDeployer1.getDeployer().getDeployedName();
            }
            else
            {
                deploymentName = new StringBuffer(String.valueOf(getName())).append("/")
                    .append(moduleDeployer1.getDeployer().getDeployedName()).toString();
            }

            MetaData moduleMeta = new MetaData(deploymentType);
            moduleMeta.setValue("Name", deploymentName);

            m_deployMeta.addChild(moduleMeta);
        }

        // Adds one "EarUtilityJar" child per utility JAR. JARs found in m_ejbClientJarList are
        // left out, matching the JARs that deploy skips.
        Iterator iter1 = m_usesJarsFiles.keySet().iterator();
        while (iter1.hasNext())
        {
        	String jarDeploymentName = (String)iter1.next();

        	// do NOT deploy client jars
        	
        	MetaData jarMeta = new MetaData("EarUtilityJar");
        	
        	if(!m_ejbClientJarList.contains(jarDeploymentName)) {
        		jarMeta.setValue("Name", jarDeploymentName);
        		m_deployMeta.addChild(jarMeta);
        	}
        	
        }

        if (deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
            m_deployMeta.DEBUGDump();
        if (deployDebug(AgiDeployInfo.VERBOSE_LOW))
            displayMessage("Successfully created deployment EAR and EAR modules deployment objects");
        if (deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
            displayMessage("createDeploymentObjects(): Exiting");
    }
    
    /**
     * Reports only at VERBOSE_DEBUG; at lower levels the exception is dropped here. Callers decide
     * whether to rethrow or carry on.
     */
    private void debugOutputException(Exception e, String msg)
    {
        if (deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
        {
            displayMessage(msg);
            e.printStackTrace();
        }
    }

    public void deploy() throws AgoDeploymentException
    {
        if (deployDebug(AgiDeployInfo.VERBOSE_LOW))
            displayMessage("Deploying EAR");

        if (deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
            displayMessage("deploy(): Deploying EAR utility JARs");
        // Utility JARs are sent only for a full deployment. When a module list was given, this
        // whole step is skipped.
        if (m_partialDeployModules == null)
        {
            String jarName = null;
            try
            {
                for (Iterator iter = m_usesJarsFiles.entrySet().iterator(); iter.hasNext(); )
                {
                    Map.Entry entry = (Map.Entry) iter.next();
                        
                    jarName = (String) entry.getKey();
                    // Do not deploy EJB client JARs as User JARs.
                    if (!m_ejbClientJarList.contains(jarName))
                    {
                        // Each JAR is read into a byte array and sent as "application/x-jar-file"
                        // to the jars path followed by its deployment name.
                        Archive jar = new Archive((File) entry.getValue());
                        String jarLocation = new StringBuffer(String.valueOf(getJarsPath())).append(jarName).toString();
                        if (deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
                            displayMessage(new StringBuffer("deploy(): Deploying JAR to URL: ").append(jarLocation).toString());            
                        m_deploymentTarget.deploy(jarLocation, 
                                                  new ByteArrayInputStream(jar.getBytes()), 
                                                  "application/x-jar-file");
                    }
                }                    
            }
            catch (Exception e)
            {
                debugOutputException(e, new StringBuffer("deploy(): Failed to deploy JAR, reason: ").append(e.getMessage()).toString());
                // The first failing JAR stops the loop. The caller gets a resource message, and
                // the original cause is shown only in debug output.
                throw new AgoDeploymentException(buildMessage(EARResources.JAR_DEPLOY_FAILURE));
            }
        }

        // Deploy module deployers
        if (deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
            displayMessage("deploy(): Deploying EAR modules");
        try
        {
            EARModuleDeployer module;
            for (Iterator iter = m_moduleDeployers.iterator(); iter.hasNext(); ) 
            {
                module = (EARModuleDeployer) iter.next();
                // add anyway - for cleanup
                m_deployedModules.add(module);
                if(checkPartialDeployModule(module.getArchiveURI()))
                    module.getDeployer().deploy();
            }            
        }
        catch (AgoDeploymentException e)
        {
            debugOutputException(e, new StringBuffer("deploy(): Failed to deploy EAR module, reason: ").append(e.getMessage()).toString());
            throw e;
        }

        //check to see if an exception occurred
        Exception ex = m_deploymentTarget.getDeploymentException();
        if (ex != null)
            throw new AgoDeploymentException(ex);

        // After all modules have been deployed create the deployment MetaData object
        if (deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
            displayMessage("deploy(): Deploying EAR MetaData");
        try
        {
            if (deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
                m_deployMeta.DEBUGDump();
            // Builds the MIME type "<deployed-obj type with subtype
            // EAR>;resource-class=<EAR_RESOURCE_TYPE>".
            String mimeType = new StringBuffer(String.valueOf(ContentType.setSubtype("text/x-silver-deployed-obj", "EAR")))
                                      .append(";").append("resource-class").append("=")
                                      .append(EAR_RESOURCE_TYPE).toString();
            // The EAR metadata object is sent only after all modules deployed without error, so it
            // never refers to modules that failed.
            m_deploymentTarget.deploy(getDeploymentObjectLocation(), m_deployMeta, mimeType);

            //check to see if an exception occurred
            ex = m_deploymentTarget.getDeploymentException();
            if (ex != null)
                throw new AgoDeploymentException(ex);
        }
        catch (AgoDeploymentException e)
        {
            debugOutputException(e, new StringBuffer("deploy(): Failed to deploy EAR MetaData, reason: ").append(e.getMessage()).toString());
            throw e;
        }

        if (deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
            displayMessage("deploy(): Exiting");
        if (deployDebug(AgiDeployInfo.VERBOSE_LOW))
            displayMessage("Successfully deployed EAR");
    }

    public String getDeployedName()
    {
        return m_deployedObjectName;
    }

    public int getDeployerType()
    {
        return 5;
    }

    public String getDeploymentObjectLocation()
    {
        // Joins the JAR objects path and the deployed name, for example "<jar objects
        // path>shop_ear". cleanup and the permission check in init use the same location.
        return new StringBuffer(String.valueOf(getJarObjectsPath())).append(getDeployedName()).toString();
    }

    private String getJarDeploymentName(File file) throws AgoDeploymentException
    {
        String jarName = null;
        try 
        {
            // Gets the path of the file relative to the exploded directory. An IOException is
            // reported in debug output and rethrown wrapped.
            jarName = FileUtil.getParentRelativePath(m_explodeDirectory, file, true);
        } 
        catch (IOException e) 
        {
            debugOutputException(e, new StringBuffer("getJarDeploymentName(): Exception reading JAR ").append(jarName).append(" from disk, reason: ").append(e.getMessage()).toString());
            throw new AgoDeploymentException(e);          
        }
        // Drops the first character of the relative path and turns slashes into underscores. For
        // example "/lib/util.jar" becomes "lib_util.jar", which is then prefixed to give
        // "shop_ear_modules/lib_util.jar".
        if (jarName != null) 
        {
            jarName = new StringBuffer(String.valueOf(getName())).append('/')
                             .append(jarName.substring(1).replace('/', '_')).toString();
        }
        return jarName;
    }

    private ModuleDeploymentPlan getModuleDeploymentPlan(ModuleDeploymentDescriptor moduleDD) throws AgoDeploymentException
    {
        if (deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
            displayMessage(new StringBuffer("getModuleDeploymentPlan(): looking for deployment plan module for ")
                    .append(moduleDD.getDeploymentArchiveName()).toString());
        ModuleDeploymentPlan dp = null;
        ModuleDeploymentPlan moduleDP;
        for (Iterator iter = m_moduleDPs.iterator(); iter.hasNext(); )
        {
            moduleDP = (ModuleDeploymentPlan) iter.next();
            // A plan entry matches when it names the same archive file and either both alt
            // deployment descriptor files are equal or both are null. The first match wins.
            if (moduleDD.getDeploymentArchiveFile().equals(moduleDP.getDeploymentArchiveFile()) &&
                ((moduleDD.getAltDeploymentDescriptorFile() != null && 
                 moduleDD.getAltDeploymentDescriptorFile().equals(moduleDP.getAltDeploymentDescriptorFile())) ||
                 (moduleDD.getAltDeploymentDescriptorFile() == null && moduleDP.getAltDeploymentDescriptorFile() == null)))
            {
                // A match on file with a different module type is treated as an error rather than
                // skipped.
                if (moduleDD.getType() != moduleDP.getType())
                    throw new AgoDeploymentException(buildMessage(EARResources.MODULE_TYPE_MISMATCH));
                dp = moduleDP;
                break;
            }
        } 
        if (dp != null)
        {
            if (deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
                displayMessage(new StringBuffer("getModuleDeploymentPlan(): Found deployment plan module for ")
                        .append(moduleDD.getDeploymentArchiveName()).append(", alt-dd file ")
                        .append(dp.getAltDeploymentDescriptorFile()).toString());
        }
        else
        {        
            if (deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
                displayMessage(new StringBuffer("getModuleDeploymentPlan(): Did not find deployment plan module for ")
                        .append(moduleDD.getDeploymentArchiveName()).append(".").toString());
        }

        // Returns null when no plan entry matches. EARModuleDeployer receives that null as the
        // module's plan.
        return dp;
    }

    private List getModuleList(String moduleListString){
        
        // Splits on commas only. "a.war,,b.jar" gives two names because empty tokens are skipped,
        // but "a.war, b.jar" keeps the leading space in " b.jar".
        StringTokenizer st = new StringTokenizer(moduleListString, ",", false);

        ArrayList moduleList = new ArrayList();
        while(st.hasMoreTokens())
        {

           moduleList.add(st.nextToken());
        }

        return moduleList;

    }
    public String getName()
    {
        // Returns "" when m_ifEAR12 is set. Otherwise it appends "_modules" to the base file name
        // of the deployed name, so "shop_ear" gives "shop_ear_modules".
        if (m_ifEAR12)
            return "";
        String baseName = PathHelper.getBaseFileName(m_deployedObjectName, true);
        return new StringBuffer(String.valueOf(baseName)).append("_modules").toString();
    }

    public boolean ifParentEAR12() {
        return (m_ifEAR12);
    }

    public void init(AgiUndeployInfo undeployInfo) throws AgoDeploymentException
    {
        // This path sets only the deployed name. It creates no module deployers and reads no plan,
        // so the module lists stay empty.
        super.init(undeployInfo);
        m_deployedObjectName = undeployInfo.getDeploymentName();
    }

    public void init(AgoEARDeployInfo deployInfo) throws AgoDeploymentException
    {
        // The base init runs first because m_explodeDirectory and m_deployInfo, which are used
        // below, come from it.
        super.init(deployInfo);
        if (deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
            displayMessage("init(): Entering");
        if (deployDebug(AgiDeployInfo.VERBOSE_LOW))
            displayMessage("Initializing EAR and EAR module deployers");
        
        if(deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
            displayMessage("AgoEARDeployer.init():the contents of the EAR are extracted into directory " + m_explodeDirectory);
        String moduleList = deployInfo.getModuleList();
        if (moduleList != null)
            m_partialDeployModules = getModuleList(moduleList);
        File dp = m_deployInfo.getDeploymentPlanFile();
        if (dp == null)
        {
            // try to open the default deployment plan in META-INF
            dp = new File(m_explodeDirectory, "META-INF/silverstream.xml");
        }
        
        // The XML is validated unless the deploy info asks to skip it. A null result and a missing
        // earJar element both stop init.
        Document dpDocument = DeployUtil.parseXMLFile(dp, !getDeployInfo().skipXMLValidation());
        if (dpDocument == null)
            throw new AgoDeploymentException("Invalid or missing deployment plan.");
        m_dpRootElement = dpDocument.getRootElement();

        Element earJarElement = m_dpRootElement.getChild("earJar");
        if (earJarElement == null)
            throw new AgoDeploymentException("Invalid EAR deployment plan.");

        if (deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
            displayMessage("init(): Initializing deployed EAR name");
        m_deployedObjectName = deployInfo.getDeployedObjectName();
        if (m_deployedObjectName == null)
        {
            // With no explicit name, the archive file name is used with every dot replaced by an
            // underscore, so "shop.ear" becomes "shop_ear".
            String archiveName = deployInfo.getDeploymentArchive().getName();
            m_deployedObjectName = archiveName.replace('.', '_');
        }
        
        // validate m_deployedObjectName
        if ((m_deployedObjectName.indexOf(" ") != -1) ||
            (m_deployedObjectName.indexOf("/") != -1) ||
            (m_deployedObjectName.indexOf("\\") != -1)) {
            throw new AgoDeploymentException("The deployed name should not contain white space or a filesystem path. Specify a name without spaces or slashes from command line, earJarName in the deployment plan or archive name.");
        }

        if (deployDebug(AgiDeployInfo.VERBOSE_LOW))
            displayMessage(new StringBuffer("EAR will be deployed to the server under the name ")
                                   .append(getDeployedName()).toString());
        // check that deploying to this location is permitted
        if (! ifPermitDeploy(getDeploymentObjectLocation()))
            throw new AgoDeploymentException(DeployResources.getIC().buildMessage(DeployResources.ERROR_OBJECT_ALREADY_EXIST, getDeployedName(), null));

        if (deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
            displayMessage("init():initializing uses JARs list");

        String[] usesJarsNames = null;
        List usesJarsElements = DeployUtil.getElementChildrenAsList(earJarElement, "usesJars"); 
        // Each usesJars element contributes the trimmed text of its el child. Elements without el
        // leave a null entry, which the next loop skips.
        if (usesJarsElements != null && usesJarsElements.size() > 0)
        {
            // get the <el> child element from each usesJars and populate a temp array
            usesJarsNames = new String[usesJarsElements.size()];
            Element usesJarsElement;
            for (int i=0, count=usesJarsElements.size(); i<count; i++) {
                usesJarsElement = (Element)usesJarsElements.get(i);
                usesJarsNames[i] = usesJarsElement.getChildTextTrim("el");
            }
        }

        if (usesJarsNames != null)
        {
            String jarName;
            for (int i = 0; i < usesJarsNames.length; i++)
            {
                jarName = usesJarsNames[i];
                if (jarName != null)
                {
                    File jarFile = new File(m_explodeDirectory, jarName);
                    // Names that do not resolve to an existing file in the exploded directory are
                    // ignored without any message.
                    if (jarFile.exists())
                    {
                        String jarDeploymentName = getJarDeploymentName(jarFile);
                        m_usesJarsFiles.put(jarDeploymentName, jarFile);
                    }
                }
            }
        }
        
        if (deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
            displayMessage("init(): Initializing role map");

        Element roleMapElement = earJarElement.getChild("roleMap");
        if (roleMapElement != null)
        {
            List roleMappings = roleMapElement.getChildren("roleMapping");
            Element roleMapping;
            for (int i = 0, count = roleMappings.size(); i < count; i++)
            {
                roleMapping = (Element) roleMappings.get(i);
                String role = roleMapping.getChildTextTrim("name");
                String principal = roleMapping.getChildText("userOrGroupName");
                // A single userOrGroupName takes precedence and is stored untrimmed as a
                // one-element array. Only when it is absent is principalList read. A later mapping
                // with the same role name replaces an earlier one.
                if (principal != null)
                {
                    String[] principals = { principal };
                    m_roleMap.put(role, principals);
                } 
                else
                {
                    String[] principals = DeployUtil.getElementChildrenTextAsStringArray(roleMapping.getChild("principalList"), "el");
                    m_roleMap.put(role, principals); 
                }
            }
        }
        
        ModuleDeploymentPlan moduleDP;
        if (deployDebug(AgiDeployInfo.VERBOSE_LOW))
            displayMessage("Reading EAR deployment plan");
             
        // Plan modules are created with the exploded directory so that their archive files can be
        // compared with the descriptor's archive files.
        Element moduleListElement = m_dpRootElement.getChild("earJar").getChild("moduleList");
        List moduleElements = DeployUtil.getElementChildrenAsList(moduleListElement, "module");
        Iterator iter = moduleElements.iterator();
        while (iter.hasNext())
        {
            moduleDP = new ModuleDeploymentPlan((Element) iter.next(), m_explodeDirectory);
            m_moduleDPs.add(moduleDP);
        }
            
        if (deployDebug(AgiDeployInfo.VERBOSE_LOW))
            displayMessage("Reading EAR deployment descriptor");        

        // read the deployment descriptor file
        File dd = new File(m_explodeDirectory, "META-INF/application.xml");        
        // application.xml is required. Its absence fails init with the path that was looked for.
        if (!dd.exists()) 
        {
            throw new AgoDeploymentException(buildMessage(EARResources.DD_NOT_FOUND, dd.getAbsolutePath()));
        }

        Document ddDoc = DeployUtil.parseXMLFile(dd, !getDeployInfo().skipXMLValidation());
        Element applicationElement = ddDoc.getRootElement();
        moduleElements = DeployUtil.getElementChildrenAsList(applicationElement, "module");

        if (deployDebug(AgiDeployInfo.VERBOSE_LOW))
            displayMessage("Instantiate EAR module deployers");
        ModuleDeploymentDescriptor moduleDD;
        ModuleDeploymentPlan  moduleDeploymentPlan;
        EARModuleDeployer moduleDeployer;
        List earJars = new ArrayList();
        for (Iterator iter1 = moduleElements.iterator(); iter1.hasNext(); )
        {
            // Each descriptor module is paired with its plan entry, and its archive file is
            // recorded so it can be removed from the utility JAR scan below.
            moduleDD = new ModuleDeploymentDescriptor((Element) iter1.next(), m_explodeDirectory);             
            moduleDeploymentPlan = getModuleDeploymentPlan(moduleDD);
            moduleDeployer = new EARModuleDeployer(moduleDD, moduleDeploymentPlan);
            m_moduleDeployers.add(moduleDeployer);
            earJars.add(moduleDD.getDeploymentArchiveFile());
        }
        
        // An EAR whose descriptor lists no modules is rejected.
        if (m_moduleDeployers.isEmpty())
            throw new AgoDeploymentException(buildMessage(EARResources.NO_MODULES));

        // Find remaining JAR files in the exploded directory
        // These are deployed as utility JARs of the EAR
        if (deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
            displayMessage("init(): Add common Jars to the list of deployed objects");
        ArrayList commonJarFiles = null;

        try 
        {
            // Gathers every .jar and .zip file under the exploded directory. removeAll then drops
            // the module archives by File equality, and what is left becomes utility JARs.
            commonJarFiles = FileUtil.getFiles(m_explodeDirectory, "*.jar|*.zip");
        } 
        catch (IOException e) 
        {
            debugOutputException(e, new StringBuffer("init(): Exception reading files from disk, reason: ").append(e.getMessage()).toString());
            throw new AgoDeploymentException(buildMessage(EARResources.ERROR_READING_JARS));
        }

        if (commonJarFiles != null && !commonJarFiles.isEmpty()) 
        {
            // Remove module archives from the list of user JARs
            commonJarFiles.removeAll(earJars);
            Iterator iter2 = commonJarFiles.iterator();
            while (iter2.hasNext())
            {
                File jarFile = (File)iter2.next();
                String jarDeploymentName = getJarDeploymentName(jarFile);
                // Names already taken from usesJars keep their entry, so an explicit JAR is never
                // replaced by the scan.
                if (!m_usesJarsFiles.containsKey(jarDeploymentName))
                    m_usesJarsFiles.put(jarDeploymentName, jarFile);
            }
        } 
        
        if (deployDebug(AgiDeployInfo.VERBOSE_LOW))
            displayMessage("Initialize EAR module deployers");
        for (Iterator iter2 = m_moduleDeployers.iterator(); iter2.hasNext(); )
        {
            // Each module deployer is initialised with this EAR deployer, the deploy info and the
            // display before sorting, so sorting can use state set during its init.
            moduleDeployer = (EARModuleDeployer) iter2.next();
            moduleDeployer.init(this, (AgoEARDeployInfo) m_deployInfo, getDisplay());
        }

        // Sort module deployers
        Collections.sort(m_moduleDeployers);

        if (deployDebug(AgiDeployInfo.VERBOSE_LOW))
            displayMessage("EAR initialization complete");
        if (deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
            displayMessage("init(): exititng");
    }
    
    public void resolve(List cliBeans, Map beanDescriptions) throws AgoDeploymentException
    { 
        if (deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
            displayMessage("resolve(): Entering");
        if (deployDebug(AgiDeployInfo.VERBOSE_LOW))
            displayMessage("Resolving EAR module deployers");
        
        // Collect all EJB references in the EAR    
         if(deployDebug(AgiDeployInfo.VERBOSE_DEBUG)) 
             displayMessage("resolve(): Building EJB reference collection");
        List refs = new ArrayList();
        EARModuleDeployer moduleDeployer;
        // EJB references are gathered from every EJB module, even ones skipped by a partial
        // deploy, so selected modules can still resolve references into them.
        for (Iterator iter = m_moduleDeployers.iterator(); iter.hasNext(); )
        {
            moduleDeployer = (EARModuleDeployer) iter.next();
            if (moduleDeployer.getType() == EARModuleDeployer.EJB)
            {
                List ejbRefs = moduleDeployer.getDeployer().getEJBReferences();
                if (ejbRefs != null)
                    refs.addAll(ejbRefs);
            }
        }

        // Resolve all module deployers
        if(deployDebug(AgiDeployInfo.VERBOSE_DEBUG)) 
            displayMessage("resolve(): Building roles collection");
        // Only selected modules resolve, each getting the full reference list and the shared role
        // map.
        for (Iterator iter = m_moduleDeployers.iterator(); iter.hasNext(); )
        {
            moduleDeployer = (EARModuleDeployer) iter.next();
            if(checkPartialDeployModule(moduleDeployer.getArchiveURI()))
                moduleDeployer.getDeployer().resolve(refs, m_roleMap);
        }
        
        if (deployDebug(AgiDeployInfo.VERBOSE_LOW))
            displayMessage("Successfully resolved EAR module deployers");
        if (deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
            displayMessage("resolve(): Exiting");
    }
    
    public void setClassLoader(ClassLoader loader)
    {
        // Create the classloader from the EAR classpath
        ClassLoader classLoader = getCompileClassLoader(m_classpath);

        // Set the classloader for each module
        for (Iterator iter = m_moduleDeployers.iterator(); iter.hasNext(); )
        {
            EARModuleDeployer moduleDeployer = (EARModuleDeployer) iter.next();
            moduleDeployer.getDeployer().setClassLoader(classLoader);
        }
    }

    public void setClasspath(String classpath) 
    {
        StringBuffer classpathBuf = new StringBuffer();

        // Accumulate paths in all module JARs
        EARModuleDeployer moduleDeployer;
        // Every entry is preceded by File.pathSeparator, so the result starts with a separator.
        // For example, on Unix with module path "/x/m.jar" and utility JAR "/x/u.jar" it is
        // ":/x/m.jar:/x/u.jar". A module whose classpath lookup fails has its stack trace printed
        // and adds nothing.
        for (Iterator iter = m_moduleDeployers.iterator(); iter.hasNext(); )
        {
            moduleDeployer = (EARModuleDeployer) iter.next();
            String moduleClasspath = null;
            try
            {
                moduleClasspath = moduleDeployer.getDeployer().getClasspath();
            }
            catch (AgoDeploymentException ex)
            {
                ex.printStackTrace();
            }

            if (moduleClasspath != null)
            {
                classpathBuf.append(File.pathSeparator);
                classpathBuf.append(moduleClasspath);
            }

            // Keep a list of client JARs so that they are not deployed as User JARs.
            String clientJarFile = moduleDeployer.getDeployer().getClientJarName();
            if (clientJarFile != null)
               m_ejbClientJarList.add(new StringBuffer(String.valueOf(getName())).append("/").append(clientJarFile).toString());
        }
        
        // Accumulate paths of all utility JARs of the EAR
        Iterator iter1 = m_usesJarsFiles.values().iterator();                   
        while (iter1.hasNext())
        {
            File jarFile = (File)iter1.next();
            if (jarFile != null)
            {
                classpathBuf.append(File.pathSeparator);
                classpathBuf.append(jarFile.getAbsolutePath());
            }       
        }

        String classpath2 = classpathBuf.toString();
        if (deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
            displayMessage(new StringBuffer("codegen(): EAR classpath is ").append(classpath2).toString());

        // The combined classpath is stored for setClassLoader and handed to every module deployer,
        // not just the selected ones.
        m_classpath = classpath2;
        // Set the classpath for each module
        for (Iterator iter2 = m_moduleDeployers.iterator(); iter2.hasNext(); )
        {
            moduleDeployer = (EARModuleDeployer) iter2.next();
            moduleDeployer.getDeployer().setClasspath(classpath2);
        }
    }

    public void undeploy() throws AgoDeploymentException
    {
        // Removing an EAR is not supported through this method, which always throws
        // IllegalStateException with a resource message.
        throw new IllegalStateException(buildMessage(EARResources.UNDEPLOY_MODE_MISMATCH));
    }

    public void validate() throws AgoDeploymentException
    {
        if (deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
            displayMessage("validate(): Entering");
        if (deployDebug(AgiDeployInfo.VERBOSE_LOW))
            displayMessage("Validating EAR and EAR module deployers");
        // Validate all module deployers
        EARModuleDeployer moduleDeployer;
        // Validation covers every module deployer, ignoring the partial-deploy list, and stops at
        // the first module that throws.
        for (Iterator iter = m_moduleDeployers.iterator(); iter.hasNext(); )
        {
            moduleDeployer = (EARModuleDeployer) iter.next();
            moduleDeployer.getDeployer().validate();
        }
        if (deployDebug(AgiDeployInfo.VERBOSE_LOW))
            displayMessage("Successfully validated EAR and EAR module deployers");
        if (deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
            displayMessage("validate(): Exiting");
    }

}
