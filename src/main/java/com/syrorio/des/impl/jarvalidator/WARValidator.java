/*
 * Walks the WEB-INF/web.xml deployment descriptor inside a web archive and reports entries that
 * fail simple checks. validate opens the archive, getWebXML parses the descriptor into a MetaData
 * tree, and checkWebXMLContents moves a cursor over the web-app element's children through a fixed
 * chain of process methods. Each method consumes the siblings it recognises and returns the first
 * one it does not, so the chain depends on the descriptor's element order. An element out of place
 * is passed over by its own step and leaves the cursor stuck on it, so no later sibling is
 * examined. Problems go to the inherited error manager or to standard output, and none of them
 * ends the walk.
 */
package com.syrorio.des.impl.jarvalidator;

import com.syrorio.des.impl.dom.XMLToMetaDataParser;
import com.syrorio.rt.util.AgConvert;
import com.syrorio.rt.util.AgiMessageDisplay;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.StringMisc;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Vector;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * Relies on inherited members (m_errMgr, the ED_LEVEL severities, matchNode, skipNodesByName,
 * getNodeValue, getNodeValueString, checkForPositiveInteger) for reporting and for moving across
 * MetaData siblings.
 */
public class WARValidator extends ArchiveValidator {

	private static final String ELT_ICON = "icon";
	private static final String ELT_SMALL_ICON = "small-icon";
	private static final String ELT_LARGE_ICON = "large-icon";
	private static final String ELT_DISPLAY_NAME = "display-name";
	private static final String ELT_DESCRIPTION = "description";
	private static final String ELT_DISTRIBUTABLE = "distributable";

	private static final String ELT_CONTEXT_PARAM = "context-param";
	private static final String ELT_PARAM_NAME = "param-name";
	private static final String ELT_PARAM_VALUE = "param-value";

	private static final String ELT_SERVLET = "servlet";
	private static final String ELT_SERVLET_NAME = "servlet-name";
	private static final String ELT_SERVLET_CLASS = "servlet-class";
	private static final String ELT_JSP_FILE = "jsp-file";
	private static final String ELT_INIT_PARAM = "init-param";
	private static final String ELT_LOAD_ON_STARTUP = "load-on-startup";
	private static final String ELT_SERVLET_MAPPING = "servlet-mapping";
	private static final String ELT_URL_PATTERN = "url-pattern";
	private static final String ELT_SESSION_CONFIG = "session-config";

	private static final String ELT_MIME_MAPPING = "mime-mapping";
	private static final String ELT_EXTENSION = "extension";
	private static final String ELT_MIME_TYPE = "mime-type";

	private static final String ELT_WELCOME_FILE_LIST = "welcome-file-list";
	private static final String ELT_WELCOME_FILE = "welcome-file";

	private static final String ELT_TAGLIB = "taglib";
	private static final String ELT_TAGLIB_URI = "taglib-uri";
	private static final String ELT_TAGLIB_LOCATION = "taglib-location ";

	private static final String ELT_ERROR_PAGE = "error-page";
	private static final String ELT_ERROR_CODE = "error-code";
	private static final String ELT_EXCEPTION_TYPE = "exception-type";
	private static final String ELT_LOCATION = "location";

	private static final String ELT_RESOURCE_REF = "resource-ref";
	private static final String ELT_RES_REF_NAME = "res-ref-name";
	private static final String ELT_RES_TYPE = "res-type";
	private static final String ELT_RES_AUTH = "res-auth";

	private static final String ELT_SECURITY_CONSTRAINT= "security-constraint";
	private static final String ELT_WEB_RESOURCE_COLLECTION = "web-resource-collection";
	private static final String ELT_WEB_RESOURCE_NAME = "web-resource-name";
	private static final String ELT_HTTP_METHOD = "http-method";
	private static final String ELT_USER_DATA_CONSTRAINT = "user-data-constraint";
	private static final String ELT_TRANSPORT_GUARANTEE = "transport-guarantee";
	private static final String ELT_AUTH_CONSTRAINT = "auth-constraint";   

	private static final String ELT_ROLE_NAME = "role-name";

	private static final String ELT_LOGIN_CONFIG = "login-config";
	private static final String ELT_REALM_NAME = "realm-name";
	private static final String ELT_FORM_LOGIN_CONFIG = "form-login-config";
	private static final String ELT_FORM_LOGIN_PAGE = "form-login-page";   

	private static final String ELT_FORM_ERROR_PAGE = "form-error-page";
	private static final String ELT_AUTH_METHOD = "auth-method";

	private static final String ELT_SECURITY_ROLE = "security-role";

	private static final String ELT_SECURITY_ROLE_REF = "security-role-ref";
	private static final String ELT_ROLE_LINK = "role-link";    

	private static final String ELT_ENV_ENTRY = "env-entry";
	private static final String ELT_ENV_ENTRY_NAME = "env-entry-name";
	private static final String ELT_ENV_ENTRY_VALUE = "env-entry-value";
	private static final String ELT_ENV_ENTRY_TYPE = "env-entry-type";

	private static final String ELT_EJB_REF = "ejb-ref";
	private static final String ELT_EJB_REF_NAME = "ejb-ref-name";
	private static final String ELT_EJB_REF_TYPE = "ejb-ref-type";
	private static final String ELT_HOME = "home";
	private static final String ELT_REMOTE = "remote";
	private static final String ELT_EJB_LINK = "ejb-link";

	/**
	 * Accepted res-auth values; processResourceRefNodes compares them with equalsIgnoreCase, so
	 * Container or servlet also pass.
	 */
	private static final String RES_AUTH_CONTAINER = "CONTAINER";
	private static final String RES_AUTH_SERVLET = "SERVLET";

	/**
	 * Accepted transport-guarantee values, compared with equals, so case must match exactly.
	 */
	private static final String TRANSPORT_GUARANTEE_NONE = "NONE";
	private static final String TRANSPORT_GUARANTEE_INTEGRAL = "INTEGRAL";
	private static final String TRANSPORT_GUARANTEE_CONFIDENTIAL = "CONFIDENTIAL";

	private static final String AUTH_METHOD_BASIC = "BASIC";
	private static final String AUTH_METHOD_DIGEST = "DIGEST";
	private static final String AUTH_METHOD_FORM = "FORM";
	private static final String AUTH_METHOD_CLIENT_CERT = "CLIENT-CERT";

	/**
	 * Accepted auth-method values, compared case-sensitively in processLoginConfigNode.
	 */
	private static final String[] AUTH_METHODS_LIST = new String[] {
		AUTH_METHOD_BASIC,
		AUTH_METHOD_DIGEST,
		AUTH_METHOD_FORM,
		AUTH_METHOD_CLIENT_CERT
	};

	/**
	 * Loop bound for AUTH_METHODS_LIST and must equal its length: a larger value indexes past the
	 * array end, and a smaller one leaves the trailing methods unchecked.
	 */
	private static final int AUTH_METHODS_COUNT = 4;

	private static final String[] ENV_ENTRY_TYPES_LIST = new String[] {
		"java.lang.Boolean",
		"java.lang.String",
		"java.lang.Integer",
		"java.lang.Double",
		"java.lang.Float"
	};

	/**
	 * Loop bound for ENV_ENTRY_TYPES_LIST, kept equal to its length for the same reason as
	 * AUTH_METHODS_COUNT.
	 */
	private static final int ENV_ENTRY_TYPES_COUNT = 5;

	/**
	 * The trailing slash is part of the lookup: checkWEBINF finds only an explicit directory entry
	 * with exactly this name.
	 */
	private static final String WEBINFNAME = "WEB-INF/";
	private static final String WEBXMLNAME = "WEB-INF/web.xml";

	/**
	 * Both names are the same string; the two findChild calls in checkWebXMLContents tell the
	 * DOCTYPE node from the element by the AgDomType filter.
	 */
	private static final String WAR_DOCTYPE_NODE_NAME = "web-app";
	private static final String WEB_APP_NODE_NAME = "web-app";

	/**
	 * Equals the DOM node type code for a document type declaration, matched against the AgDomType
	 * attribute to pick out the DOCTYPE node.
	 */
	private static final Integer DOCUMENT_TYPE_NODE = new Integer(10);

	public WARValidator(AgiMessageDisplay disp) {
		super(disp);
	}

	/**
	 * Returns false without reading the name; processServletClassNode discards the result.
	 */
	private boolean checkClassInWAR(String className) {

		boolean status = false;

		return status;
	}

	/**
	 * Returns false for every name, so the callers that print on failure (error-page location,
	 * welcome files, form error page) print their message each time they reach that element.
	 */
	private boolean checkFileInWAR(String fileName) {
		boolean status = false;

		return status;
	}

	/**
	 * Accepts any page, so the form login page check never prints.
	 */
	private boolean checkFormLoginPage(String flp) {
		boolean status = true;

		return status;
	}

	private boolean checkHTMLFileInWAR(String fileName) {
		boolean status = checkFileInWAR(fileName);

		return status;
	}

	/**
	 * Fails only when AgConvert.toInteger gives null; any value it converts passes, whatever its
	 * numeric range.
	 */
	private boolean checkHTTPErrorCode(Object obj) {
		boolean status = true;

		Integer i = AgConvert.toInteger(obj);
		if (i == null) {
			return false;
		}

		return status;
	}

	/**
	 * Accepts every method; checkJNDIName, checkJavaClass and checkUrlPattern below likewise
	 * return true without reading their argument.
	 */
	private boolean checkHTTPMethod(String meth) {
		boolean status = true;

		return status;
	}

	private boolean checkJNDIName(String jndiName) {
		boolean status = true;

		return status;
	}

	private boolean checkJavaClass(String javaClass) {
		boolean status = true;

		return status;
	}

	/**
	 * Delegates to checkJavaClass, so it gives the same answer.
	 */
	private boolean checkJavaException(String javaExceptionClass) {
		boolean status = checkJavaClass(javaExceptionClass);

		return status;
	}

	/**
	 * Returns false for every type, so processMimeMappingNodes prints its undefined-type message
	 * for each mapping.
	 */
	private boolean checkMimeTypeDef(String mimeType) {
		boolean status = false;

		return status;
	}

	private boolean checkUrlPattern(String urlp) {
		boolean status = true;

		return status;
	}

	/**
	 * Not called from validate; true only when the archive holds a WEB-INF/ directory entry, while
	 * files under that prefix alone make getEntry return null.
	 */
	boolean checkWEBINF(JarFile jfWar) {

		ZipEntry zeWEBINF = jfWar.getEntry(WEBINFNAME);

		return (zeWEBINF != null);
	}

	/**
	 * Returns false only when no DOCTYPE node is found; otherwise it runs the whole chain and
	 * returns true whatever the steps reported.
	 */
	boolean checkWebXMLContents(MetaData mdWebXML) {

		// Looks for a web-app child whose AgDomType attribute is the document type code, that is
		// the DOCTYPE declaration rather than the element.
		MetaData mdDocTypeNode = mdWebXML.findChild(WAR_DOCTYPE_NODE_NAME, "AgDomType",
				DOCUMENT_TYPE_NODE);

		if(mdDocTypeNode == null) {
			// Without a DOCTYPE the descriptor is not walked at all.
			return false; // what kind of file is this?
		}

		mdDocTypeNode.DEBUGDump();

		// Get the web-app node
		MetaData mdWebAppNode = mdWebXML.findChild(WEB_APP_NODE_NAME, null,
				null);

		// The cursor starts at the first child of web-app and is handed from step to step.
		MetaData mdChild = mdWebAppNode.getFirstChild();

		// Icon
		mdChild = processIconNode(mdChild);

		// Display Name
		mdChild = skipNodesByName(mdChild, ELT_DISPLAY_NAME);

		// Description
		mdChild = skipNodesByName(mdChild, ELT_DESCRIPTION);

		// Distributable
		mdChild = skipNodesByName(mdChild, ELT_DISTRIBUTABLE);

		// Context Param
		mdChild = skipNodesByName(mdChild, ELT_CONTEXT_PARAM);

		// servlet
		mdChild = processServletNodes(mdChild);

		// Servlet Mapping
		mdChild = processServletMappingNodes(mdChild);

		// Session Config
		mdChild = processSessionConfigNode(mdChild);

		// Mime Mapping
		mdChild = processMimeMappingNodes(mdChild);

		// Welcome File List
		mdChild = processWelcomeFileListNode(mdChild);

		// Error Pages
		mdChild = processErrorPageNodes(mdChild);

		// Taglibs
		mdChild = processTaglibNodes(mdChild);

		// Resource Refs
		mdChild = processResourceRefNodes(mdChild);

		// Security Constraint
		mdChild = processSecurityConstraintNodes(mdChild);

		// Login Config
		mdChild = processLoginConfigNode(mdChild);

		// Security Role
		mdChild = processSecurityRoleNodes(mdChild);

		// Environment Entries
		mdChild = processEnvEntryNodes(mdChild);

		// EJB References
		mdChild = processEjbRefNodes(mdChild);

		// OK, all should be processed.
		return true;
	}

	/**
	 * Returns null when the entry is missing, the stream is null, or parsing fails, and validate
	 * then skips the content checks.
	 */
	MetaData getWebXML(JarFile jfWar) {

		MetaData mdWebXML = null;
		ZipEntry zeWebXML = null;
		InputStream is = null;

		try{
			zeWebXML = jfWar.getEntry(WEBXMLNAME);
			if (zeWebXML != null) {
				is = jfWar.getInputStream(zeWebXML);
				if (is != null) {
					try {
						mdWebXML = XMLToMetaDataParser.parse(is);
					}
					catch (Exception e) {
						// A parse failure is reported at catastrophic level and leaves mdWebXML
						// null.
						m_errMgr.err(ED_LEVEL_CATASTROPHIC, 376, e, null, null, null);

					}
				}
			}
		}
		catch (IOException ioe) {
			// Reached when getInputStream fails; reported at fatal level, and the method still
			// returns null.
			m_errMgr.err(ED_LEVEL_FATAL, 375, ioe, null, null, null);
		}
		finally {
			// Closing in finally releases the stream whether parsing succeeded or threw.
			if (is != null) {
				try {
					is.close();
				}
				catch (IOException ioe) {
					// nothing more to do
				}
			}
		}

		return mdWebXML;
	}

	/**
	 * Reads each ejb-ref by position rather than by name: after descriptions, the first three
	 * children are taken as ejb-ref-name, ejb-ref-type and home, while remote and ejb-link are
	 * never read.
	 */
	private MetaData processEjbRefNodes(MetaData mdNode) {

		while(matchNode(mdNode, ELT_EJB_REF)) {

			MetaData mdChild = mdNode.getFirstChild();

			mdChild = skipNodesByName(mdChild, ELT_DESCRIPTION);

			// The first child after the descriptions is checked as the JNDI name, whatever element
			// it is.
			if (!checkJNDIName(getNodeValueString(mdChild))) {
				System.out.println("WAR Validator: bad jndi name");
			}
			mdChild = mdChild.getNextMetaData();

			// The second and third children are both checked as class names: the ejb-ref-type
			// value, then home.
			if (!checkJavaClass(getNodeValueString(mdChild))) {
				System.out.println("bad java class name ");
			}
			mdChild = mdChild.getNextMetaData();

			if (!checkJavaClass(getNodeValueString(mdChild))) {
				System.out.println("bad java class name ");
			}
			// Advances the outer cursor only, so a run of ejb-ref siblings is processed one by
			// one.
			mdNode = mdNode.getNextMetaData();
		}

		return mdNode;
	}


	/**
	 * Checks only env-entry-type against ENV_ENTRY_TYPES_LIST; name and value are passed over.
	 */
	private MetaData processEnvEntryNodes(MetaData mdNode) {

		while(matchNode(mdNode, ELT_ENV_ENTRY)) {

			MetaData mdChild = mdNode.getFirstChild();

			// Scans forward from the first child, past description, name and value, until it
			// reaches the env-entry-type element.
			while (!matchNode(mdChild, ELT_ENV_ENTRY_TYPE)) {
				mdChild = mdChild.getNextMetaData();
			}

			if (matchNode(mdChild, ELT_ENV_ENTRY_TYPE)) {
				String envEntryType = getNodeValueString(mdChild);

				boolean bFound = false;

				// check the env-entry-type
				for (int i = 0;
				!bFound && i < ENV_ENTRY_TYPES_COUNT;
				bFound = ENV_ENTRY_TYPES_LIST[i].equals(envEntryType), i++) {
					; // empty statement
				}

				if (!bFound) {
					System.out.println("WAR Validator bad env-entry-type");
				}
			}

			mdNode = mdNode.getNextMetaData();
		}


		return mdNode;
	}

	/**
	 * Each error-page starts with either error-code or exception-type, followed by location.
	 */
	private MetaData processErrorPageNodes(MetaData mdNode) {
		while(matchNode(mdNode, ELT_ERROR_PAGE)) {

			MetaData mdChild = mdNode.getFirstChild();

			if (matchNode(mdChild, ELT_ERROR_CODE)) {
				if (!checkHTTPErrorCode(getNodeValue(mdChild))) {
					System.out.println("WARValidator: bad HTTP error code");
				}
			}
			else if (matchNode(mdChild, ELT_EXCEPTION_TYPE)) {
				if (!checkJavaException(getNodeValueString(mdChild))) {
					System.out.println("WARValidator: bad exception class");
				}
			}

			// The second child is taken as the location, whichever of the two came first.
			mdChild = mdChild.getNextMetaData();

			if (!checkFileInWAR(getNodeValueString(mdChild))) {
				System.out.println("WARValidator: bad location");
			}
			mdNode = mdNode.getNextMetaData();
		}

		return mdNode;
	}

	/**
	 * Checks the optional small-icon then large-icon, in that order, ignoring the file check
	 * results, and returns the sibling after icon.
	 */
	private MetaData processIconNode(MetaData mdNode) {
		if ((mdNode != null) && mdNode.getType().equals(ELT_ICON)) {

			MetaData mdChild = mdNode.getFirstChild();

			if (matchNode(mdChild, ELT_SMALL_ICON)) {
				checkFileInWAR(getNodeValueString(mdChild));
				mdChild = mdChild.getNextMetaData();
			}

			if (matchNode(mdChild, ELT_LARGE_ICON)) {
				checkFileInWAR(getNodeValueString(mdChild));
			}

			return mdNode.getNextMetaData();
		}
		else {
			return mdNode;
		}
	}

	/**
	 * Optional step: when the node is not jsp-file the same node is returned, so the servlet chain
	 * continues from it.
	 */
	private MetaData processJspFileNode(MetaData mdNode) {
		if ((mdNode != null) && mdNode.getType().equals(ELT_JSP_FILE)) {
			checkFileInWAR(getNodeValueString(mdNode));
			return mdNode.getNextMetaData();
		}
		else {
			return mdNode;
		}
	}

	/**
	 * A load-on-startup value that is not a positive integer is reported as a warning, and the
	 * element is consumed either way.
	 */
	private MetaData processLoadOnStartupNode(MetaData mdNode) {
		if (matchNode(mdNode, ELT_LOAD_ON_STARTUP)) {
			if (!checkForPositiveInteger(getNodeValue(mdNode))) {
				m_errMgr.err(ED_LEVEL_WARNING, 378, null, null);
			}
			mdNode = mdNode.getNextMetaData();
		}
		return mdNode;
	}

	/**
	 * Reads the optional auth-method, realm-name and form-login-config children in that order,
	 * each consumed only when present at that place.
	 */
	private MetaData processLoginConfigNode(MetaData mdNode) {

		if (matchNode(mdNode, ELT_LOGIN_CONFIG)) {

			MetaData mdChild = mdNode.getFirstChild();

			if (matchNode(mdChild, ELT_AUTH_METHOD)) {

				String authMethod = getNodeValueString(mdChild);

				boolean bFound = false;

				// Exact match: FORM passes, while Form or basic run all four comparisons and are
				// reported.
				for (int i = 0;
				!bFound && i < AUTH_METHODS_COUNT;
				bFound = AUTH_METHODS_LIST[i].equals(authMethod), i++) {
					; // empty statement
				}

				if (!bFound) {
					System.out.println("WARValidator: bad auth-method in login-config: "
							+ authMethod);
				}

				mdChild = mdChild.getNextMetaData();
			}

			if (matchNode(mdChild, ELT_REALM_NAME)) {
				mdChild = mdChild.getNextMetaData();
			}

			if (matchNode(mdChild, ELT_FORM_LOGIN_CONFIG)) {

				// The first grandchild is taken as the login page and the next as the error page,
				// by position.
				MetaData mdGrandchild = mdChild.getFirstChild();

				if (!checkFormLoginPage(getNodeValueString(mdGrandchild))) {
					System.out.println("bad form login page");
				}

				mdGrandchild = mdGrandchild.getNextMetaData();

				if (!checkHTMLFileInWAR(getNodeValueString(mdGrandchild))) {
					System.out.println("bad form error page");
				}

			}

			mdNode = mdNode.getNextMetaData();
		}

		return mdNode;
	}

	/**
	 * The first child is the extension and must have a value; the second is the mime type.
	 */
	private MetaData processMimeMappingNodes(MetaData mdNode) {

		while(matchNode(mdNode, ELT_MIME_MAPPING)) {

			MetaData mdChild = mdNode.getFirstChild();

			if (getNodeValueString(mdChild) == null) {
				System.out.println("WARValidator: got a null mime-mapping extension");
			}
			mdChild = mdChild.getNextMetaData();

			if (!checkMimeTypeDef(getNodeValueString(mdChild))) {
				System.out.println("WARValidator: got an undefined mime type");
			}
			mdNode = mdNode.getNextMetaData();
		}

		return mdNode;
	}

	/**
	 * Expects optional description, then res-ref-name, res-type and res-auth.
	 */
	private MetaData processResourceRefNodes(MetaData mdNode) {

		while (matchNode(mdNode, ELT_RESOURCE_REF)) {

			MetaData mdChild = mdNode.getFirstChild();

			if (matchNode(mdChild, ELT_DESCRIPTION)) {
				mdChild = mdChild.getNextMetaData();
			}

			// Steps over res-ref-name, whose value is not checked.
			mdChild = mdChild.getNextMetaData();
			if (!checkJavaClass(getNodeValueString(mdChild))) {
				System.out.println("WARValidator: bad java class in res-type");
			}

			mdChild = mdChild.getNextMetaData();

			String resAuth = getNodeValueString(mdChild);

			// A null res-auth fails both comparisons and is reported.
			if (  !(RES_AUTH_CONTAINER.equalsIgnoreCase(resAuth)) &&
					!(RES_AUTH_SERVLET.equalsIgnoreCase(resAuth)) ) {
				System.out.println("WARValidator: bad RES_AUTH type");
			}

			mdNode = mdNode.getNextMetaData();
		}

		return mdNode;
	}

	/**
	 * Reports each empty role-name and returns the first following sibling that is not a
	 * role-name, which callers use to find what follows the names.
	 */
	private MetaData processRoleNameNodes(MetaData mdNode) {
		while (matchNode(mdNode, ELT_ROLE_NAME)) {
			if (StringMisc.isEmpty(getNodeValueString(mdNode))) {
				System.out.println("WARValidator: Role Name is not a non-empty String");
			}
			mdNode = mdNode.getNextMetaData();
		}
		return mdNode;
	}

	/**
	 * Each constraint is read as web-resource-collection run, then optional auth-constraint, then
	 * optional user-data-constraint.
	 */
	private MetaData processSecurityConstraintNodes(MetaData mdNode) {
		while (matchNode(mdNode, ELT_SECURITY_CONSTRAINT)) {

			MetaData mdChild = mdNode.getFirstChild();

			// Process the relevant Web Resource Collections
			mdChild = processWebResourceCollectionNodes(mdChild);

			// Process the Auth Constraint
			if (matchNode(mdChild, ELT_AUTH_CONSTRAINT)) {

				MetaData mdGrandchild = mdChild.getFirstChild();

				mdGrandchild = skipNodesByName(mdGrandchild, ELT_DESCRIPTION);

				// The returned cursor is unused because role-name elements end the
				// auth-constraint.
				processRoleNameNodes(mdGrandchild);

				mdChild = mdChild.getNextMetaData();
			}

			// Process the User Data Constraint
			if (matchNode(mdChild, ELT_USER_DATA_CONSTRAINT)) {
				MetaData mdGrandchild = mdChild.getFirstChild();
				mdGrandchild = skipNodesByName(mdGrandchild, ELT_DESCRIPTION);

				// The first non-description child is read as the transport guarantee; a missing
				// one gives null and is reported.
				String guar = getNodeValueString(mdGrandchild);

				if (  !(TRANSPORT_GUARANTEE_NONE.equals(guar))         &&
						!(TRANSPORT_GUARANTEE_INTEGRAL.equals(guar))     &&
						!(TRANSPORT_GUARANTEE_CONFIDENTIAL.equals(guar))   ) {

					System.out.println("WARValidator: bad transport guarantee");
				}
			}
			mdNode = mdNode.getNextMetaData();
		}
		return mdNode;
	}

	/**
	 * Only the role-name values inside each security-role are checked, for emptiness.
	 */
	private MetaData processSecurityRoleNodes(MetaData mdNode) {
		while (matchNode(mdNode, ELT_SECURITY_ROLE)) {
			MetaData mdChild = mdNode.getFirstChild();
			mdChild = skipNodesByName(mdChild, ELT_DESCRIPTION);

			processRoleNameNodes(mdChild);

			mdNode = mdNode.getNextMetaData();
		}
		return mdNode;
	}

	/**
	 * After descriptions and role names, the next child is read as role-link; non-empty links are
	 * collected in roleLinks, which is dropped when the method returns.
	 */
	private MetaData processSecurityRoleRefNodes(MetaData mdNode) {

		String szRoleLink = null;
		ArrayList<String> roleLinks = new ArrayList<String>();

		while (matchNode(mdNode, ELT_SECURITY_ROLE_REF)) {

			MetaData mdChild = mdNode.getFirstChild();

			mdChild = skipNodesByName(mdChild, ELT_DESCRIPTION);

			mdChild = processRoleNameNodes(mdChild);

			// the node after the role names is the role-link
			szRoleLink = getNodeValueString(mdChild);

			if (StringMisc.isEmpty(szRoleLink)) {
				System.out.println("WARValidator: empty Role Link");
			}
			else {
				roleLinks.add(szRoleLink); // add the role link;
			}

			mdNode = mdNode.getNextMetaData();
		}

		return mdNode;
	}

	private MetaData processServletClassNode(MetaData mdNode) {

		if ((mdNode != null) && mdNode.getType().equals(ELT_SERVLET_CLASS)) {

			checkClassInWAR(getNodeValueString(mdNode));

			return mdNode.getNextMetaData();
		}
		else {
			return mdNode;
		}
	}

	/**
	 * Skips servlet-name by position and checks only the url-pattern that follows.
	 */
	private MetaData processServletMappingNodes(MetaData mdNode) {
		MetaData mdChild = null;
		while(matchNode(mdNode, ELT_SERVLET_MAPPING)) {

			mdChild = mdNode.getFirstChild();
			// skip servlet-name
			mdChild = mdChild.getNextMetaData();

			if (!checkUrlPattern(getNodeValueString(mdChild))) {
				System.out.println("WARValidator: bad url pattern");
			}
			mdNode = mdNode.getNextMetaData();
		}
		return mdNode;
	}

	/**
	 * Follows the servlet element order: icon, servlet-name, display-name, description,
	 * servlet-class or jsp-file, init-param, load-on-startup, security-role-ref; a child out of
	 * this order stops the later steps from matching.
	 */
	private void processServletNode(MetaData mdServletNode) {

		MetaData mdChild = mdServletNode.getFirstChild();

		// Icon
		mdChild = processIconNode(mdChild);

		// Servlet Name
		mdChild = skipNodesByName(mdChild, ELT_SERVLET_NAME);

		// Display Name
		mdChild = skipNodesByName(mdChild, ELT_DISPLAY_NAME);

		// Description
		mdChild = skipNodesByName(mdChild, ELT_DESCRIPTION);

		// Servlet Class
		mdChild = processServletClassNode(mdChild);

		// JSP File
		mdChild = processJspFileNode(mdChild);

		// init param
		mdChild = skipNodesByName(mdChild, ELT_INIT_PARAM);

		// load on startup
		mdChild = processLoadOnStartupNode(mdChild);

		// Security Role Reference
		mdChild = processSecurityRoleRefNodes(mdChild);

	}

	/**
	 * Tests the type directly instead of using matchNode; each servlet is walked by
	 * processServletNode and its returned cursor is not needed.
	 */
	private MetaData processServletNodes(MetaData mdNode) {

		while((mdNode != null) && mdNode.getType().equals(ELT_SERVLET)) {
			processServletNode(mdNode);
			mdNode = mdNode.getNextMetaData();
		}

		return mdNode;
	}

	/**
	 * The first child is taken as the session timeout; an empty session-config is accepted.
	 */
	private MetaData processSessionConfigNode(MetaData mdNode) {
		if (matchNode(mdNode, ELT_SESSION_CONFIG)) {

			MetaData mdChild = mdNode.getFirstChild();

			if (mdChild != null && !checkForPositiveInteger(getNodeValue(mdChild))) {
				System.out.println("WARValidator: got a poor session timeout");
			}
			mdNode = mdNode.getNextMetaData();
		}

		return mdNode;
	}

	/**
	 * Consumes taglib elements without examining their contents.
	 */
	private MetaData processTaglibNodes(MetaData mdNode) {

		while (matchNode(mdNode, ELT_TAGLIB)) {

			mdNode = mdNode.getNextMetaData();
		}
		return mdNode;
	}

	/**
	 * Per collection: web-resource-name is skipped by position, then descriptions, then a run of
	 * url-pattern and a run of http-method; the return points at the auth-constraint if there is
	 * one.
	 */
	private MetaData processWebResourceCollectionNodes(MetaData mdNode) {

		while (matchNode(mdNode, ELT_WEB_RESOURCE_COLLECTION)) {

			MetaData mdChild = mdNode.getFirstChild();

			mdChild = mdChild.getNextMetaData(); // skip web-resource-name

			mdChild = skipNodesByName(mdChild, ELT_DESCRIPTION);

			while (matchNode(mdChild, ELT_URL_PATTERN)) {

				if (!checkUrlPattern(getNodeValueString(mdChild))) {

					System.out.println(
							"WARValidator: bad url pattern in security constraint"
					);

				}
				mdChild = mdChild.getNextMetaData();
			}

			while (matchNode(mdChild, ELT_HTTP_METHOD)) {
				if (!checkHTTPMethod(getNodeValueString(mdChild))) {
					System.out.println(
							"WARValidator: bad HTTP method in security constraint"
					);

				}
				mdChild = mdChild.getNextMetaData();
			}

			mdNode = mdNode.getNextMetaData();
		}

		// done with the Web Resource Collection

		return mdNode;
	}

	/**
	 * Every child of welcome-file-list is checked, whatever its element name.
	 */
	private MetaData processWelcomeFileListNode(MetaData mdNode) {

		if(matchNode(mdNode, ELT_WELCOME_FILE_LIST)) {

			// Loop over the list of welcome files and check for the files
			// in the WAR.
			for (MetaData mdChild = mdNode.getFirstChild();
			mdChild != null;
			mdChild = mdChild.getNextMetaData()) {

				if (!checkFileInWAR(getNodeValueString(mdChild))) {
					System.out.println("WARValidator: welcome file not in WAR: "
							+ getNodeValue(mdChild));
				}
			}
			mdNode = mdNode.getNextMetaData();
		}

		return mdNode;
	}

	/**
	 * Validates the given WAR file.
	 *
	 * @param archiveFile
	 *                The archive file to validate
	 *
	 * @throws Exception
	 */
	void validate(File archiveFile) throws Exception {

		@SuppressWarnings("unused") Vector errorList = new Vector(); // unused for now

		// The archive is closed in finally even when parsing or the content walk throws.
		JarFile jfWar = new JarFile(archiveFile);

		try {
			MetaData mdWebXML = getWebXML(jfWar);

			if (mdWebXML != null) {
				// The result is not used; findings reach the caller only through the error manager
				// and standard output.
				checkWebXMLContents(mdWebXML);
			}
		}
		finally {
			jfWar.close();
		}

	}
}
