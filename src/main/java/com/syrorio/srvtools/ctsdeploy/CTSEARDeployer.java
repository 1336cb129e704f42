package com.syrorio.srvtools.ctsdeploy;

import com.syrorio.des.cmd.AgoCommandLineProcessor;
import com.syrorio.rt.util.AgiMessageDisplay;
import com.syrorio.rts.rtsutil.WebBase;
import com.syrorio.srvtools.deploy.AgoDeploymentException;
import com.syrorio.srvtools.deploy.DeployUtil;
import com.sun.cts.porting.DeploymentInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;


/**
  * this is used just to deploy the main ear that doesn't have a runtime file
  **/
public class CTSEARDeployer extends CTSDeployer
{
    // VARIABLES
    private DeploymentInfo      m_deploymentInfo;
    /**
     * Built entirely in init; deploy only serializes it, so init must run before deploy.
     */
    private Document            m_deploymentPlan;
    private File                m_earFile;
    /**
     * When setTempDir is called first, createTempDir reuses this directory instead of making its
     * own.
     */
    private File                m_tempDir; // directory in which we'll create any tmp files

    /**
      * constructor
      */
    public CTSEARDeployer( WebBase webbase ) throws AgoDeploymentException
    {
        super( webbase, new PvCommandLineDisplay() );
    }

    /**
      * create a temporary directory, if necessary
      */
    private File createTempDir()
    {
        if ( m_tempDir == null )
        {
            // create a temporary subdirectory within %TEMP%
            String temppath = System.getProperty( "TEMP" );
            if ( temppath == null )
            {
                // Fixed fallback used when the TEMP system property is unset.
                temppath = "D:\\temp";
            }

            // this value should be unique, so that our temporary directory will be
            // unique to this VM
            String date = Long.toString( System.currentTimeMillis() );

            m_tempDir = new File( temppath, "CTSDeploy" + date );
            // mkdir creates only the last level, so the parent directory must already exist; the
            // result is not checked.
            m_tempDir.mkdir();
        }

        return( m_tempDir );
    }

    /**
      * deploy the ear using the generated deployment plan
      */
    public String deploy() throws AgoDeploymentException
    {
        // create temp directory
        File tempDir = this.createTempDir();

        // save the deployment plan to a file
        File planFile = this.saveDeploymentPlanToFile( tempDir );

        // build the command line
        String[] commandLine = this.getDeployCommandLine( planFile );

        // execute the deploy
        int status = -1;

        try {
           status = AgoCommandLineProcessor.processCommandStandAloneWithStatus( commandLine );
        } catch (Exception e) {
           // Failures inside the command processor are wrapped so callers only see
           // AgoDeploymentException.
           throw new AgoDeploymentException ("XXX -", e);
        }

        // a status of 0 means success
        if ( status == 0 )
        {
            this.log( "EAR " + m_earFile + " was deployed" );

            // no runtime info is returned
            return( null );
        } else
        {
            // Any non-zero status, including -1 if no status was set, is reported with its value
            // and thrown.
            String res = "Deploy of EAR "   + m_earFile
                         + " failed with status "
                         + status;

            this.log( res );
            throw new AgoDeploymentException( res );
        }
    }

    public String[] getDeployCommandLine(File planFile)
    {
	   String comp_clpath = System.getProperty( "CTS_CLASSPATH" );

      // fall back to the class path of this VM
      if (comp_clpath == null) comp_clpath = System.getProperty( "java.class.path" );

        String[] commandLine = {
            "DeployEAR",
            m_webbase.getHost().getName(),
            m_webbase.getName(),
            m_earFile.toString(),
            "-f",
            planFile.toString(),
            "-c",
            comp_clpath,
            "-o",
            "-i",
            "-v",
            "3",
            "-x"
        };

        return commandLine;
    }

    public Element getDeploymentPlan() throws AgoDeploymentException
    {
		// Always throws; the EAR-level plan lives in m_deploymentPlan and is written by deploy.
		throw new AgoDeploymentException( "XXX - method not applicable to CTS EAR deployer" );
    }

    /**
      * build the deployment plan from the ear's deployment descriptor
      */
    public void init(DeploymentInfo riInfo, Element unused) throws AgoDeploymentException
    {
        // display used by the module deployers
        AgiMessageDisplay   display = new PvCommandLineDisplay();

        m_deploymentInfo    = riInfo;
        m_earFile           = new File( riInfo.getEarFile() );

        // Checked before any plan is built, so a missing ear leaves m_deploymentPlan unchanged.
        if ( !m_earFile.exists() )
        {
            throw new AgoDeploymentException( "XXX - EAR does not exist at specified location" );
        }

        // create the root element
        Element    mainEl = new Element("earJar");
        // Resulting shape: earJarOptions > earJar > (moduleList, optional role map), with one
        // module entry per recognized module.
        Element    rootEl = new Element("earJarOptions");
        rootEl.addContent( mainEl );

        m_deploymentPlan = new Document(rootEl);

        // create the archive element
        Element    archEl = new Element("moduleList");
        mainEl.addContent( archEl );

        // add the role map information (it applies to whole ear, not just to one module!)
        Element    roleMap = makeRoleMap( riInfo );

        if ( roleMap != null )
        {
            mainEl.addContent( roleMap );
        }

        // get the deployment descriptor
        Document    ddDoc = getDeploymentDescriptor(m_earFile, "META-INF/application.xml");

        if ( ddDoc == null )
        {
            throw new AgoDeploymentException( "Couldn't find deployment descriptor" );
        }

        // get the elements under module
        List    ejbElements = DeployUtil.getElementChildrenAsList(ddDoc.getRootElement(), "module");

        // now for each of the children, get the elements
        Element     ejbEl;
        Iterator    iter = ejbElements.iterator();

        // Each module is checked for web, ejb, connector and java, in that order, and the first
        // match wins. Modules with none of these are skipped.
        while( iter.hasNext() )
        {
            // get the module
            Element     moduleEl = (Element) iter.next();

            // get the module deployment plan element
            Element     deplPlanEl = null;

            // Look for a WAR file
            ejbEl = moduleEl.getChild("web");

            if ( ejbEl != null )
            {
                CTSWARDeployer deployer = new CTSWARDeployer( m_webbase, display );
                // Module deployers get the module element, not the whole descriptor, and only
                // contribute plan elements; nothing is deployed here.
                deployer.init( m_deploymentInfo, ejbEl );

                deplPlanEl = deployer.getDeploymentPlan();
            } else
            {
                // look for an EJB JAR
                ejbEl = moduleEl.getChild("ejb");

                if ( ejbEl != null )
                {
                    CTSEJBDeployer deployer = new CTSEJBDeployer( m_webbase, display );
                    deployer.init( m_deploymentInfo, ejbEl );

                    deplPlanEl = deployer.getDeploymentPlan();
                } else
                {
                    // look for a CONNECTOR
                    ejbEl = moduleEl.getChild("connector");

                    if ( ejbEl != null )
                    {
                        CTSRARDeployer deployer = new CTSRARDeployer( m_webbase, display );
                        deployer.init( m_deploymentInfo, ejbEl );

                        deplPlanEl = deployer.getDeploymentPlan();
                    } else
                    {
                        // look for an application client
                        ejbEl = moduleEl.getChild("java");

                        if ( ejbEl != null )
                        {
                            CTSCARDeployer deployer = new CTSCARDeployer( m_webbase, display );
                            deployer.init( m_deploymentInfo, ejbEl );

                            deplPlanEl = deployer.getDeploymentPlan();
                        } else
                        {
                            continue;   // ignore other module types
                        }
                    }
                }
            }

            // add the module's deployment plan, if one was produced
            if ( deplPlanEl != null )
            {
                Element     deplPlanModuleEl = new Element("module");
                deplPlanModuleEl.addContent( deplPlanEl );

                Element el;

                // look for any alternate descriptors
                if ((el = moduleEl.getChild("alt-dd")) != null)
                {
                    Element altDD = new Element ("alternateDeplDesc");
                    // The alt-dd path is copied as text beside the module's own plan element.
                    altDD.setText(el.getText());
                    deplPlanModuleEl.addContent(altDD);
                }
                archEl.addContent( deplPlanModuleEl );
            }
        }
    }


    private File makePlanFile(File dir)
    {
        // get name of ear without the ".ear" extension
        String planFileName = m_earFile.getName();
        // Case-sensitive last match: "app.ear" gives "app.plan.xml", but "app.EAR" gives
        // "app.EAR.plan.xml".
        int idx = planFileName.lastIndexOf( ".ear" );

        if ( idx >= 0 )
        {
            planFileName = planFileName.substring( 0, idx );
        }

        planFileName += ".plan.xml";

        return( new File( dir, planFileName ) );
    }


    private File saveDeploymentPlanToFile( File     dir )
        throws AgoDeploymentException
    {
        File    planFile = makePlanFile( dir );
        FileOutputStream fos = null;

        try
        {
            fos = new FileOutputStream(planFile);

            XMLOutputter  outputter = new XMLOutputter();
            outputter.output( m_deploymentPlan, fos );

        } catch (Exception ex)
        {
            ex.printStackTrace();
            throw new AgoDeploymentException( "XXX - could not write deployment plan " + planFile, ex );
        } finally
        {
            if ( fos != null )
            {
                // Close failures are ignored so they cannot hide the path return.
                try { fos.close(); } catch (IOException e) {}
            }
        }

        return( planFile );
    }


    public void setTempDir( File  tempDir )
    {
        this.m_tempDir = tempDir;
    }

}
