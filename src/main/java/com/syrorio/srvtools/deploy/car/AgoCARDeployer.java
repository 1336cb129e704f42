/*
 * Deploys one application-client archive to a deployment target: init reads the deployment plan
 * (its carJar element) and the application-client descriptor, resolve stores the EJB references
 * gathered at the EAR level, codegen writes stub sources for EJB interfaces, compile turns them
 * into classes, createDeploymentObjects merges plan values into the descriptor and builds the
 * client jar and its metadata, and deploy uploads both. The steps share state through fields: the
 * parsed descriptor and plan roots, the list of generated sources and the runtime metadata. The
 * order matters: compile reads the source list codegen fills, the descriptor merge uses the
 * references stored by resolve, and deploy uploads what createDeploymentObjects built.
 */
package com.syrorio.srvtools.deploy.car;

import com.syrorio.des.impl.codegen.AgoCompilerError;
import com.syrorio.rt.util.AgiMessageDisplay;
import com.syrorio.rt.util.ContentType;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.Misc;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.shr.resourceloader.AgManifest;
import com.syrorio.shr.resourceloader.MessageHeader;
import com.syrorio.shr.util.FileUtil;
import com.syrorio.shr.xml.JDOMUtil;
import com.syrorio.srvtools.deploy.AgiDeployInfo;
import com.syrorio.srvtools.deploy.AgiDeployer;
import com.syrorio.srvtools.deploy.AgiDeploymentTarget;
import com.syrorio.srvtools.deploy.AgoDeployer;
import com.syrorio.srvtools.deploy.AgoDeploymentException;
import com.syrorio.srvtools.deploy.AgoUndeployInfo;
import com.syrorio.srvtools.deploy.DeployResources;
import com.syrorio.srvtools.deploy.DeployUtil;
import com.syrorio.srvtools.deploy.JarCreator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * Deployer for one client archive, either on its own or under a parent deployer whose name
 * prefixes every jar path and server location this class builds; messages come from the
 * CARResources catalog handed to the superclass.
 */
public class AgoCARDeployer extends AgoDeployer { 

   /**
    * Lazily filled copy of getExplodedDir(), kept by getExplodedCarDir.
    */
   private File m_explodedCarDir;
   /**
    * Classpath handed in through setClasspath; while null, codegen and compile build their own
    * from the exploded directory.
    */
   private String m_earClasspath;
   /**
    * Class loader handed in through setClassLoader; while null, codegen builds one from the
    * classpath it uses.
    */
   private ClassLoader m_earClassLoader;
   private Document m_ddDocument;
   /**
    * Root of the parsed client descriptor, checked in init to be named application-client;
    * mergeDPIntoDD edits this element in place, so the runtime descriptor is this same tree.
    */
   private Element m_ddRootElement;
   private Document m_dpDocument;
   /**
    * The carJar child of the plan document's root, not the root itself; parseDeploymentPlan sets
    * it once and returns early on later calls.
    */
   private Element m_dpRootElement;

   /**
    * Source files written by generateStubs during codegen; codegen replaces it with a fresh list
    * on each call and compile passes it to the Java compiler.
    */
   private List m_javaList;
   /**
    * References received by resolve; addEJBRef resolves a descriptor ejb-link against them when
    * the plan supplies no beanLink.
    */
   private List m_earEJBRefs;
   /**
    * Built by createDeploymentObjects and uploaded as the deployed object by deploy.
    */
   private MetaData m_runtimeMeta;

   private String m_baseName;
   /**
    * Cache for getDisplayName; once set, it is never recomputed.
    */
   private String m_displayName;

   /**
    * Manifest key that getMainClass matches while ignoring case.
    */
   private static final String MAIN_CLASS_ENTRY = "Main-Class";

   /**
    * Path, relative to the exploded directory, where saveRuntimeDescriptor writes the merged
    * descriptor; the client jar is built from that directory, so the file ends up inside the jar.
    */
   protected static final String RUNTIME_DESCRIPTOR = "META-INF/runtime-descriptor.xml";

public AgoCARDeployer(AgiMessageDisplay pDisplay, AgiDeployer pParentDeployer) {
	super(CARResources.getIC(), pDisplay, pParentDeployer);
	}

/**
 * Fills the ejb-link of one descriptor ejb-ref. The plan's beanReferenceList entry whose name
 * equals the ref's ejb-ref-name wins when it has a non-empty beanLink; otherwise the descriptor's
 * own ejb-link is resolved against the EAR references. For example, ref "ejb/Cart" with plan
 * beanLink "CartBean" gets ejb-link text "CartBean", replacing any link text it had.
 */
private void addEJBRef(Element dp, Element ddEJBRef)
  throws AgoDeploymentException
	{
	if (ddEJBRef == null) {
		throw new IllegalArgumentException();
		}

	// A missing plan, or a plan without beanReferenceList, leaves an empty list, so the loop finds
	// nothing and resolution falls back to the EAR references.
	List dpEJBRefs = null;
	if (dp != null) {
		Element dpEJBRefList = dp.getChild("beanReferenceList");
		if (dpEJBRefList != null) {
			dpEJBRefs = dpEJBRefList.getChildren();
			}
		}
	if (dpEJBRefs == null) {
		dpEJBRefs = new ArrayList();
		}

	int i;
	int count;
	boolean ifFoundJNDIFromDP = false;
	String jndiName = null;
	String dpName;
	String dpEjbLink;
	Element dpEjbRef;
	// The name is compared untrimmed with the plan's untrimmed name, while both links are trimmed
	// before the empty checks.
	String ddName = ddEJBRef.getChildText("ejb-ref-name");
	String ddEjbLink = ddEJBRef.getChildTextTrim("ejb-link");
	for (i = 0, count = dpEJBRefs.size(); i < count; i++) {
		dpEjbRef = (Element)dpEJBRefs.get(i);
		dpName = dpEjbRef.getChildText("name");
		// Only the first plan entry with this name is looked at; the break skips any later
		// duplicates.
		if (dpName != null && dpName.equals(ddName)) {
			dpEjbLink = dpEjbRef.getChildTextTrim("beanLink");
			// A matching plan entry with no link, for a descriptor ref that also has none, fails
			// at once without trying the EAR references.
			if (Misc.emptyString(ddEjbLink) && Misc.emptyString(dpEjbLink)) {
				throw new AgoDeploymentException(CARResources.getIC().buildMessage(CARResources.NO_LINK_FOR_EJB_REF, dpName, null), getDisplayName());
				}
			// If the plan link is empty but the descriptor has one, the flag stays false and the
			// descriptor link goes on to EAR resolution below.
			if (!Misc.emptyString(dpEjbLink)) {
				jndiName = dpEjbLink;
				ifFoundJNDIFromDP = true;
				}
			break;
			}
		}
	if (!ifFoundJNDIFromDP) {
		// Any descriptor ejb-ref that gets no name here, from the plan or from the EAR references,
		// stops the whole deployment.
		jndiName = resolveEJBReference(m_earEJBRefs, ddEjbLink, false);
		if (Misc.emptyString(jndiName)) {
			// The offending ref is dumped to the log before failing, so the message can be matched
			// to the XML.
			JDOMUtil.dumpElement(ddEJBRef);
			throw new AgoDeploymentException(CARResources.getIC().buildMessage(CARResources.NO_NAME_FOR_EJB_REF, ddName, null), getDisplayName());
			}
		}

	// Created when absent, so the setText below always has an element to write into, whether or
	// not the descriptor declared a link.
	Element ddEjbLinkElement = ddEJBRef.getChild("ejb-link");
	if (ddEjbLinkElement == null) {
		ddEjbLinkElement = new Element("ejb-link");
		ddEJBRef.addContent(ddEjbLinkElement);
		}
	ddEjbLinkElement.setText(jndiName);
	}

/**
 * Copies one plan environment entry into the descriptor: the first env-entry whose env-entry-name
 * equals the plan entry's name gets a new env-entry-value child holding the plan's trimmed value.
 * A plan entry that matches nothing only causes a warning, never a failure.
 */
private void addEnvEntry(Element dd, Element dpEnvEntry)
  throws AgoDeploymentException
	{
	if (dd == null
		|| dpEnvEntry == null)
		{
		throw new IllegalArgumentException();
		}

	List ddEnvEntrys = JDOMUtil.findChildren(dd, "env-entry", false);
	// A descriptor with no env-entry at all gets the same warning as a failed match, not an error.
	if (ddEnvEntrys == null
	 || ddEnvEntrys.size() == 0)
		{
		displayWarning(new StringBuffer()
			.append("The deployment plan environment entry, ")
			.append(dpEnvEntry.getChildText("name"))
			.append(", does not match any entry in the deployment descriptor.")
			.toString());
		return;
		}

	int count = ddEnvEntrys.size();
	for (int i = 0; i < count; i++) {
		Element envEntry = (Element)ddEnvEntrys.get(i);
		String name = envEntry.getChildText("env-entry-name");
		// A nameless env-entry aborts the deployment as soon as it is reached, even if an entry
		// further on would have matched.
		if (name == null) {
			throw new AgoDeploymentException(CARResources.getString(CARResources.ENV_ENTRY_NOT_FOUND_IN_DD), getDisplayName());
			}
		// Exact, untrimmed comparison; the return after the first match means duplicates further
		// on are not touched.
		if (name.equals(dpEnvEntry.getChildText("name")))
			{
			Element envValue = new Element("env-entry-value");
			envValue.setText(dpEnvEntry.getChildTextTrim("value"));
			envEntry.addContent(envValue);
			return;
			}
		}
	displayWarning(new StringBuffer()
		.append("The deployment plan environment entry, ")
		.append(dpEnvEntry.getChildText("name"))
		.append(", does not match any entry in the deployment descriptor.")
		.toString());
	}

/**
 * Appends each jar from the manifest's class path to jarsList, passed through mangleJarName. For
 * example, under parent "app" the entry "lib/util.jar" becomes "app/lib_util.jar". The list is
 * created only when there are names to add, so a missing manifest or a manifest without a class
 * path returns the argument unchanged, null included.
 */
private List addManifestClassPathToUsesJars(List jarsList, File manifestFile)
  throws IOException
	{
	String[] manifestNames = null;
    if (manifestFile != null && manifestFile.exists()) {
		AgManifest manifest = new AgManifest(manifestFile);
		if (manifest != null) {
			String classpath = manifest.getClasspath();
			if (classpath != null) {
				// Class-path entries are split on single spaces.
				manifestNames = StringMisc.split(classpath, " ");
				}
			}
		}

	if (manifestNames != null) {
		if (jarsList == null) {
			jarsList = new ArrayList();
			}
		for (int i = 0, count = manifestNames.length; i < count; i++) {
			if (deployDebug(AgiDeployInfo.VERBOSE_DEBUG)) {
				debugMessage(new StringBuffer()
					.append("Adding ")
					.append(mangleJarName(manifestNames[i]))
					.append(" from manifest")
					.toString());
				}
			jarsList.add(mangleJarName(manifestNames[i]));
			}
		}
	return jarsList;
	}

/**
 * Copies one plan resource environment reference into the descriptor: the first resource-env-ref
 * with the same resource-env-ref-name gets a new resource-jndi-name child holding the plan's
 * trimmed resourceJNDIName. A plan entry matching nothing produces a warning and no change.
 */
private void addResEnvRef(Element dd, Element dpResEnvRef)
  throws AgoDeploymentException
	{
	if (dd == null
	 || dpResEnvRef == null)
		{
		throw new IllegalArgumentException();
		}

	List ddResEnvRefs = JDOMUtil.findChildren(dd, "resource-env-ref", false);
	if (ddResEnvRefs == null
	 || ddResEnvRefs.size() == 0)
		{
		// This no-match message goes through displayMessage with a "Warning:" prefix, while the
		// no-match case at the end of the method uses displayWarning.
		displayMessage(new StringBuffer()
			.append("Warning: The deployment plan resource environment reference, ")
			.append(dpResEnvRef.getChildText("name"))
			.append(", does not match any reference in the deployment descriptor.")
			.toString());
		return;
		}

	int count = ddResEnvRefs.size();
	for (int i = 0; i < count; i++) {
		Element resEnvRef = (Element)ddResEnvRefs.get(i);
		String name = resEnvRef.getChildText("resource-env-ref-name");
		// A nameless descriptor entry aborts the deployment as soon as the loop reaches it.
		if (name == null) {
			throw new AgoDeploymentException(CARResources.getString(CARResources.NO_RES_ENV_REF_NAME), getDisplayName());
			}
		if (name.equals(dpResEnvRef.getChildText("name"))) {
			Element jndiName = new Element("resource-jndi-name");
			jndiName.setText(dpResEnvRef.getChildTextTrim("resourceJNDIName"));
			resEnvRef.addContent(jndiName);
			return;
			}
		}
	displayWarning(new StringBuffer()
		.append("The deployment plan resource environment reference, ")
		.append(dpResEnvRef.getChildText("name"))
		.append(", does not match any reference in the deployment descriptor.")
		.toString());
	}

/**
 * Copies one plan resource reference into the first descriptor resource-ref with the same
 * res-ref-name. The plan entry is checked for clientDataSource, resourceURL, resourceJNDIName and
 * mailRefProperties in that order, and only the first one present is turned into a descriptor
 * child. For example, a plan entry holding both resourceURL and resourceJNDIName gets only a
 * resource-url element.
 */
private void addResRef(Element dd, Element dpResRef)
  throws AgoDeploymentException
	{
	if (dd == null
	 || dpResRef == null)
		{
		throw new IllegalArgumentException();
		}

	List ddResRefs = JDOMUtil.findChildren(dd, "resource-ref", false);
	if (ddResRefs == null
	 || ddResRefs.size() == 0)
		{
		displayWarning(new StringBuffer()
			.append("The deployment plan resource reference, ")
			.append(dpResRef.getChildText("name"))
			.append(", does not match any reference in the deployment descriptor.")
			.toString());
		return;
		}

	int count = ddResRefs.size();
	for (int i = 0; i < count; i++) {
		Element resRef = (Element)ddResRefs.get(i);
		String name = resRef.getChildText("res-ref-name");
		if (name == null) {
			throw new AgoDeploymentException(CARResources.getString(CARResources.NO_RES_REF_NAME), getDisplayName());
			}
		// When a matched plan entry carries none of the four children, nothing is added and the
		// loop goes on to later descriptor entries, ending in the no-match warning unless a later
		// entry takes one of the branches.
		if (name.equals(dpResRef.getChildText("name"))) {
			Element clientDataSource = dpResRef.getChild("clientDataSource");
			if (clientDataSource != null) {
				// The four connection values are copied one to one from the plan's
				// clientDataSource children into client-data-source children.
				Element ddCDS = new Element("client-data-source");

				Element jdbcUrl = new Element("jdbc-url");
				jdbcUrl.setText(clientDataSource.getChildText("jdbcURL"));
				ddCDS.addContent(jdbcUrl);

				Element jdbcDriver = new Element("jdbc-driver");
				jdbcDriver.setText(clientDataSource.getChildText("jdbcDriver"));
				ddCDS.addContent(jdbcDriver);

				Element jdbcUsername = new Element("jdbc-username");
				jdbcUsername.setText(clientDataSource.getChildText("jdbcUsername"));
				ddCDS.addContent(jdbcUsername);

				Element jdbcPassword = new Element("jdbc-password");
				jdbcPassword.setText(clientDataSource.getChildText("jdbcPassword"));
				ddCDS.addContent(jdbcPassword);

				resRef.addContent(ddCDS);
				return;
				}
			Element resourceURL = dpResRef.getChild("resourceURL");
			if (resourceURL != null) {
				Element ddResUrl = new Element("resource-url");
				// The URL text is trimmed here, while the JNDI name below is copied untrimmed.
				ddResUrl.setText(resourceURL.getTextTrim());

				resRef.addContent(ddResUrl);
				return;
				}
			Element resourceJNDIName = dpResRef.getChild("resourceJNDIName");
			if (resourceJNDIName != null) {
				Element ddResJNDIName = new Element("resource-jndi-name");
				ddResJNDIName.setText(resourceJNDIName.getText());

				resRef.addContent(ddResJNDIName);
				return;
				}
			Element mailRefProps = dpResRef.getChild("mailRefProperties");
			if (mailRefProps != null) {
				Element ddMailRefProps = new Element("mail-ref-properties");
				// Each "el" child is cloned because a JDOM element can belong to only one parent,
				// and adding the plan's own element to the descriptor would be refused.
				List mailProps = mailRefProps.getChildren("el");
				if (mailProps != null && mailProps.size() > 0) {
					for (int j = 0; j < mailProps.size(); j++)
						ddMailRefProps.addContent((Element)((Element)mailProps.get(j)).clone());
					resRef.addContent(ddMailRefProps);
					return;
					}
				// An empty mailRefProperties returns without adding anything and without the
				// no-match warning.
				return;
				}
			}
		}
	displayWarning(new StringBuffer()
		.append("The deployment plan resource reference, ")
		.append(dpResRef.getChildText("name"))
		.append(", does not match any reference in the deployment descriptor.")
		.toString());
	}

/**
 * Merges the plan into the descriptor tree (in place, so the returned element is m_ddRootElement)
 * and appends a main-class element taken from the exploded archive's manifest. A missing manifest
 * makes getMainClass throw, so deployment stops here.
 */
private Element buildRuntimeDescriptor() throws AgoDeploymentException {
	Element updatedDD = mergeDPIntoDD(m_ddRootElement, m_dpRootElement);

	File manifest = new File(getExplodedDir(), "META-INF/MANIFEST.MF");
	String mainClass = getMainClass(manifest);

	Element mainClassElement = new Element("main-class");
	mainClassElement.setText(mainClass);
	updatedDD.addContent(mainClassElement);

	return updatedDD;
	}

/**
 * Builds the metadata uploaded as the deployed object: the client jar path, using "/" whatever the
 * platform, as ClientJarName, plus a usesJars child listing every jar the client needs.
 */
private MetaData buildRuntimeMetaData() throws AgoDeploymentException {
	MetaData carMeta = new MetaData("AgDeployedApplicationClient");
	carMeta.setProperty("ClientJarName", getClientJarName("/"));

	MetaData usesJars = getUsesJars(m_dpRootElement);
	if (usesJars != null) {
		carMeta.addChild(usesJars);
		}

	return carMeta;
	}

/**
 * Rebuilds the client jar under the jars directory from the exploded archive and the compiled
 * classes. For example, with base directory /b, parent "app" and archive "client.jar", the old
 * /b/jars/app is removed and the jar is written to /b/jars/app/client.jar, the same path
 * uploadServerJars later opens.
 */
private void buildServerJars() throws AgoDeploymentException {
	JarCreator jarc;

	if (deployDebug(AgiDeployInfo.VERBOSE_HIGH)) {
		displayMessage(new StringBuffer()
			.append("Building JAR files for deployment to server in CAR ")
			.append(getDisplayName())
			.toString());
		}

	String jarsDirName = getJarsDirName();
	// Any directory left by an earlier run is deleted first, so a stale jar cannot be uploaded in
	// place of the new one.
	File jarsDir = new File(getJarsDir(), getParentString(File.separator));
	if (jarsDir.exists()) {
		FileUtil.rm(jarsDir);
		}
	jarsDir.mkdirs();

	try
	{
	//client
	// Don't create the jar if it's going to be empty
	jarc = new JarCreator(new StringBuffer()
		.append(jarsDirName)
		.append(File.separator)
		.append(getClientJarName(File.separator))
		.toString());
	jarc.addFile(getExplodedCarDir(), null, "*", false);
	jarc.addFile(getClassesDir(), null, null, false);

	// The jar is only closed when something was added to it.
	if ((jarc != null) && !jarc.ifEmpty()) {
		if (deployDebug(AgiDeployInfo.VERBOSE_HIGH)) {
			displayMessage(new StringBuffer()
				.append(buildMessage(CARResources.STR_FILE_ARG,
					new StringBuffer()
						.append(jarsDirName)
						.append(getClientJarName(File.separator))
						.toString()))
				.append(" in CAR ")
				.append(getDisplayName())
				.toString());
			}

		jarc.close();
		}
	}
	catch(Exception ex)
	{
	// Any failure while packing is rethrown as a deployment error tagged with the display name.
	throw new AgoDeploymentException(ex, getDisplayName());
	}

	if (deployDebug(AgiDeployInfo.VERBOSE_HIGH)) {
		displayMessage(new StringBuffer()
			.append("Finished building JAR files for deployment to server in CAR ")
			.append(getDisplayName())
			.toString());
		}
	}

     /**
      * Cleans up the results of a deployment operation
      */
     public void cleanup()
     {
          if (deployDebug(AgiDeployInfo.VERBOSE_HIGH)) {
               displayMessage(new StringBuffer()
                                   .append("Beginning deployment removal for the CAR ")
                                   .append(getDisplayName())
                                   .toString());
          }
		
          // Runs the superclass cleanup, then a non-forced undeploy of this archive; the boolean
          // result of that undeploy is not used here.
          super.cleanup();
          cleanup(false);

          if (deployDebug(AgiDeployInfo.VERBOSE_HIGH)) {
               displayMessage(new StringBuffer()
                                   .append("Finished deployment removal for the CAR ")
                                   .append(getDisplayName())
                                   .toString());
          }
		
     }

     /**
      * Cleans up the results of a deployment operation
      *
      * @return boolean value to indicate if cleanup operation had succeeded.
      */
     public boolean cleanup(boolean ifForced)
     {
          // Removes what was deployed by running an undeployer built from this deployer's target,
          // deployed name and verbosity, with ifForced passed through. Returns false when either
          // init or undeploy of the undeployer throws a deployment error, reporting it at low
          // verbosity and printing the stack trace at high verbosity; otherwise returns true.
          boolean returnVal = true;

          if (deployDebug(AgiDeployInfo.VERBOSE_HIGH)) {
               displayMessage(new StringBuffer()
                                   .append("Beginning deployment removal for the CAR ")
                                   .append(getDisplayName())
                                   .toString());
          }
		
          AgoCARUndeployer undeployer = new AgoCARUndeployer(m_display, getParentDeployer());
          try
          {
               // In deploy mode getDeployedName gives the same name used when uploading, so the
               // undeployer targets the objects deploy created.
               AgoUndeployInfo undeployInfo = new AgoUndeployInfo(getDeployInfo().getDeploymentTarget(), getDeployedName(), getDeployInfo().getVerboseLevel(), ifForced);
               undeployer.init(undeployInfo);
          }
          catch(AgoDeploymentException e)
          {
               if (deployDebug(AgiDeployInfo.VERBOSE_LOW))
                    displayError(new StringBuffer()
                                       .append("Having exception when initializing undeployer for CAR ")
                                       .append(getDisplayName())
                                       .toString());
               if (deployDebug(AgiDeployInfo.VERBOSE_HIGH)) e.printStackTrace();
               return false;
          }
		
          try 
          {
               undeployer.undeploy();
          }
          catch(AgoDeploymentException e)
          {
               if (deployDebug(AgiDeployInfo.VERBOSE_LOW)) 
                    displayError(new StringBuffer()
                                       .append("Having exception when undeployer doing undeploy for CAR ")
                                       .append(getDisplayName())
                                       .toString());
               if (deployDebug(AgiDeployInfo.VERBOSE_HIGH)) e.printStackTrace();
               return false;
          }

          if (deployDebug(AgiDeployInfo.VERBOSE_HIGH)) {
               displayMessage(new StringBuffer()
                                   .append("Finished deployment removal for the CAR ")
                                   .append(getDisplayName())
                                   .toString());
          }
		
          return returnVal;
     }

/**
 * Writes stub sources for every EJB interface the client uses into the sources directory,
 * recording each generated file in m_javaList. Interfaces come from two places: those declared in
 * the descriptor and those found by scanning the classpath. The EAR classpath and loader are used
 * when set; otherwise the exploded directory alone, without the system classpath, is used.
 */
public void codegen() throws AgoDeploymentException {
	if (deployDebug(AgiDeployInfo.VERBOSE_HIGH)) {
		displayMessage(new StringBuffer()
			.append("Entering code generation step in CAR deployer for ")
			.append(getDisplayName())
			.toString());
		}

	// Reset on every call, so a repeated codegen does not hand compile the sources of an earlier
	// run.
	m_javaList = new ArrayList();

	String classpath = m_earClasspath;
	if (classpath == null) {
		classpath = getCompileClasspath(false);
		}

	ClassLoader loader = m_earClassLoader;
	if (loader == null) {
		loader = getCompileClassLoader(classpath);
		}

	File sourcesDir = getSourcesDir();
	if (! sourcesDir.exists()) {
	    sourcesDir.mkdirs();
	}

	List declaredInterfaceList = AgoDeployer.getDeclaredEJBInterfaces(m_ddRootElement, loader, false);
	List foundInterfaceList = AgoDeployer.searchClasspathForEJBInterfaces(classpath, loader, deployDebug(AgiDeployInfo.VERBOSE_HIGH));
	// The declared list is extended in place with the ones found on the classpath, and the
	// combined list goes to generateStubs.
	declaredInterfaceList.addAll(foundInterfaceList);
    if (deployDebug(AgiDeployInfo.VERBOSE_HIGH))
         displayMessage(new StringBuffer()
                             .append("Running the RMI2IIOP compiler on the following EJB interfaces in CAR ")
                             .append(getDisplayName())
                             .append(":")
                             .toString());
    else if (deployDebug(AgiDeployInfo.VERBOSE_MEDIUM))
         displayMessage(new StringBuffer()
                             .append("Running the RMI2IIOP compiler on EJB interfaces in CAR ")
                             .append(getDisplayName())
                             .toString());
     generateStubs(declaredInterfaceList, sourcesDir, m_javaList, loader);
     if (deployDebug(AgiDeployInfo.VERBOSE_MEDIUM))
         displayMessage(new StringBuffer()
                             .append("Finished Running the RMI2IIOP compiler on EJB interfaces in CAR deployer for ")
                             .append(getDisplayName())
                             .toString());

     if (deployDebug(AgiDeployInfo.VERBOSE_HIGH)) {
          displayMessage(new StringBuffer()
                              .append("Finished code generation step in CAR deployer for ")
                              .append(getDisplayName())
                              .toString());
     }
}

     /**
      * Compiles the sources listed by codegen into the classes directory, which buildServerJars
      * later packs into the client jar. The system classpath is appended to whatever classpath is
      * used.
      */
     public void compile() throws AgoDeploymentException
     {
          if (deployDebug(AgiDeployInfo.VERBOSE_HIGH)) {
               displayMessage(new StringBuffer()
                                   .append("Entering Java compilation step in CAR deployer for ")
                                   .append(getDisplayName())
                                   .toString());
          }
		
          // if the classpath isn't set, compute it now
          String classpath = m_earClasspath;
          if (null == classpath)
               classpath = getCompileClasspath(true);

          // tack on the system classpath
          classpath += File.pathSeparator + getSystemClasspath();
		
          File classesDir = getClassesDir();
          classesDir.mkdirs();

          if (deployDebug(AgiDeployInfo.VERBOSE_MEDIUM))
               displayMessage(new StringBuffer()
                                   .append("Beginning Java compilation in CAR ")
                                   .append(getDisplayName())
                                   .toString());

          if (deployDebug(AgiDeployInfo.VERBOSE_HIGH))
          {
               displayMessage(new StringBuffer()
                                   .append("Classpath for Java compilation in CAR ")
                                   .append(getDisplayName())
                                   .append(" is: ")
                                   .append(classpath)
                                   .toString());

               displayMessage(new StringBuffer()
                                   .append("List of generated EJB stubs to be Java compiled in CAR ")
                                   .append(getDisplayName())
                                   .append(" is: ")
                                   .append(m_javaList)
                                   .toString());
          }

          // Any non-null errors array, even an empty one, counts as a failed compilation.
          AgoCompilerError[] errors = compileJavaFiles(classpath, classesDir, m_javaList);

          if (null != errors)
               throw new AgoDeploymentException(CARResources.getString(CARResources.COMPILATION_FAILED), getDisplayName());

          if (deployDebug(AgiDeployInfo.VERBOSE_MEDIUM))
               displayMessage(new StringBuffer()
                                   .append("Finished Java compilation step in CAR deployer for ")
                                   .append(getDisplayName())
                                   .toString());
     }

     /**
      * Order matters here: the runtime descriptor is written into the exploded directory before
      * buildServerJars packs that directory, so the jar carries the merged descriptor.
      */
     public void createDeploymentObjects() throws AgoDeploymentException
     {
          if (deployDebug(AgiDeployInfo.VERBOSE_HIGH))
               displayMessage(new StringBuffer()
                                   .append("Entering the 'create deployment objects' step in CAR deployer for ")
                                   .append(getDisplayName())
                                   .toString());
		
          // create the runtime descriptor XML
          Element rtRootElement = buildRuntimeDescriptor();
          saveRuntimeDescriptor(rtRootElement);

          // create the runtime meta data
          m_runtimeMeta = buildRuntimeMetaData();

          // create the jars
          buildServerJars();

          if (deployDebug(AgiDeployInfo.VERBOSE_HIGH))
               displayMessage(new StringBuffer()
                                   .append("Finished the 'create deployment objects' step in CAR deployer for ")
                                   .append(getDisplayName())
                                   .toString());
     }

     /**
      * Uploads the client jar, then the runtime metadata, to the deployment target. For a
      * standalone archive the target's recorded exception is checked after each upload, so a
      * failed upload stops before the next step; every exception in this block leaves as a
      * deployment error.
      */
     public void deploy() throws AgoDeploymentException
     {
          if (deployDebug(AgiDeployInfo.VERBOSE_LOW))
               displayMessage(new StringBuffer()
                                   .append("Beginning deployment to the server for the CAR ")
                                   .append(getDisplayName())
                                   .toString());

          try
          {
               // upload files in jars directory
               if (deployDebug(AgiDeployInfo.VERBOSE_MEDIUM))
                    displayMessage(new StringBuffer()
                                        .append("Uploading the following deployment files to the server for the CAR ")
                                        .append(getDisplayName())
                                        .append(":")
                                        .toString());

               else if (deployDebug(AgiDeployInfo.VERBOSE_LOW))
                    displayMessage(new StringBuffer()
                                        .append("Uploading deployment files to the server for the CAR ")
                                        .append(getDisplayName())
                                        .toString());

               uploadServerJars();

               if (standalone())
               {
                    Exception ex = m_deploymentTarget.getDeploymentException();
                    if (ex != null)
                         throw new AgoDeploymentException("Upload of JAR files to the server failed", ex, getDisplayName());
               }
				
               // upload the runtime meta data
               if (deployDebug(AgiDeployInfo.VERBOSE_LOW))
                    displayMessage(new StringBuffer()
                                        .append("Uploading deployment data for the CAR ")
                                        .append(getDisplayName())
                                        .toString());
				
               uploadServerDeployedObject();
				
               if (standalone())
               {
                    Exception ex = m_deploymentTarget.getDeploymentException();
                    if (ex != null)
                         throw new AgoDeploymentException("Upload of deployment data to the server failed.", ex, getDisplayName());
               }

          } catch(Exception ex) {
               throw new AgoDeploymentException(ex);
          }

          if (deployDebug(AgiDeployInfo.VERBOSE_LOW))
               displayMessage(new StringBuffer()
                                   .append("Completed deployment to the server for the CAR ")
                                   .append(getDisplayName())
                                   .toString());
     }
	
     /**
      * Output directory of compile; buildServerJars packs its contents into the client jar.
      */
     private File getClassesDir()
     {
          return new File(getBaseDir(), "classes");
     }

    public String getClasspath() {
		// the compile classpath is the classpath for the module
		return getCompileClasspath(false);
     }

    /**
     * Relative jar name with the parent prefix when there is one: parent "app", separator "/" and
     * archive "client.jar" give "app/client.jar"; without a parent just "client.jar". The
     * separator is File.separator for local paths and "/" for server paths and metadata.
     */
    private String getClientJarName(String separator) {
		return new StringBuffer()
			.append(getParentString(separator))
			.append(getDeployInfo().getDeploymentArchive().getName())
			.toString();
		}

    /**
     * The module classpath holds only the exploded archive directory, with the system classpath
     * appended on request.
     */
    private String getCompileClasspath(boolean addSystemClasspath) {
		ArrayList jarsDirs = new ArrayList();
		jarsDirs.add(getExplodedDir());

		if (deployDebug(AgiDeployInfo.VERBOSE_DEBUG)) {
			displayMessage(new StringBuffer()
				.append("getCompileClasspath(): Adding ")
				.append(getExplodedDir())
				.append(" to classpath")
				.toString());
			}
		String classpath = getClasspathFromList(jarsDirs);
		if (addSystemClasspath) {
			classpath += File.pathSeparator + getSystemClasspath();
			}
		return classpath;
		}

     /**
      * Name the archive is deployed under. In deploy mode the alternate location from the deploy
      * info wins, then the plan's trimmed deployAs, then the archive file name; in undeploy mode
      * it is the name in the undeploy info, and any other mode throws IllegalStateException. A
      * name with a space is rejected, with advice that depends on whether there is a parent
      * deployer.
      */
     public String getDeployedName()
     {
          String name = null;

          if (getDeploymentMode() == MODE_DEPLOY)
          {
               name = ((AgoCARDeployInfo)getDeployInfo()).getAltLocation();

               if (name == null)
                    name = m_dpRootElement.getChildTextTrim("deployAs");

               if (name == null)
                    name = getDeployInfo().getDeploymentArchive().getName();
          }

          else if (getDeploymentMode() == MODE_UNDEPLOY)
          {
               name = getUndeployInfo().getDeploymentName();
          }

          else 
               throw new IllegalStateException();

          if (name == null)
               return null;

          if (name.indexOf(" ") != -1)
               throw new IllegalStateException(new StringBuffer()
                                                    .append("Deployed name shouldn't contain white space. ")
                                                    .append((getParentDeployer() != null)?
                                                            "Specify a name without space from deployAs under carJar in DP.":
                                                            "Change archive name to meet this requirement.")
                                                    .toString());

          return name;
     }

     public int getDeployerType()
     {
          return 1;
     }
	
     /*
	  * return 
	  *      the archive name if it equals the deployed name,
	  *      otherwise "deployedName(archiveName)"
	  */
     private String getDisplayName()
     {
          if (m_displayName != null)
               return m_displayName;
		
          String archiveName = getDeployInfo().getDeploymentArchive().getName();
          String deployName = getDeployedName();
          String displayName = null;

          if (archiveName.equals(deployName))
               displayName = archiveName;
          else
               displayName = new StringBuffer()
                                   .append(deployName)
                                   .append("(")
                                   .append(archiveName)
                                   .append(")")
                                   .toString();
          m_displayName = displayName;

          return m_displayName;
     }
	
     /**
      * Caches the exploded directory on first use.
      */
     private File getExplodedCarDir() throws IOException {
          if (m_explodedCarDir != null)
               return m_explodedCarDir;
				
          m_explodedCarDir = getExplodedDir();
          return m_explodedCarDir;
     }

private File getJarsDir() {
	return new File(getJarsDirName());
	}

/**
 * Absolute path of the "jars" directory under the base directory, shared by buildServerJars and
 * uploadServerJars.
 */
private String getJarsDirName() {
	return new StringBuffer()
		.append(getBaseDir().getAbsolutePath())
		.append(File.separator)
		.append("jars")
		.toString();
	}

    /**
     * Reads the main class from the manifest, looking at every manifest section and taking the
     * first matching key within each. A later section with the key overrides an earlier one. A
     * trailing ".class" is stripped, so "com.x.Main.class" becomes "com.x.Main". Returns null when
     * no section has the key; a missing manifest file, or any failure while reading it, throws a
     * deployment error.
     */
    private String getMainClass(File manifestFile) throws AgoDeploymentException {
		if (manifestFile != null && manifestFile.exists()) {
			try {
				AgManifest agManifest = new AgManifest(manifestFile);
				if (agManifest == null) {
					throw new AgoDeploymentException(CARResources.getString(CARResources.INVALID_MAINFEST), getDisplayName());
					}
				String mainClass = null;
				MessageHeader mh;
				Iterator iter = agManifest.entries();
				while (iter.hasNext()) {
					mh = (MessageHeader)iter.next();
					int i = 0;
					for (; i<mh.getKeyValuePairCount(); i++) {
						if (mh.getKey(i).equalsIgnoreCase(MAIN_CLASS_ENTRY)) {
							mainClass = mh.getValue(i);
							break;
							}
						}
					}
					if (mainClass != null) {
					// strip a trailing '.class' extension from the main class entry
					int index = mainClass.indexOf(".class", mainClass.length() - ".class".length());
					if (index != -1) {
						mainClass = mainClass.substring(0, index);
						}
					return mainClass;
					}
				return null;
				} catch (Exception ex) {
					throw new AgoDeploymentException(CARResources.getString(CARResources.NO_MAINCLASS_IN_MANIFEST), ex, getDisplayName());
					}
			}
		else {
			throw new AgoDeploymentException(CARResources.getString(CARResources.MISSING_MANIFEST), getDisplayName());
			}
		}

     /**
      * Content type sent with the runtime metadata: a deployed-object type with its subtype set to
      * "CAR" and a resource-class parameter naming the server-side resource class.
      */
     private String getMimeType()
     {
          String contentType = "text/x-silver-deployed-obj";
          contentType = ContentType.setSubtype(contentType, "CAR");
          contentType += ";" + "resource-class" + "=com.syrorio.srv.resources.AgCarResource";
          return contentType;
     }

    public String getName() {
		String deployedName = getDeployedName();

		return deployedName;
		}

    /**
     * Parent name plus separator, or an empty string when this archive has no parent, so callers
     * can always prepend the result.
     */
    private String getParentString(String separator) {
		String parentName = getParentName();
		if (parentName != null) {
			return new StringBuffer()
				.append(parentName)
				.append(separator)
				.toString();
			}
		return "";
		}

private File getSourcesDir() {
	return new File(getBaseDir(), "sources");
	}

/**
 * Builds the usesJars metadata in a fixed order: the plan's usesJars "el" entries with the parent
 * prefix, then the client jar, then the manifest's class-path jars mangled. For example, under
 * parent "app", plan entry "shared.jar" becomes "app/shared.jar" while manifest entry "lib/a.jar"
 * becomes "app/lib_a.jar". Each name becomes an "el" child carrying it as its AgXMLValue property.
 * The parameter shadows the field of the same name.
 */
private MetaData getUsesJars(Element m_dpRootElement)
  throws AgoDeploymentException
	{
	if (deployDebug(AgiDeployInfo.VERBOSE_DEBUG)) {
		JDOMUtil.dumpElement(m_dpRootElement);
		}
	Element el = m_dpRootElement.getChild("usesJars");
	List jarsList = new ArrayList();
	if (el != null)
		{
		String[] strs = DeployUtil.getElementChildrenTextAsStringArray(el, "el");
		if (strs != null) {
			for (int i = 0; i < strs.length; i++) {
				jarsList.add(new StringBuffer()
					.append(getParentString("/"))
					.append(strs[i])
					.toString());
				}
			}
		}
	jarsList.add(getClientJarName("/"));
	try {
		File manifest = new File(getExplodedDir(), "META-INF/MANIFEST.MF");
		jarsList = addManifestClassPathToUsesJars(jarsList, manifest);
		} catch (Exception ex) {
			// Manifest read failures are wrapped so callers only see deployment errors.
			throw new AgoDeploymentException(ex);
			}
	MetaData meta = new MetaData("usesJars");
	for (int i = 0; i<jarsList.size(); i++)
		{
		MetaData cp = new MetaData("el");
		cp.setProperty("AgXMLValue", (String)jarsList.get(i));
		meta.addChild(cp);
		}
	return meta;
	}

	/**
	 * Prepares the deployer: the plan is parsed before anything else because the display name,
	 * which is cached on first use, reads deployAs from it. The descriptor comes from the
	 * alternate file in the deploy info or from META-INF/application-client.xml in the exploded
	 * archive, validated unless validation is skipped. Init fails when the descriptor is missing,
	 * its root is not application-client (case ignored), or the server location this archive would
	 * occupy is already taken.
	 */
	public void init(AgiDeployInfo deployInfo) throws AgoDeploymentException {
		super.init(deployInfo);

		parseDeploymentPlan();

		if (deployDebug(AgiDeployInfo.VERBOSE_HIGH)) {
			displayMessage(new StringBuffer()
				.append("Initializing CAR deployer ")
				.append(getDisplayName())
				.toString());
			}
        File ddFile = null;
		ddFile = deployInfo.getAltDeploymentDescriptor();

		if (ddFile == null) {
			ddFile = new File(getExplodedDir(), "META-INF/application-client.xml");
			}
		Document ddDocument = DeployUtil.parseXMLFile(ddFile, !getDeployInfo().skipXMLValidation());
		if (ddDocument == null) {
			throw new AgoDeploymentException(CARResources.getString(CARResources.DD_NOT_FOUND), getDisplayName());
			}
		m_ddRootElement = ddDocument.getRootElement();
		if (!m_ddRootElement.getName().equalsIgnoreCase("application-client")) {
			throw new AgoDeploymentException(CARResources.getString(CARResources.DD_ROOT_NODE_INCORRECT), getDisplayName());
			}

		// Checks the same location that uploadServerDeployedObject writes to, so a taken name is
		// refused before any work is done.
		if (!ifPermitDeploy(new StringBuffer().append(getJarObjectsPath()).append(getDeployedName()).toString()))
			throw new AgoDeploymentException(DeployResources.getIC().buildMessage(DeployResources.ERROR_OBJECT_ALREADY_EXIST, getDeployedName(), null), getDisplayName());

		if (deployDebug(AgiDeployInfo.VERBOSE_HIGH)) {
			displayMessage(new StringBuffer()
				.append("The deployment descriptor for the CAR ")
				.append(getDisplayName())
				.append(" is ")
				.toString());
			// dump the deployment descriptor to the log
			JDOMUtil.dumpElement(m_ddRootElement);

			displayMessage(new StringBuffer()
				.append("The deployment plan for the CAR ")
				.append(getDisplayName())
				.append(" is ")
				.toString());
			// dump the deployment plan to the log
			JDOMUtil.dumpElement(m_dpRootElement);
			}
		if (deployDebug(AgiDeployInfo.VERBOSE_HIGH)) {
			displayMessage(new StringBuffer()
				.append("Finished initializing CAR deployer ")
				.append(getDisplayName())
				.toString());
			}
		}

/**
 * Replaces every '/' in a manifest jar path with '_' and prefixes the parent name: "lib/util.jar"
 * becomes "lib_util.jar" without a parent and "app/lib_util.jar" under parent "app". Null in gives
 * null out.
 */
private String mangleJarName(String jarName) {
	if (jarName == null) {
		return null;
		}
	String parentName = getParentName();
	if (parentName == null) {
		return jarName.replace('/', '_');
		}
	else {
		return new StringBuffer()
			.append(parentName)
			.append("/")
			.append(jarName.replace('/', '_'))
			.toString();
		}
	}

/**
 * Applies the plan to the descriptor in place and returns it. Environment entries, resource
 * references and resource environment references are driven by the plan's lists, where a plan item
 * with no descriptor counterpart only warns. EJB references are driven by the descriptor's ejb-ref
 * elements, and each one must resolve or the merge fails.
 */
private Element mergeDPIntoDD(Element dd, Element dp)
  throws AgoDeploymentException
	{
	if (dd == null
	 || dp == null)
		{
		throw new IllegalArgumentException();
		}

	Element dpEnvEntryList = dp.getChild("environmentList");
	if (dpEnvEntryList != null) {
		List dpEnvEntrys = dpEnvEntryList.getChildren();
		int count = dpEnvEntrys.size();
		for (int i = 0; i < count; i++) {
			addEnvEntry(dd, (Element)dpEnvEntrys.get(i));
			}
		}

	List ddEJBRefs = JDOMUtil.findChildren(dd, "ejb-ref", false);
	if (ddEJBRefs != null) {
		int count = ddEJBRefs.size();
		for (int i = 0; i < count; i++) {
			addEJBRef(dp, (Element)ddEJBRefs.get(i));
			}
		}

	Element dpResRefList = dp.getChild("resourceReferenceList");
	if (dpResRefList != null) {
		List dpResRefs = dpResRefList.getChildren();
		int count = dpResRefs.size();
		for (int i = 0; i < count; i++) {
			addResRef(dd, (Element)dpResRefs.get(i));
			}
		}

	Element dpResEnvRefList = dp.getChild("resourceEnvReferenceList");
	if (dpResEnvRefList != null) {
		List dpResEnvRefs = dpResEnvRefList.getChildren();
		int count = dpResEnvRefs.size();
		for (int i = 0; i < count; i++) {
			addResEnvRef(dd, (Element)dpResEnvRefs.get(i));
			}
		}
	return dd;
	}

/**
 * Parses the plan once; later calls return at once. The document supplied in the deploy info is
 * preferred; otherwise the plan file named there, or a default file under META-INF in the exploded
 * archive, is parsed with the same validation switch as the descriptor.
 */
private void parseDeploymentPlan() throws AgoDeploymentException {
	if (m_dpRootElement != null) {
		return;
		}
	// parse the deployment plan XML document
	m_dpDocument = getDeployInfo().getDeploymentPlanDocument();

	boolean dpIsFile = false;
	if (m_dpDocument == null) {
		File fileDP = getDeployInfo().getDeploymentPlanFile();
		if (fileDP == null) {
			fileDP = new File(getExplodedDir(), "META-INF/silverstream.xml");
			}
		m_dpDocument = DeployUtil.parseXMLFile(fileDP, !getDeployInfo().skipXMLValidation());
		dpIsFile = true;
		}

	// fail if no deployment plan could be obtained
	if (m_dpDocument == null) {
		// The archive name is used here instead of getDisplayName, since the display name needs
		// the plan that just failed to load.
		throw new AgoDeploymentException(CARResources.getString(CARResources.INVALID_OR_MISSING_DP), getDeployInfo().getDeploymentArchive().getName());
		}

	// getChild returns null when the plan has no carJar element.
	m_dpRootElement = m_dpDocument.getRootElement().getChild("carJar");
	}

     /**
      * Only stores the EAR-level EJB references for addEJBRef; it must run before
      * createDeploymentObjects for descriptor links to resolve against them.
      */
     public void resolve(List earEJBRefs, Map roleMap) throws AgoDeploymentException
     {
          if (deployDebug(AgiDeployInfo.VERBOSE_HIGH))
               displayMessage(new StringBuffer()
                                   .append("Entering resolve in CAR deployer for ")
                                   .append(getDisplayName())
                                   .toString());

          m_earEJBRefs = earEJBRefs;

          if (deployDebug(AgiDeployInfo.VERBOSE_HIGH))
               displayMessage(new StringBuffer()
                                   .append("Finished resolve in CAR deployer for ")
                                   .append(getDisplayName())
                                   .toString());
     }

     /**
      * Writes the merged descriptor into the exploded archive, where buildServerJars picks it up,
      * echoing it to standard output at high verbosity. Any write failure becomes a deployment
      * error; the stream is closed in finally, and a failure to close is only printed.
      */
     private void saveRuntimeDescriptor(Element rtRootElement)
          throws AgoDeploymentException
     {
          File runtimeDescriptor = new File(getExplodedDir(), RUNTIME_DESCRIPTOR);

          FileOutputStream fos = null;

          try {
               fos = new FileOutputStream(runtimeDescriptor);
               XMLOutputter outputter = new XMLOutputter();
               outputter.output(rtRootElement, fos);

               if (deployDebug(AgiDeployInfo.VERBOSE_HIGH)) {
                    displayMessage(new StringBuffer()
                                        .append("--- CAR ")
                                        .append(getDisplayName())
                                        .append(" runtime descriptor (")
                                        .append(RUNTIME_DESCRIPTOR)
                                        .append(") ---")
                                        .toString());
                    outputter.output(rtRootElement, System.out);
               }
          } catch (Exception ex) {
               if (deployDebug(AgiDeployInfo.VERBOSE_HIGH))
                    ex.printStackTrace();

               throw new AgoDeploymentException(CARResources.getString(CARResources.ERROR_WRITING_TO_COMPILECACHE), ex, getDisplayName());
          } finally {
                    if (fos != null)
                    try {
                         fos.close();
                    } catch (IOException ex) {
                         if (deployDebug(AgiDeployInfo.VERBOSE_HIGH))
                         ex.printStackTrace();
                    }
               }
          }

public void setClassLoader(ClassLoader loader) {
	if (deployDebug(AgiDeployInfo.VERBOSE_HIGH)) {
		displayMessage(new StringBuffer()
			.append("EAR classloader handed to ")
			.append(getDisplayName())
			.append(" deployer is: ")
			.append(loader)
			.toString());
		}
	// Once set, codegen uses this loader instead of building one from the classpath.
	m_earClassLoader = loader;
	}

public void setClasspath(String classpath) {
	if (deployDebug(AgiDeployInfo.VERBOSE_HIGH)) {
		displayMessage(new StringBuffer()
			.append("EAR classpath handed to ")
			.append(getDisplayName())
			.append(" deployer is: ")
			.append(classpath)
			.toString());
		}
	// Once set, codegen and compile use this classpath instead of the exploded directory.
	m_earClasspath = classpath;
	}

public void undeploy() throws AgoDeploymentException
{
}

    /**
     * Uploads the runtime metadata to the jar-objects path plus the deployed name, the location
     * init checked was free.
     */
    private void uploadServerDeployedObject() throws AgoDeploymentException {
		AgiDeploymentTarget target = getDeployInfo().getDeploymentTarget();

		String serverLoc = new StringBuffer()
			.append(getJarObjectsPath())
			.append(getDeployedName())
			.toString();
		target.deploy(serverLoc, m_runtimeMeta, getMimeType());
		}

     /**
      * Uploads the client jar built by buildServerJars. The local file is found with the platform
      * separator, while the server path always uses "/"; a missing jar file becomes a deployment
      * error.
      */
     private void uploadServerJars() throws AgoDeploymentException
     {
          AgiDeploymentTarget target = getDeployInfo().getDeploymentTarget();
          FileInputStream fis = null;
          File jarsDir = getJarsDir();

          //upload client simple jar
          try
          {
               fis = new FileInputStream(new File(jarsDir, getClientJarName(File.separator)));

               if (deployDebug(AgiDeployInfo.VERBOSE_MEDIUM))
                    displayMessage(new StringBuffer()
                                        .append(getJarsPath())
                                        .append(getClientJarName("/"))
                                        .toString());

               target.deploy(new StringBuffer()
                                  .append(getJarsPath())
                                  .append(getClientJarName("/"))
                                  .toString(),
                                  fis, "application/x-jar-file");
          }
          catch(FileNotFoundException ex)
          {
               throw new AgoDeploymentException(ex, getDisplayName());
          }
     }
	
     public void validate() throws AgoDeploymentException
     {
          if (deployDebug(AgiDeployInfo.VERBOSE_HIGH))
               displayMessage(new StringBuffer()
                                   .append("Entering validate in CAR deployer for ")
                                   .append(getDisplayName())
                                   .toString());

          //no validation for now
		
          if (deployDebug(AgiDeployInfo.VERBOSE_HIGH))
               displayMessage(new StringBuffer()
                                   .append("Finished validate in CAR deployer for ")
                                   .append(getDisplayName())
                                   .toString());
     }
  }
