package com.syrorio.srvtools.deploy.war;

import com.syrorio.des.impl.codegen.AgoCompilerError;
import com.syrorio.des.impl.jarconverter.JarConverter;
import com.syrorio.rt.util.AgiMessageDisplay;
import com.syrorio.rt.util.ContentType;
import com.syrorio.rt.util.DeploymentVersion;
import com.syrorio.rt.util.MDHelper;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.Misc;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.shr.jspcompiler.JSPCUtil;
import com.syrorio.shr.jspcompiler.JSPCompilerBase;
import com.syrorio.shr.jspcompiler.JspLineNumberUtil;
import com.syrorio.shr.resourceloader.AgManifest;
import com.syrorio.shr.util.FileUtil;
import com.syrorio.shr.util.JarUtil;
import com.syrorio.shr.util.PathHelper;
import com.syrorio.shr.xml.JDOMUtil;
import com.syrorio.srvtools.deploy.AgiDeployInfo;
import com.syrorio.srvtools.deploy.AgiDeployer;
import com.syrorio.srvtools.deploy.AgiDeploymentTarget;
import com.syrorio.srvtools.deploy.AgiUndeployInfo;
import com.syrorio.srvtools.deploy.AgoDeployer;
import com.syrorio.srvtools.deploy.AgoDeploymentException;
import com.syrorio.srvtools.deploy.DeployResources;
import com.syrorio.srvtools.deploy.DeployUtil;
import com.syrorio.srvtools.deploy.JarCreator;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

/**
 * The AgoWARDeployer class is responsible for deploying a web application
 * (WAR file).
 *
 */
public class AgoWARDeployer extends AgoDeployer 
{
	private static final String WAR_RESOURCE_TYPE = "com.syrorio.srv.resources.AgWarResource";
	private static final String JSP_PACKAGE_NAME = "com.syrorio.gen.jsp";
	private static final String JAVA_SOURCE_CHARSET = "UTF8";
	
	/**
	 * The cached base file name of this WAR file without its extension.
	 */
	private String m_baseName;
	
	/**
	 * The cached "file:" URL of this deployer's archive.
	 */
	private URL m_archiveURL;
	
	/**
	 * The cached deployed name of this archive.
	 */
	private String m_archiveName;
	
	/**
	 * The cached name used for this WAR in messages.
	 */
	private String m_displayName;
	
	/**
	 * This is a cached version of this deployer's parent's classpath.
	 * This is set by the <code>setClasspath()</code> method. If
	 * null, then there is no parent classpath value to use.
	 */
	private String m_earClasspath;
	
	/**
	 * The expanded directory for this WAR file.
	 */
	private File m_explodedWarDir;
	
	/**
	 * The deployment descriptor's root node element. For WAR files, 
	 * this will be the <web-app> element. This is for the web.xml file.
	 */
	private Element m_ddRootElement;
	
	/**
	 * The deployment plan XML document object that this deployer has
	 * associated with this deployer in the last call to the init() method.
	 */
	private Document m_dpDocument;
	
	/**
	 * The deployment plan's <warJar> element.
	 */
	private Element m_dpRootElement;
	
	/**
	 * This MetaData object represents the run time output structure.
	 * It is this object's data that is deployed to the server
	 * as the deployed object.
	 */
	private MetaData m_runtimeMeta;
	
	/**
	 * The file name of the generated contents JAR.
	 */
	private String m_contentsJarName;
	
	/**
	 * The file name of the generated WEB-INF/classes JAR.
	 */
	private String m_classesJarName;
	
	/**
	 * The file name of the generated WEB-INF/lib JAR.
	 */
	private String m_webinfJarName;
	
	/**
	 * The list of WEB-INF/lib JAR files (File objects). 
	 */
	private ArrayList m_webinfLibJarFiles;
	
	/**
	 * The list of JSP names as Strings. This is built if this deployer's
	 * WAR file/directory contains any .jsp files.
	 */
	private List m_jspList;
	
	/**
	 * The list of generated Java file names (String). These are file paths.
	 */
	private List m_javaList;
	
	/**
	 * The list of generated stub Java file names (String).
	 */
	private List m_stubJavaList;
	
	/**
	 * This object maps the Java file's base name to its original JSP 
	 * file's name.
	 */
	private Map m_jspMap;
	
	/**
	 * This object is used to keep track of what JSP file mapped to what
	 * servlet class. We use this to construct the 
	 * <WarJspStructureMapping> element in our deployed object MetaData
	 */
	private HashMap m_structureMap;
	
	/**
	 * This object contains this deployer's role to user or group name mapping.
	 * It combines the map handed in by resolve() with the plan's roleMap.
	 */
	private Map m_earRoleMap;
	
	/**
	 * This is a list of global role names in the deployment descriptor.
	 */
	private String[] m_globalSecurityRoles;
	
	/**
	 * This is the map of our resolved EJB references. This is set by resolve().
	 */
	private Map m_ejbRefs;
	
	/**
	 * Our resolved EJB local references.
	 */
	private ArrayList m_ejbLocalRefs;
	
	public AgoWARDeployer(AgiMessageDisplay msgDisplay, AgiDeployer parentDeployer)
	{
		// Messages are built from the WAR resources.
		super(WARResources.getIC(), msgDisplay, parentDeployer);
	}
	
	/**
	 * This method constructs a String array of name/value tuples for
	 * a given element's children. If there is no parameter map given we will
	 * build a String array from just the given XML document element
	 * without looking at the deployment plan. 
	 */                   
	private String[] _constructArray(Element elementParent, String strSubElement, 
									HashMap mapParam, 
									String strName, String strValue,
									boolean bThrowIfEmpty) 
		throws AgoDeploymentException
	{
		//
		// If there is no parameter map then we'll just build a String
		// array directly from XML document
		//
		// Get an iterator to all the elements that contain the parameters
		Iterator itr = elementParent.getChildren(strSubElement).iterator();
		
		// The ArrayList we will use
		ArrayList list = new ArrayList();
		// Builds a flat array of alternating names and values, e.g. two init-params a=1 and b=2
		// give {"a", "1", "b", "2"}. A plan value found in mapParam under the same name replaces
		// the descriptor's value. Entries whose name is empty are dropped.
		String strN, strV;
		while(itr.hasNext()) 
		{
			// Get the element
			Element el = (Element) itr.next();
			
			// Get the values
			strN = el.getChildText(strName);
			strV = null;
			// A plan entry wins even when its value is an empty string. The descriptor's value is
			// read only when the plan has no non-null entry for this name.
			if (mapParam!=null)
				strV = (String) mapParam.get(strN);
			if (strV==null)
				strV = el.getChildText(strValue);
			
			// Check... is the strV an empty string
			if (strV==null || (strV.equals("") && bThrowIfEmpty)) 
			{
				//
				// If we come here, then a value is missing.
				//
				String args[] = { strValue , el.getName(), strName, strN };
				// A missing value always fails, and an empty value fails only when bThrowIfEmpty
				// is set. The check runs before the empty-name test, so a nameless entry with no
				// value still throws.
				throw new AgoDeploymentException( buildMessage (WARResources.ERROR_VALUE_NOT_FOUND , args) ); 
			} 
			else if (!Misc.emptyString(strN))
			{
				// Add strN and strV to the list
				list.add(strN);
				list.add(strV);
			}
		}
		
		int count = list.size();
		// Null instead of an empty array lets the add* helpers skip setting the field altogether.
		if (count==0)
			return null;
		else
			return (String[])list.toArray(new String[list.size()]);
	}
			
	/**
	 * This is a helper method to add in the <WarContextInitParam> array.
	 */
	private void addContextParams()
		throws AgoDeploymentException
	{
		String[] contextList = getContextList();
		if(contextList != null)
			m_runtimeMeta.setValue("WarContextInitParams", contextList);
	}
	
	/**
	 * This method adds in the env-entry Element. 
	 */
	private void addEnvEntries()
	{
		//
		// Get the "environmentEntry" elements from the deployment plan.
		//
		Element elementEnvEntryPlan = m_dpRootElement.getChild("environmentList");
		
		//
		// Create a HashMap of the deployment plan's "env-entry" names
		// to values
		//
		HashMap envEntryPlanMap = DeployUtil.getMap(elementEnvEntryPlan, "environmentEntry", "name", "value");
		
		//
		// Iterate through the deployment descriptor's "env-entry" Elements.
		// If we have any of these Elements, get the "EJBEnvironment" MetaData
		// object from the runtime MetaData object.
		// Then for each "env-entry" Element, 
		// create a "EJBEnvEntry" object and add it to the "EJBEnvironment" 
		// MetaData object
		//
		Iterator itr = m_ddRootElement.getChildren("env-entry").iterator();
		if(!itr.hasNext())
			return;
		
		// Get (or create) the "EJBEnvironment" MetaData object 
		MetaData envListMeta = m_runtimeMeta.getTypedMetaData("EJBEnvironment", true);
		while(itr.hasNext())
		{
			// Get the current "env-entry" Element
			Element elementEnvEntry = (Element) itr.next();
			
			//
			// Our name comes from the "env-entry" Element; entries
			// without a name are skipped.
			//
			String name = elementEnvEntry.getChildText("env-entry-name");
			// Entries without an env-entry-name are skipped entirely and get no EJBEnvEntry.
			if(name == null || name.length() == 0)
			{
				continue;
			}
				
			//
			// Create a new MetaData object of type "EJBEnvEntry" 
			// and add it to the "EJBEnvironment" MetaData object
			//
			MetaData envEntryRunMeta = envListMeta.addChild();
			envEntryRunMeta.setType("EJBEnvEntry");
				
			// Set our "Name" variable
			envEntryRunMeta.setValue("Name", name);
				
			//
			// Our type comes from the "env-entry" Element
			//
			envEntryRunMeta.setValue("Type", elementEnvEntry.getChildText("env-entry-type"));
			
			//
			// Get our value. If we have a deployment plan entry, then we 
			// will get it from there; otherwise, check the deployment
			// descriptor.
			//
			String value;
			// A non-empty plan value wins. An empty or missing plan value falls back to the
			// descriptor's env-entry-value.
			if(envEntryPlanMap != null)
				value = (String) envEntryPlanMap.get(name);
			else
				value = null;
				
			// If we get an empty value, then check the deployment descriptor
			if(Misc.emptyString(value))
				value = elementEnvEntry.getChildText("env-entry-value");
				
			envEntryRunMeta.setValue("Value", value);
		}
	}

	/**
	 * This method adds in all the error pages in the deployment
	 * descriptor. This doesn't need to use a deployment plan.
	 */
	private void addErrorPages()
	{
		//
		// Iterate through our "error-page" Element nodes and add a
		// "WarErrorPage" object for each one.
		//
		Iterator itr = m_ddRootElement.getChildren("error-page").iterator();
		while(itr.hasNext())
		{
			// Get the current "error-page" Element
			Element el = (Element)itr.next();
			
			//
			// Create a MetaData object of type "WarErrorPage", set the 
			// values, and add it as a child of our runtime MetaData object
			//
			MetaData errorPageRunMeta = m_runtimeMeta.addChild();
			errorPageRunMeta.setType("WarErrorPage");
			String code = el.getChildText("error-code");
			String exception =  el.getChildText("exception-type");
			errorPageRunMeta.setValue("WarErrorCode", code);
			errorPageRunMeta.setValue("WarExceptionType", exception);
			
			String location = el.getChildText("location");
			
			//
			// The location must start with a '/' (Servlet 2.3, SRV.13.3).
			// If it doesn't, prepend one and issue a warning.
			//
			String msg = null;
			// Example: a location of "err.jsp" is stored as "/err.jsp". The warning names the
			// exception-type when present, otherwise the error-code.
			if(!location.startsWith("/"))
			{
				// Construct the text of our warning message
				if(exception != null)
					msg = new StringBuffer("exception-type element for the exception ").append(exception).toString();
				else
					msg = new StringBuffer("error-code element for the code ").append(code).toString();
						
				// Issue our warning and add the "/"
				displayWarning(new StringBuffer("The deployer is adding a '/' prefix to the location value for the deployment descriptor's error-page ").append(msg).append(" in the WAR ").append(getDisplayName()).append(" (Servlet 2.3, SRV.13.3).").toString());
				location = new StringBuffer("/").append( location).toString();
			}
				
			// Set our location
			errorPageRunMeta.setValue("WarLocation", location);
		}
	}

	/**
	 * This is a helper method to add in the "WarFilterURLMapping" and
	 * "WarFilterServletMapping" fields to the runtime MetaData.
	 */
	private void addFilterMapping()
		throws AgoDeploymentException
	{
		//
		// Get our <filter-mapping> values as URL pattern / filter name pairs.
		//
		String[] filterUrlMappingList = getFilterUrlMappingList();
		
		if(filterUrlMappingList != null)
			m_runtimeMeta.setValue("WarFilterURLMapping", filterUrlMappingList);
			
		//
		// Get our <filter-mapping> values as servlet name / filter name pairs.
		//
		String[] filterServletMappingList = getFilterServletMappingList();
				
		if(filterServletMappingList != null)
			m_runtimeMeta.setValue("WarFilterServletMapping", filterServletMappingList);
	}

	/**
	 * This is a helper method that reads the deployment descriptor's
	 * <filter> objects and creates MetaData objects for each one.
	 * These MetaData objects are children of the runtime meta MetaData
	 * object.
	 */
	private void addFilters()
		throws AgoDeploymentException
	{
		// Get the Element object that is our deployment plan's <filtersList> Element 
		Element dpFiltersList = m_dpRootElement.getChild("filtersList");
		
		//
		// Create a HashMap using our deployment plan. The key is the
		// filter's name and the value is the filter's XML Element.
		//
		HashMap dpFilterMap = DeployUtil.getMap(dpFiltersList, "filter", "filterName", null);
		
		// Setup our iterator to the filter Element in the DD
		Iterator ddItr = m_ddRootElement.getChildren("filter").iterator();
		while(ddItr.hasNext())
		{
			// Get the current DD Element for the filter
			Element ddFilterElement = (Element) ddItr.next();
			
			// Get the filter's name and class name fields
			String filterName = ddFilterElement.getChildText("filter-name");
			String className = ddFilterElement.getChildText("filter-class");
			// filter-class is required, and a missing one fails the deployment.
			if(Misc.emptyString(className))
				throw new AgoDeploymentException(new StringBuffer("No filter-class specified for filter '").append(filterName).append("' in WAR '").append(getArchiveName()).append("'").toString());
				
			// Create a MetaData object for the filter
			MetaData filterRunMeta = m_runtimeMeta.addChild();
			filterRunMeta.setType("WarFilter");
			filterRunMeta.setValue("Name", filterName);
			filterRunMeta.setValue("WarFilterClass", className);
			
			//
			// Get the HashMap of our initParams. Our key is the name
			// of the init param and the value is its value.
			//
			HashMap dpInitParamMap = null;
			// The plan's filter entries are keyed by filterName. A filter with no plan entry gets
			// its init params only from the descriptor.
			if(dpFilterMap != null)
			{
				// Get our DP's filter Element
				Element dpFilterElement = (Element)dpFilterMap.get(filterName);
				
				// Null check
				if(dpFilterElement != null)
				{
					// Get our Element that contains our initParam Elements
					Element dpFilterInitParamElement = dpFilterElement.getChild("initParamsList");
					
					// Null check
					if(dpFilterElement != null)
						dpInitParamMap = DeployUtil.getMap(dpFilterInitParamElement , "initParamEntry", "name", "value");
				}
			}
			
			// Get the array of values for the initParams
			String[] initParamsList = getInitParamList(ddFilterElement, dpInitParamMap);
			
			// Now we have our array of init params, add it to the MetaData object
			filterRunMeta.setValue("WarFilterInitParams", initParamsList);
		}
	}

	/**
	 * This is a helper method to add in the "WarListenerList" field
	 * to the runtime MetaData.
	 */
	private void addListenerList()
	{
		String[] listenerList = getListenerList();
		if(listenerList != null)
			m_runtimeMeta.setValue("WarListenerList", listenerList);
	}

	/**
	 * This is a helper method to add in the "WarMimeMapping" field
	 * to the runtime MetaData.
	 */
	private void addMimeMapping()
		throws AgoDeploymentException
	{
		String[] mimeMappingList = getMimeMappingList();
		if(mimeMappingList != null)
			m_runtimeMeta.setValue("WarMimeMapping", mimeMappingList);
	}
	
	/**
	 * This method adds resource env-ref entries.
	 * This uses our resourceEnvReferenceList plan Element.
	 */
	private void addResourceEnvRefs()
		throws AgoDeploymentException
	{
		//
		// Get the "resource-env-ref" elements from the deployment descriptor
		//
		List ddResourceEnvRefs = DeployUtil.getElementChildrenAsList(m_ddRootElement, "resource-env-ref");
		
		//
		// Get the "resourceEnvReference" elements from the deployment plan.
		//
		Element resEnvRefsListElement = m_dpRootElement.getChild("resourceEnvReferenceList");
		List dpResourceEnvRefs = DeployUtil.getElementChildrenAsList(resEnvRefsListElement, "resourceEnvReference");
		
		// Get our resource env-ref lists
		MetaData resEnvRefs = getResourceEnvRefs(ddResourceEnvRefs, dpResourceEnvRefs);
		if(resEnvRefs != null)
			m_runtimeMeta.addChild(resEnvRefs);			
	}

	/**
	 * This method adds the resource reference entries.
	 * This uses our resourceReferenceList plan Element.
	 * If the deployment descriptor has resource-ref entries, then 
	 * they must be in the deployment plan as well.
	 */
	private void addResourceRefs()
		throws AgoDeploymentException
	{
		//
		// Get our resource references deployment plan Element.
		//
		Element dpResRefs = m_dpRootElement.getChild("resourceReferenceList");
		
		// Create a HashMap with the resources reference name as the 
		// key and its Element object as the value
		HashMap resRefPlanMap = DeployUtil.getMap(dpResRefs , "resourceReference", "name", null);
		
		//
		// Iterate through the deployment descriptor's "resource-ref" Elements.
		// If we have any of these Elements, get the "J2EEResRefs" MetaData
		// object from the runtime MetaData object.
		// Then for each "resource-ref" Element, 
		// create a "J2EEResRef" object and add it to the "J2EEResRefs" 
		// MetaData object
		//
		Iterator itr = m_ddRootElement.getChildren("resource-ref").iterator();
		// Returns before the J2EEResRefs container is created, so no empty container is added.
		if(!itr.hasNext())
			return; 
		
		// Get the MetaData object for all our resource references
		MetaData resRefMeta = m_runtimeMeta.getTypedMetaData("J2EEResRefs", true);
		while(itr.hasNext())
		{
			//
			// Get the DD's 'resource-ref' Element and create a MetaData
			// object of type 'J2EEResRef' to use.
			//
			Element ddResRefEntry = (Element) itr.next();
			MetaData resRefEntryRunMeta = resRefMeta.addChild();
			resRefEntryRunMeta.setType("J2EEResRef");
				
			//
			// Set our name 
			//
			String resRefName = ddResRefEntry.getChildText("res-ref-name");
			resRefEntryRunMeta.setValue("Name", resRefName);
				
			//
			// Set our run time MetaData object's resource reference type field
			//
			String resRefType = ddResRefEntry.getChildText("res-type");
			resRefEntryRunMeta.setValue("Type", resRefType);
				
			//
			// Set our authentication type: 1 for application/servlet
			// authentication, 0 for container authentication
			//
			String authType = ddResRefEntry.getChildText("res-auth");
			Integer value = null;
			if(authType != null)
			{
				// Compared without case: "servlet" and "application" map to 1, "container" to 0,
				// and any other text throws. A missing res-auth leaves J2EEResAuth null.
				int intVal = -1;
				
				if(authType.equalsIgnoreCase("SERVLET"))
					intVal = 1;
				else if(authType.equalsIgnoreCase("CONTAINER"))
					intVal = 0;
				else if(authType.equalsIgnoreCase("Application"))
					intVal = 1;
				else if(authType.equalsIgnoreCase("Container"))
					intVal = 0;
				else
					throw new AgoDeploymentException(new StringBuffer("Error: resource reference '").append(resRefName).append("' in WAR '").append(getArchiveName()).append("' has invalid auth-type '").append(authType).append("'").toString());
								
				//
				// If we get here, then it is okay to create an Integer object
				// using the intVal value.
				//
				value = new Integer(intVal);
			}
			resRefEntryRunMeta.setValue("J2EEResAuth",value);
				
			//
			// Get our deployment plan's Element for our resource 
			// reference entry
			//
			Element dpResRef = (Element) resRefPlanMap.get(resRefName);
			// Every descriptor resource-ref must have a plan entry with the same name, or
			// deployment fails.
			if(dpResRef == null)
				throw new AgoDeploymentException(new StringBuffer("Error: unmapped resource reference '").append(resRefName).append("' in WAR '").append(getArchiveName()).append("'" ).toString());
				
			//
			// Add the "jndi-name", "J2EEResMailProps", "DataSource"
			// or "URL" values
			//			
			String jndiName = dpResRef.getChildText("resourceJNDIName");
			// A plan JNDI name takes precedence, and the type-specific values are then not read.
			// Without one, the res-type decides which plan value is used, and any other type
			// throws.
			if(jndiName != null)
				resRefEntryRunMeta.setValue("jndi-name",jndiName);
			else if("javax.mail.Session".equals(resRefType))
			{
				// Get our MailProperties element
				Element mailPropsElement = dpResRef.getChild("mailRefProperties");
				
				// Get our mail properties list as a String array
				List propsList = mailPropsElement.getChildren();
				String[] mailProps = DeployUtil.getElementListTextAsStringArray(propsList);
				resRefEntryRunMeta.setValue("J2EEResMailProps", mailProps);
			}
			else if("javax.sql.DataSource".equals(resRefType))
			{
				String dataSource = dpResRef.getChildText("dataSource");
				resRefEntryRunMeta.setValue("DataSource",dataSource);
			}
			else if("java.net.URL".equals(resRefType))
			{
				// resourceURL is read first and URL is the fallback.
				String url = dpResRef.getChildText("resourceURL");
				if(url == null)
					url = dpResRef.getChildText("URL");
				resRefEntryRunMeta.setValue("URL",url);
			}
			else
				throw new AgoDeploymentException( new StringBuffer("Error: resource reference '").append(resRefName).append("' in WAR '").append(getArchiveName()).append("' has invalid type '").append(resRefType).append("'").toString());
		}
			
		if(deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
			resRefMeta.DEBUGDump();
	}
	
	/**
	 * This is a helper method to add roles to the runtime MetaData.
	 */
	private void addRoles()
		throws AgoDeploymentException
	{
		//
		// Make sure we have our role mapping list
		//
		if(m_earRoleMap == null)
			return;
			
		//
		// Create a MetaData object to act as our "RoleMappingList" object 
		// and place it in our runtime MetaData object
		//
		MetaData metadata = new MetaData("RoleMappingList");
		// Reached only when a role map exists; after resolve() it always does. When it is null,
		// the global role names below are not added either.
		m_runtimeMeta.addChild(metadata);
			
		//
		// We use an Iterator on the keys of our m_earRoleMap object 
		// to get our role names
		//
		Iterator itr = m_earRoleMap.keySet().iterator();
		while(itr.hasNext())
		{
			// Roles with a null principal list still get a RoleMapping, just without Principals.
			String roleName= (String) itr.next();
				
			//
			// Create a RoleMapping MetaData object for the current role
			//
			MetaData md = new MetaData("RoleMapping");
				
			// Set our role name
			md.setValue("Name", roleName);
				
			// Get our values for the roleName
			String[] principalList =  (String[]) m_earRoleMap.get(roleName);
				
			//
			// If we get a valid principal list, then add it to the 
			// current "RoleMapping" MetaData object.
			//
			if(principalList != null)
				md.setValue("Principals",principalList);
			
			//
			// Add our new "RoleMapping" MetaData object to our 
			// "RoleMappingList" MetaData object
			metadata.addChild(md);
		}
		
		//
		// Add the global security roles to the deployed object
		//
		if (m_globalSecurityRoles!=null)
			m_runtimeMeta.setValue("WarGlobalRoleNames", m_globalSecurityRoles);
	}
	
	/**
	 * This method is a helper method used to add in our security constraints
	 */
	private void addSecurityConstraints()
	{
		//
		// Iterate through our "security-constraint" Elements and add a
		// "WarSecurityConstraint" object for each one.
		//
		Iterator itr = m_ddRootElement.getChildren("security-constraint").iterator();
		while(itr.hasNext())
		{
			// Get the current "security-constraint" Element 
			Element elementSecurityConstraint = (Element) itr.next();
			
			//
			// Create a new MetaData object of type "WarSecurityConstraint" 
			// and add it to our run time MetaData object.
			//
			MetaData securityConstraintRunMeta = m_runtimeMeta.addChild();
			securityConstraintRunMeta.setType("WarSecurityConstraint");
			
			//
			// Get our "user-data-constraint" Element and set the
			// "WarTransportGurarantee" variable
			//
			Element elementUserConstraint = elementSecurityConstraint.getChild("user-data-constraint");
			if(elementUserConstraint != null)
				securityConstraintRunMeta.setValue("WarTransportGurarantee", elementUserConstraint.getChildText("transport-guarantee"));
			
			//
			// Get our "auth-constraint" Element and set the
			// "WarSecurityRoleNames" variable array
			//
			Element elementAuthConstraint = elementSecurityConstraint.getChild("auth-constraint");
			if(elementAuthConstraint != null)
				securityConstraintRunMeta.setValue("WarSecurityRoleNames",  DeployUtil.getElementChildrenTextAsStringArray(elementAuthConstraint , "role-name"));
			
			// 
			// Add in our "WarWebRsrcCollection" objects. 
			// This is safe to call, even if there are no 
			// "web-resource-collection" Elements
			//
			addWebResourceCollections(elementSecurityConstraint, securityConstraintRunMeta);
		}
	}

	/**
	 * This is a helper method to add in the "WarServletMapping" field
	 * to the runtime MetaData.
	 */
	private void addServletMapping()
		throws AgoDeploymentException
	{
		String[] servletMappingList = getServletMappingList();
		if(servletMappingList != null)
			m_runtimeMeta.setValue("WarServletMapping", servletMappingList);
	}

	/**
	 * This is a helper method to add servlet info. to our 
	 * runtime MetaData object.
	 */
	private void addServlets(MetaData meta)
		throws AgoDeploymentException
	{
		//
		// Iterate through our "servlet" Elements and add a
		// "WarServlet" object for each one.
		//
		Iterator itr = m_ddRootElement.getChildren("servlet").iterator();
		
		//
		// Get our plan file's "servletsList" Element so we can 
		// get the init param values from the plan
		//
		Element elementServletsList = m_dpRootElement.getChild("servletsList");
		HashMap mapServletsPlan = DeployUtil.getMap(elementServletsList , "servlet", "servletName", null);
		
		//
		// Now process our Iterator
		//
		while(itr.hasNext())
		{
			// Get the current Element
			Element element = (Element) itr.next();
			
			//
			// Get the name and class.
			//
			String strServletName = element.getChildText("servlet-name");
			String strServletClassName = element.getChildText("servlet-class");
			
			//
			// If we don't have a servlet class, then this must be
			// a JSP servlet.
			//
			if(Misc.emptyString(strServletClassName))
			{
				// Get the name of our JSP file
				String strJspFileName = element.getChildText("jsp-file");
				// A servlet with no servlet-class must name a jsp-file, otherwise message 44 is
				// thrown. A leading '/' is then added because m_structureMap keys always start
				// with '/', e.g. "a/b.jsp" is looked up as "/a/b.jsp". The class found is the
				// generated servlet, or the error servlet if generateErrorServlets replaced the
				// entry. It is null when the JSP was excluded or never compiled.
				if(Misc.emptyString(strJspFileName))
					throw new AgoDeploymentException( WARResources.getIC().buildMessage(WARResources.NO_SERVLETCLASS_JSPFILE , strServletName , getArchiveName() ));
					
				// Make sure this starts with a "/"
				if(strJspFileName.charAt(0) != '/')
					strJspFileName = new StringBuffer("/").append(strJspFileName).toString();
					
				//
				// JSP files are bound to a generated java servlet class.
				// The JSP file name to class name mapping was recorded
				// when the JSPs were compiled, so look it up there.
				//
				strServletClassName = (String)m_structureMap.get(strJspFileName);
			}
			
			//
			// Create a new MetaData object of type "WarServlet" 
			// and add it to our run time MetaData object.
			//
			MetaData servletRunMeta = meta.addChild();
			servletRunMeta.setType("WarServlet");
			
			//
			// Set our name and class name
			//
			servletRunMeta.setValue("Name", strServletName);
			// The class name may be null here (see above); it is stored as found.
			servletRunMeta.setValue("WarServletClass",strServletClassName);
			
			//
			// Handle the start up value... though this isn't required
			//
			servletRunMeta.setValue("WarLoadOnStartup", element.getChildText("load-on-startup"));
			
			//
			// Process any role name entries in the <run-as> element 
			// for this servlet.
			//
			Element runAsElement = element.getChild("run-as");
			if (runAsElement != null) 
			{
			    // The role name is trimmed, and an empty run-as role is ignored.
			    String runAsIdentity = runAsElement.getChildTextTrim("role-name");
				if (!Misc.emptyString(runAsIdentity))
				    servletRunMeta.setValue("J2EERunAsIdentity", runAsIdentity);
			}
			
			// 
			// Process the init params value in this section
			//
			Element servletElement;
			// Servlets are matched to plan entries by servletName. Without a match, the init
			// params come only from the descriptor.
			if(mapServletsPlan != null)
				servletElement = (Element) mapServletsPlan.get(strServletName);
			else
				servletElement = null;
			
			// The init param map
			HashMap mapInitParam;
			
			// Get our initParams
			if (servletElement != null)
			{
				// Get the "initParamsList" Element so we can get the current "initParamEntry" Element list
				Element initParamListElement = servletElement.getChild("initParamsList");
				mapInitParam = DeployUtil.getMap(initParamListElement , "initParamEntry", "name", "value");
			}
			else
				mapInitParam = null;
			
			// Get the values
			String strInitParamsList[] = getInitParamList(element, mapInitParam);
			servletRunMeta.setValue("WarServletInitParams",strInitParamsList);
			
			//
			// Set up the security reference roles here...
			//
			String[] roleRefList = getRoleRefList(element, m_earRoleMap);
			servletRunMeta.setValue("WarSecurityRoleRefs",roleRefList);
			
		}
	}
	
	/**
	 * This is a helper method to add the <WarJspStructureMapping>
	 * structure map into our deployed object.
	 */
	public void addStructureMap(MetaData meta, HashMap hash)
	{
		// hash must be non-null. getNameValueStringArrayFromMap throws IllegalArgumentException on
		// null, so codegen(), which creates m_structureMap, has to run before the runtime MetaData
		// is built.
		meta.setValue("WarJspStructureMapping", getNameValueStringArrayFromMap(hash));
	}

	/**
	 * This is a helper method to add in the "WarWebRsrcCollection*" objects
	 * to the specified securityConstraint MetaData object we are passed.
	 */
	private void addWebResourceCollections( Element elementSecurityConstraintDesc, MetaData securityConstraintRunMeta)
	{
		//
		// Now iterate through our "web-resource-collection" Elements
		// Each one is a "WarWebRsrcCollection" object
		//
		Iterator itr = elementSecurityConstraintDesc.getChildren("web-resource-collection").iterator();
		while(itr.hasNext())
		{
			// Get the web resource element description
			Element elementWebResourceEntryDesc = (Element) itr.next();
			
			//
			// Create a MetaData object of type "WarWebRsrcCollection" 
			// and add it to the security constraint MetaData object.
			//
			MetaData webResourceEntryRunMeta = securityConstraintRunMeta.addChild();
			webResourceEntryRunMeta.setType("WarWebRsrcCollection");
			
			
			//
			// Set our name
			//
			webResourceEntryRunMeta.setValue("Name", elementWebResourceEntryDesc.getChildText("web-resource-name"));
			
			//
			// Add the "WarURLPatterns" array
			//
			webResourceEntryRunMeta.setValue("WarURLPatterns", DeployUtil.getElementChildrenTextAsStringArray(elementWebResourceEntryDesc, "url-pattern"));
			
			//
			// Build the "WarHTTPMethods" array
			//
			webResourceEntryRunMeta.setValue("WarHTTPMethods", DeployUtil.getElementChildrenTextAsStringArray(elementWebResourceEntryDesc, "http-method"));
		}
	}
	
	/**
	 * This is a helper method to add in the "WarWelcomeFileList" array
	 * to the runtime MetaData.
	 */
	private void addWelcomeFileList()
	{
		String[] welcomeFileList = getWelcomeFileList();
		if(welcomeFileList != null)
			m_runtimeMeta.setValue("WarWelcomeFileList", welcomeFileList);
	}

	/**
	 * This method is called to create our run time MetaData object.
	 * This MetaData object is what is deployed to the server. 
	 */
	private MetaData buildRuntimeMetaData() 
		throws AgoDeploymentException
	{
		MetaData meta = new MetaData(); 
		// Assigned before anything else because the add* helpers below write to m_runtimeMeta
		// rather than to the local meta. Only addServlets, addStructureMap and the EJB reference
		// code use meta directly; both names refer to the same object.
		m_runtimeMeta = meta;
		meta.setType("WarFile");
		
		// Set our version
		MDHelper.setMetaDataVersion(meta, JarConverter.CURRENT_VERSION);

		// Set the deployment version
		DeploymentVersion.setDeploymentVersion(meta, "40EAR");
					
		// Set our name
		meta.setValue("Name", getArchiveName());
					
		// Set our display name.
		String displayName = m_ddRootElement.getChildText("display-name");
		if(displayName != null)
			meta.setValue("WarDisplayName", displayName);
					
		// Set our deployment path
		meta.setValue("DeploymentPath", new StringBuffer(String.valueOf(getParentString("/"))).append(getArchiveName()).toString());

		AgiDeployer parent = getParentDeployer();
		if (parent != null) 
			meta.setValue("J2EEParentName",parent.getDeployedName());
		
		//
		// Add the "WarDeployToFilesystem" field, if indicated
		//
		Element deployToFSElement = m_dpRootElement.getChild("deployToFilesystem");
		// Only the text "true", compared without case after trimming, turns this on.
		if(deployToFSElement != null &&
			deployToFSElement.getTextTrim().equalsIgnoreCase("true"))
			meta.setValue("WarDeployToFilesystem", true);

		//
		// Add the deployment time
		//
		meta.setValue("DeployedTime", System.currentTimeMillis());
		
		Element classpathJars = m_dpRootElement.getChild("classpathJars");
		if (classpathJars != null)
		{
			//
			// Add the "J2EEExcludeJ2EEXMLJars" field, if indicated
			//		
			String excludeJ2EEXMLJars = classpathJars.getChildTextTrim("excludeJ2EEXMLJars");
			if(excludeJ2EEXMLJars != null && "true".equalsIgnoreCase(excludeJ2EEXMLJars))
				meta.setValue("J2EEExcludeJ2EEXMLJars", true);
			
			//
			// Add user defined jar names, if any
			//
			Element userlibJarsElement = classpathJars.getChild("userlibJars");
			if (userlibJarsElement != null)
			{
				String[] userlibJars = DeployUtil.getElementChildrenTextAsStringArray(userlibJarsElement, "el");
				if (userlibJars!=null && userlibJars.length>0)
					meta.setValue("J2EEUserlibJars", userlibJars);
			}
		}
				
		// Set our contents JAR
		if(m_contentsJarName != null)
			meta.setValue("WarContentsJar", getContentsJarName("/"));
						
		// Set our classes JAR
		if(m_classesJarName != null)
			meta.setValue("WarClassesJar", getClassesJarName("/"));
		
		//
		// Set our web lib JARs--we use a string array 
		// of mangled JAR names (see getLibJarName())
		//
		List webinfLibJarNames = getMangledWebinfLibJarNames();
		// WarLibJars holds the deployed names and WarLibOrigJars the plain file names, in the same
		// order. For example, with parent "app" and base name "shop", "util.jar" is stored as
		// "app/shop-lib-util.jar" and as "util.jar".
		if(webinfLibJarNames != null)
		{
			String[] libJars = (String[]) webinfLibJarNames.toArray(new String[webinfLibJarNames.size()]);
			meta.setValue("WarLibJars", libJars);
		}
		
		//
		// Set our web lib JARs--we use a string array of 
		// *non-mangled* JAR names.
		//
		webinfLibJarNames = getWebinfLibJarNames();
		if(webinfLibJarNames != null)
		{
			String[] libJars = (String[]) webinfLibJarNames.toArray(new String[webinfLibJarNames.size()]);
			meta.setValue("WarLibOrigJars", libJars);
		}
		
		//
		// Set our "UsesJars" list of JAR files used by this 
		// WAR file deployment. For WAR files, this comes from:
		//
		// 1.) The deployment plan "usesJars" list
		// 2.) The WAR file's META-INF/MANIFEST.MF "Class-Path:" property
		//
		// First thing is to get our list of JAR file names from the 
		// plan's "usesJars" list.
		//
		ArrayList additionalJars = new ArrayList();
		Element elUsesJars = m_dpRootElement.getChild("usesJars");
		if (elUsesJars!=null)
		{
			//
			// Add the usesJars elements to the list
			//
			Misc.addArrayElementsToList(additionalJars, DeployUtil.getElementChildrenTextAsStringArray(elUsesJars, "el"),true);
		}
		
		//
		// Now add the JAR file names from the manifest
		//
		try
		{
			// MANIFEST.MF is in META-INF
			File manifest = new File(getExplodedDir(), "META-INF/MANIFEST.MF");
			
			//
			// This call will build the "UsesJars" list for the
			// WAR file from the plan's list and the MANIFEST.MF 
			// "Class-Path:" entry.
			//
			List usesJarsList = buildUsesJars(additionalJars, manifest);
			// UsesJars is set only when there is at least one name. Plan names come first,
			// followed by the manifest Class-Path names passed through mangleJarName().
			if (usesJarsList!=null && usesJarsList.size()>0)
			{
				// Add the "UsesJars" Element
				String[] jarNames = DeployUtil.stringArrayFromList(usesJarsList);
				if (jarNames!=null)
					meta.setValue("UsesJars", jarNames);
			}
		}
		catch(Exception ex)
		{
			// Error building "UsesJars" entry for the WAR file.
			throw new AgoDeploymentException(WARResources.getString(WARResources.UNABLE_UPDATE_USESJARS_LIST), ex);
		}
					
		//
		// Check for our required <urls> entry. There must be 
		// exactly one <urls> Element in the plan.
		//
		List urlsList = JDOMUtil.findChildren(m_dpRootElement, "urls", false);
		// The plan must have exactly one <urls> element; none or more than one throws message 42.
		if (urlsList==null || urlsList.size()==0 || urlsList.size()>1)
		{
			// Throw the exception
			throw new AgoDeploymentException(WARResources.getString(WARResources.URLS_LIST_INVALID));
		}
		
		//
		// Add our <URL> entries. We take the children of the <urls>
		// Element; if there are none, we look for <URL> children
		// directly under the plan's <warJar> Element.
		//
		Element urlsElement = (Element)urlsList.get(0);
		// The children of <urls> are read whatever their tag. If that yields nothing, <URL>
		// elements directly under <warJar> are read. Having neither throws message 43.
		String[] urls = DeployUtil.getElementChildrenTextAsStringArray(urlsElement, null);
		if (urls == null)
			urls = DeployUtil.getElementChildrenTextAsStringArray(m_dpRootElement,"URL");
		
		//
		// If we still don't have any URL values, then throw an exception.
		//
		if (urls == null)
			throw new AgoDeploymentException(WARResources.getString(WARResources.NO_URLS_DEPLOY_TO));
		
		// Set our <URL> entries
		meta.setValue("URL", urls);
		
		// Set our "WarDistributable" property, if present
		Element el = m_ddRootElement.getChild("distributable");
		if(el != null)
			meta.setValue("WarDistributable", el.getText());
		
		//
		// Add our session timeout value. First look in the deployment
		// plan; if it isn't there, use the deployment descriptor's
		// session timeout value.
		//
		String timeout =  m_dpRootElement.getChildText("sessionTimeout");
		// A non-empty plan sessionTimeout wins over the descriptor's session-config value. The
		// value is stored as text.
		if(Misc.emptyString(timeout))
		{
			// Look in the deployment descriptor
			Element elementSessionConfig = m_ddRootElement.getChild("session-config");
			if(elementSessionConfig != null)
				timeout =  elementSessionConfig.getChildText("session-timeout");
		}
			
		//
		// Only set the timeout if we found one.
		//
		if(!Misc.emptyString(timeout))
			meta.setValue("WarSessionTimeout", timeout);
		
		//
		// Add the "recoverable" property, if it is present.
		//
		String recoverable = m_dpRootElement.getChildText("recoverable");
		if (recoverable != null && recoverable.equalsIgnoreCase("TRUE"))
			meta.setValue("RecoverableApp", true);
		
		//
		// Handle the Elements in the login-config section here.  If these 
		// values are absent, that is okay, they are not needed
		//
		Element elementAuthXML = m_ddRootElement.getChild("login-config");
		if(elementAuthXML != null)
		{
			//
			// Get the "auth-method" element as a String and
			// save it in the meta data object.
			//
			meta.setValue("WarAuthMethod", elementAuthXML.getChildText("auth-method"));
		
			//
			// Get the "realm-name" element as a String and
			// save it in the meta data object.
			//
			meta.setValue("WarRealmName",elementAuthXML.getChildText("realm-name"));
			
			//
			// Now handle our forms based authentication: the login
			// page and the error page.
			//
			Element elementFormAuthXML = elementAuthXML.getChild("form-login-config");
			if (elementFormAuthXML!=null)
			{
				// Add the login page
				String formLoginPage = elementFormAuthXML.getChildText("form-login-page");
				
				//
				// The value must start with a '/' (Servlet 2.3, SRV.13.3).
				// If it doesn't, prepend one and issue a warning.
				//
				if(!formLoginPage.startsWith("/"))
				{		
					// Issue our warning and add the "/"
					displayWarning(new StringBuffer("The deployer is adding a '/' prefix to the value for the deployment descriptor <form-login-page> element, '").append(formLoginPage).append("', in the WAR ").append(getDisplayName()).append(". (Servlet 2.3, SRV.13.3)" ).toString());
					// Same rule as for error-page locations, e.g. "login.jsp" is stored as
					// "/login.jsp".
					formLoginPage = new StringBuffer("/").append(formLoginPage).toString();
				}
				meta.setValue("WarFormLoginPage", formLoginPage);
				
				// Add the error page
				String formErrorPage = elementFormAuthXML.getChildText("form-error-page");
				// Same '/' prefix rule for the form error page.
				if(!formErrorPage.startsWith("/"))
				{
					// Issue our warning and add the "/"
					displayWarning(new StringBuffer("The deployer is adding a '/' prefix to the value for the deployment descriptor <form-error-page> element, '").append(formErrorPage).append("', in the WAR ").append(getDisplayName()).append(". (Servlet 2.3, SRV.13.3)" ).toString());
					formErrorPage = new StringBuffer("/").append(formErrorPage).toString();
				}
				meta.setValue("WarFormErrorPage", formErrorPage);
			}
		}
				
		// Add our <WarJspStructureMapping>
		addStructureMap(meta, m_structureMap);

		// Add our context parameters
		addContextParams();
		
		// Add our role mapping entries
		addRoles();
		
		//
		// Add our servlet elements and their parameters
		//
		addServlets(meta);
		
		//
		// Add in the filter entries
		//
		addFilters();
		
		// Add the urls to the servlet names
		addServletMapping();
				
		// Add the urls to the filter names
		addFilterMapping();
		
		// Add the mime-mapping values
		addMimeMapping();

		// Add the welcome list
		addWelcomeFileList();
		
		// Add the error pages
		addErrorPages();
			
		// Add any listener classes
		addListenerList();
		
		// Add any resource references (*not* EJB refs)
		addResourceRefs();
		
		// Add any resource environment references
		addResourceEnvRefs();
		
		// Add any environment entries
		addEnvEntries();

		//
		// Add the EJB references; if any
		//
		DeployUtil.addEJBRefs(m_ejbRefs, meta);
		
		//
		// Now handle our EJB local references.
		//
		if(m_ejbLocalRefs != null && m_ejbLocalRefs.size() != 0)
		{
			// Add our EJB local reference values
			MetaData ejbLocalRefs = new MetaData("EJBLocalRefs");
			// The container is added only when there is at least one local reference, and the
			// references keep their list order.
			meta.addChild(ejbLocalRefs);
			
			// Now add our EJB local references
			int size = m_ejbLocalRefs.size();
			for(int i = 0; i < size; i++)
				ejbLocalRefs.addChild((MetaData)m_ejbLocalRefs.get(i));
		}			
			
		// Add our security constraints
		addSecurityConstraints();
		
		// Return the MetaData object 
		return meta;
	}
	
	/**
	 * This method builds the contents JAR and the WEB-INF/classes JAR
	 * that are deployed to the server.
	 */
	private void buildServerJars() 
		throws Exception 
	{      
		if (deployDebug(AgiDeployInfo.VERBOSE_HIGH))
			displayMessage( new StringBuffer("Building JAR files for deployment to server in WAR ").append(getDisplayName()).toString() );
		
		//
		// Get our JARs folder and make sure it is freshly created.
		//
		String jarsDirName = getJarsDirName();
		// The folder includes the parent path and, for standalone WARs, the "<name>_WAR/" folder.
		// It is removed and recreated so files from an earlier run don't get into the new JARs.
		File jarsDir = new File(getJarsDir(), new StringBuffer(String.valueOf(getParentString(File.separator))).append(getWARClassesJarsFolderName()).toString());
		if (jarsDir.exists())
			FileUtil.rm(jarsDir);	// Remove and recreate it
		jarsDir.mkdirs();
		
		//
		// Build our contents JAR with everything except the
		// WEB-INF/lib JARs and the WEB-INF/classes class files.
		//
		JarCreator jarc = new JarCreator(new StringBuffer(String.valueOf(jarsDirName)).append(File.separator).append(getContentsJarName(File.separator)).toString());
		// The pattern leaves out WEB-INF/lib JARs, which are uploaded one by one, and
		// WEB-INF/classes class files, which go into the classes JAR.
		jarc.addFile(getExplodedDir(), null, "!(WEB-INF/lib/*.jar|WEB-INF/classes/*.class)", false);
		
		//
		// Only close and record the contents JAR if there were other
		// files found than the ones filtered above.
		//
		if (jarc != null && !jarc.ifEmpty())
		{
			// m_contentsJarName is set only for a non-empty JAR. Otherwise neither
			// uploadServerJars() nor the runtime MetaData mention a contents JAR.
			if (deployDebug(AgiDeployInfo.VERBOSE_HIGH))
				displayMessage( new StringBuffer("Building JAR file, ").append(getContentsJarName(File.separator)).append(" in WAR ").append(getDisplayName()).toString() );
			
			//
			// Make sure to close our contents JAR 
			//
			jarc.close();
			
			// Keep the name so we can create the deployment object appropriately
			m_contentsJarName = getContentsJarName("/");
		}
	
		// 
		// Now create the classes JAR with all the WEB-INF/classes files
		//
		jarc = new JarCreator(new StringBuffer(String.valueOf(jarsDirName)).append(File.separator).append(getClassesJarName(File.separator)).toString());
		
		// Add ALL the classes files
		File classesDir = new File(getExplodedDir(), "/WEB-INF/classes");
		if (classesDir != null)
			jarc.addFile(classesDir, null, "*", false);
		
		//
		// Write out the classes JAR file only if the JAR file creator
		// object has entries in it.
		//
		if (jarc != null && !jarc.ifEmpty())
		{
			// Same rule for the classes JAR: no entries means no upload and no WarClassesJar
			// field.
			if (deployDebug(AgiDeployInfo.VERBOSE_HIGH))
				displayMessage( new StringBuffer("Building JAR file, ").append(getClassesJarName(File.separator)).append(" in WAR ").append(getDisplayName()).toString() );
		
			//
			// Make sure to close our classes JAR 
			//
			jarc.close();

			// Keep the name so we can create the deployment object appropriately
			m_classesJarName = getClassesJarName("/");
		}
		
		if (deployDebug(AgiDeployInfo.VERBOSE_HIGH))
			displayMessage( new StringBuffer("Finished building JAR files for deployment to server in WAR ").append(getDisplayName()).toString() );
	}
	
	/**
	 * This method returns the list of additional JAR names followed by
	 * the mangled JAR/zip file names from the manifest's "Class-Path:" entry.
	 */
	private List buildUsesJars(List additionalJars, File manifestFile) 
		throws IOException 
	{
		// Order matters: plan usesJars first, then the manifest Class-Path entries.
		List usesJars = new ArrayList();
		String[] manifestNames = null;
	
		///////////////////////////////////////
		// 1.) The deployment plan "usesJars"
		///////////////////////////////////////
		
		if (additionalJars!=null && additionalJars.size()>0)
		{
			usesJars.addAll(additionalJars);
		}
		
		//////////////////////////////////////////////
		// 2.) The "Class-Path:" property/Attribute
		//////////////////////////////////////////////
		
		//
		// The "Class-Path:" attribute contains a list of JAR file names
		// separated by spaces.
		//
		if (manifestFile != null && manifestFile.exists())
		{
			AgManifest manifest = new AgManifest(manifestFile);
			if (manifest != null)
			{
				// Get the "Class-Path:" value
				String classpath = manifest.getClasspath();
				if (classpath != null)
					manifestNames = StringMisc.split(classpath, " ");
			}	
		}
		
		// For example, a Class-Path of "a.jar lib/b.jar" with parent "app" adds "app/a.jar" and
		// "app/lib_b.jar". Without a parent the names are added unchanged.
		int count = 0;
		
		// If no classpaths, then we are done; just return
		if ((manifestNames == null) || ((count = manifestNames.length) == 0)) 
			return usesJars;
		
		for (int i = 0; i < count; i++)
		{
			// Make our new mangled name
			if (deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
			{
				displayMessage("Adding " + mangleJarName(manifestNames[i]) + " from manifest");
			}
			usesJars.add(mangleJarName(manifestNames[i]));
		}

		return usesJars;
	}

	/**
	 * @see com.syrorio.srvtools.deploy.AgiDeployer#cleanup()
	 */
	public void cleanup()
	{
		if (deployDebug(AgiDeployInfo.VERBOSE_HIGH))
			displayMessage(new StringBuffer("Beginning deployment removal for the WAR ").append(getDisplayName()).toString());
			
		// Works from m_runtimeMeta as built by createDeploymentObjects(). If it is null, no JARs
		// are removed. Every failure is swallowed, so cleanup never throws.
		try
		{
			// Get our runtime meta data
			MetaData meta = m_runtimeMeta;

			// Try to remove the deployed object from the server
			removeServerDeployedObject();
			
			// Remove the deployed jars
			removeServerJars(meta);
		}
		catch (Exception ex)
		{
			if (deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
				ex.printStackTrace();
		}
		
		if (deployDebug(AgiDeployInfo.VERBOSE_HIGH))
			displayMessage(new StringBuffer("Finished deployment removal for the WAR ").append(getDisplayName()).toString());
			
		if (standalone() && deployDebug(AgiDeployInfo.VERBOSE_LOW))
			displayMessage("Deployment failed. Server has been restored to previous state.");
	}

	/**
	 * @see com.syrorio.srvtools.deploy.AgiDeployer#codegen()
	 */
	public void codegen() throws AgoDeploymentException
	{
		if (deployDebug(AgiDeployInfo.VERBOSE_HIGH))
			displayMessage(new StringBuffer("Entering code generation step in WAR deployer for ").append(getDisplayName()).toString());
			
		//
		// Get our classpath. This is the classpath we pass into the JSP compiler.  
		//
		// We either get our classpath from our parent EAR deployer or 
		// we build it from this WAR file.
		//
		String classpath = m_earClasspath;
		// With no EAR classpath, the JSP compiler gets the lib JARs, WEB-INF/classes and the
		// exploded WAR directory.
		if(classpath == null)
			classpath = getCompileClasspath(false, true, true);
		
		//
		// Get a class loader for the classpath.
		//
		ClassLoader loader = getCompileClassLoader(classpath);
		
		//
		// Get the files that are JSPs; we will need these for when we
		// compile them. This method guarantees we will get a valid
		// ArrayList.
		//
		m_structureMap = new HashMap();
		// All per-run state is recreated here. A second codegen() therefore starts from an empty
		// structure map and empty Java lists.
		m_jspList = getJSPFiles();
		m_javaList = new ArrayList();
		m_stubJavaList = new ArrayList();
		m_jspMap = new HashMap();
		
		//
		// Get our base dir of the unzipped WAR directory. 
		//
		File jspBaseDir = getExplodedDir();
		
		//
		// Now get our "excludedJSPs" list and remove any
		// marked JSP from our list.  A leading '/' is removed
		// before the comparison.
		//
		Element excludedJSPsElement = m_dpRootElement.getChild("excludedJSPs");
		if (excludedJSPsElement != null)
		{
			// Get a String array of <excludedJSPs> values.
			String[] excludedJSPs = DeployUtil.getElementChildrenTextAsStringArray(excludedJSPsElement, "el");
			
			String excludedJSP;
			for (int i=0; excludedJSPs != null && i<excludedJSPs.length; i++)
			{
				// JSP list names carry no leading '/', so "/admin/x.jsp" in the plan removes
				// "admin/x.jsp".
				excludedJSP = excludedJSPs[i];
				
				// Strip a leading '/'
				if (excludedJSP.charAt(0) == '/')
					excludedJSP = excludedJSP.substring(1);
				
				// Remove if this name is found in our list
				m_jspList.remove(excludedJSP);
			}
		}

		//
		// Get a File pointer to our JSP sources directory (where the 
		// generated JSP Java sources will go for compilation later).
		//
		File jspSourcesDir = getJSPSourcesDir( );
		
		// If it doesn't exist, then create it.
		if ( ! jspSourcesDir.exists() ) 
			jspSourcesDir.mkdirs() ;
			
		//
		// Get the JSP compiler and compile the JSPs we find.
		//
		if (deployDebug(AgiDeployInfo.VERBOSE_MEDIUM))
			displayMessage(new StringBuffer("Compiling the following JSPs into Java files in WAR ").append(getDisplayName()).append(":").toString());
		else if (deployDebug(AgiDeployInfo.VERBOSE_LOW))
			displayMessage(new StringBuffer("Compiling JSPs into Java files in WAR ").append(getDisplayName()).toString());
		
		// Use these for the JSP compiler
		JSPCompilerBase jspCompiler = null;
		
		// Create the JSP compiler.
		try
		{
			// Get the deployment descriptor    
			File ddFile = null;  
				
			//
			// Try alternative deployment descriptor
			//
			ddFile = getDeployInfo().getAltDeploymentDescriptor();
			
			// 
			// Now let's try default location for deployment descriptor
			//
			if (ddFile == null)
				ddFile = new File(getExplodedDir(), "WEB-INF/web.xml");
			
			//
			// Create our JSP compiler.
			//
			jspCompiler = JSPCUtil.createJSPCompiler (jspBaseDir, loader, getWebinfLibJarNames(), ddFile);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			if (!ignoreErrors())
				throw new AgoDeploymentException(new StringBuffer("Unable to create the JSP compiler: ").append(ex.getMessage()).toString(), ex, getDisplayName());
		}
		
		// With ignoreErrors(), a failing JSP is only printed and the loop carries on with the next
		// one.
		int count = m_jspList.size();
		for(int i=0; i<count; i++)
		{
			String jspName = (String)m_jspList.get(i);
			try
			{
				//
				// Now compile that JSP.
				//
				compileJSP(jspCompiler, jspBaseDir, jspName, jspSourcesDir, m_javaList, m_jspMap);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				if (!ignoreErrors())
					throw new AgoDeploymentException(new StringBuffer("JSP compilation failed: ").append(ex.getMessage()).toString(), ex, getDisplayName(), jspName);
			}
		}
		if (deployDebug(AgiDeployInfo.VERBOSE_MEDIUM))
			displayMessage(new StringBuffer("Finished compiling JSPs in WAR ").append(getDisplayName()).toString());
		
		//
		// Discover any EJB interfaces in either the WAR file or its 
		// libraries, so we can build stubs for them.
		//
		classpath = m_earClasspath;
		// The EJB interface search uses the same classpath minus the exploded WAR directory,
		// unless an EAR classpath was given.
		if(classpath == null)
			classpath = getCompileClasspath(false, true, false);
		loader = getCompileClassLoader(classpath);
		List declaredInterfaceList = AgoDeployer.getDeclaredEJBInterfaces(m_ddRootElement, loader, false);
		if(declaredInterfaceList != null && deployDebug(AgiDeployInfo.VERBOSE_HIGH))
			displayMessage(new StringBuffer("List of declared EJB reference interfaces in the WAR ").append(getDisplayName()).append(" is:\n").append(declaredInterfaceList).toString());

		// Try to find EJB interfaces on the classpath
		List foundInterfaceList = AgoDeployer.searchClasspathForEJBInterfaces(classpath, loader, deployDebug(AgiDeployInfo.VERBOSE_DEBUG));
		if(declaredInterfaceList != null && deployDebug(AgiDeployInfo.VERBOSE_HIGH))
			displayMessage(new StringBuffer("List of discovered EJB reference interfaces in the WAR ").append(getDisplayName()).append(" is:\n").append(foundInterfaceList).toString());
		
		//
		// Add the found and declared EJB interfaces to our master
		// list of possible EJB interfaces to generate stubs for.
		//
		declaredInterfaceList.addAll(foundInterfaceList);
		
		//
		// Get a File pointer to our stub Java source directory (where the generated 
		// stub Java sources will go for compilation later).
		//
		File sourcesDir = getSourcesDir(); 
		
		//
		// Generate the stubs for our EJB interfaces.
		//
		if (deployDebug(AgiDeployInfo.VERBOSE_HIGH))
			displayMessage( new StringBuffer("Running the RMI2IIOP compiler on the following EJB interfaces in WAR ").append(getDisplayName()).toString() );
		else if (deployDebug(AgiDeployInfo.VERBOSE_MEDIUM))
			displayMessage( new StringBuffer("Running the RMI2IIOP compiler on EJB interfaces in WAR ").append(getDisplayName()).toString() );
			
		// Generated stub sources are appended to m_stubJavaList, which compile() builds
		// afterwards.
		generateStubs(declaredInterfaceList, sourcesDir, m_stubJavaList, loader);
		
		if (deployDebug(AgiDeployInfo.VERBOSE_HIGH))
			displayMessage(new StringBuffer("Finished code generation step in WAR deployer for ").append(getDisplayName()).toString());
	}

	/**
	 * @see com.syrorio.srvtools.deploy.AgiDeployer#compile()
	 */
	public void compile() 
		throws AgoDeploymentException
	{
		if (deployDebug(AgiDeployInfo.VERBOSE_HIGH))
			displayMessage(new StringBuffer("Entering Java compilation step in WAR deployer for ").append(getDisplayName()).toString());
			
		//
		// Get the classpath for compiling our Java source files.
		//
		String classpath = m_earClasspath;
		// An EAR classpath handed in via setClasspath() already contains this WAR's compile
		// classpath, so only the system classpath is appended.
		if(classpath == null)
			classpath = getCompileClasspath(true, true, false);
		else
			classpath = new StringBuffer(String.valueOf(classpath)).append(File.pathSeparator).append(getSystemClasspath()).toString();
			
		//
		// Build the directory where we will have our Java WEB-INF/classes.
		//
		File classesDir = getClassesDir();
		// Classes are compiled into the exploded WEB-INF/classes. buildServerJars() packs that
		// directory, so the generated JSP servlets and stubs end up in the classes JAR.
		classesDir.mkdirs();
		
		if (deployDebug(AgiDeployInfo.VERBOSE_LOW))
			displayMessage(new StringBuffer("Beginning Java compilation in WAR ").append(getDisplayName()).toString());
		
		//
		// Display our debugging messages with the classpath and 
		// the list of JSP source files to be compiled.
		//
		if (deployDebug(AgiDeployInfo.VERBOSE_HIGH))
		{
			displayMessage(new StringBuffer("Classpath for Java compilation in WAR ").append(getDisplayName()).append(" is: ").append(classpath).toString());
			displayMessage(new StringBuffer("List of generated JSP files to be Java compiled in WAR ").append(getDisplayName()).append(" is: ").append(m_javaList).toString());
		}
			
		//
		// Compile the generated JSP sources and save the errors for later.
		//
		AgoCompilerError[] errors = compileJavaFiles(classpath, classesDir, m_javaList, JAVA_SOURCE_CHARSET, ignoreErrors(), deployDebug(AgiDeployInfo.VERBOSE_LOW), true);
		
		// If we have errors (generated Java source files can have errors), then go handle them.
		if (errors != null)
		{
			// Place the errors in an ArrayList where each element is a ArrayList of all the errors for a particular file
			ArrayList _errors = new ArrayList();
			String curJavaFile = null;
			ArrayList errorTemp = new ArrayList();
			// Groups consecutive errors by file, e.g. files [A, A, B] become [[A, A], [B]]. This
			// only works when errors for one file are contiguous. The extra pass at i ==
			// errors.length flushes the last group. An empty errors array yields a single empty
			// group, which generateErrorServlets skips.
			for ( int i=0 ; i<=errors.length ; i++ )
			{
				if (i == errors.length)
				{
					_errors.add(errorTemp);
					break;
				}
				if (curJavaFile == null)
				{
					curJavaFile = errors[i].m_faultyJavaFileName;
				}
				else if (i==errors.length || !curJavaFile.equals(errors[i].m_faultyJavaFileName))
				{
					_errors.add(errorTemp);
					errorTemp = new ArrayList();
					curJavaFile = errors[i].m_faultyJavaFileName;
				}
				errorTemp.add(errors[i]);
			}
			
			StringBuffer errorReport = new StringBuffer();
			
			//
			// Add errors for each file to the error report if we're 
			// not ignoring them
			//
			if (!ignoreErrors())
			{
				for (int i=0 ; i<_errors.size() ; i++)
				{
					ArrayList curFile = (ArrayList)_errors.get(i);
					int javalines[] = new int[curFile.size()];
					// m_line must hold a decimal line number; anything else makes parseInt throw
					// NumberFormatException.
					for (int j=0 ; j<javalines.length ; j++)
						javalines[j] = Integer.parseInt(((AgoCompilerError)curFile.get(j)).m_line);
					String jsplines[] = null;
					try
					{
						// m_faultyJavaFileName has no ".java" suffix, so it is added to find the
						// generated source. The source is used to map Java line numbers back to
						// JSP lines.
						jsplines = JspLineNumberUtil.getJspSourceLineNumbers
							(new File(((AgoCompilerError)curFile.get(0)).m_faultyJavaFileName+".java"), javalines);
					}
					catch ( IOException ioe )
					{
						ioe.printStackTrace();
					}
					for (int j=0 ; j<jsplines.length ; j++)
					{
						AgoCompilerError curErr = (AgoCompilerError)curFile.get(j);
						errorReport.append
							("Error: "+curErr.m_faultyJavaFileName+".java("+curErr.m_line+") "+curErr.m_errorMessage+" -> "+jsplines[j]+"\n");
					}
				}
			}
			
			//
			// Throw an error if we aren't ignoring them
			//
			if (!ignoreErrors())
				throw new AgoDeploymentException(WARResources.getIC().buildMessage(WARResources.JAVA_COMPILATION_FAILED_REPORT, errorReport.toString(), null), getDisplayName());
			
			try
			{
				//
				// Generate error servlets and compile them.
				//
				if (deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
				{
					debugMessage("Generating error servlets for failed compilation");
				}
				// From here on ignoreErrors() is true. Each failed file gets an error servlet, and
				// its m_structureMap entry is repointed so the deployed metadata routes the JSP to
				// that servlet.
				List errorServlets = generateErrorServlets(_errors, classesDir, m_jspMap, getArchiveName());
				
				//
				// Display some output if the "debugging" output level is 
				// set.
				//
				if (errorServlets != null && errorServlets.size() > 0)
				{
					if (deployDebug(AgiDeployInfo.VERBOSE_HIGH))
						displayMessage(new StringBuffer("List of generated error servlets to be Java compiled in WAR ").append(getDisplayName()).append(" is: ").append(errorServlets).toString());
				}
				
				//
				// Now compile our error servlets
				//
				errors = compileJavaFiles(classpath, classesDir, errorServlets, false, true);
			}
			catch (Exception ex)
			{
				//
				// We were unable to create or compile our generated 
				// error servlets.
				//
				throw new AgoDeploymentException(WARResources.getString(WARResources.JAVA_COMPILATION_FAILED), ex, getDisplayName());
			}
			
			//
			// The generated error servlets themselves failed to compile.
			//
			if (errors != null)
				throw new AgoDeploymentException(WARResources.getString(WARResources.ERROR_SERVLET_COMPILATION_FAILED), getDisplayName());
		}
		
		//
		// Compile our stub code. Errors here are never ignored, since 
		// these sources are generated by us.
		//
		if (m_stubJavaList != null && m_stubJavaList.size() > 0 && deployDebug(AgiDeployInfo.VERBOSE_HIGH))
			displayMessage(new StringBuffer("List of generated EJB stubs to be Java compiled in WAR ").append(getDisplayName()).append(" is: ").append(m_stubJavaList).toString());

		// Stub compilation passes no ignore flag, so any error fails the deployment with message
		// 38 whatever ignoreErrors() says.
		errors = compileJavaFiles(classpath, classesDir, m_stubJavaList, false, true);
		if (errors != null)
			throw new AgoDeploymentException(WARResources.getString(WARResources.JAVA_COMPILATION_FAILED), getDisplayName() );
		
		if (deployDebug(AgiDeployInfo.VERBOSE_HIGH))
			displayMessage(new StringBuffer("Finished Java compilation step in WAR deployer for ").append(getDisplayName()).toString());
	}

	/**
	 * Helper method to compile a given JSP file into a Java source file.
	 * 
	 * @param jspCompiler
	 *			The JSP compiler to use.
	 * 
	 * @param jspBaseDir
	 *			The directory the JSP file name is relative to.
	 * 
	 * @param jspFileName
	 *			The name of the JSP file to compile, e.g., "login.jsp" or "a/b/c.jsp".	
	 * 
	 * @param sourcesDir
	 *			The directory the generated Java source is written to.
	 * 
	 * @param javaFileList
	 * 			A List of String objects that represent the Java file 
	 *			names that will be generated. The name of the Java file
	 *			that we generate is appended here.  
	 * 
	 * @param jspMap
	 * 			A map from the base Java file names generated for the JSP 
	 *			files to the original JSP file names.
	 * 
	 * @exception 
	 * 			Exception
	 * 			If the JSP could not be compiled and errors are not ignored.
	 */
	private void compileJSP(JSPCompilerBase jspCompiler, File jspBaseDir, String jspFileName, File sourcesDir, List javaFileList, Map jspMap)
		throws Exception
	{
		if (deployDebug(AgiDeployInfo.VERBOSE_MEDIUM))
			displayMessage(new StringBuffer("  ").append(jspFileName).toString());
		
		// Get the base Java name of our servlet
		String jspBaseFileName = jspToBaseJavaName( jspFileName );
		
		//
		// Build the fully qualified class name of the generated servlet.
		//
		String javaClassName = new StringBuffer(JSP_PACKAGE_NAME).append(".").append(jspBaseFileName).toString();
		
		// The class is com.syrorio.gen.jsp plus the base name from jspToBaseJavaName. The mapping is
		// recorded before the JSP file is checked or compiled, so even a JSP that fails keeps an
		// entry, and that entry names the class the error servlet is given.
		if (deployDebug(AgiDeployInfo.VERBOSE_HIGH))
			displayMessage( new StringBuffer("Mapping the JSP file name, /").append(jspFileName).append(" to the class ").append(javaClassName).append(" in WAR deployer ").append(getDisplayName()).toString() );
		
		//
		// Always put the "/" in front of the JSP file name.
		//
		m_structureMap.put(new StringBuffer("/").append( jspFileName).toString(), javaClassName);
		
		// Get a File object from the path on disk
		File jspFile = new File(jspBaseDir, jspFileName);
		// A missing JSP throws message 40 here. Whether it stops the deployment is decided by the
		// caller's ignoreErrors() check in codegen().
		if ( ! jspFile.exists() )
			throw new AgoDeploymentException( WARResources.getIC().buildMessage(WARResources.JSP_FILE_DOESNOT_EXIST, jspFile.getName(), null) );
		
		//
		// Build the path of the Java source file generated for this JSP.
		//
		String javaSrcName = new StringBuffer(String.valueOf(sourcesDir.getAbsolutePath())).append(File.separator).append(jspBaseFileName).append(".java").toString();
		
		// The Java file is recorded in javaFileList and jspMap before compilation. With
		// ignoreErrors() an error servlet is written to the same path, so the list entry stays
		// valid.
		File javaSrcFile = new File(javaSrcName);
		
		// Record the generated Java file
		javaFileList.add(javaSrcName);
		
		//
		// Map the base Java name to the JSP file name so that we can
		// match compile errors up with the JSP files later.
		//
		jspMap.put(jspBaseFileName, jspFileName);
		
		PrintWriter javaSrcWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(javaSrcFile), JAVA_SOURCE_CHARSET)));
		
		try
		{
			jspCompiler.compile(javaSrcWriter, jspBaseFileName, jspFile);
		}
		catch (Exception ex)
		{
			// 
			// Delete our broken Java file 
			//
			javaSrcFile.delete();
			
			//
			// If we're not in "ignore" mode, then we throw the exception
			//
			if (!ignoreErrors())
				throw ex;
			
			//
			// Otherwise report the error and generate an error servlet 
			// in place of the JSP servlet.
			//
			ex.printStackTrace();
			displayError(ex.getMessage());
			
			// The error servlet reuses javaClassName and the same file path. The m_structureMap
			// entry made above therefore still resolves to a class after compilation.
			PrintWriter javaErrorSrcWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(javaSrcFile), JAVA_SOURCE_CHARSET)));
			
			//
			// Use our GenErrorServlet object to do all the work.
			//
			GenErrorServlet errorServlet = new GenErrorServlet(jspFileName, getArchiveName(), javaClassName, ex.getMessage());
			try
			{
				errorServlet.toPrintWriter(javaErrorSrcWriter);
			}
			finally
			{
				javaErrorSrcWriter.close();
			}
		}
	}

	/**
	 * @see com.syrorio.srvtools.deploy.AgiDeployer#createDeploymentObjects()
	 */
	public void createDeploymentObjects() throws AgoDeploymentException
	{
		if (deployDebug(AgiDeployInfo.VERBOSE_HIGH)) {
			displayMessage(new StringBuffer("Entering the 'create deployment objects' step in WAR deployer for ").append(getDisplayName()).toString());
		}
		
		// The JARs are built first because buildRuntimeMetaData() reads m_contentsJarName and
		// m_classesJarName. Those are set only when a JAR had entries.
		try
		{
			//
			// Build our JARs.
			//
			buildServerJars();		
		}
		catch (Exception ex) 
		{
			throw new AgoDeploymentException("Unable to build the JAR files for deployment", ex, getDisplayName());
		}

		//
		// Build the run time MetaData object.
		//
		m_runtimeMeta = buildRuntimeMetaData();
		
		if (deployDebug(AgiDeployInfo.VERBOSE_HIGH))
			displayMessage(new StringBuffer("Finished the 'create deployment objects' step in WAR deployer for ").append(getDisplayName()).toString());
	}

	/**
	 * @see com.syrorio.srvtools.deploy.AgiDeployer#deploy()
	 */
	public void deploy() throws AgoDeploymentException 
	{
		if (deployDebug(AgiDeployInfo.VERBOSE_LOW))
			displayMessage(new StringBuffer("Beginning deployment to the server for the WAR ").append(getDisplayName()).toString());
						
		try
		{
			//
			// Upload our JAR files to the deployment target.
			//
			if (deployDebug(AgiDeployInfo.VERBOSE_MEDIUM))
				displayMessage(new StringBuffer("Uploading the following deployment files to the server for the WAR ").append(getDisplayName()).append(":").toString());
			else if (deployDebug(AgiDeployInfo.VERBOSE_LOW))
				displayMessage(new StringBuffer("Uploading deployment files to the server for the WAR ").append(getDisplayName()).toString());
				
			//
			// Upload any JAR packages that we have created for this 
			// deployment.
			//
			uploadServerJars();
			// JARs are uploaded before the deployed object, so the object only ever refers to JARs
			// already on the target.
			uploadLibJars();
			
			if (deployDebug(AgiDeployInfo.VERBOSE_LOW))
				displayMessage(new StringBuffer("Uploading deployment data for the WAR ").append(getDisplayName()).toString());
				
			//
			// Check our deployment status here once we have uploaded all
			// of our JARs (only in a standalone scenario).
			//
			if (standalone()) 
			{
				// Only standalone deployments check the target for a failure after each phase.
				Exception ex = m_deploymentTarget.getDeploymentException();
				if (ex != null)
					throw new AgoDeploymentException("Upload of JAR files to the server failed", ex, getDisplayName());
			}
			
			//
			// Upload the deployed object.
			//
			uploadServerDeployedObject();
			
			//
			// Check our deployment status here once we have uploaded all
			// of our deployment meta data for this particular deployment.
			//
			if (standalone()) 
			{
				Exception ex = m_deploymentTarget.getDeploymentException();
				if (ex != null)
					throw new AgoDeploymentException("Upload of deployment data to the server failed.", ex, getDisplayName());
			}
		}
		catch (AgoDeploymentException ex)
		{
			// Rethrown as is so a deployment exception is not wrapped a second time.
			throw ex;
		}
		catch (Exception ex)
		{
			throw new AgoDeploymentException(ex);
		}

		if (deployDebug(AgiDeployInfo.VERBOSE_LOW))
			displayMessage(new StringBuffer("Completed deployment to the server for the WAR ").append(getDisplayName()).toString());
	}
	
	/**
	 * Helper method to explode the WAR file into its exploded 
	 * directory.
	 */
	private void explodeWARFile() 
		throws Exception
	{
		// Explode the WEB-INF/lib and WEB-INF/classes entries
		if(deployDebug(AgiDeployInfo.VERBOSE_LOW))
			displayMessage(buildMessage(WARResources.STR_EXTRACTING_WAR));
		JarUtil.unzip(getArchiveURL(),"WEB-INF/lib/*|WEB-INF/classes/*", getExplodedDir());
		
		// Explode the whole contents of the WAR file as well
		if(deployDebug(AgiDeployInfo.VERBOSE_LOW))
			displayMessage(buildMessage(WARResources.STR_TASK_COMPLETE));
		
		JarUtil.unzip(getArchiveURL(), getExplodedDir());
	}

	/**
	 * This is a helper method that uses the information in the
	 * errors parameter and the generated JSP Java files to create Java
	 * error servlet source files that report what happened during
	 * the JSP compilation.
	 * 
	 * @return
	 * 			A List containing the Java source files of the 
	 *			generated error servlets.
	 * 
	 * @exception
	 *			Exception
	 * 			Any exception thrown while creating the error servlets.
	 */
	private List generateErrorServlets(ArrayList errors, File sourcesDir,
		Map jspMap, String archiveName)
		throws Exception
	{
		//
		// These are the error servlets that are generated
		// for this deployment.
		//
		ArrayList errorServlets = new ArrayList();
		
		// One buffer is shared across files and cleared at the end of each pass, so each error
		// servlet reports only its own file's errors.
		StringBuffer buf = new StringBuffer();
		
		//
		// For each of the files that had errors, make an error servlet
		//
		for ( int i=0 ; i<errors.size() ; i++ )
		{
			ArrayList curFile = (ArrayList)errors.get(i);
			// Groups with no errors get no error servlet.
			if ( curFile.size() == 0 )  continue;
			
			// Form an error report for this file
			int javalines[] = new int[curFile.size()];
			for (int j=0 ; j<javalines.length ; j++)
				javalines[j] = Integer.parseInt(((AgoCompilerError)curFile.get(j)).m_line);
			String jsplines[] = JspLineNumberUtil.getJspSourceLineNumbers
				(new File(((AgoCompilerError)curFile.get(0)).m_faultyJavaFileName+".java"), javalines);
			for (int j=0 ; j<jsplines.length ; j++)
			{
				AgoCompilerError curErr = (AgoCompilerError)curFile.get(j);
				buf.append("Error: "+curErr.m_faultyJavaFileName+".java("+curErr.m_line+") "+curErr.m_errorMessage+" -> "+jsplines[j]+"\n");
			}

			// Get an error file and java class name
			AgoCompilerError curErr = (AgoCompilerError)curFile.get(0);
			// For a failed "X" the error servlet source is "X_error.java" beside it, and its class
			// is X_error in the JSP package.
			File javaSrcFile = new File(curErr.m_faultyJavaFileName+"_error.java");
			String classname = new File(curErr.m_faultyJavaFileName).getName()+"_error";
			
			//
			// Add this error servlet source to the list to be compiled
			//
			errorServlets.add( javaSrcFile.toString() );
			
			//
			// Look up the JSP file name for this Java file's base name 
			// in the jspMap
			//
			String faultyJavaFileName = curErr.m_faultyJavaFileName;
			
			// jspMap is keyed by the bare base name that compileJSP recorded, so the directory
			// part is dropped before the lookup.
			int slash = faultyJavaFileName.lastIndexOf(File.separator);
			if (slash != -1)
				faultyJavaFileName = faultyJavaFileName.substring( slash+1 ) ;
			
			String jspName = new StringBuffer("/").append((String)jspMap.get(faultyJavaFileName)).toString();
			if (deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
				displayMessage(new StringBuffer("Generating error servlet for ").append(jspName).toString());
			
			// This replaces the JSP's m_structureMap entry. It has effect only if it runs before
			// buildRuntimeMetaData() copies the map.
			String errorServletClassName =  new StringBuffer(JSP_PACKAGE_NAME).append(".").append(classname).toString();
			GenErrorServlet errorServlet = new GenErrorServlet(jspName, archiveName, errorServletClassName, buf.toString());
				
			//
			// Map the JSP to the error servlet so the error servlet is 
			// executed instead of its JSP counterpart.
			//
			m_structureMap.put(jspName, errorServletClassName);
				
			PrintWriter javaErrorSrcWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(javaSrcFile), JAVA_SOURCE_CHARSET)));
			try
			{
				errorServlet.toPrintWriter(javaErrorSrcWriter);
			}
			finally
			{
				javaErrorSrcWriter.close();
			}

			//
			// We also need to reuse our StringBuffer
			//
			buf.setLength(0);
		}
		
		return errorServlets;
	}
	
	/**
	 * This method is used to get the archive's deployed name. When deploying,
	 * this is the plan's "deployedObject" value or else the archive's file
	 * name with '.' replaced by '_'. When undeploying, it is the last path
	 * element of the deployment name. This value is cached.
	 */
	private String getArchiveName()
	{
		//
		// If we have a cached value, then just return it
		//
		if(m_archiveName != null)
			return m_archiveName;

		// Mode 1 is deploy and mode 2 is undeploy; any other mode throws IllegalStateException. A
		// null name is returned without being cached.
		String name = null;
		int deploymentMode = getDeploymentMode();
		
		// Depending on the mode (1 = deploy, 2 = undeploy), we get our name differently
		if (deploymentMode == 1)
		{
			//
			// Try the deployment plan
			//
			name = m_dpRootElement.getChildText("deployedObject");
			
			// Plan names must be non-empty and contain no space. A violation throws
			// IllegalStateException, not AgoDeploymentException.
			if (name != null)
			{
				//
				// The deployed name may not contain white space.
				//
				if (name.indexOf(" ") != -1)
					throw new IllegalStateException("deployedObject in Deployment Plan shouldn't contain white space.");
				
				//
				// The deployed name may not be empty either.
				//
				if (name.equals(""))
					throw new IllegalStateException("deployedOjbect in Deployment Plan shouldn't be an empty string.");
			}
			else
			{
				//
				// No plan entry, so use the WAR file's name.
				//
				name = getDeployInfo().getDeploymentArchive().getName();
				
				//		
				// The archive file name may not contain white space.
				//	
				if (name.indexOf(" ") != -1)
					throw new IllegalStateException("Deployed object shouldn't contain white space, please either specify deployedObject in Deployment Plan or modify your archive file name to meet this requirement.");	
				
				//
				// Replace the dots in the file name
				//
				name = name.replace('.','_');
			}

			// If we have a null name, then return null!
			if (name == null) 
				return null;
		}
		else if (deploymentMode == 2)
		{
			// Example: "app/shop_war" becomes "shop_war". Without a '/' the name is kept whole.
			name = getUndeployInfo().getDeploymentName();
			
			// If we have a null name, then return null!
			if (name == null) 
				return null;

			// Keep only the part after the last '/'
			int index = name.lastIndexOf("/");
			if (index != -1)
				name = name.substring(index + 1);
		}
		else
			throw new IllegalStateException();

		//
		// Save the name and return it
		//
		m_archiveName = name;
		return name;		
	}
	
	/**
	 * This method returns the location of the WAR file
	 * as a "file:" URL. The value is cached.
	 *	
	 * @return 
	 *			The URL to where the source WAR file is located.
	 * 
	 * @exception
	 *			MalformedURLException
	 * 			If the URL to our WAR file is invalid.
	 */
	private URL getArchiveURL()
		throws MalformedURLException
	{
		// If we have a cached value, then return it...
		if(m_archiveURL != null)
			return m_archiveURL;
		
		m_archiveURL = new URL(new StringBuffer("file:").append(getDeployInfo().getDeploymentArchive().getAbsolutePath()).toString());
		
		return m_archiveURL;
	}
	
	private String getBaseName( boolean mayNeedToShorten )
	{
		// The first call caches the result whatever mayNeedToShorten is, so that call decides for
		// every later one. All callers shown pass false.
		String baseName;
		
		// Try to return the cached value if we have it.
		if ( m_baseName != null) 
		{
			baseName = m_baseName;
			return baseName;
		}
		
		//
		// Use the archive's file name
		//
		String archiveFileName = getDeployInfo().getDeploymentArchive().getName();

		//
		// Get the base file name
		//
		baseName = PathHelper.getBaseFileName( archiveFileName, true )   ;

		//
		// If asked to, replace long base names (over 40 characters) 
		// with "p" followed by the hex value of their hash code.
		//
		if (mayNeedToShorten)
		{
			// Example: a 45-character base name becomes "p" followed by the hex form of its hash
			// code.
			if ( baseName.length()> 40 ) 
				baseName = new StringBuffer("p").append(Integer.toHexString( baseName.hashCode())).toString();
		}
		
		if(deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
			displayMessage(new StringBuffer("The deployment base name is ").append(baseName).toString());

		// Store in our cached value and return
		m_baseName = baseName;
		return baseName;
	}

	/**
	 * This method gets the location of the WAR file's "WEB-INF/classes"
	 * directory. We will compile our WAR file's Java to here.
	 */
	private File getClassesDir()
	{
		return new File(getExplodedDir(), "WEB-INF/classes");
	}

	/**
	 * This method builds the name of the JAR file that holds the
	 * WEB-INF/classes contents of the WAR file.
	 * @return
	 *			The JAR file name, <parent><folder><basename>-classes.jar,
	 *			where <folder> comes from getWARClassesJarsFolderName().
	 */			
	private String getClassesJarName(String fileSeparatorFlag)
	{
		// Build the JAR name for our "-classes.jar" JAR file
		StringBuffer buf = new StringBuffer();
		// Example: parent "app", not standalone, base name "shop" gives "app/shop-classes.jar".
		buf.append(getParentString(fileSeparatorFlag));
		buf.append(getWARClassesJarsFolderName());
		buf.append(getBaseName(false));
		buf.append("-classes.jar");

		return buf.toString();
	}

	/**
	 * This method builds the name of the "-classes-qd.jar" JAR file.
	 */			
	private String getClassesQDJarName(String fileSeparatorFlag)
	{
		// Build the JAR name for our "-classes-qd.jar" JAR file
		StringBuffer buf = new StringBuffer();
		buf.append(getParentString(fileSeparatorFlag));
		buf.append(getWARClassesJarsFolderName());
		buf.append(getBaseName(false));
		buf.append("-classes-qd.jar");

		return buf.toString();
	}

	/**
	 * This deployer provides no classpath.
	 */			
	public String getClasspath()
	{
		return null;
	}
	
	/**
	 * This method gets the compiler classpath.
	 */
	private String getCompileClasspath(boolean addSystemClasspath, boolean addClasses, boolean addUnexplodedWebContents)
	{
		//
		// Start with the WEB-INF/lib JAR files.
		//
		ArrayList jarsDirs = getWebinfLibJarFiles();
		// Order of the classpath: WEB-INF/lib JARs, then WEB-INF/classes, then the exploded WAR
		// directory, then the system classpath last.
		if(jarsDirs == null)
			jarsDirs = new ArrayList( );
		
		//
		// Add our WAR file's "WEB-INF/classes" directory if asked to
		//
		if(addClasses)
		{
			jarsDirs.add(getClassesDir());
			if (deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
				displayMessage(new StringBuffer("getCompileClasspath(): Adding ").append(getClassesDir()).append(" to classpath").toString());
		}	
		
		//
		// Add the exploded WAR directory if asked to
		//
		if(addUnexplodedWebContents)
		{
			jarsDirs.add(getExplodedDir());
			if (deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
				displayMessage(new StringBuffer("getCompileClasspath(): Adding ").append(getExplodedDir()).append(" to classpath").toString());
		}
		
		//
		// Now make our classpath
		//
		String classpath = getClasspathFromList(jarsDirs);
				
		//
		// Append the system classpath if told to do so.
		//
		if (addSystemClasspath)
			classpath = new StringBuffer(String.valueOf(classpath)).append(File.pathSeparator).append(getSystemClasspath()).toString();
		
		return classpath;
	}

	/**
	 * This method builds the name of the JAR file that holds the contents of
	 * a WAR file, not including the JARs in /WEB-INF/lib or the class files
	 * in /WEB-INF/classes.
	 * @return
	 *			The JAR file name, <parent><folder><basename>-contents.jar,
	 *			where <folder> comes from getWARClassesJarsFolderName().
	 */			
	private String getContentsJarName(String fileSeparatorFlag)
	{
		// Build the JAR name for our "-contents.jar" JAR file
		StringBuffer buf = new StringBuffer();
		buf.append(getParentString(fileSeparatorFlag));
		buf.append(getWARClassesJarsFolderName());
		buf.append(getBaseName(false));
		buf.append("-contents.jar");
		
		return buf.toString();
	}

	/**
	 * This method builds the name of the "-contents-qd.jar" JAR file.
	 */			
	private String getContentsQDJarName(String fileSeparatorFlag)
	{
		// Build the JAR name for our "-contents-qd.jar" JAR file
		StringBuffer buf = new StringBuffer();
		buf.append(getParentString(fileSeparatorFlag));
		buf.append(getWARClassesJarsFolderName());
		buf.append(getBaseName(false));
		buf.append("-contents-qd.jar");
		
		return buf.toString();
	}

	/**
	 * This method returns the context-param name/value pairs, taking
	 * values from the plan's contextParamsList first.
	 */			
	private String[] getContextList()
		throws AgoDeploymentException
	{
		// Plan contextParamsList values win by param-name. Empty values are allowed here.
		Element contextParamsListElement = m_dpRootElement.getChild("contextParamsList");
		return _constructArray(m_ddRootElement, "context-param", DeployUtil.getMap(contextParamsListElement, "contextParamEntry", "name", "value"), "param-name", "param-value", false);
	}

	/**
	 * @see com.syrorio.srvtools.deploy.AgiDeployer#getDeployedName()
	 */
	public String getDeployedName()
	{
		// The archive name is the deployed name
		return getArchiveName();
	}

	/**
	 * This method is a helper method for getting the location of 
	 * our deployed object on the deployment target.
	 */
	private String getDeployedObjectLocation()
		throws MalformedURLException
	{
		// Build our deployment object path
		return new StringBuffer(String.valueOf(getJarObjectsPath())).append(getParentString("/")).append(getArchiveName()).toString();
	}
	
	/**
	 * This method returns the deployer type for this deployer.
	 */
	public int getDeployerType()
	{
		// This deployer always reports type 3.
		return 3;
	}
	
	/**
	 * This method gets the name used for this WAR in messages. If the
	 * archive file name matches the deployed name, it is returned;
	 * otherwise the deployed name is returned with the archive file
	 * name in parentheses. The value is cached.
	 */
	private String getDisplayName()
	{
		if (m_displayName != null)
			return m_displayName;
		
		String archiveName = getDeployInfo().getDeploymentArchive().getName();
		String deployName = getArchiveName();
		
		// Example: archive "shop.war" deployed as "shop_war" is shown as "shop_war(shop.war)".
		String displayName = null;

		//
		// Build <deployed name>(<archive file name>) if the names differ
		//
		if (archiveName.equals(deployName))
			displayName = archiveName;
		else
			displayName = new StringBuffer(String.valueOf(deployName)).append("(").append(archiveName).append(")").toString();

		// Save in our cache
		m_displayName = displayName;
		return m_displayName;
	}

	/**
	 * This method is a helper method to get our
	 * servlet name / filter name mapping list
	 */
	private String[] getFilterServletMappingList()
		throws AgoDeploymentException
	{
		// Both filter-mapping lists read the same elements. A mapping without a servlet-name is
		// dropped here because of its empty name, so each mapping appears only in the list whose
		// key it has.
		return _constructArray(m_ddRootElement, "filter-mapping", null, "servlet-name", "filter-name", true);
	}

	/**
	 * This method is a helper method to get our
	 * URL pattern / filter name mapping list
	 */
	private String[] getFilterUrlMappingList()
		throws AgoDeploymentException
	{
		// Pairs are url-pattern then filter-name, and a missing filter-name throws.
		return _constructArray(m_ddRootElement, "filter-mapping", null, "url-pattern", "filter-name", true);
	}

	/**
	 * This method returns the InitParam String array.
	 * The values are taken from the given plan map first, 
	 * then from the deployment descriptor.
	 */
	private String[] getInitParamList(Element el, HashMap map)
		throws AgoDeploymentException
	{
		// Plan values win by param-name, and empty values are allowed.
		return _constructArray(el, "init-param", map, "param-name", "param-value", false);
	}

	/**
	 * This method will scan the WAR file and get a list of all the
	 * JSP file names. Also, this method adds any "jsp-file" entries 
	 * declared in the deployment descriptor that don't end in ".jsp".
	 */
	public ArrayList getJSPFiles()
	{
		ArrayList jspFiles = null;
		
		// Get our ArrayList of JSP files
		try
		{
			// A failure while scanning is only printed and gives no .jsp files. Declared jsp-file
			// entries are still added below.
			jspFiles = FileUtil.getFiles(getExplodedDir(), "*.jsp");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		} 
		
		//
		// Make the file names relative to the exploded WAR directory,
		// without the leading "/".
		//
		ArrayList jspFileNames = new ArrayList();
		if (jspFiles != null)
		{
			int count = jspFiles.size();
			for (int i=0; i<count; i++) 
			{
				String name = null;
				try
				{
					// Names are relative to the exploded directory with the leading '/' removed,
					// e.g. "a/b.jsp".
					name = FileUtil.getParentRelativePath(getExplodedDir(), (File)jspFiles.get(i), true);
				}
				catch(IOException e)
				{
				}
				if (deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
					displayMessage(new StringBuffer("getJSPFiles(): Adding ").append(name.substring(1)).append(" to JSP file list").toString());
				
				// Remove the leading "/"
				jspFileNames.add(name.substring(1));
			}
		}
			
		//
		// The deployment descriptor may declare JSP files that
		// don't have a ".jsp" extension.
		//
		if (m_ddRootElement != null)
		{
			// Declared jsp-file values not ending in ".jsp" are added exactly as written; they are
			// skipped before init() sets m_ddRootElement.
			Iterator itr = m_ddRootElement.getChildren("servlet").iterator();
			while (itr.hasNext())
			{
				Element elementServlet = (Element) itr.next();
				String jspName = elementServlet.getChildText("jsp-file");
				if (jspName != null && !jspName.endsWith(".jsp"))
					jspFileNames.add(jspName);
			}
		}

		return jspFileNames;
	}
		
	/**
	 * This method is used to get our JSP source files directory. 
	 */
	private File getJSPSourcesDir()
	{
		// The directory mirrors the JSP package, i.e. sources/com/syrorio/gen/jsp under the base
		// directory.
		return new File(getBaseDir(), new StringBuffer("sources").append(File.separator).append(StringMisc.packageNameToFilePath(JSP_PACKAGE_NAME, File.separatorChar)).toString());
	}

	/**
	 * This method returns the "jars" directory under the base directory.
	 */
	private File getJarsDir()
	{
		return new File(getJarsDirName());
	}

	/**
	 * This method returns the path of the "jars" directory under
	 * the base directory.
	 */
	private String getJarsDirName()
	{
		return new StringBuffer(String.valueOf(getBaseDir().getAbsolutePath())).append(File.separator).append("jars").toString();
	}

	/**
	 * This method builds the deployed name of a WEB-INF/lib JAR file.
	 * @return
	 *			The JAR file name, <parent><folder><basename>-lib-<libJar>,
	 *			where <folder> comes from getWARClassesJarsFolderName().
	 */			
	private String getLibJarName(String libJar, String fileSeparatorFlag)
	{
		// Build the JAR name for our "-lib-" JAR file
		StringBuffer buf = new StringBuffer();
		// Example: parent "app", base "shop", lib "util.jar" gives "app/shop-lib-util.jar". The
		// upload and the removal use this same name.
		buf.append(getParentString(fileSeparatorFlag));
		buf.append(getWARClassesJarsFolderName());
		buf.append(getBaseName(false));
		buf.append("-lib-");
		buf.append(libJar);
		
		return buf.toString();
	}

	/**
	 * This method returns the listener-class values of the deployment
	 * descriptor's listener elements.
	 */
	private String[] getListenerList()
	{
		List elementChildren = DeployUtil.getElementChildrenAsList(m_ddRootElement,"listener");
		return DeployUtil.getElementListChildrenTextAsStringArray(elementChildren, "listener-class");
	}

	/**
	 * This method returns the WEB-INF/lib JAR names converted to their
	 * deployed names.
	 */
	private ArrayList getMangledWebinfLibJarNames()
	{
		ArrayList jarNames = getWebinfLibJarNames();
		if (jarNames == null)
			return null;
		int count = jarNames.size();
		for (int i=0; i<count; i++)
		{
			String jarName = (String)jarNames.get(i);
			// Rewrites, in place, the list that getWebinfLibJarNames() has just built for this
			// call.
			jarNames.set(i, getLibJarName(jarName, "/"));
		}
			
		return jarNames;
	}

	/**
	 * This method builds the mime mapping list out of the 
	 * DD "mime-mapping" entries.
	 */
	private String[] getMimeMappingList()
		throws AgoDeploymentException
	{
		//
		// Get our extension / mime-type array.
		//
		String[] mimeMappings = _constructArray(m_ddRootElement, "mime-mapping", null, "extension", "mime-type", true);
		if (mimeMappings == null)
			return null;
		
		//
		// Strip a leading '.' from the extension values.
		//
		int count = mimeMappings.length;
		for (int i=0; i<count; i+=2)
		{
			// Only the names (even indexes) are touched: ".html" becomes "html".
			if (mimeMappings[i] != null && mimeMappings[i].charAt(0) == '.')
				mimeMappings[i] = mimeMappings[i].substring(1);
		}
		
		return mimeMappings;
	}
	
	/**
	 * This is a helper method to build the content type used when
	 * deploying this deployer's runtime object with the given
	 * resource class.
	 */
	private String getMimeType(String resourceClass)
	{
		// The resource-class parameter is appended after the subtype is set, e.g.
		// ";resource-class=com.syrorio.srv.resources.AgWarResource".
		String contentType = "text/x-silver-deployed-obj";
		
		// Set the subtype of the object using our utility
		contentType = ContentType.setSubtype(contentType, "WAR");
		
		//
		// Now add the resource class parameter
		//
		contentType = new StringBuffer(String.valueOf(contentType)).append(";").append("resource-class").append("=").append(resourceClass).toString();      
		return contentType;      
	}

	/**
	 * This method returns this deployer's archive name.
	 */
	public String getName()
	{
		// Return the archive name of this deployer object
		return getArchiveName();
	}

	/**
	 * This method converts a map whose names and values are Strings
	 * into an array of alternating names and values.
	 * 
	 * @exception IllegalArgumentException if the map is null
	 */
	private String[] getNameValueStringArrayFromMap(Map map)
	{
		if (map == null)
			throw new IllegalArgumentException();
			
		int size = map.size();
		String[] nameValueArray = new String[size * 2];
			
		// The pair order follows the map's iteration order, which a HashMap does not fix.
		Iterator itr = map.keySet().iterator();
		int index = 0;
		while(itr.hasNext())
		{
			//
			// Set each name/value pair in the nameValueArray.
			//
			String name = (String)itr.next();
			nameValueArray[index++] = name;
			nameValueArray[index++] = (String)map.get(name);
		}
			
		return nameValueArray;
	}

	/**
	 * This method returns the parent's name followed by the given
	 * separator, or "" if there is no parent.
	 */
	private String getParentString(String fileSeparatorFlag)
	{
		// Get our deployer's parent name
		String parentName = getParentName();
		// Example: "app" gives "app/". Without a parent the result is "", so callers can prefix it
		// unconditionally.
		if (parentName != null)
			return new StringBuffer(String.valueOf(parentName)).append(fileSeparatorFlag).toString();
		return "";
	}

	/**
	 * This method is used to create a map of role names to principal
	 * arrays from the plan's roleMap element.
	 */
	private HashMap getRoleMap(Element element)
	{
		//
		// If we have a null element, then return null since 
		// we don't have an entry.
		//
		if (element == null) 
			return null;

		//
		// Create a HashMap using our roleName as the key and an 
		// array of principals as the value
		//
		HashMap map = new HashMap();
		Element el;
		String name, principal;
		Iterator itr = element.getChildren("roleMapping").iterator();
		while (itr.hasNext())
		{
			// Get child and name
			el = (Element) itr.next();
			name = el.getChildText("name");
			
			//
			// If we have a valid userOrGroupName entry, then store 
			// this as our single item array; otherwise, use the 
			// principal list.
			//
			principal = el.getChildText("userOrGroupName");
			// A single userOrGroupName wins over principalList. A repeated role name keeps the
			// last mapping.
			if(principal != null)
			{
				String[] principals = { principal };
				map.put(name, principals);
			}
			else
			{
				// Use the principal list.
				String[] principals = DeployUtil.getElementChildrenTextAsStringArray( el.getChild("principalList"), "el");
				map.put(name, principals);
			}
		}
		
		 // Return the map
		 return map;
	}              

	/**
	 * This is a helper method to get our security role references.
	 * This method uses the plan's securityRoleReferenceList first.
	 */
	private String[] getRoleRefList(Element elementServlet, Map roleMap)
		throws AgoDeploymentException
	{
		//
		// We only do this if we have a non-empty role map.
		//
		if (roleMap == null || roleMap.size() == 0)
			return null;
			
		//
		// Get the plan's role reference list.
		//
		Element eRoleReflist = m_dpRootElement.getChild("securityRoleReferenceList");
		// A plan roleLink replaces the descriptor's role-link for the same role-name. An empty
		// role-link throws.
		HashMap map = DeployUtil.getMap(eRoleReflist, "securityRoleReference", "name", "roleLink");
		
		//
		// Get our role name to roleLink array.
		//
		String[] roleRefList = _constructArray(elementServlet, "security-role-ref", map, "role-name", "role-link", true);
		if(roleRefList == null)
			return null;
		
		//
		// Warn if a roleLink is not in our role map.
		//
		String roleName;
		String roleLink;
		int count = roleRefList.length;
		// An unknown role-link only causes a warning; the reference is still deployed.
		for (int i=0; i<count; i+=2)
		{
			roleName = roleRefList[i];
			roleLink = roleRefList[i+1];
			
			//
			// Make sure that this value is in our role map
			// 
			if(roleMap.get(roleLink) == null)
				displayWarning(new StringBuffer("Unable to map the deployment descriptor role, ").append( roleName).append(", to a user-or-group name in the WAR ").append(getDisplayName()).toString());
		}

		// Return our list
		return roleRefList;
	}
					
	/**
	 * This is a helper method to get the <WarServletMapping> values. 
	 */
	private String[] getServletMappingList()
		throws AgoDeploymentException
	{
		// Pairs are url-pattern then servlet-name, and a missing servlet-name throws.
		return _constructArray(m_ddRootElement, "servlet-mapping", null, "url-pattern", "servlet-name", true);
	}
	
	/**
	 * This method is used to get our sources directory. 
	 */
	private File getSourcesDir()
	{
		return new File(getBaseDir(), "sources");
	}

	/**
	 * This method builds a folder name for WAR file JARs. For standalone
	 * WAR files this is the archive's base name followed by "_WAR/";
	 * otherwise it is "".
	 */
	private String getWARClassesJarsFolderName()
	{
		// Only standalone WARs get a folder, e.g. "<base>_WAR/". Inside an EAR the JAR names carry
		// just the parent prefix.
		if (standalone())
			return new StringBuffer(String.valueOf(PathHelper.getBaseFileName(getArchiveName(), true))).append("_WAR/").toString();
		else
			return "";
	}

	/**
	 * This method returns the JAR and zip files in WEB-INF/lib.
	 */
	private ArrayList getWebinfLibJarFiles()
	{
		//
		// Get the WEB-INF/lib directory
		//
		File webInfLibDir = new File(getExplodedDir(), "WEB-INF/lib");
		
		//
		// Find all the JARs in the WEB-INF/lib directory
		//
		ArrayList jars;
		try
		{
			// A failed scan yields an empty list and leaves m_webinfLibJarFiles as it was.
			jars = FileUtil.getFiles(webInfLibDir, "*.jar|*.zip");
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
			
			// We had trouble here, just say we have no list
			return new ArrayList();
		}
		
		m_webinfLibJarFiles = jars;
		return jars;
	}

	/**
	 * This is a helper method to retrieve an ArrayList of our WEB-INF/lib
	 * JAR file names from the files provided by getWebinfLibJarFiles().
	 */
	private ArrayList getWebinfLibJarNames()
	{
		//
		// Use the ArrayList provided by getWebinfLibJarFiles()
		//
		ArrayList files = getWebinfLibJarFiles();
		if (files == null) 
			return null;
		
		int count = files.size();
		ArrayList result  = new ArrayList(count);
		File file;
		for (int i=0; i<count; i++) 
		{
			file = (File) files.get(i);
			
			// Add the JAR file's name to the list
			result.add(file.getName());
		}
		return result;
	}

	/**
	 * This method returns the deployment descriptor's welcome files.
	 */
	private String[] getWelcomeFileList()
	{
		Element elementWelcome = m_ddRootElement.getChild("welcome-file-list");
		if(elementWelcome == null)
			return null;
		return DeployUtil.getElementChildrenTextAsStringArray(elementWelcome, "welcome-file");
	}

	/**
	 * This method tells whether compilation errors should be ignored.
	 */
	private boolean ignoreErrors()
	{
		// Check our deploy info object here
		return ((AgoWARDeployInfo)getDeployInfo()).getIgnoreErrors();
	}

	/**
	 * See the super class documentation.
	 */
	public void init(AgiDeployInfo deployInfo) 
		throws AgoDeploymentException
	{
		// The plan must be parsed before the first getDisplayName() call, because in deploy mode
		// getArchiveName() reads the plan's deployedObject.
		super.init(deployInfo);
		
		//
		// We need to parse our deployment plan. If we have an error during
		// parsing, this call will throw an exception.
		//
		parseDeploymentPlan();
		
		if (deployDebug(AgiDeployInfo.VERBOSE_HIGH))
			displayMessage( new StringBuffer("Initializing WAR deployer ").append(getDisplayName()).toString() );
		
		// Try our alternative deployment descriptor first
		File ddFile = null;
		ddFile = deployInfo.getAltDeploymentDescriptor() ;
		
		//
		// No alternative, so try our default location for 
		// our deployment descriptor
		//
		if (ddFile == null)
			ddFile = new File(getExplodedDir(), "WEB-INF/web.xml");
		
		// Parse our deployment descriptor file
		Document ddDocument = DeployUtil.parseXMLFile(ddFile, !getDeployInfo().skipXMLValidation());

		// A descriptor that cannot be parsed throws message 35.
		if (ddDocument == null) 
			throw new AgoDeploymentException(WARResources.getString(WARResources.VALID_DD_NOT_FOUND), getDisplayName());
		
		//
		// Get the root element; it must be <web-app>.
		//
		m_ddRootElement = ddDocument.getRootElement();
		// The root element must be web-app, compared without case.
		if (!m_ddRootElement.getName().equalsIgnoreCase("web-app")) 
			throw new AgoDeploymentException(WARResources.getString(WARResources.INCORRECT_DD_ROOT_NODE), getDisplayName());
		
		// A location that can't be built as a URL skips the permission check rather than failing
		// init().
		try
		{		
			//
			// Make sure we may deploy to our deployed object location.
			//
			if(!ifPermitDeploy(getDeployedObjectLocation()))
				throw new AgoDeploymentException(DeployResources.getIC().buildMessage(DeployResources.ERROR_OBJECT_ALREADY_EXIST, getArchiveName(), null), getDisplayName());
		}
		catch(MalformedURLException e)
		{
			if (deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
				e.printStackTrace();
		}
		
		if (deployDebug(AgiDeployInfo.VERBOSE_HIGH)) 
		{
			displayMessage(new StringBuffer("The deployment descriptor for the WAR ").append(getDisplayName()).append(" is ").toString());
			JDOMUtil.dumpElement(m_ddRootElement);
			
			displayMessage(new StringBuffer("The deployment plan for the WAR ").append(getDisplayName()).append(" is ").toString());
			JDOMUtil.dumpElement(m_dpRootElement);
		}
		
		if (deployDebug(AgiDeployInfo.VERBOSE_HIGH))
			displayMessage( new StringBuffer("Finished initializing WAR deployer ").append(getDisplayName()).toString() );		
	}

	/**
	 * @see com.syrorio.srvtools.deploy.AgiDeployer#init(AgiUndeployInfo)
	 */
	public void init(AgiUndeployInfo undeployInfo) 
		throws AgoDeploymentException
	{
		super.init(undeployInfo);
	}
	
	/**
	 * This method converts a JSP file name into the base name of its
	 * generated Java class.
	 */
	private static String jspToBaseJavaName( String jspName )
	{
		//
		// Replace any character that isn't valid in a Java identifier
		// with '_'
		//	
		int len = jspName.length();
		StringBuffer sb = new StringBuffer(len);
		for(int i=0; i<len; i++)
		{
			char c = jspName.charAt(i);
			
			if (i == 0 ? Character.isJavaIdentifierStart(c) : Character.isJavaIdentifierPart(c))
				sb.append(c);
			else
				sb.append('_');
		}
		
		//
		// Append the hash of the JSP name to keep the names unique
		//
		sb.append('_');
		// Example: "a/b.jsp" becomes "a_b_jsp_" followed by the absolute value of the name's hash
		// code. The hash keeps names apart that map to the same characters, such as "a-b.jsp" and
		// "a_b.jsp".
		sb.append(Math.abs(jspName.hashCode()));
		
		//
		// Convert to a String and return this
		//
		return( sb.toString() );
	}

	/**
	 * This method prefixes a JAR name with the parent's name, replacing
	 * '/' in the JAR name with '_'. Without a parent the name is returned
	 * unchanged.
	 */
	private String mangleJarName(String jarName)
	{
		if (jarName==null)
			return null; 
		
		//
		// Get our parent name; it may not exist.
		//
		String parentName = getParentName();
		if ( parentName == null) 
			return jarName ;
		
		// Example: parent "app" and "lib/b.jar" give "app/lib_b.jar". Only the JAR name's '/'
		// characters are replaced.
		return new StringBuffer(String.valueOf(parentName)).append("/").append(jarName.replace('/','_')).toString();
	}

	/**
	 * This method parses the deployment plan file into a 
	 * XML Document object.
	 */
	private void parseDeploymentPlan() 
		throws AgoDeploymentException
	{     
		//
		// If we already have this parsed, we are done
		//
		if (m_dpRootElement != null) 
			return;
		
		//
		// Try to get our deployment plan as a Document object first.
		//
		m_dpDocument = getDeployInfo().getDeploymentPlanDocument();
		// Sources are tried in this order: a plan Document from the deploy info, then the plan
		// file, then the default file in WEB-INF.
		if (m_dpDocument == null)
		{
			//
			// Otherwise use the plan file.
			//
			File fileDP = getDeployInfo().getDeploymentPlanFile();
			
			//
			// No alternative, so try our default location for 
			// our deployment plan
			//
			if (fileDP == null)
				fileDP = new File(getExplodedDir(), "WEB-INF/silverstream.xml");
						
			//
			// Try to create a Document object from the deployment plan file.
			//
			m_dpDocument = DeployUtil.parseXMLFile(fileDP, !getDeployInfo().skipXMLValidation());
		}
		
		//
		// Now let's make sure we have a Document object
		//
		if (m_dpDocument == null) 
			throw new AgoDeploymentException(WARResources.getString(WARResources.INVALID_OR_MISSING_DP)); 
		
		// Save the "warJar" Element 
		m_dpRootElement = m_dpDocument.getRootElement().getChild("warJar");
		// The plan's root must have a warJar child, or message 46 is thrown.
		if (m_dpRootElement == null)
			throw new AgoDeploymentException(WARResources.getString(WARResources.INVALID_DP));
	}

	/**
	 * This method will remove the deployed JAR directory.
	 */
	private void removeDeployedDir(String dirName)
	{
		if (deployDebug(AgiDeployInfo.VERBOSE_MEDIUM))
			displayMessage(buildMessage(WARResources.STR_FILE_ARG, new StringBuffer(String.valueOf(getJarsPath())).append(dirName).toString()));
		
		AgiDeploymentTarget target = getDeploymentTarget();
		try 
		{
			target.undeploy(new StringBuffer(String.valueOf(getJarsPath())).append(dirName).toString());
		} 
		catch (Exception ex) 
		{
			//
			// Errors removing the directory are ignored.
			//
			if (deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
				ex.printStackTrace();
		}
	}

	/**
	 * This method will remove a deployed JAR file.
	 */
	private void removeDeployedJar(String jarName)
	{
		if(deployDebug(AgiDeployInfo.VERBOSE_MEDIUM))
			displayMessage(buildMessage(WARResources.STR_FILE_ARG, new StringBuffer(String.valueOf(getJarsPath())).append(jarName).toString()));
		
		AgiDeploymentTarget target = getDeploymentTarget();
		try	
		{
			target.undeploy(new StringBuffer(String.valueOf(getJarsPath())).append(jarName).toString());
		}
		catch (Exception ex)
		{
			//
			// Errors removing the file are ignored.
			//
			if (deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
				ex.printStackTrace();
		}
	}
	
	/**
	 * This method removes our deployed object from the deployment target.
	 */
	protected void removeServerDeployedObject()
		throws Exception
	{
		AgiDeploymentTarget target = getDeploymentTarget();
		target.undeploy(getDeployedObjectLocation());
	}

	/**
	 * This method removes the JAR deployment objects named in the
	 * given runtime MetaData.
	 */
	protected void removeServerJars(MetaData meta)
		throws AgoDeploymentException
	{
		if (deployDebug(AgiDeployInfo.VERBOSE_LOW))
			displayMessage(buildMessage(WARResources.STR_REMOVING_SERVER_FILES) );
		
		try
		{
			// Removal works from the names stored in the MetaData, not from current files. Each
			// single removal swallows its own errors, so one failure doesn't stop the rest.
			if (meta != null )
			{
				//
				// Contents JARs first
				//
				String strContentsJar = meta.getStringValue("WarContentsJar", null);
				if(strContentsJar != null)
					removeDeployedJar(strContentsJar);
				
				String strContentsQDJar = meta.getStringValue("WarContentsQDJar", null);
				if(strContentsQDJar != null)
					removeDeployedJar(strContentsQDJar);
								
				//
				// Then the classes JARs
				//
				String strClassesJar = meta.getStringValue("WarClassesJar", null);
				if(strClassesJar != null)
					removeDeployedJar(strClassesJar);
				
				String strClassesQDJar = meta.getStringValue("WarClassesQDJar", null);
				if(strClassesQDJar != null)
					removeDeployedJar(strClassesQDJar);
												
				//
				// Do the WEB-INF/lib JARs, if any. These are deployed as
				// separate files.
				//
				String[] jarNames = meta.getStringArrayValue("WarLibJars");
				if(!Misc.isEmpty(jarNames))
				{
					int count = jarNames.length;
					for (int i=0; i<count; i++)
					{
						String jarFileName = jarNames[i];
						removeDeployedJar(jarFileName);
					}
				}
				
				//
				// For standalone deployments, also remove the folder
				// that holds the WAR's JARs.
				//
				if (standalone())
				{
					if (strContentsJar != null)
					{
						// Example: "shop_WAR/shop-contents.jar" gives the folder "shop_WAR/". This
						// happens only when a contents JAR was recorded.
						int i = strContentsJar.indexOf("/");
						if (i!=-1)
						{
							String strWARClassesJarsFolderName = new StringBuffer(String.valueOf(strContentsJar.substring(0, i))).append("/").toString();
							removeDeployedDir(strWARClassesJarsFolderName);
						}
					}
				}
			}
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
	}

	/**
	 * See the super class documentation.
	 */
	public void resolve(List earEJBRefs, Map roleMap)
		throws AgoDeploymentException
	{
		if (deployDebug(AgiDeployInfo.VERBOSE_HIGH))
			displayMessage( new StringBuffer("Entering resolve in WAR deployer for ").append(getDisplayName()).toString() );
		
		//
		// Resolve each of our EJB references.
		//
		m_ejbRefs = createResolvedEJBRefMap(m_ddRootElement, m_dpRootElement, earEJBRefs);
		
		//
		// Resolve our EJB local references.
		//
		m_ejbLocalRefs = getResolvedEJBLocalRefs(m_ddRootElement, m_dpRootElement, earEJBRefs);

		//
		// Set our role map
		//
		m_earRoleMap = roleMap;
		// m_earRoleMap now refers to the caller's map, so resolveRoles() adds the plan mappings
		// into that same map.
		resolveRoles();
		
		if (deployDebug(AgiDeployInfo.VERBOSE_HIGH))
			displayMessage(new StringBuffer("Finished resolve in WAR deployer for ").append(getDisplayName()).toString());
	}
	
	/**
	 * This is a helper method that is used to resolve our WAR file's 
	 * security roles. It merges the plan's roleMap into the role map
	 * handed to resolve() and warns about missing declarations or mappings.
	 */
	private void resolveRoles()
		throws AgoDeploymentException
	{
		//
		// Get the plan's <roleMap> and the deployment descriptor's
		// <security-role> Elements.
		//
		Element roleMapElement = m_dpRootElement.getChild("roleMap");
		// The global role list is set only when the descriptor declares at least one
		// security-role.
		List securityRoles = JDOMUtil.findChildren(m_ddRootElement, "security-role", false);
		
		//
		// If we have some <security-role> entries, use their
		// role-name entries as our global security role name list.
		//
		if (securityRoles!=null && securityRoles.size()>0)
		{
			// Build our String list of <role-name> entries
			m_globalSecurityRoles = DeployUtil.getElementListChildrenTextAsStringArray(securityRoles, "role-name");
		}
		
		//
		// If we have no security-role defined in the deployment 
		// descriptor, but there are security mappings defined in the 
		// deployment plan or the EAR, then inform the user.
		//
		if((roleMapElement !=null || (m_earRoleMap!=null && m_earRoleMap.size()>0)) && 
			(securityRoles==null || securityRoles.size()==0))
		{
			displayMessage("!!!WARNING!!! There are security mappings defined in the deployment plan and/or the EAR, but there are no security-role Elements declared in the deployment decriptor. Please add the security-role Elements to the deployment descriptor.");
		}
		
		//
		// If we have no security mapping defined for the security roles
		// declared in the deployment descriptor, then inform the user.
		//
		if (roleMapElement==null && 
			(m_earRoleMap==null || (m_earRoleMap!=null && m_earRoleMap.size()==0)) && 
			securityRoles!=null && securityRoles.size()!=0)
		{
			displayMessage("!!!WARNING!!! All security roles declared in the deployment descriptor must be mapped to a user or group name on the server. This mapping should be put in the deployment plan or in the EAR's deployment descriptor.");
		}
		
		//
		// The plan's role to user-or-group name map
		//
		Map roleMap = getRoleMap(roleMapElement);
		
		// After this line the map is never null. Plan mappings then replace EAR mappings that have
		// the same role name.
		if(m_earRoleMap == null)
			m_earRoleMap = new HashMap();
		
		//
		// Add our role mappings
		//
		if(roleMap != null)
			m_earRoleMap.putAll(roleMap);
			
		if (m_earRoleMap.size() == 0)
		{
			return;
		}
		else if (deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
			displayMessage(new StringBuffer("The final list of role to user-or-group name mappings is ").append(m_earRoleMap).toString());
	}

	/**
	 * This is a helper method to handle retrieving our runtime MetaData
	 * object from the server, if possible.
	 */
	protected MetaData retrieveMetaData()
		throws Exception
	{
		try 
		{
			//
			// Retrieve our metadata from the server.
			//
			AgiDeploymentTarget target = getDeploymentTarget();
			// Any failure, including a missing object, gives null instead of an exception.
			return (MetaData)target.getDeployedObject(getDeployedObjectLocation());
		}
		catch(Exception e)
		{
			if (deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
				e.printStackTrace();
			return null;
		}
	}

	/**
	 * This deployer does not use the given class loader.
	 */
	public void setClassLoader(ClassLoader cl)
	{
	}
	
	/**
	 * This is how our EAR deployer sets the common classpath; this 
	 * WAR's compile classpath is appended to it.
	 */
	public void setClasspath(String classpath)
	{                         
		if (deployDebug(AgiDeployInfo.VERBOSE_HIGH))
			displayMessage(new StringBuffer("EAR classpath handed to ").append(getDisplayName()).append(" deployer is: ").append(classpath).toString());
		
		// Add our WAR's compile classpath to the one we are given
		classpath = new StringBuffer(String.valueOf(classpath)).append(File.pathSeparator).append(getCompileClasspath(false, true, true)).toString();
		
		// The combined classpath is used as is in codegen(), for both the JSP compile and the EJB
		// search. compile() appends only the system classpath to it.
		m_earClasspath = classpath;
	}
	
	/**
	 * This method returns a description of the archive being deployed.
	 */
	public String toString()
	{
		URL archiveURL = null;

		try
		{
			archiveURL = getArchiveURL();
		}
		catch (Exception ex)
		{
		}

		if (archiveURL == null)
			return getClass().getName() + ": Deploying unknown archive";

		return "AgoWARDeployer: Deploying " + archiveURL;
	}
	
	/**
	 * Undeploying is not supported by this deployer.
	 */
	public void undeploy()
		throws AgoDeploymentException
	{
		// Undeployment through this deployer always fails.
		throw new IllegalStateException();
	}
	
	/**
	 * This is a method to upload our WEB-INF/lib jars.
	 */
	private void uploadLibJars()
		throws AgoDeploymentException
	{
		List webinfLibJarFiles = getWebinfLibJarFiles();
		
		// Get our JAR names now
		List webinfLibJarNames = getWebinfLibJarNames();
		// Names and files are matched by index. Both lists come from separate scans of
		// WEB-INF/lib, so those scans must list the files in the same order.
		if(webinfLibJarNames == null || webinfLibJarNames.size() == 0)
			return;
		
		//
		// Send each JAR to the deployment target.
		//
		String libJar;
		File libJarFile;
		File webinfDir = new File(getExplodedDir(), "/WEB-INF/lib");
		AgiDeploymentTarget target = getDeployInfo().getDeploymentTarget();
		int count = webinfLibJarNames.size();
		for (int i=0; i<count; i++)
		{
			libJar = (String)webinfLibJarNames.get(i);
			libJarFile = (File)webinfLibJarFiles.get(i);
			
			try 
			{
				InputStream inputStream = new FileInputStream(libJarFile);
				// The remote name matches the WarLibJars entries, which lets removeServerJars()
				// find the JAR again.
				target.deploy(new StringBuffer(String.valueOf(getJarsPath())).append(getLibJarName(libJar, "/")).toString(), inputStream, "application/x-jar-file");
				
				if (deployDebug(AgiDeployInfo.VERBOSE_MEDIUM))
					displayMessage(new StringBuffer("  ").append(libJar).toString());
			} 
			catch (Exception ex) 
			{
				throw new AgoDeploymentException(ex);
			}
		}
	} 
	
	/**
	 * This method will upload the deployment object to the server.  
	 */
	private void uploadServerDeployedObject()
		throws AgoDeploymentException
	{
		// Display our meta data 
		if (deployDebug(AgiDeployInfo.VERBOSE_HIGH))
		{
			displayMessage("----- Completed Runtime MetaData -----");
			m_runtimeMeta.DEBUGDump();
			displayMessage("--------------------------------------");
		}
		
		// Location of our deployment object
		String location = new StringBuffer(String.valueOf(getJarObjectsPath())).append(getParentString("/")).append(getArchiveName()).toString();
		
		// The location is built the same way as getDeployedObjectLocation(). Removal and retrieval
		// use that method, so both must stay identical.
		try
		{
			//
			// Deploy our deployment metadata 
			//
			AgiDeploymentTarget target = getDeployInfo().getDeploymentTarget();
			target.deploy(location, m_runtimeMeta, getMimeType(WAR_RESOURCE_TYPE));
		}
		catch(AgoDeploymentException ex)
		{
			throw ex;
		}
		catch (Exception ex) 
		{
			// Wrap our exception
			throw new AgoDeploymentException(ex);
		}
	}
	
	/**
	 * This method will upload the contents JAR and the classes JAR,
	 * if they were built.
	 */
	private void uploadServerJars() 
		throws AgoDeploymentException
	{
		// The local files are found with File.separator and the target paths with '/'. Both refer
		// to the JARs that buildServerJars() recorded.
		AgiDeploymentTarget target = getDeployInfo().getDeploymentTarget();
		FileInputStream inputStream = null;

		File jarsDir = getJarsDir();
		try
		{
			//
			// Let's start with the contents JAR
			//
			if (m_contentsJarName != null)
			{
				inputStream = new FileInputStream(new File(jarsDir, getContentsJarName(File.separator)));
				target.deploy(new StringBuffer(String.valueOf(getJarsPath())).append(getContentsJarName("/")).toString(), inputStream, "application/x-jar-file");
				
				if (deployDebug(AgiDeployInfo.VERBOSE_MEDIUM))
					displayMessage(new StringBuffer("  ").append(getContentsJarName(File.separator)).toString());
			}
			
			//
			// And now the WEB-INF/classes JAR
			//
			if (m_classesJarName != null)
			{
				inputStream = new FileInputStream(new File(jarsDir, getClassesJarName(File.separator)));
				target.deploy(new StringBuffer(String.valueOf(getJarsPath())).append(getClassesJarName("/")).toString(), inputStream, "application/x-jar-file");
				
				if (deployDebug(AgiDeployInfo.VERBOSE_MEDIUM))
					displayMessage(new StringBuffer("  ").append(getClassesJarName(File.separator)).toString());
			}
		}
		catch(FileNotFoundException ex)
		{
			throw new AgoDeploymentException(ex);
		}
	}

	/**
	 * See the super class documentation.
	 */
	public void validate()
		throws AgoDeploymentException
	{
		if (deployDebug(AgiDeployInfo.VERBOSE_HIGH)) 
			displayMessage( new StringBuffer("Entering validate in WAR deployer for ").append(getDisplayName()).toString() );
		
		if (deployDebug(AgiDeployInfo.VERBOSE_HIGH)) 
			displayMessage( new StringBuffer("Finished validate in WAR deployer for ") .append(getDisplayName()).toString() );
	}
		
	private void writeErrorToBuf(AgoCompilerError error, String javaSrcName, StringBuffer buf)
	{
		buf.append("Error: ");
		buf.append(javaSrcName);
		buf.append("(");
		buf.append(error.m_line);
		buf.append("): ");
		buf.append(error.m_errorMessage);
		buf.append("\n");
	}
}
