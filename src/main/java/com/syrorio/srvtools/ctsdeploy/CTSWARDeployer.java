package com.syrorio.srvtools.ctsdeploy;

import com.syrorio.des.cmd.AgoCommandLineProcessor;
import com.syrorio.rt.util.AgiMessageDisplay;
import com.syrorio.rts.rtsutil.WebBase;
import com.syrorio.shr.util.PathHelper;
import com.syrorio.shr.xml.JDOMUtil;
import com.syrorio.srvtools.deploy.AgoDeploymentException;
import com.syrorio.srvtools.deploy.war.WARDPConstants;
import com.sun.cts.porting.DeploymentInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * Used to deploy standalone WAR files.  Can be given the
 * DD from an EAR in order to generate the deployment plan.
 */
public class CTSWARDeployer extends CTSDeployer implements WARDPConstants
{
    /**
     * Replaced in getDeploymentPlan() for a standalone WAR, so after deployment it holds the info
     * rebuilt from the WAR rather than the one passed to init().
     */
    private DeploymentInfo m_info;
    /**
     * The <web> element from the EAR's DD. It is null for a standalone WAR, and
     * getDeploymentPlan() branches on that.
     */
    private Element m_earDDElement;

    File m_warFile;
    File m_tempDir;
    
    /**
     * Constructor.
     * @param webbase the WebBase that the deployment will take place in.
     *
     * @param msgdis the msg display for this deployer.
     */
    public CTSWARDeployer(WebBase webbase, AgiMessageDisplay msgdis)
    {
        super(webbase, msgdis);
    }

   /**
    * deploy() - build the deployment plan from web.xml and the
    * deployment info, write it to the temp directory and deploy the WAR.
    *
    * <warJarOptions>
    *  <warJar>
    *   <isEnabled>
    *   <urls><el>
    *   <warJarName>
    *   <ejbReferenceList>
    *   <resourceReferenceList>
    *   <resourceEnvReferenceList>
    * 
    */
    public void deploy() throws AgoDeploymentException{
        // Builds <warJarOptions> wrapping a single <warJar> element and writes it next to the
        // WAR's base name as <name>.plan.xml.
        Element warJarOptions = new Element("warJarOptions");
        warJarOptions.addContent(getDeploymentPlan());
        Document dpDoc = new Document(warJarOptions);
        File deplPlanFile;

        // Output to a file so we can deploy.
        String planFileName = new StringBuffer(String.valueOf(PathHelper.getBaseFileName(m_warFile.getName(), true))).append(".plan.xml").toString();
        // With m_tempDir unset, File(null, name) resolves the plan file against the working
        // directory, so setTempDir() should come first.
        deplPlanFile = new File(m_tempDir, planFileName);
        
        FileOutputStream fos = null;
        
        // The stream is closed in finally so the plan is fully written before DeployWAR reads it
        // through -f.
        try{
            fos  = new FileOutputStream(deplPlanFile);
            XMLOutputter outputter = new XMLOutputter();
            outputter.output(dpDoc, fos);
        }catch (Exception e) {
            e.printStackTrace();
            throw new AgoDeploymentException(e);
        }finally{
            if (fos != null){
                try {fos.close(); } 
                catch (IOException e) {}
            }
        }
        // DEPLOY
        String[] commandLine = getDeployCommandLine(deplPlanFile);

        // Stays -1 only if the call throws, and that path rethrows, so the check below sees only
        // the real exit status.
        int status = -1;
        try
        {
            status = AgoCommandLineProcessor.processCommandStandAloneWithStatus(commandLine);
        }
        catch (Exception e)
        {
            throw new AgoDeploymentException("XXX - problem deploying Standalone WAR", e);
        }

        // Zero is the only status treated as success. Any other status is logged and then thrown.
        if (status == 0)
        {
            log(new StringBuffer("WAR ").append(m_warFile.getName()).append(" was deployed").toString());
        }
        else
        {
            // XXX - report errors!!
            String res = new StringBuffer("Deploy of WAR ").append(m_warFile.getName()).append(" failed with status ").append(status).toString();
            log(res);

            throw new AgoDeploymentException(res);
        }
    }

    /**
     * Builds a new array on each call. The WAR file name follows -d and the plan path follows -f.
     */
    public String[] getDeployCommandLine(File planFile)
    {
        String[] commandLine = {
            "DeployWAR", 
            m_webbase.getHost().getName(),
            m_webbase.getName(),
            m_warFile.toString(),
            "-d", m_warFile.getName(), 
            "-f", planFile.toString(), 
            "-o",
            "-i",
            "-v",
            "99",
            "-x"
        };

        return commandLine;
    }
    
    /**
     * Builds <warJar> with its children in the order isEnabled, urls, warJarName,
     * ejbReferenceList, resourceReferenceList, resourceEnvReferenceList.
     */
    public Element getDeploymentPlan() throws AgoDeploymentException{
        String warJarName = null;
        Document sundd = null; 
        DeploymentInfo.WebResource warJarInfo = null;
        Vector webResources = null;
        
        // Handle the case where this is nested in an EAR (m_earDDElement) or this is a standalone jar.
        if (m_earDDElement == null){
            try{
                  // The full path is only needed to rebuild DeploymentInfo. It is replaced by the
                  // bare file name further down.
                  warJarName = m_warFile.getPath();
                  sundd = getDeploymentDescriptor(m_warFile, "WEB-INF/web.xml");
                  // now that we have jar DD, recreate info and continue
                  String[] runtimes = null;
                  runtimes = m_info.getRuntimeFiles(); 
                  // Rebuilt from the WAR itself while keeping the runtime files of the info given
                  // to init(). Only the first web resource is used.
                  m_info = new DeploymentInfo(warJarName, runtimes);

                  webResources = m_info.getWebResources();
                  warJarInfo = (DeploymentInfo.WebResource)webResources.get(0);   
                  System.out.println("WWWW STEP1: webInfo is "+warJarInfo);
                  warJarName = m_warFile.getName();
            }catch (Exception e){
                e.printStackTrace();
                throw new AgoDeploymentException(e);
            }
            
        }else{
            webResources = m_info.getWebResources();
            // web-uri names the WAR inside the EAR file, which m_info.getEarFile() points to.
            warJarName = m_earDDElement.getChildText("web-uri");   
            if (warJarName == null){
                throw new AgoDeploymentException("XXX - could not get web-uri from EAR DD.");
            }else{
                // read web.xml from the WAR inside the EAR
                sundd = getDeploymentDescriptor(new File(m_info.getEarFile()), warJarName, "WEB-INF/web.xml"); 
                if (sundd == null){
                    throw new AgoDeploymentException("XXX - Could not get DD from WAR file.");
                }else{
                    // The runtime entry named by the web-uri, else the first one.
                    warJarInfo = (DeploymentInfo.WebResource)webResources.get(0);   
                    for (int i = 0; i < webResources.size(); i++)
                        if (warJarName.equals(((DeploymentInfo.WebResource)webResources.get(i)).name))
                            warJarInfo = (DeploymentInfo.WebResource)webResources.get(i);
                }   
            }
        }
        
        Element warJarAppsElement = new Element("warJar");

        // Set is enabled always to true
        JDOMUtil.addChildText(warJarAppsElement, "isEnabled", "true");
        
        
        // Set urls
        String contextRoot = warJarInfo.contextRoot;
        // <urls> is left out entirely when the context root is null or empty.
        if ((contextRoot != null) && (contextRoot.length() > 0) ){
            Element urls       = new Element("urls");
            Element url        = new Element("el");
            url.setText(contextRoot); 
            urls.addContent(url); 
            warJarAppsElement.addContent(urls);
        }
        // <warJarName>
        JDOMUtil.addChildText(warJarAppsElement, "warJarName", warJarName);
        
        // <ejbReferenceList>
        Vector ejbRefs = warJarInfo.ejbs;
        Element ejbReferenceList = getEJBReferenceListElement(ejbRefs);
        if (ejbReferenceList != null)
            warJarAppsElement.addContent(ejbReferenceList);

        // <resourceReferenceList>
        Vector infoResRefs = warJarInfo.resources;
        // Resource lists merge entries from DeploymentInfo with the resource-ref and
        // resource-env-ref elements of web.xml.
        Element webXMLRoot = sundd.getRootElement();
        List dDResRefs = webXMLRoot.getChildren("resource-ref");        
        Element refList = getResourceReferenceListElement(infoResRefs, dDResRefs);
        if (refList != null)
            warJarAppsElement.addContent(refList);

        // <resourceEnvReferenceList>
        Vector infoResEnvRefs = warJarInfo.envReferences;
        List dDResEnvRefs = webXMLRoot.getChildren("resource-env-ref");
        Element resEnvRefList = getResourceEnvReferenceListElement(infoResEnvRefs, dDResEnvRefs);
        if (resEnvRefList != null)
            warJarAppsElement.addContent(resEnvRefList);
        
         return warJarAppsElement;   
    }

    public void init(DeploymentInfo info) throws AgoDeploymentException{
        m_info = info;
        
        // For a standalone WAR the "EAR file" of the deployment info is the WAR path itself.
        String warname = info.getEarFile();
        m_warFile = new File(warname);
        
        if (!m_warFile.exists()){
            throw new AgoDeploymentException(new StringBuffer("XXX - WAR does not exist at specified location").append(m_warFile).toString());
        }
    }

    /**
     * Initialize the WAR deployer with the given Element.
     * This DD is the DD defined in the EAR file that defines
     * the name and location of the WAR in the EAR.
     */
    public void init(DeploymentInfo info, Element eltServletDD) throws AgoDeploymentException
    {
        // Null arguments raise IllegalArgumentException, not AgoDeploymentException.
        if ((info == null) || (eltServletDD == null))
            throw new IllegalArgumentException();
            
        // Case-insensitive, so "Web" or "WEB" is accepted too.
        if (!eltServletDD.getName().equalsIgnoreCase("web"))
            throw new AgoDeploymentException("XXX The Element passed in as the DD for this WAR file is not 'web'.");

        m_info = info;
        m_earDDElement = eltServletDD;
    }

    public void setTempDir(File tempDir)
    {
        m_tempDir = tempDir;
    }
}
