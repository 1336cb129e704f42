/*
 * Deploys an application-client archive (CAR) to a server from the command line. go reads the
 * server, database and jar arguments and the switches, parses the deployment plan file as a
 * MetaData tree and as a JDOM element, and passes them to deployCar. deployCar calls
 * createDeploymentDescriptor, which reads the descriptor from the jar or from an alternate stream,
 * merges the plan into it and builds the runtime descriptor element. addDDToJar then writes that
 * element into the archive as META-INF/runtime-descriptor.xml, and deployCar posts deployment
 * metadata to the server before uploading the archive bytes. The steps share instance fields, so
 * createDeploymentDescriptor has to run before addDDToJar and getAssocJars read them.
 */
package com.syrorio.des.impl.deploy;

import com.syrorio.des.cmd.AgoArgument;
import com.syrorio.des.cmd.AgoProcessor;
import com.syrorio.des.cmd.AgoUsageException;
import com.syrorio.des.impl.dom.XMLToMetaDataParser;
import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgRuntime;
import com.syrorio.rt.util.AgoHTTPStatusException;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.AgrServerSession;
import com.syrorio.rt.util.Assert;
import com.syrorio.rt.util.ContentType;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.MetaDataStreamer;
import com.syrorio.rt.util.Misc;
import com.syrorio.rt.util.StreamHelper;
import com.syrorio.shr.resourceloader.AgManifest;
import com.syrorio.shr.resourceloader.JarResourceRetriever;
import com.syrorio.shr.resourceloader.MessageHeader;
import com.syrorio.shr.resourceloader.PvResourceRetrieverCache;
import com.syrorio.shr.util.Archive;
import com.syrorio.shr.xml.JDOMUtil;
import com.syrorio.srvtools.deploy.DeployUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;
import org.w3c.dom.Node;

/**
 * Command processor for CAR deployment: getArguments declares the accepted arguments, and go is
 * the entry point, returning 0 on success and -1 on failure.
 */
class PvCARDeployer extends AgoProcessor {
    //this is where the deployed obj naming is adjusted for app client deploy
    protected static final String PATH_TO_JARS = "/" + AGC.getJarsPath();
    /**
     * Server path pieces: deployment metadata is posted under "/" + database + PATH_TO_META +
     * name, and the archive bytes under "/" + database + PATH_TO_JARS + name.
     */
    protected static final String PATH_TO_META = "/" + AGC.getJarObjectsPath();

    /**
     * Element names of the application-client descriptor that the MetaData walkers and the JDOM
     * merge look for; the plan side uses names such as beanLink, resourceJNDIName and
     * clientDataSource instead.
     */
    protected static final String META_EJB_REF = "ejb-ref";
    protected static final String META_EJB_REF_NAME = "ejb-ref-name";
    protected static final String META_RES_REF = "resource-ref";
    protected static final String META_RES_REF_NAME = "res-ref-name";
    protected static final String ENV_ENTRY = "env-entry";
    protected static final String ENV_ENTRY_NAME = "env-entry-name";
    protected static final String ENV_ENTRY_VALUE = "env-entry-value";
    

    /**
     * Set by the -v switch. dp and outputMessage print only messages whose level is at most this
     * value, so with the default 0 the level 3 and 5 traces stay silent; at 5 or more deployCar
     * rethrows some failures to its outer catch, which prints a stack trace.
     */
    private int m_verboseLevel = 0; 

    /**
     * Section names of the plan layout that merge expects: j2ee-ri-specific-information, then
     * application-client inside it.
     */
    protected static final String META_J2EE_RI_SPEC = "j2ee-ri-specific-information";
    protected static final String META_APP_CLIENT = "application-client";
    protected static final String META_JNDI_NAME = "jndi-name";
    protected static final String META_CAR_DPL = "DeployCAR";

    /**
     * Resource path of the packaged descriptor inside the jar; createDeploymentDescriptor reads it
     * twice, once per parser.
     */
    protected static final String DD = "meta-inf/application-client.xml";
    /**
     * Manifest key, compared ignoring case by findMainClass and getMainClass.
     */
    protected static final String MAIN_CLASS_ENTRY = "Main-Class";
    
    protected static final String CAR_DEPLOYMENT_EXT = "";

    /**
     * Plan MetaData parsed by go, or the plan handed to deployCar; getAssocJars reads it, and it
     * stays null when no plan file could be opened.
     */
    private MetaData m_plan;
    /**
     * Set by setExcludedItems; when non-null, deployCar removes the resources of these classes
     * from the archive before upload.
     */
    private ArrayList m_excludedBeanRefClasses; // beanclasses in beanrefs
    private ArrayList m_excludedJars;
    /**
     * Set by setParentName; mergeMeta copies it as the J2EEParentName property onto the first
     * child of the application-client descriptor node.
     */
    private String m_parentName;

    /**
     * Root element of the descriptor as JDOM, set by createDeploymentDescriptor; mergeDPIntoDD
     * edits it in place, and the result becomes the runtime descriptor.
     */
    private Element m_elementDD;	//XML instead of meta data
    /**
     * Root element of the plan as JDOM, set by go; mergeDPIntoDD throws IllegalArgumentException
     * when it is null.
     */
    private Element m_elementDP;

    /**
     * addDDToJar serializes this unmasked element into the archive; only the console output uses
     * the masked copy.
     */
    private Element m_runtime_descriptor;	//copy of CAR deployment descriptor used at run time

    /**
     * Manifest of the jar being deployed, saved by createDeploymentDescriptor so that getAssocJars
     * can add its class path entries later.
     */
    private AgManifest m_manifest;

    /** Add the runtime descriptor to the jar read from jarstream. **/
    private Archive addDDToJar(MetaData dd, InputStream jarstream, boolean isXML) throws Exception {
	
	dp ( "\n-------------Here is the final deployment descriptor----------\n", 5);
	dp( dd, 5);
	Archive jar = new Archive();
	jar.add(jarstream, true);
	
	//Converting DD to a byte buffer; the result is not used, the CAR runs from runtime-descriptor.xml
	MetaDataStreamer.toByteBuffer(dd, null, 65537 );

	dp ( "adding runtime-descriptor.xml to the jar at META-INF/", 3);
	dp ( "XML instead of MetaData", 3);

	// m_runtime_descriptor must already be built by createDeploymentDescriptor; it is serialized
	// in memory so the bytes can be added as an archive entry.
	ByteArrayOutputStream bos = new ByteArrayOutputStream();
	XMLOutputter outputter = new XMLOutputter();
	//Generate XML of CAR runtime descriptor
	outputter.output(m_runtime_descriptor, bos);
	
	// Standard output gets the masked copy, so client data source passwords show as "****" there,
	// while the entry added below holds the real values.
	System.out.println("--- CAR runtime descriptor ---");
	outputter.output(maskedRuntimeDescriptor(), System.out);
	
	// Adds the serialized descriptor as META-INF/runtime-descriptor.xml next to the entries loaded
	// from the stream.
	jar.add(bos.toByteArray(), "runtime-descriptor.xml", "META-INF/", true);
	
	return jar;
    }
    
    
    /** Add the runtime descriptor to the jar found at jarname. **/
  private Archive addDDToJar(MetaData dd, String jarname) throws Exception {
  	
  	dp ( "\n-------------Here is the final deployment descriptor----------\n", 5);
  	dp( dd, 5);
  	Archive jar = new Archive();
  	// In deployCar, createDeploymentDescriptor is evaluated first as the argument and already
  	// throws JARNotFoundException for a missing file, so this RuntimeException is reached only if
  	// the file disappears in between; deployCar's general catch handles it.
  	File f = new File ( jarname);
  	
  	if ( !f.exists() )
  	    throw new RuntimeException ( "Unable to find archive at: " + f);
  	
  	// Loads the archive entries from the file so the runtime descriptor can be added to them
  	// before upload.
  	jar.add(f, true);
  	
  	//Converting DD to a byte buffer; the result is not used, the CAR runs from runtime-descriptor.xml
  	MetaDataStreamer.toByteBuffer(dd, null, 65537 );

  	dp ( "adding runtime-descriptor.xml to the jar at META-INF/", 3);
  	dp ( "XML instead of MetaData", 3);

  	ByteArrayOutputStream bos = new ByteArrayOutputStream();
  	XMLOutputter outputter = new XMLOutputter();
  	//Generate XML of CAR runtime descriptor
  	outputter.output(m_runtime_descriptor, bos);
  	
  	// The console gets the masked copy; the bytes added below come from the unmasked element, so
  	// the deployed archive carries the real jdbc-password values.
  	System.out.println("--- CAR runtime descriptor ---");
  	outputter.output(maskedRuntimeDescriptor(), System.out);
  	
  	jar.add(bos.toByteArray(), "runtime-descriptor.xml", "META-INF/", true);
  	
  	return jar;

    }

    /** Copy of the runtime descriptor with client data source passwords masked, for console output. */
    private Element maskedRuntimeDescriptor() {
	// Returns null while no runtime descriptor has been built yet.
	if ( m_runtime_descriptor == null )
	    return null;
	// Works on a clone so masking never changes the element that addDDToJar writes into the
	// archive.
	Element copy = (Element) m_runtime_descriptor.clone();
	List resRefs = JDOMUtil.findChildren(copy, META_RES_REF, false);
	if ( resRefs != null ) {
	    for ( int i = 0; i < resRefs.size(); ++i ) {
		Element cds = ((Element) resRefs.get(i)).getChild("client-data-source");
		// Touches only resource-ref children that hold client-data-source/jdbc-password; for
		// example a jdbc-password of "secret" prints as "****", and entries without a client data
		// source print unchanged. These names must match the ones addResRef creates.
		if ( cds != null && cds.getChild("jdbc-password") != null )
		    cds.getChild("jdbc-password").setText("****");
	    }
	}
	return copy;
    }

  /**
      * Add the EJB link from the deployment plan dp to the EJB ref of the deployment descriptor.
      * @throws IllegalArgumentException if ( ddEJBRef == null )
      * @throws Exception if not able to add the EJB link information
      */
    private void addEJBRef(Element dp, Element ddEJBRef) throws Exception {
	
	// The descriptor ejb-ref is required; the plan element may be null, which just leaves the list
	// of plan references empty.
	if ( ddEJBRef == null )
	    throw new IllegalArgumentException();
	
	// With no plan or no beanReferenceList the list stays empty, the loop does nothing and the
	// method throws, so every descriptor ejb-ref needs a plan entry with a non-empty beanLink.
	List dpEJBRefs = new ArrayList();
	
	if ( dp != null ) {
	    Element dpEJBRefList = dp.getChild("beanReferenceList");
	    if ( dpEJBRefList != null )
		dpEJBRefs = dpEJBRefList.getChildren();
	} else {
	    dpEJBRefs = new ArrayList();
	}	
	
	///////////////////////////////////////////////////////////
	// Find the matching bean reference in the deployment plan and
	// take its bean link as the jndi name, which is then set as
	// the ejb-link of the ddEJBRef.
	///////////////////////////////////////////////////////////
	boolean ifFoundJNDIFromDP = false;
	String jndiName = null;
	// Compared with equals, so matching is case-sensitive; a null name matches nothing and ends in
	// the exception below.
	String ddName = ddEJBRef.getChildText(META_EJB_REF_NAME);
	
	// Only chooses the error message: when both the descriptor link and the plan link are empty,
	// the loop throws with the reference name.
	String ddEjbLink = ddEJBRef.getChildTextTrim("ejb-link");
	 
	
	int i = 0, count = dpEJBRefs.size();
	// Stops at the first plan entry whose name equals the descriptor name; later entries with the
	// same name are ignored.
	while ( i < count ) {
	    Element dpEjbRef = (Element)dpEJBRefs.get(i);
	    String dpName = dpEjbRef.getChildText("name");
	    if ( dpName == null || !dpName.equals(ddName) ) {
		++i;
		continue;
	    }
	    
	    String dpEjbLink = dpEjbRef.getChildTextTrim( "beanLink");
	    if ( Misc.emptyString(ddEjbLink) && Misc.emptyString(dpEjbLink) )
		throw new Exception ( "No valid EJB link found for EJB reference, " + dpName );	    
	    if ( !Misc.emptyString(dpEjbLink) ) {
		jndiName = dpEjbLink;
		ifFoundJNDIFromDP = true;
	    }
	    break;
	}
	
	// Reached when no plan entry has the name or the matching entry has an empty beanLink; an
	// ejb-link already present in the descriptor is not used as a fallback.
	if ( !ifFoundJNDIFromDP )
	    throw new Exception ( "No valid JNDI name found for EJB reference, " + ddName );
	
	// An existing ejb-link element is reused and its text replaced by the plan's beanLink;
	// otherwise a new element is appended.
	Element ddEjbLinkElement = ddEJBRef.getChild("ejb-link");
	    
	if ( ddEjbLinkElement == null ) {
	    ddEjbLinkElement = new Element("ejb-link");
	    ddEJBRef.addContent(ddEjbLinkElement);
	}
	
	ddEjbLinkElement.setText(jndiName);
    }
    

    /** add Environment entry to DD.
     * @param dd is Element tied to Deployment Descriptor
     * @param dpEnvEntry is the environment entry Element of the DeploymentPlan
     * @throws IllegalArgumentException if ( dd == null || dpEnvEntry == null )
     * @throws Exception if an environment entry of the deployment descriptor has no name
     */
    private void addEnvEntry(Element dd,Element dpEnvEntry) throws Exception {
        // Both arguments are required; mergeDPIntoDD calls this once for each child of the plan's
        // environmentList.
        if ( dd == null || dpEnvEntry == null )
            throw new IllegalArgumentException();

        List ddEnvEntrys = JDOMUtil.findChildren(dd, ENV_ENTRY, false);

        // A plan entry with nothing to match only gets a warning, and deployment goes on.
        if ( ddEnvEntrys == null || ddEnvEntrys.size() == 0 ) {
            System.out.println("Warning: The deployment plan environment entry, " + dpEnvEntry.getChildText("name") + ", does not match any entry in the deployment descriptor.");
            return;
        }

        int i = 0, count = ddEnvEntrys.size();
        // Scans the descriptor env-entry elements in order and stops at the first whose
        // env-entry-name equals the plan's name exactly, case included.
        while ( i < count ) {
            Element envEntry = (Element)ddEnvEntrys.get(i);
            String name = envEntry.getChildText(ENV_ENTRY_NAME);
            // A descriptor entry without a name aborts the merge, even if a later entry would have
            // matched.
            if ( name == null ) {
                throw new Exception ( "No name found for environment entry in deployment descriptor."
                                    );
            }
            if ( name.equals(dpEnvEntry.getChildText("name")) ) {
                // Appends a new env-entry-value element holding the trimmed plan value; the
                // entry's other children are left as they are.
                Element envValue = new Element (ENV_ENTRY_VALUE);
                envValue.setText(dpEnvEntry.getChildTextTrim("value"));
                envEntry.addContent(envValue);
                return;
            }

            ++i;
        }

        // Reached after every descriptor entry was checked without a match.
        System.out.println("Warning: The deployment plan environment entry, " + dpEnvEntry.getChildText("name") + ", does not match any entry in the deployment descriptor.");
        
    }

    /**
     * Depth-first search of the MetaData tree. A node whose AgXMLValue equals envname, ignoring
     * case, is taken as the name node and its parent as the env-entry to update; otherwise the
     * first child is searched, then each following sibling, and the first match returns true.
     */
    private boolean addEnvEntryValue( MetaData meta, String envname, String value ) {
	
	if( meta == null )
	    return false;
	
	// Any node can match, not only env-entry-name; for example envname "maxRows" matches a node
	// whose value is "MAXROWS".
	if( meta.getProperty("AgXMLValue") != null
	    && meta.getStringValue("AgXMLValue").equalsIgnoreCase(envname) ) {

		    // The env-entry to update is the parent of the matched name node.
		    MetaData env = meta.getParentMetaData();
	    MetaData ddchild = env.getTypedMetaData(ENV_ENTRY_VALUE, false /* no warnings */);
	    // Removing the old value first leaves only the plan's value on the entry.
	    if ( ddchild != null ) {
		//there is already an envvalue for this env, we remove it and add the new one
		ddchild.remove();
	    }

	    MetaData envval = new MetaData();
	    envval.setType(ENV_ENTRY_VALUE);
	    envval.setProperty("AgXMLName",ENV_ENTRY_VALUE);
	    envval.setProperty("AgXMLValue",value);
	    // AgDomType 1 is the DOM element node code, which the walkers elsewhere test to skip
	    // non-element nodes.
	    envval.setProperty("AgDomType",new Short((short) 1));
	    env.addChildIfNotPresent( envval );
	    
	    dp("Setting value of " + envname + " to " + value,5);

	    return true;
	}
	else {
	    
	    MetaData current = meta;
	    if( current.getFirstChild() != null ) {
		
		// The child subtree is searched first, so a match deeper in the first subtree wins over
		// one in a later sibling.
		if( addEnvEntryValue( current.getFirstChild(), envname, value ) )
		    return true;
	    }
	    
	    while( (current = current.getNextMetaData()) != null ) {
		if( addEnvEntryValue( current, envname, value ) )
		    return true;
	    }
	}
	return false;
    }



    /**
     * Same depth-first walk as addEnvEntryValue, matching the resource name against AgXMLValue
     * while ignoring case. plan is the plan's resource reference node, used for the URL lookup and
     * for copying when no JNDI name is given.
     */
    private boolean addJDBCRefName( MetaData meta, String rsrcname, String jndiname, String jdbcurl,String jdbcdriver, String usr, String pwd, MetaData plan ) {
	if( meta == null )
	    return false;
	// If jndiname is null, try to resolve the URL instead.
	// If there is no URL either, nothing is changed in the DD here.
	if( jndiname == null ) {
	    dp("We have a null JNDI name for rsrc: "+rsrcname, 5);
	    // resourceURL is tried before URL. When either exists, the URL is applied through
	    // addJNDIURL and true is returned without checking its result, so the caller shows no
	    // unmatched warning for it.
	    MetaData node = plan.getTypedMetaData("resourceURL", false);
	    if( node == null )
		node = plan.getTypedMetaData("URL", false);

	    if( node != null ) {
		addJNDIURL( meta, rsrcname, (String) node.getProperty("AgXMLValue") );
		return true;
	    }
	}
	dp("addJDBCRefName for rsrc: "+rsrcname+" jndiname: "+jndiname, 5);

	// Matching is on the node's text, ignoring case; the properties are set on the matched name
	// node itself, not on its parent.
	if( ((String)meta.getProperty("AgXMLValue")).equalsIgnoreCase(rsrcname) ) {
	    dp("Resolving "+rsrcname+" to "+jndiname, 5);
	    if( jndiname != null ) {
		// With a JNDI name, the node gets jndi-name plus the four JDBC values as passed, which may
		// be null when the plan has no client data source.
		meta.setProperty( META_JNDI_NAME, jndiname );
		// Ok at this point since we have a JNDI name, we should
		// fill in the rest of the jdbc info.
		meta.setProperty( "jdbcURL", jdbcurl );
		meta.setProperty( "jdbcDriver", jdbcdriver );
		meta.setProperty( "jdbcUsername", usr );
		meta.setProperty( "jdbcPassword", pwd );
		return true;
	    }
	    // Copy the plan's resource reference into our ref.
	    plan.copyInto( meta );
	    return true;
	}
	else {
	    MetaData current = meta;
	    if( current.getFirstChild() != null ) {
		
		if( addJDBCRefName( current.getFirstChild(), rsrcname, jndiname, jdbcurl, jdbcdriver, usr, pwd, plan ) )
		    return true;
	    }
	
	    while( (current = current.getNextMetaData()) != null ) {
		if( addJDBCRefName( current, rsrcname, jndiname, jdbcurl, jdbcdriver, usr, pwd, plan ) )
		    return true;
	    }
	}
	    
	return false;
    }
    
    /***
     * addJNDIName - Recursively walk the meta data and look for the application
     * scope resource name specified by rsrcname. Once we find a match, add the provided
     * jndi name so that application client resolves at deploy-time (not run time)
     *
     **/
    private boolean addJNDIName( MetaData meta, String rsrcname, String jndiname ) {
	if( meta == null )
	    return false;

	// For example, an ejb-ref-name node holding "ejb/Cart" matches a plan name "EJB/cart", and the
	// jndi-name property is set on that name node.
	if( ((String)meta.getProperty("AgXMLValue")).equalsIgnoreCase(rsrcname) ) {
	    dp("Resolving "+rsrcname+" to "+jndiname,5);
	    meta.setProperty( META_JNDI_NAME, jndiname );
	    return true;
	}
	else {
	    MetaData current = meta;
	    // Searches the first child's subtree, then the following siblings; the first match ends
	    // the search, so a name that appears twice is resolved only once.
	    if( current.getFirstChild() != null ) {
		
		if( addJNDIName( current.getFirstChild(), rsrcname, jndiname ) )
		    return true;
	    }
	
	    while( (current = current.getNextMetaData()) != null ) {
		if( addJNDIName( current, rsrcname, jndiname ) )
		    return true;
	    }
	}
	    
	return false;
    }

    /**
     * Same walk as addJNDIName, but the value is stored under the URL property; the third argument
     * holds the URL text taken from the plan.
     */
    private boolean addJNDIURL( MetaData meta, String rsrcname, String jndiname ) {
	if( meta == null )
	    return false;

	if( ((String)meta.getProperty("AgXMLValue")).equalsIgnoreCase(rsrcname) ) {
	    dp("Resolving "+rsrcname+" to "+jndiname,5);
	    meta.setProperty( "URL", jndiname );
	    return true;
	}
	else {
	    MetaData current = meta;
	    if( current.getFirstChild() != null ) {
		
		if( addJNDIURL( current.getFirstChild(), rsrcname, jndiname ) )
		    return true;
	    }
	
	    while( (current = current.getNextMetaData()) != null ) {
		if( addJNDIURL( current, rsrcname, jndiname ) )
		    return true;
	    }
	}
	    
	return false;
    }

    /** add Resource Environment Reference entry to DD.
     * @param dd is Element tied to Deployment Descriptor
     * @param dpResEnvRef is the resource environment reference Element of the DeploymentPlan
     * @throws IllegalArgumentException if ( dd == null || dpResEnvRef == null )
     * @throws Exception if a resource environment reference of the deployment descriptor has no name
     */
    private void addResEnvRef(Element dd,Element dpResEnvRef) throws Exception {
        // Same scheme as addEnvEntry, applied to resource-env-ref. The first exact name match gets
        // an appended resource-jndi-name holding the trimmed plan resourceJNDIName; a descriptor
        // entry without a name throws, and a missing match only warns.
        if ( dd == null || dpResEnvRef== null )
            throw new IllegalArgumentException();

        List ddResEnvRefs = JDOMUtil.findChildren(dd, "resource-env-ref", false);

        if ( ddResEnvRefs == null || ddResEnvRefs.size() == 0 ) {
            System.out.println("Warning: The deployment plan resource environment reference, " + dpResEnvRef.getChildText("name") + ", does not match any reference in the deployment descriptor.");
            return;
        }

        int i = 0, count = ddResEnvRefs.size();
        while ( i < count ) {
            Element resEnvRef = (Element)ddResEnvRefs.get(i);
            String name = resEnvRef.getChildText("resource-env-ref-name");
            if ( name == null ) {
                throw new Exception ( "No name found for resource environment reference in deployment descriptor."
                                    );
            }
            if ( name.equals(dpResEnvRef.getChildText("name")) ) {

                Element jndiName = new Element ("resource-jndi-name");
                jndiName.setText(dpResEnvRef.getChildTextTrim("resourceJNDIName"));
                resEnvRef.addContent(jndiName);
                return;
            }

            ++i;
        }

        System.out.println("Warning: The deployment plan resource environment reference, " + dpResEnvRef.getChildText("name") + ", does not match any reference in the deployment descriptor.");
        
    }



    /** add resource reference entry to DD.
     * @param dd is Element tied to Deployment Descriptor
     * @param dpResRef is the resource reference Element of the DeploymentPlan
     * @throws IllegalArgumentException if ( dd == null || dpResRef == null )
     * @throws Exception if a resource reference of the deployment descriptor has no name
     */

    private void addResRef(Element dd,Element dpResRef) throws Exception {
        // For the first descriptor resource-ref whose res-ref-name equals the plan name exactly,
        // one child is appended from the plan, chosen in this order: clientDataSource,
        // resourceURL, resourceJNDIName, mailRefProperties. The first one present wins, and the
        // method returns.
        if ( dd == null || dpResRef == null )
            throw new IllegalArgumentException();

        List ddResRefs = JDOMUtil.findChildren(dd, META_RES_REF, false);

        if ( ddResRefs == null || ddResRefs.size() == 0 ) {
            System.out.println("XXX - Warning: The deployment plan resource reference, " + dpResRef.getChildText("name") + ", does not match any reference in the deployment descriptor.");
            return;
        }

        int i = 0, count = ddResRefs.size();
        while ( i < count ) {
            Element resRef = (Element)ddResRefs.get(i);
            String name = resRef.getChildText(META_RES_REF_NAME);
            if ( name == null ) {
                throw new Exception ( "No name found for resource reference in deployment descriptor."
                                    );
            }

            if ( name.equals(dpResRef.getChildText("name")) ) {
                Element clientDataSource = dpResRef.getChild("clientDataSource");
                if ( clientDataSource != null ) {
                    // These child names form the runtime client-data-source;
                    // maskedRuntimeDescriptor looks up jdbc-password by name, so renaming it would
                    // put the password on the console.
                    Element ddCDS = new Element ( "client-data-source");

                    Element jdbcUrl = new Element ("jdbc-url");
                    jdbcUrl.setText(clientDataSource.getChildText("jdbcURL"));
                    ddCDS.addContent(jdbcUrl);

                    Element jdbcDriver= new Element ("jdbc-driver");
                    jdbcDriver.setText(clientDataSource.getChildText("jdbcDriver"));
                    ddCDS.addContent(jdbcDriver);

                    Element jdbcUsername= new Element ("jdbc-username");
                    jdbcUsername.setText(clientDataSource.getChildText("jdbcUsername"));
                    ddCDS.addContent(jdbcUsername);

                    Element jdbcPassword= new Element ("jdbc-password");
                    jdbcPassword.setText(clientDataSource.getChildText("jdbcPassword"));
                    ddCDS.addContent(jdbcPassword);

                    resRef.addContent(ddCDS);
                    return;
                }

                Element resourceURL = dpResRef.getChild("resourceURL");
                if ( resourceURL != null ) {
                    Element ddResUrl = new Element ("resource-url");
                    // The URL text is trimmed of surrounding whitespace.
                    ddResUrl.setText(resourceURL.getTextTrim());
                    resRef.addContent(ddResUrl);
                    return;
                }

                Element resourceJNDIName = dpResRef.getChild("resourceJNDIName");
                if ( resourceJNDIName != null ) {
                    Element ddResJNDIName = new Element ("resource-jndi-name");
                    // Unlike the URL case, the JNDI name text is copied without trimming.
                    ddResJNDIName.setText(resourceJNDIName.getText());
                    resRef.addContent(ddResJNDIName);
                    return;
                }

                Element mailRefProps = dpResRef.getChild("mailRefProperties");
                if ( mailRefProps != null ) {
                    Element ddMailRefProps = new Element ("mail-ref-properties");
                    // Only "el" children are copied, and as clones, because a JDOM element
                    // attached to the plan cannot also be added under the descriptor.
                    List mailProps = mailRefProps.getChildren("el");
                    
                    // Without "el" children no mail-ref-properties element is added, but the
                    // method still returns as matched.
                    if( mailProps != null && mailProps.size() > 0 ) {
	    		for( int j = 0; j < mailProps.size() ; j++) {
			    ddMailRefProps.addContent((Element)((Element)mailProps.get(j)).clone());
    			}

                        resRef.addContent(ddMailRefProps);
	    		    
                    }
                    return;
                }

            }
            
            // A matching reference with none of the four plan children falls through to here and
            // the scan goes on, so the warning below can follow even though a name matched.
            ++i;
        }

        System.out.println("Warning: The deployment plan resource reference, " + dpResRef.getChildText("name") + ", does not match any reference in the deployment descriptor.");
        
    }

    /**
     * Merges the plan element into m_elementDD in place and appends a main-class element from the
     * jar manifest; the returned element is m_elementDD itself. Both m_elementDD and m_elementDP
     * must be set, or mergeDPIntoDD throws IllegalArgumentException.
     */
    private Element buildRuntimeDescriptor ( JarResourceRetriever jar ) throws Exception {
	Element updatedDD = mergeDPIntoDD(m_elementDD, m_elementDP);
	
	// createDeploymentDescriptor calls this only after findMainClass succeeded on the manifest
	// from the same retriever, so a Main-Class value is present.
	String mainClass = getMainClass(jar.getManifest());
	
	Element mainClassElement = new Element ( "main-class");
	mainClassElement.setText(mainClass);
	
	updatedDD.addContent(mainClassElement);
	
	return updatedDD;
    }
    

    /**
     * Returns the merged descriptor MetaData and, as side effects, sets m_manifest, m_elementDD
     * and m_runtime_descriptor. When no descriptor can be read, it falls back to a minimal tree
     * holding only MainClass and to a runtime descriptor without plan entries.
     */
    private MetaData createDeploymentDescriptor(MetaData plan,String jarname, boolean ismeta, InputStream alternateDeploymentDescriptor) throws Exception
    {
	MetaData meta=null;
	
	// A missing jar gets its own exception type, which deployCar reports separately from other
	// failures.
	File f = new File ( jarname);
	if ( !f.exists() )
	    throw new JARNotFoundException ( CARResources.getIC().buildMessage(CARResources.ERR_JAR_NOT_FOUND,f.toString(),null));
	
	PvResourceRetrieverCache.updateJarRetrievers(AGC.buildUrlFromFile(f));
	JarResourceRetriever jar = PvResourceRetrieverCache.getJarResourceRetriever(f);
	
	m_manifest = jar.getManifest();
	
	try {
	    if( alternateDeploymentDescriptor != null ) {
		// The alternate descriptor is buffered once because it is parsed twice, into MetaData and
		// into JDOM, and a stream can be read only once.
		byte[] altDD = StreamHelper.readFully(alternateDeploymentDescriptor);
		meta = XMLToMetaDataParser.parse(new ByteArrayInputStream(altDD));
	
		//XML instead of meta data	
		Document documentDD = DeployUtil.parseXMLStream(new ByteArrayInputStream(altDD),false);
		// A null document turns into an exception, which the catch below handles like any other
		// parse failure.
		if (documentDD != null)
		    m_elementDD = documentDD.getRootElement();
		else
		    throw new Exception("Unable to find a valid DD");
						
	    } 
	    else 
	    {
		// The packaged descriptor is opened as two separate resource streams for the same double
		// parse.
		meta = XMLToMetaDataParser.parse(jar.getResourceAsInputStream( DD ));
		
		
		//XML instead of meta data	
		Document documentDD = DeployUtil.parseXMLStream(jar.getResourceAsInputStream( DD ),false);
		if (documentDD != null)
		    m_elementDD = documentDD.getRootElement();
		else
		    throw new Exception("Unable to find a valid DD");
	    }
	}
	catch ( Throwable e) {
	    
	    // When the alternate descriptor failed, the packaged one is tried; if that read fails too,
	    // the alternate-descriptor warning is shown in addition to the general one.
	    if ( alternateDeploymentDescriptor != null ) {
		try {
		    meta = XMLToMetaDataParser.parse(jar.getResourceAsInputStream( DD ));
		    
		} 
		catch ( Throwable ee ) {
		    // The alternate DD was not valid and the packaged one could not be read
		    m_display.displayMessage(CARResources.getString(CARResources.WRN_UNABLE_TO_FIND_ALTERNATE_DD)); 
		}
	    }
	    
	    // Display a message saying that we couldn't find a dd in the jar
	    m_display.displayMessage(CARResources.getString(CARResources.WRN_UNABLE_TO_FIND_DD)); 
	    
	    // Create basic meta data holding just the main class
	    meta = new MetaData();
	    
	    // Even the fallback requires a Main-Class in the manifest; findMainClass stores it as the
	    // MainClass property of the fresh tree.
	    if ( !findMainClass ( m_manifest, meta ))
		throw new Exception ( CARResources.getString(CARResources.ERR_NO_MAIN_CLASS)); 
		    
	    // Without a parsed DD element an empty application-client element is used. The runtime
	    // descriptor then gets main-class but no plan entries.
	    if ( m_elementDD == null )
		m_elementDD = new Element ( META_APP_CLIENT );
	    if ( m_elementDD != null ) {
		
		// In this path the plan is not merged: the runtime descriptor is the descriptor element as
		// parsed, or the empty application-client element, plus main-class.
		String mainClass = getMainClass(jar.getManifest());
		Element mainClassElement = new Element ( "main-class");
		mainClassElement.setText(mainClass);
		m_runtime_descriptor = m_elementDD;
		m_runtime_descriptor.addContent(mainClassElement);
	    }
	    // Returns before the merge and before buildRuntimeDescriptor.
	    return meta;
	}
	
	
	// isMetaXML in deployCar picked the layout: mergeMeta reads carJarOptions, and merge reads
	// j2ee-ri-specific-information/application-client. Both return null when there is no plan or
	// no such section.
	if ( ismeta )
	    meta =mergeMeta(plan,meta);
	else
	    meta = merge(plan,meta);
	
	// A null merge result is replaced by an empty tree, which must still receive MainClass below.
	if ( meta == null ) {
	    meta = new MetaData();
	}
	
	// The main class is taken from the manifest of the jar
	if ( !findMainClass ( m_manifest, meta ))
	    throw new Exception ( CARResources.getString(CARResources.ERR_NO_MAIN_CLASS)); 
	
	// Now that we have the deployment plan and deployment descriptor merged into
	// meta, we are going to create an Element that represents the run-time DD that we
	// will use to run the CAR
	m_runtime_descriptor = buildRuntimeDescriptor(jar);
	
	return meta;
    }
    
    /**
     * Perform all the steps for deploying a CAR
     * returns 0 for success, -1 for failure
    */
    public int deployCar(String server, String database, String jarname, 
                            MetaData plan, InputStream alternateDeploymentDescriptor,
			    boolean overwrite, String alternatelocation ) throws AgoUsageException, Exception {
	
	boolean shouldOverWrite = overwrite;
	
	// serverLoc starts as null, so the branch below always derives it and clientJarName from
	// jarname.
	String serverLoc = null;
	String clientJarName = null;
	dp ( "will overwrite existing deployments: " + shouldOverWrite, 3);
	dp ( "Server: " + server, 3);
	dp ( "database: " + database, 3);
	dp ( "jarname: " + jarname, 3);
	
	if ( serverLoc == null ) {
            // Keeps the part after the last separator; for example, with "/" as separator,
            // "build/app/client.jar" gives clientJarName "client.jar" and serverLoc PATH_TO_META +
            // "client.jar".
            if(jarname.indexOf(File.separator)!=-1) {
		serverLoc = PATH_TO_META+jarname.substring(jarname.lastIndexOf(File.separator)+1,jarname.length());
                clientJarName = jarname.substring(jarname.lastIndexOf(File.separator)+1,jarname.length());
            }
            else {
		serverLoc = PATH_TO_META+jarname;
                clientJarName = jarname;
            }
        }
        // Drops the extension at the last dot, turning "client.jar" into "client" in both names.
        if(serverLoc.indexOf(".") != -1) {
	    serverLoc = serverLoc.substring(0, serverLoc.lastIndexOf("."));
	    clientJarName = clientJarName.substring(0, clientJarName.lastIndexOf("."));
	}

        
	try {
	    ///////////////////////////////////////////////////////////////////////
	    // Figure out if we're looking at a normal XML string metadata
	    // or an alternate form of metadata
	    ///////////////////////////////////////////////////////////////////////
	    m_plan = plan;
	    boolean metaxml=false;
	    // Decides which merge createDeploymentDescriptor applies.
	    metaxml = isMetaXML(m_plan);
	    
	    dp ( "metaxml: " + metaxml, 5);
	    dp ( m_plan, 5);
	    
	    Archive jar = null;
	    AgrServerSession sess = null;

	    try {
		// createDeploymentDescriptor runs first as the argument and fills m_runtime_descriptor and
		// m_manifest, which addDDToJar and later getAssocJars depend on.
		jar = addDDToJar(createDeploymentDescriptor(m_plan,jarname,metaxml, alternateDeploymentDescriptor),jarname);	
	    } 
	    catch ( JARNotFoundException e)
	    {
		m_display.displayError(e.getMessage());

		// At verbose level 5 or more the exception is rethrown; the outer catch then prints its
		// stack trace and still returns -1.
		if ( m_verboseLevel >= 5 )
		    throw e;
		else
		    return -1;
	    }

	    try {
		URL u = new URL(server);
		server = u.getHost();
		if ( u.getPort() != -1 ) {
		    server += ":" + u.getPort();
		}
		
		sess = AgRuntime.connect( u );
	    } catch ( MalformedURLException e) {
		sess = AgRuntime.connect(server);
	    } catch ( AgoUnrecoverableSystemException e) {
		// Reported as a failure to contact the server; rethrown only at verbose level 5 or more,
		// as in the jar case.
		m_display.displayError(CARResources.getString(CARResources.ERR_UNABLE_TO_CONTACT_SERVER));
		m_display.displayError(e.getMessage());

		if ( m_verboseLevel >= 5 )
		    throw e;
		else
		    return -1;
	    }

	    URL url = null;
	    URL jarurl = null;
	    
	    // The -d value replaces the jar-derived name in both upload URLs and in ClientJarName.
	    if( alternatelocation != null ) {
		// Build a new url based on the string passed in, which must not contain a slash
		if( alternatelocation.indexOf("/") != -1 ) {
		    throw new RuntimeException(CARResources.getString(CARResources.ERR_INVALID_ALTERNATE_LOCATION));
		}

		url = new URL( "http", sess.getHostName(), sess.getServerPort(),
                        "/" + database + PATH_TO_META+alternatelocation );

		jarurl = new URL( "http", sess.getHostName(), sess.getServerPort(),
                        "/" + database + PATH_TO_JARS+alternatelocation);

		clientJarName = alternatelocation;
		
	    } else {
		// Without -d only the metadata URL is built here; the jar URL is derived later from the
		// jar file name.
		url = new URL( "http", sess.getHostName(), sess.getServerPort(),
			       "/" + database + serverLoc );
	    }
	    
	    // Only the metadata URL is checked for an existing deployment, and the -o switch skips the
	    // check.
	    if ( !shouldOverWrite && AgoURLHelper.exists( url ) ) {
		m_display.displayError(CARResources.getIC().buildMessage(CARResources.ERR_UNABLE_TO_OVERWRITE_JAR,jarname,null));
		return -1;
	    }
	    
	    dp ( "about to send " + jarname + "'s metadata to " + url, 3);
	    
	    // Deployment metadata: ClientJarName plus, when found, the associated jar list from the
	    // plan and the manifest class path.
	    MetaData carMeta = new MetaData( "AgDeployedApplicationClient" );
            carMeta.setProperty( "ClientJarName", clientJarName );

	    MetaData assoc = getAssocJars(m_plan);

	    if( assoc != null ) {
		carMeta.addChild(assoc);
	    }

	    try {
		// The metadata goes up first, with the CAR content type from getMimeType; the archive
		// follows.
		MetaDataStreamer.toURL( carMeta, url, null, 0, null, getMimeType(), null, false );
		m_display.displayMessage(CARResources.getIC().buildMessage(CARResources.STR_UPLOADING_CAR, url.toString(), null));
		
		// Write the resulting jarfile to the server
		if( jarurl == null ) {
		    // Same base-name derivation as serverLoc, so "build/app/client.jar" gives "client".
		    String jarclassesloc = jarname.substring(jarname.lastIndexOf(File.separator)+1,jarname.length());
		    if(jarclassesloc.indexOf(".") != -1) {
			jarclassesloc = jarclassesloc.substring(0, jarclassesloc.lastIndexOf("."));
		    }

		    jarurl = new URL( "http", sess.getHostName(), sess.getServerPort(),
				      "/" + database + PATH_TO_JARS+jarclassesloc);
		}
		
		// If the user specified a set of classes to exclude from the
		// dependencies of the jar file, remove them from the jar.
		if ( m_excludedBeanRefClasses != null ) {
		    // Class names are turned into resource paths and removed from the in-memory archive
		    // before its bytes are sent.
		    jar.remove ( DeplHelper.classToResourceList ( null, m_excludedBeanRefClasses ) );
		}
		
		AgoURLHelper.copyToURL( jar.getBytes(), jarurl, "application/x-silver-car-dpl");
		
	    } catch ( AgoHTTPStatusException e) {
		m_display.displayError(CARResources.getIC().buildMessage(CARResources.ERR_DB_NOT_FOUND,url.toString(),null));
		m_display.displayError(e.getMessage());

		if ( m_verboseLevel >= 5 )
		    throw e;
		else
		    return -1;
		
	    }
	    m_display.displayMessage(CARResources.getIC().buildMessage(CARResources.STR_UPLOADING_CAR, jarurl.toString(), null));
            m_display.displayMessage(CARResources.getIC().buildMessage(CARResources.STR_CAR_UPLOAD_SUCCESS, jarurl.toString(), null)); // CAR has been deployed
	    
	    
	    
	} catch (Exception e ) {
	    System.err.println(e.getMessage());
	    e.printStackTrace();
            return -1;
        }
        return 0;
    }
    
    
    /**
     * Returns null when meta is null or has no child of that type, so mergeMeta passes missing
     * client data source values as null.
     */
    private String typedValue ( MetaData meta, String type ) {
	MetaData node = meta == null ? null : meta.getTypedMetaData(type, true);
	return node == null ? null : (String) node.getProperty("AgXMLValue");
    }

    /**
     * Dumps the tree only when the level is at most m_verboseLevel and the tree is non-null.
     */
    private void dp ( MetaData meta, int verboseLevel) {
	if ( verboseLevel <= m_verboseLevel && meta != null )
	    meta.DEBUGDump();
    }
    
    /**
     * For example, with -v 3, level 3 messages print prefixed by "...." and level 5 messages do
     * not.
     */
    private void dp ( String s, int verboseLevel) {
	if ( verboseLevel <= m_verboseLevel )
	    System.out.println("...." + s);
    }

    /**
     * Scans every manifest header for Main-Class and records it as the MainClass property of plan;
     * false means no manifest or no such key, which callers turn into an error.
     */
    private boolean findMainClass ( AgManifest manifest, MetaData plan ) {

	if ( manifest == null )
	    return false;
	
	String mainClass = null;
	
	// a manifest has a list of MessageHeaders, each containing key/value pairs
	Iterator iter = manifest.entries();
	// break leaves only the inner loop, so a Main-Class in a later header replaces an earlier one.
	while ( iter.hasNext() ) {
	    MessageHeader mh = (MessageHeader) iter.next();
	    for ( int i = 0; i < mh.getKeyValuePairCount(); ++i )
		if ( mh.getKey(i).equalsIgnoreCase(MAIN_CLASS_ENTRY) ) {
		    mainClass = mh.getValue(i);
		    break;
		}
	}
	

	if ( mainClass != null ) {
	    // Cuts at the first ".class"; for example, "com.acme.Client.class" becomes
	    // "com.acme.Client".
	    if ( mainClass.indexOf(".class") != -1 ) {
		mainClass = mainClass.substring(0,mainClass.indexOf(".class"));
	    }
	    plan.setProperty("MainClass",mainClass);
	    return true;
	}
	return false;
    }


    /**
     * @see AgoProcessor#getArguments()
     */
    public AgoArgument[] getArguments() {
	
        // Positional arguments 0 to 2 are the server, database and jar, which go collects in this
        // order; the d switch gives the alternate server-side name used by deployCar.
        AgoArgument args[] = { new AgoArgument(0, AgoArgument.TYPE_SERVER),	// SERVER
			       new AgoArgument(1, AgoArgument.TYPE_STRING),	// DATABASE
			       new AgoArgument(2, AgoArgument.TYPE_STRING),	// JAR
			       new AgoArgument("f",AgoArgument.TYPE_STRING),	// Deployment Plan
                               new AgoArgument("o"),	// overwrite existing deployment
                               new AgoArgument("v",AgoArgument.TYPE_INTEGER),	// Verbose level
			       new AgoArgument("a",AgoArgument.TYPE_FILE),	// Alternate DD
			       new AgoArgument("d",AgoArgument.TYPE_STRING),
                               new AgoArgument("h"),
                               new AgoArgument("?"),
			     }; 

	return args;
    }
    
    /**
     * Builds the associated jar list for deployCar from the plan's carJarOptions, an optional
     * carJar, usesJars, and the manifest class path. Returns null without a plan or without
     * carJarOptions, and no list is sent then.
     */
    private MetaData getAssocJars(MetaData plan) {
	if( plan == null ) 
	    return plan;
	
	dp("We found a plan and a deployment plan so we are now going to get the assoc jars.",3);
	dp("\n\nHere is the plan",5);
	dp(plan, 5);
	
	plan = plan.getTypedMetaData("carJarOptions",false);
	if (plan == null) {
	    m_display.displayMessage(CARResources.getIC().buildMessage(CARResources.WRN_NO_MDTYPE_CAR_JAR_OPTS, "carJarOptions", null)); 
	    return null;
	}

	// Skips non-element nodes until an element is reached, which requires carJarOptions to hold at
	// least one element.
	while( ((Short)plan.getProperty("AgDomType")).shortValue() != Node.ELEMENT_NODE )
	    plan = plan.getNextMetaData();
        
        // we're now on the first real element under carJarOptions...
        // if a "carJar" element exists, it holds the information we need
         if ( plan.getTypedMetaData("carJar", false) != null )
             plan = plan.getTypedMetaData("carJar", false);

	// May be null when the plan lists no jars; a node is then created below only if the manifest
	// has a class path.
	MetaData md = plan.getTypedMetaData("usesJars",true);
	
	if( m_manifest != null ) {
	    String[] strsClassPath = JarResourceRetriever.getManifestClasspath(m_manifest);
	    
	    if( strsClassPath != null ) {
		if( md == null ) {
		    md = new MetaData("UsesJars");
		    md.setProperty("AgXMLName", "UsesJars");
		    md.setProperty("AgDomType", new Integer(1));
		    md.setProperty("Type", "StringArray");
		    md.setValue("AgXMLValue", "");
		}
	
		// Each manifest class path entry becomes an "el" child, so two entries give two added
		// children.
		for( int i = 0; i < strsClassPath.length; i++ ) {
		    MetaData cp = new MetaData("el");
		    cp.setProperty("AgXMLName", "el");
		    cp.setProperty("AgDomType", new Integer(1));
		    cp.setProperty("AgXMLValue", strsClassPath[i]);
		    md.addChild(cp);
		}
	    }
	}

	return md;
    }

    public String getCommandDescription()
    {
	    return CARResources.getString(CARResources.DEPLOY_CAR_DESCRIPTION);
    }

    /**
     * Unlike findMainClass, this throws on a missing manifest and returns null when no Main-Class
     * exists; failures while reading the headers are rethrown with one message.
     */
    private String getMainClass(AgManifest agManifest) throws Exception {
	
	if ( agManifest == null )
	    throw new Exception ("No valid manifest.");
	
	try {	
	    String mainClass = null;

	    // a manifest has a list of MessageHeaders, each containing key/value pairs
	    Iterator iter = agManifest.entries();
	    // As in findMainClass, a Main-Class in a later header replaces an earlier one.
	    while ( iter.hasNext() ) {
		MessageHeader mh = (MessageHeader) iter.next();
		for ( int i = 0; i < mh.getKeyValuePairCount(); ++i )
		    if ( mh.getKey(i).equalsIgnoreCase(MAIN_CLASS_ENTRY) ) {
			mainClass = mh.getValue(i);
			break;
		    }
	    }


	    if ( mainClass != null ) {
		// Removes ".class" only as a suffix, because the search starts at the length minus 6:
		// "com.acme.Client.class" becomes "com.acme.Client", while a ".class" earlier in the name
		// stays.
		int index = mainClass.indexOf(".class", mainClass.length() - ".class".length());
		if ( index != -1 ) {
		    mainClass = mainClass.substring(0,index);
		}
		return mainClass;
	    }
	    return null;

	} catch ( Exception e ) {
	    throw new Exception ( "Unable to get " + MAIN_CLASS_ENTRY + " entry from manifest.");
	}
    }

    /**
     * Content type sent with the deployment metadata: a CAR subtype plus a resource-class
     * parameter naming the server resource class.
     */
    private String getMimeType() {
	String contentType = "text/x-silver-deployed-obj";
	contentType = ContentType.setSubtype(contentType,"CAR");
	contentType += ";" +
	                    "resource-class" + "=" +
	                    "com.syrorio.srv.resources.AgCarResource";
	return contentType;
    }

    public int go(AgoArgument [] args)
    	throws AgoUsageException, Exception
    {
	
	try {
	    // Holds the three positional arguments in order; a fourth one overflows this array, and
	    // the outer catch turns that into -1.
	    String Args[] = new String[3];
	    
	    String plan=null, serverLoc=null;
	    String altDDLoc = null;
	    boolean shouldOverWrite = false;

	    int count = 0;
	    for (int i=0;i<args.length;i++)
	    {
	    	// Arguments without a switch are positional.
	    	if (args[i].sw == null) {	// if no switch indicator, we must have the loose args
	    	    Args[count] = (String)args[i].paramData;
	    	    count++;
	    	}
	    	else {
	    	    // f and d are tested by separate ifs and the other switches by one chain; each
	    	    // switch takes its value from paramData.
	    	    if ( args[i].sw.equalsIgnoreCase("f") ) {
	    		plan = args[i].paramData.toString();
	    	    }
		    if ( args[i].sw.equalsIgnoreCase("d") ) {
	    		serverLoc = args[i].paramData.toString();
	    	    }
		    if ( args[i].sw.equalsIgnoreCase("a") ) {
	    		altDDLoc = args[i].paramData.toString();
	    	    } else if ( args[i].sw.equalsIgnoreCase("o") ) {
			shouldOverWrite = true;
		    } else if ( args[i].sw.equalsIgnoreCase("v") ) {
			// -v is declared as an integer argument, so paramData holds an Integer.
			Integer verboseLevel = (Integer)args[i].paramData;
			m_verboseLevel = verboseLevel.intValue();
		    } else if ( args[i].sw.equalsIgnoreCase("?") || args[i].sw.equalsIgnoreCase("h") ) {
                        // Print usage and return
                        printUsage(System.out);
                        // Help returns 0 as soon as it is seen, before the positional count is
                        // checked.
                        return 0;
                    }
		}
	    }
	    
	    // The usage exception is thrown inside the outer try, so the Throwable catch prints it and
	    // go returns -1.
	    if (count != 3) { // should have 3 loose args
		throw new AgoUsageException(CARResources.getString(CARResources.ERR_WRONG_NUMBER_OF_ARGS));
	    }
	    dp ( "will overwrite existing deployments: " + shouldOverWrite, 3);
	    String server=Args[0];
	    String database=Args[1];
	    String jar = Args[2];
	    
	    dp ( "Server: " + server, 3);
	    dp ( "database: " + database, 3);
	    dp ( "jar: " + jar, 3);
	    dp ( "alternate deployment descriptor: " + altDDLoc, 3);

	    try {
		///////////////////////////////////////////////////////////////////////
		// Figure out if we're looking at a normal XML string metadata
		// or an alternate form of metadata
		///////////////////////////////////////////////////////////////////////
		boolean metaxml=false;
		try {
		    // Without -f, plan is null and opening it throws NullPointerException, which is caught
		    // below; deployment then continues without a plan.
		    FileInputStream planStream = new FileInputStream(plan);
		    try {
			m_plan = XMLToMetaDataParser.parse(planStream);
		    } finally {
			planStream.close();
		    }
		    // A plan whose root type is application-client is read again through
		    // MetaDataParser.fromFile.
		    if(META_APP_CLIENT.equals(m_plan.getType()) ) {
			m_plan = MetaDataParser.fromFile(plan);
			metaxml =true;
		    }
		    dp ( m_plan, 5);
		    
		    //XML instead of meta data	
		    Document documentDP = DeployUtil.parseXMLFile(new File(plan),false);
		    if(documentDP == null) {
			System.out.println("Cannot open Deployment Plan " + plan);
			// An unreadable plan document stops here with -1, before anything is deployed.
			return -1;
		    }
		    m_elementDP = documentDP.getRootElement();
		} 
		catch ( NullPointerException | FileNotFoundException e) {
		    // Only a warning: m_plan and m_elementDP keep their earlier values, which are null on
		    // a fresh instance, and deployment continues, although mergeDPIntoDD later requires
		    // m_elementDP.
		    m_display.displayMessage(CARResources.getIC().buildMessage(CARResources.WRN_UNABLE_TO_FIND_PLAN, plan, null));
		} 


		if ( altDDLoc == null )
		    return deployCar(server, database, jar, m_plan, null, shouldOverWrite, serverLoc );	
		else {
		    // The alternate descriptor stream is opened here and closed after deployCar returns,
		    // whatever the result.
		    FileInputStream altDDStream = new FileInputStream(altDDLoc);
		    try {
			return deployCar(server, database, jar, m_plan, altDDStream, shouldOverWrite, serverLoc );
		    } finally {
			altDDStream.close();
		    }
		}

	    } catch (Exception e ) {
		System.err.println(e.getMessage());
		e.printStackTrace();
		return -1;
	    }
	} catch ( Throwable e) {
	    System.err.println(e.getMessage());
	    e.printStackTrace();
	    return -1;
	}
	
	
    }

    /**
     * Walks the top-level nodes by their DOM type codes: 9 document, 10 document type, 7
     * processing instruction, 1 element. Returns true only when a processing instruction typed
     * AgMetaXML appears before the first element; reaching an element, any other node type, or a
     * node without AgDomType gives false.
     */
    private boolean isMetaXML (MetaData meta){
	
	if ( meta == null )
	    return false;
	
	
	dp ( "meta: "+ meta, 5);
	while( (meta != null) && meta.getIntValue("AgDomType",-1)!=-1 ) {
	    dp ( "meta.getIntValue(XMLToMetaDataParser.META_DOM_TYPE,-1): "+ meta.getIntValue("AgDomType",-1), 5);
	    if ( (short)meta.getIntValue("AgDomType",-1) == 1)
		break;
	    
	    if ( (short)meta.getIntValue("AgDomType",-1) == 9)
		meta = meta.getFirstChild();
	    
	    else if ( (short)meta.getIntValue("AgDomType",-1) == 10)
		meta = meta.getNextMetaData();
	    
	    else if ( (short)meta.getIntValue("AgDomType",-1) == 7) {
		if (meta.getType().equals("AgMetaXML") || meta.getType().equalsIgnoreCase("AgMetaXML") )
		    return true;
		meta = meta.getNextMetaData();
	    }
	    else
		return false;
	}
	return false;
    }

    /** merge the deployment plan with the deployment descriptor.
     * @param plan is the deployment plan holding j2ee-ri-specific-information/application-client.
     *           If j2ee-ri-specific-information is missing, null is returned.
     * @param dd is a valid application-client deployment descriptor.
     * @return a MetaData representing the application-client deployment descriptor merged with the deployment plan
     */
    private MetaData merge(MetaData plan,MetaData dd) {
	if(plan==null) {
	    return plan;
	}

	// Get the plan and merge with the dd
	dp("We found a plan and a deployment descriptor so we are now going to merge them.",3);
	dp("\n\nHere is the deployment descriptor",5);
	dp(dd, 5);

	dp("\n\nHere is the plan",5);
	dp(plan, 5);

	// Without the j2ee-ri-specific-information section, the merge is skipped and null is returned.
	plan = plan.getTypedMetaData(META_J2EE_RI_SPEC,false);
	if ( plan == null ) {
	    return plan;
	}
	plan = plan.getTypedMetaData(META_APP_CLIENT,false);
	Assert.isNonNull(plan,CARResources.getString(CARResources.DEPLOY_CAR_APPLICATION_CLIENT_NOT_FOUND));

	// Moves past non-element nodes so that the reference lookups start from an element.
	while( ((Short)plan.getProperty("AgDomType")).shortValue() != Node.ELEMENT_NODE )
	    plan = plan.getNextMetaData();
	
	// The descriptor tree is positioned on its application-client element and then on its first
	// child, so the add* walks cover that child, its subtree and its siblings.
	dd = dd.getTypedMetaData(META_APP_CLIENT, false);
	while( ((Short)dd.getProperty("AgDomType")).shortValue() != Node.ELEMENT_NODE )
	    dd = dd.getNextMetaData();

	dd = dd.getFirstChild();

	// Only the first ejb-ref is found by type; later ones are reached as its siblings, and
	// siblings of other types are skipped.
	MetaData refMeta = plan.getTypedMetaData( META_EJB_REF, false );
	MetaData current = refMeta;
	if( current != null ) {
	    // Each plan ejb-ref supplies its ejb-ref-name and jndi-name; an unmatched name gives a
	    // warning, and the loop goes on.
	    if( !addJNDIName( dd, (String)current.getTypedMetaData(META_EJB_REF_NAME, false).getProperty("AgXMLValue"),
			      (String)current.getTypedMetaData(META_JNDI_NAME, false).getProperty("AgXMLValue") ) )
		m_display.displayMessage(CARResources.getIC().buildMessage(CARResources.WRN_UNMATCHED_JNDI_NAME, 
									   (String)current.getTypedMetaData(META_EJB_REF_NAME, false).getProperty("AgXMLValue"),
									   (String)current.getTypedMetaData(META_JNDI_NAME, false).getProperty("AgXMLValue") ));
	    
	    while( (current = current.getNextMetaData()) != null ) {
		if( current.getType().equals( META_EJB_REF) )
		    if( !addJNDIName( dd, (String)current.getTypedMetaData(META_EJB_REF_NAME, false).getProperty("AgXMLValue"),
				      (String)current.getTypedMetaData(META_JNDI_NAME, false).getProperty("AgXMLValue") ) )
			m_display.displayMessage(CARResources.getIC().buildMessage(CARResources.WRN_UNMATCHED_JNDI_NAME, 
										   (String)current.getTypedMetaData(META_EJB_REF_NAME, false).getProperty("AgXMLValue"),
										   (String)current.getTypedMetaData(META_JNDI_NAME, false).getProperty("AgXMLValue") ));
	    }
	}

	refMeta = plan.getTypedMetaData( META_RES_REF, false );
	current = refMeta;
	if( current != null ) {
	    // The plan node itself is passed as the last argument, so addJDBCRefName can use its URL
	    // child or copy it when no JNDI name is given.
	    if( !addJDBCRefName( dd, (String)current.getTypedMetaData(META_RES_REF_NAME, false).getProperty("AgXMLValue"),
				 (String)current.getTypedMetaData(META_JNDI_NAME, true).getProperty("AgXMLValue"),
				 (String)current.getTypedMetaData("jdbcURL", true).getProperty("AgXMLValue"),
				 (String)current.getTypedMetaData("jdbcDriver", true).getProperty("AgXMLValue"),
				 (String)current.getTypedMetaData("jdbcUsername", true).getProperty("AgXMLValue"),
				 (String)current.getTypedMetaData("jdbcPassword", true).getProperty("AgXMLValue"), current) )
		m_display.displayMessage(CARResources.getIC().buildMessage(CARResources.WRN_UNMATCHED_JNDI_NAME, 
									   (String)current.getTypedMetaData(META_RES_REF_NAME, false).getProperty("AgXMLValue"),
									   (String)current.getTypedMetaData(META_JNDI_NAME, true).getProperty("AgXMLValue") ));
	    
	    while( (current = current.getNextMetaData()) != null ) {
		if( current.getType().equals( META_RES_REF) )
		    if( !addJDBCRefName( dd, (String)current.getTypedMetaData(META_RES_REF_NAME, false).getProperty("AgXMLValue"),
					 (String)current.getTypedMetaData(META_JNDI_NAME, true).getProperty("AgXMLValue"),
					 (String)current.getTypedMetaData("jdbcURL", false).getProperty("AgXMLValue"),
					 (String)current.getTypedMetaData("jdbcDriver", false).getProperty("AgXMLValue"),
					 (String)current.getTypedMetaData("jdbcUsername", true).getProperty("AgXMLValue"),
					 (String)current.getTypedMetaData("jdbcPassword", true).getProperty("AgXMLValue"), current ) )
			m_display.displayMessage(CARResources.getIC().buildMessage(CARResources.WRN_UNMATCHED_JNDI_NAME, 
										   (String)current.getTypedMetaData(META_RES_REF_NAME, false).getProperty("AgXMLValue"),
										   (String)current.getTypedMetaData(META_JNDI_NAME, true).getProperty("AgXMLValue") ));
	    }
	}

	// Environment entries follow the same pattern, with addEnvEntryValue replacing any existing
	// value.
	refMeta = plan.getTypedMetaData( ENV_ENTRY, false);
	current = refMeta;
	if( current != null ) {
	    if( !addEnvEntryValue( dd, (String)current.getTypedMetaData(ENV_ENTRY_NAME, false).getProperty("AgXMLValue"),
				   (String)current.getTypedMetaData(ENV_ENTRY_VALUE, false).getProperty("AgXMLValue") ) )
		m_display.displayMessage(CARResources.getIC().buildMessage(CARResources.WRN_UNMATCHED_ENV_VALUE,
									   (String)current.getTypedMetaData(ENV_ENTRY_NAME, false).getProperty("AgXMLValue"),
									   (String)current.getTypedMetaData(ENV_ENTRY_VALUE, false).getProperty("AgXMLValue")));
	    
	    while( (current = current.getNextMetaData()) != null ) {
		if( current.getType().equals( ENV_ENTRY) )
		    if( !addEnvEntryValue( dd, (String)current.getTypedMetaData(ENV_ENTRY_NAME, false).getProperty("AgXMLValue"),
					   (String)current.getTypedMetaData(ENV_ENTRY_VALUE, false).getProperty("AgXMLValue") ) )
			m_display.displayMessage(CARResources.getIC().buildMessage(CARResources.WRN_UNMATCHED_ENV_VALUE,
										   (String)current.getTypedMetaData(ENV_ENTRY_NAME, false).getProperty("AgXMLValue"),
										   (String)current.getTypedMetaData(ENV_ENTRY_VALUE, false).getProperty("AgXMLValue")));
	    }
	}

	// Returns the parent of the first child, that is the application-client node, now holding the
	// merged values.
	return dd.getParentMetaData();
    }
    
    /** merge the deployment plan Element into the deployment descriptor Element.
     * @param dd is the application-client deployment descriptor
     * @param dp is the deployment plan
     * @return dd, updated with the environment entries, EJB refs, resource refs and
     *        resource environment refs of the deployment plan
     * @throws IllegalArgumentException if ( dd == null || dp == null )
     */
    private Element mergeDPIntoDD(Element dd,Element dp) throws Exception {
        // Both elements are required; buildRuntimeDescriptor passes m_elementDD and m_elementDP.
        if ( dd == null || dp == null )
            throw new IllegalArgumentException();
    
        // Each child of environmentList is handed to addEnvEntry.
        Element dpEnvEntryList = dp.getChild("environmentList");
        
        if( dpEnvEntryList != null ) {
            List dpEnvEntrys = dpEnvEntryList.getChildren();
            int count = dpEnvEntrys.size();

            for (int i = 0; i < count; ++i)
                addEnvEntry ( dd, (Element)dpEnvEntrys.get(i) );
	    
        }


        // EJB references are driven from the descriptor side: every descriptor ejb-ref must find a
        // plan beanReference with a link, or addEJBRef throws, while plan entries without a
        // descriptor counterpart are ignored. Resource and resource-env references below are
        // driven from the plan side and only warn when unmatched.
        List ddEJBRefs = JDOMUtil.findChildren(dd, META_EJB_REF, false);
        if ( ddEJBRefs != null ) {
            int count = ddEJBRefs.size();

            for (int i = 0; i < count; ++i)
                addEJBRef ( dp, (Element)ddEJBRefs.get(i) );
        }
        
        Element dpResRefList = dp.getChild("resourceReferenceList");
	
        if( dpResRefList != null ) {
            List dpResRefs = dpResRefList.getChildren();
            int count = dpResRefs.size();

            for (int i = 0; i < count; ++i)
                addResRef ( dd, (Element)dpResRefs.get(i) );
        }
        
        Element dpResEnvRefList = dp.getChild("resourceEnvReferenceList");
	
        if( dpResEnvRefList != null ) {
            List dpResEnvRefs = dpResEnvRefList.getChildren();
            int count = dpResEnvRefs.size();

            for (int i = 0; i < count; ++i)
                addResEnvRef ( dd, (Element)dpResEnvRefs.get(i) );
        }
	
	// The same element that was passed in, now edited.
	return dd;
    }


    /** merge a meta-XML deployment plan (carJarOptions) with the deployment descriptor.
     * @param plan is the deployment plan
     * @param dd is a valid application-client deployment descriptor.
     * @return a MetaData representing the application-client deployment descriptor merged with the deployment plan,
     *        or null if the plan has no carJarOptions element
     */
    private MetaData mergeMeta(MetaData plan,MetaData dd) {
	if(plan==null) {
	    return plan;
	}

	// Get the plan and merge with the dd
	dp("We found a plan and a deployment descriptor so we are now going to merge them.",3);
	dp("\n\nHere is the deployment descriptor",5);
	dp(dd, 5);

	dp("\n\nHere is the plan",5);
	dp(plan, 5);
	
	// Expected layout: carJarOptions, optionally a carJar element, then environmentList,
	// beanReferenceList and resourceReferenceList.
	plan = plan.getTypedMetaData("carJarOptions",false);
	if (plan == null) {
	    m_display.displayMessage(CARResources.getIC().buildMessage(CARResources.WRN_NO_MDTYPE_CAR_JAR_OPTS, "carJarOptions", null));
	    return null;
	}

	while( ((Short)plan.getProperty("AgDomType")).shortValue() != Node.ELEMENT_NODE )
	    plan = plan.getNextMetaData();
        
        // we're now on the first real element under carJarOptions...
        // if a "carJar" element exists, it holds the information we need
         if ( plan.getTypedMetaData("carJar", false) != null )
             plan = plan.getTypedMetaData("carJar", false);
	
	dd = dd.getTypedMetaData(META_APP_CLIENT,false);
	while( ((Short)dd.getProperty("AgDomType")).shortValue() != Node.ELEMENT_NODE )
	    dd = dd.getNextMetaData();
	
	dd = dd.getFirstChild();

	MetaData envrefs = plan.getTypedMetaData( "environmentList", false );
        if ( envrefs != null ) {
            dp("Found a environmentListnode",5 );
	    // The first environmentEntry is found by type; every following sibling is then handled as
	    // an entry too, with no type check, unlike in merge.
	    envrefs = envrefs.getTypedMetaData( "environmentEntry", false );
	    if ( envrefs == null )
		dp("Never found a environmentEntry node",5 );
            MetaData current = envrefs;
            while ( current != null ) {
                dp("Found a environmentEntry node",5 );
	        if( !addEnvEntryValue(dd,(String)current.getTypedMetaData("name", false).getProperty("AgXMLValue"),
				      (String)current.getTypedMetaData("value",false).getProperty("AgXMLValue")) )
		    m_display.displayMessage(CARResources.getIC().buildMessage(CARResources.WRN_UNMATCHED_ENV_VALUE,
										 (String)current.getTypedMetaData("name", false).getProperty("AgXMLValue"),
										 (String)current.getTypedMetaData("value", false).getProperty("AgXMLValue")));
		current = current.getNextMetaData();
            }
        }

	MetaData ejbrefs = plan.getTypedMetaData( "beanReferenceList", false );
        if ( ejbrefs != null) {
            dp("Found a beanReferenceList node",5 );

	    ejbrefs = ejbrefs.getTypedMetaData("beanReference", false );
            MetaData current = ejbrefs;
	    while ( current != null ) {
                dp("Found a beanReference node",5 );
	        // A beanReference's beanLink becomes the jndi-name of the descriptor node whose value
	        // matches its name, ignoring case.
	        if( !addJNDIName( dd, (String)current.getTypedMetaData("name", false).getProperty("AgXMLValue"),
			     (String)current.getTypedMetaData("beanLink", false).getProperty("AgXMLValue") ) )
		    m_display.displayMessage(CARResources.getIC().buildMessage(CARResources.WRN_UNMATCHED_JNDI_NAME, 
										 (String)current.getTypedMetaData("name", false).getProperty("AgXMLValue"),
										 (String)current.getTypedMetaData("beanLink", false).getProperty("AgXMLValue") ));

		current = current.getNextMetaData();
            }
        }
    
	MetaData resrefs = plan.getTypedMetaData( "resourceReferenceList", false );
        if ( resrefs != null ) {
            dp("Found a resourceReferenceList node",5 );
	    resrefs = resrefs.getTypedMetaData("resourceReference", false  );
            MetaData current = resrefs;
	    while ( current != null ) {
                dp("Found a resourceReference node",5 );
		// clientDataSource is optional, and typedValue yields null for each missing value.
		MetaData clientjdbc = current.getTypedMetaData("clientDataSource", true);
	        if( !addJDBCRefName(dd, (String)current.getTypedMetaData("name", false).getProperty("AgXMLValue"),
				    typedValue(current, "resourceJNDIName"),
				    typedValue(clientjdbc, "jdbcURL"),
				    typedValue(clientjdbc, "jdbcDriver"),
				    typedValue(clientjdbc, "jdbcUsername"),
				    typedValue(clientjdbc, "jdbcPassword"), current ) )
		    m_display.displayMessage(CARResources.getIC().buildMessage(CARResources.WRN_UNMATCHED_JNDI_NAME, 
										 (String)current.getTypedMetaData("name", false).getProperty("AgXMLValue"),
										 typedValue(current, "resourceJNDIName")));
		current = current.getNextMetaData();
            }
        }
	
        // Set only when setParentName was called before the deploy.
        if ( m_parentName != null )
            dd.setProperty("J2EEParentName",m_parentName);

	// Returns the application-client node, the parent of the first child edited above.
	return dd.getParentMetaData();
    }

    /**
     * Sends the message through m_display only when level does not exceed m_verboseLevel.
     */
    private void outputMessage(String msg,int level) {		
        if (level <= m_verboseLevel)
            m_display.displayMessage(msg);
    }
    
  
   public void printUsage(PrintStream out) {
       // At level 0 the usage text is shown whenever the verbose level is 0 or more.
       outputMessage(CARResources.getString(CARResources.STR_DEPLOYCAR_USAGE), 0);
   }

    /**
     * Must be called before deployCar for the bean class exclusions to apply.
     */
    void setExcludedItems ( ArrayList excludedBeanRefClasses, ArrayList excludedJars) {
        m_excludedBeanRefClasses = excludedBeanRefClasses;
        m_excludedJars = excludedJars;
    }

    /**
     * Must be called before deployCar so that mergeMeta can store the name.
     */
    void setParentName ( String parentName ) {
        m_parentName = parentName;
    }
}
