package com.syrorio.srvtools.deploy;

import com.syrorio.des.impl.codegen.AgoClassGenerator;
import com.syrorio.des.impl.codegen.AgoCompilerError;
import com.syrorio.jbroker.tools.rmi2iiop.CodeGenerator;
import com.syrorio.jbroker.tools.rmi2iiop.Main;
import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgiMessageDisplay;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.Misc;
import com.syrorio.shr.util.CompileCache;
import com.syrorio.shr.util.FileUtil;
import com.syrorio.shr.util.JarUtil;
import com.syrorio.shr.xml.JDOMUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.jdom.Element;

/**
 * Base class for various type of deployers supported by the Deploy Tool.
 *
 */
public abstract class AgoDeployer implements AgiDeployer {
	//////////////////////////////////////////////////
	// Constants
	//////////////////////////////////////////////////
	
	/// Undetermined deployment mode. Operation of a deployer is undefined when it has this mode.
	protected static final int MODE_UNKNOWN = 0;
	
	/// Deployment mode for deploy operations.
	protected static final int MODE_DEPLOY = 1;
	
	/// Deployment mode for undeploy operations.
	protected static final int MODE_UNDEPLOY = 2;

	//////////////////////////////////////////////////
	// Data members
	//////////////////////////////////////////////////
	
	/// Resource manager used to build messages
	private AgoRsrcMgr m_ic;
	
	/// Display used for error and status messages.
	protected AgiMessageDisplay m_display;
	
	/// Deploy info for this deployer; non-null if the deployer is being used to deploy.
	protected AgiDeployInfo m_deployInfo;
	
	/// Deploy info for this deployer; non-null if the deployer is being used to undeploy.
	protected AgiUndeployInfo m_undeployInfo;
	
	/// Location in the temp directory for the root of the exploded deployment object.
	protected File m_baseDirectory;
	
	/// Location of the exploded archive
	protected File m_explodeDirectory;
	
	/// Target that the deployer is deploying to or undeploying from.
	protected AgiDeploymentTarget m_deploymentTarget;
	
	/**
	 * Compile cache used by this deployer for compiling.
	 */
	protected CompileCache m_compileCache;
	
	/**
	 * The deployer which created this deployer. May be null. If null, this is the
	 * top-level deployer.
	 */
	protected AgiDeployer m_parentDeployer;

	/// Indicates the current deployment mode; one of MODE_XXX.
	private int m_deploymentMode = MODE_UNKNOWN;
	
	/// Flag indicating whether or not init() was called.
	private boolean m_initCalled = false;
	
	/// Name of the class that contains the RMI2IIOP code generator.
	private static final String rmi2iiopCodeGenerator = "com.syrorio.jbroker.tools.rmi2iiop.poa.CodeGenerator";
	
	//////////////////////////////////////////////////
	// Methods
	//////////////////////////////////////////////////
	
	/**
	 * Constructor.
	 * 
	 * @param display Display to receive status and error messages
	 * @param parentDeployer Parent deployer. May be null.
	 * @param resourceMgr Resource manager used to retrieve localized messages.
	 */
	public AgoDeployer(AgoRsrcMgr resourceMgr, AgiMessageDisplay display,
			AgiDeployer parentDeployer) {
		// The resource manager backs every buildMessage() overload, so it must not be null if
		// messages are built.
		m_ic = resourceMgr;
		m_display = display;
		m_parentDeployer = parentDeployer;
	}
	
	/**
	 * Helper method to build a list of URLs for a compile class loader. Converts
	 * a single element of the classpath list into a URL instance, and adds it to
	 * the list.
	 * @param list List to receive the new URL.
	 * @param path File path to add to the list.
	 * @return true if path was added to the list; false if not.
	 */
	protected boolean addPathToLoaderList(List list, String path) {
		// Make sure path ends in a directory separator if it's a dir, but not a package 
		// or archive.
		if (!path.endsWith("/") && !path.endsWith("\\") && !path.endsWith(".jar")
				&& !path.endsWith(".zip")) {
			// Paths already ending in a separator, ".jar" or ".zip" skip the file-system check.
			// Any other path gets a separator appended only if it exists as a directory, e.g.
			// "classes" becomes "classes/" on a Unix system.
			File f = new File(path);
			if (f.isDirectory()) {
				path += File.separator;
			}
		}
		try {
			if (deployDebug(AgiDeployInfo.VERBOSE_DEBUG)) {
				debugMessage("addPathToLoaderList(): Adding " + path);
			}
			// The URL is built by prefixing "file:" to the path as given, so relative paths stay
			// relative.
			list.add(new URL("file:" + path));
			return true;
		} catch (MalformedURLException mex) {
			displayMessage("** bad url");
		}
		return false;
	}
	
	/**
	 * Returns the text for a resource string given the resource ID.
	 * @param messageID ID of the desired message resource string.
	 * @return The resource string.
	 */
	protected String buildMessage(int messageID) {
		return m_ic.getString(messageID);
	}
	
	/**
	 * Builds a message with one replacement argument.
	 * @param messageID ID of the message to build
	 * @param arg1 Replacement argument.
	 * @return The message string.
	 */
	protected String buildMessage(int messageID, String arg1) {
		return m_ic.buildMessage(messageID, arg1, null);
	}
	
	/**
	 * Builds a message with two replacement arguments.
	 * @param messageID ID of the message to build
	 * @param arg1 Replacement argument.
	 * @param arg2 Replacement argument.
	 * @return The message string.
	 */
	protected String buildMessage(int messageID, String arg1, String arg2) {
		return m_ic.buildMessage(messageID, arg1, arg2);
	}
	
	/**
	 * Builds a message string from the specified resource string.
	 * @param messageID ID of the message to build
	 * @param args Arguments to be used in the message.
	 * @return The message string.
	 */
	protected String buildMessage(int messageID, String [] args) {
		return m_ic.buildMessage(messageID, args);
	}
	
	
	/**
	 * Called by public methods on this class to ensure that init() and the other
	 * methods are called in the proper order.
	 * @throws IllegalStateException Thrown if one of the checks fails.
	 */
	protected void checkInit(boolean inDeployMethod) throws IllegalStateException {
		// Every public step in this class calls checkInit(true). Those steps therefore throw on a
		// deployer initialized for undeployment and work only in deploy mode.
		if (!m_initCalled) {
			throw new IllegalStateException(DeployResources.getString(DeployResources.DEPLOYER_NOT_INITIALIZED));
		}
		if (inDeployMethod && m_deploymentMode == MODE_UNDEPLOY) {
			throw new IllegalStateException(DeployResources.getString(DeployResources.MISUSING_UNDEPLOYER));
		}
		
		// A false argument rejects deploy mode, so such a method may run only on an undeployer.
		if (!inDeployMethod && m_deploymentMode == MODE_DEPLOY) {
			throw new IllegalStateException(DeployResources.getString(DeployResources.MISUSING_DEPLOYER));
		}
	}

	/**
	 * Does any necessary cleanup of resources left over from the deployment process.
	 */
	public void cleanup() {
		// The base implementations of the deployment steps only enforce the init/mode ordering.
		// Subclasses that override them keep the same contract.
		checkInit(true);
	}
	
	/**
	 * Runs the RMI2IIOP code generator on remote interfaces that need to have IIOP
	 * stubs generated for them.
	 * @exception AgoDeploymentException Thrown if a problem occurs during code 
	 * 		generation.
	 */
	public void codegen() throws AgoDeploymentException {
		checkInit(true);
	}
	
	/**
	 * Compiles Java files found within the deployed archive to class files.
	 * @exception AgoDeploymentException Thrown if a problem occurs during compilation.
	 */
	public void compile() throws AgoDeploymentException {
		checkInit(true);
	}
	
	/**
	 * Java compiles a set of files.
	 * @param classpath Classpath to use during compilation.
	 * @param classesDir Output directory for the compilation.
	 * @param javaSources List of Java source files to be compiled.
	 * @return List of compiler errors and warnings encountered during the compilation.
	 * @exception AgoDeploymentException Thrown if an error occurs during compilation.
	 */
	protected AgoCompilerError [] compileJavaFiles(String classpath, 
			File classesDir, List javaSources) throws AgoDeploymentException {
		// The defaults are batch compilation, errors displayed as they occur, and the parsing
		// compiler entry point.
		return compileJavaFiles(classpath, classesDir, javaSources, null, 
				false, true, true);
	}

	/**
	 * Java compiles a set of files.
	 * @param classpath Classpath to use during compilation.
	 * @param classesDir Output directory for the compilation.
	 * @param javaSources List of Java source files to be compiled.
	 * @param charset Character set to use during compilation.
	 * @param oneByOne Flag indicating if the list of files should be compiled
	 * all together, or one by one.
	 * @param displayErrors Flag indicating if errors should be displayed as
	 * they occur.
	 * @return List of compiler errors and warnings encountered during the compilation.
	 * @exception AgoDeploymentException Thrown if an error occurs during compilation.
	 */
	protected AgoCompilerError [] compileJavaFiles(String classpath, 
			File classesDir, List javaSources, String charset,
			boolean oneByOne, boolean displayErrors, boolean ifParsing)
				throws AgoDeploymentException {
		// An empty source list returns null rather than an empty array. Callers must handle null
		// as "nothing compiled".
		if (classpath == null || classesDir == null || javaSources == null) {
			throw new IllegalArgumentException();
		}
		
		if (javaSources.size() == 0) {
			return null;
		}
		
		File [] sourceFiles = new File [ javaSources.size() ];
		int index = 0;

		if (deployDebug(AgiDeployInfo.VERBOSE_MEDIUM)) {
			// Debugging only
			displayMessage("Java compiling the following files:");
		}
		for (Iterator itr = javaSources.iterator(); itr.hasNext(); ) {
			Object javaFileName = itr.next();
			File javaFile = null;

			// Source entries may be String paths or File objects. Any other type aborts before
			// anything is compiled, and a null entry throws NullPointerException.
			if (javaFileName instanceof String) {
				javaFile = new File((String) javaFileName);
			} else if (javaFileName instanceof File) {
				javaFile = (File) javaFileName;
			} else {
				throw new AgoDeploymentException(DeployResources.getIC().buildMessage(
						DeployResources.INCORRECT_FILE_OBJECT, 
						javaFileName.toString(), null));
			}
			// Debugging only
			if (!oneByOne && deployDebug(AgiDeployInfo.VERBOSE_LOW)) {
				displayMessage(javaFile.toString());
			}
			sourceFiles[index++] = javaFile;
		}

		ArrayList errorsList = new ArrayList();
		
		AgoClassGenerator cgen = new AgoClassGenerator(getCompileCache());
		if (charset != null) {
			cgen.setEncoding(charset);
		}
		int numPasses = 0;
		
		// In one-by-one mode each file gets its own compile call and its errors are gathered into
		// errorsList. Otherwise a single call compiles all files and its result is returned
		// directly.
		if (oneByOne) {
			numPasses = sourceFiles.length;
		} else {
			numPasses = 1;
		}

		AgoCompilerError[] errs = null;
		for (int i = 0; i < numPasses; i++) {
			File[] sourceArray = null;

			if (oneByOne) {
				sourceArray = new File [] {sourceFiles[i]};
			} else {
				sourceArray = sourceFiles;
			}			
			try {				
				if (oneByOne && deployDebug(AgiDeployInfo.VERBOSE_MEDIUM)) {
					displayMessage("  " + sourceFiles[i].toString());
				}
				// The two compiler entry points differ only in whether ifParsing is passed; the
				// true case uses the overload without it.
				if (ifParsing) {
					errs = cgen.compileJavaFiles(
								sourceArray, 
					            classpath,	 
								classesDir.getAbsolutePath(),
								AgoClassGenerator.COMPILE_TESTDEBUG);
				} else {
					errs = cgen.compileJavaFiles(
								sourceArray, 
					            classpath,	 
								classesDir.getAbsolutePath(),
								ifParsing,
								AgoClassGenerator.COMPILE_TESTDEBUG);
				}
				if (displayErrors) {
					displayCompilerErrors(errs);
				}
			} catch (Exception ex) {
				// An exception in any pass stops the remaining passes. Errors collected from
				// earlier passes are then lost.
				throw new AgoDeploymentException(ex);
			}
			// Example: three files compiled one by one with 0, 2 and 1 errors return an array of
			// 3. If every pass is clean, the result is an empty array, not null.
			if (oneByOne && errs != null) {
				int count = errs.length;
				for (int j = 0; j < count; j++) {
					errorsList.add(errs[j]);	
				}
			}			
		}			
		
        if (deployDebug(AgiDeployInfo.VERBOSE_LOW)) {
	    	int errorCount = 0;
	    	// In one-by-one mode errorsList holds the total. In batch mode errorsList stays empty
	    	// and the count comes from the single result.
	    	if (errorsList != null && errorsList.size() > 0) {
	    		errorCount = errorsList.size();
	    	} else if (errs != null) {
	    		errorCount = errs.length;
	    	}
	        if (ifParsing) {
	    		// display number of errors only if parsing
	        	displayMessage("Compiled " + sourceFiles.length + " files. " +
	        			   	   "Encountered " + errorCount + " errors.");
	        } else {
	        	// do not display actual number of errors
	        	displayMessage("Compiled " + sourceFiles.length + " files. " +
	        				   "Encountered " + (errorCount > 0 ? "some" : "no") + " errors.");	        	
	        }
        }
        if (oneByOne) {
	    	return (AgoCompilerError[]) errorsList.toArray(new AgoCompilerError[errorsList.size()]);
        } else {
		    return errs;
        }
	}

	/**
	 * Java compiles a set of files.
	 * @param classpath Classpath to use during compilation.
	 * @param classesDir Output directory for the compilation.
	 * @param javaSources List of Java source files to be compiled.
	 * @return List of compiler errors and warnings encountered during the compilation.
	 * @exception AgoDeploymentException Thrown if an error occurs during compilation.
	 */
	protected AgoCompilerError [] compileJavaFiles(String classpath, 
			File classesDir, List javaSources, boolean ifParsing) throws AgoDeploymentException {
		return compileJavaFiles(classpath, classesDir, javaSources, null, 
				false, true, ifParsing);
    }     

	
	/**
	 * Java compiles a set of files.
	 * @param classpath Classpath to use during compilation.
	 * @param classesDir Output directory for the compilation.
	 * @param javaSources List of Java source files to be compiled.
	 * @param oneByOne Flag indicating if the list of files should be compiled
	 * all together, or one by one.
	 * @param displayErrors Flag indicating if errors should be displayed as
	 * they occur.
	 * @return List of compiler errors and warnings encountered during the compilation.
	 * @exception AgoDeploymentException Thrown if an error occurs during compilation.
	 */
	protected AgoCompilerError [] compileJavaFiles(String classpath, 
			File classesDir, List javaSources, boolean oneByOne,
			boolean displayErrors) throws AgoDeploymentException {
		return compileJavaFiles(classpath, classesDir, javaSources, null, 
				oneByOne, displayErrors, true);
	}
	

	/**
	 * Creates the m_deploymentTarget object from the deploy or undeploy info.
	 * @throws AgoDeploymentException Thrown if the target object cannot be created.
	 */
	public abstract void createDeploymentObjects() throws AgoDeploymentException;
	
	/**
	 * Given an EJB reference DP XML element and an EJB reference DD XML element,
	 * this returns a map containing the resolved EJBRefs.
	 *
	 * Each ejb-ref in the DD is resolved first through the beanLink in the DP,
	 * then through its ejb-link. The returned map is such that the key is the
	 * EJB-REF name, and the value is the JNDI name that references the actual EJB.
	 *
	 * @param ddRootElement EJB-JAR DD.
	 * @param dpRootElement EJB DP.
	 * @param earEJBRefs List of EJBReferences that we use to resolve ejb-link
	 *   statements.
	 * @return Map of EJB-REF name to JNDI name
	 * @exception AgoDeploymentException Thrown if one or more of the references
	 *    cannot be resolved.
	 */
	protected Map createResolvedEJBRefMap(Element ddRootElement, 
					Element dpRootElement, List earEJBRefs)
	                	throws AgoDeploymentException {
		Element dpEJBRefs = dpRootElement.
				getChild("beanReferenceList");

		HashMap ejbRefDPMap = DeployUtil.getMap(dpEJBRefs, "beanReference", "name",
				"beanLink");
		HashMap resolvedEJBRefs = new HashMap();		
		
		boolean mappingFailure = false;
		
		// A beanLink in the DP takes precedence over the DD's ejb-link. Every ref is processed
		// before throwing, so each unresolved name is reported once.
		for (Iterator itr = ddRootElement.getChildren("ejb-ref").iterator(); itr.hasNext(); ) {
			Element ddEJBRef = (Element) itr.next();

			String ejbName = ddEJBRef.getChildText("ejb-ref-name");
			
			// The DP map may be null, for instance when the DP has no beanReferenceList; then
			// every ref must resolve through its ejb-link.
			String dpLink = (ejbRefDPMap != null)? (String) ejbRefDPMap.get(ejbName) : null;
			
			if (!Misc.emptyString(dpLink)) {
				// Duplicate ejb-ref-name entries overwrite each other, and the last one wins.
				resolvedEJBRefs.put(ejbName, dpLink);
			} else {
				String ddLink = ddEJBRef.getChildText("ejb-link");
				if (Misc.emptyString(ddLink)) {
					displayError(DeployResources.getIC().buildMessage(
							DeployResources.UNABLE_RESOLVE_EJB_REF, ejbName, null));
						mappingFailure = true;
				} else {
					// DD link specified, process with resolveEJBReference
					String jndiName = resolveEJBReference(earEJBRefs, ddLink, false);
					if (!Misc.emptyString(jndiName)) {
						resolvedEJBRefs.put(ejbName, jndiName);
					} else {	
						displayError(DeployResources.getIC().buildMessage(
								DeployResources.UNABLE_RESOLVE_EJB_REF, ejbName, null));
						mappingFailure = true;
					}
				}
			}
		}

		if (mappingFailure) {
			throw new AgoDeploymentException(DeployResources.getString(
					DeployResources.UNABLE_RESOLVE_ALL_EJB_REFS));
		} else {
			return resolvedEJBRefs;
		}
	}
	
	/**
	 * Displays a debug message; prepends the deployed name.
	 * @param message Message to display
	 */
	protected void debugMessage(String message) {
		// getDeployedName() is called for every debug line, including those written during init().
		// Subclasses must be able to answer before their own state is set up.
		m_display.displayMessage("[" + getDeployedName() + "] " + message);
	}
	
	/**
	 * Called by a deployer to perform the deployment.
	 * 
	 * @exception AgoDeploymentException Thrown if an error occurs during deployment.
	 */
	public abstract void deploy() throws AgoDeploymentException;
	
	/**
	 * Returns true if the verbose level is greater than or equal to the level parameter
	 *
	 * @param level Level to compare the verbose level against.
	 * @return true if the verbose level is greater than or equal to the parameter,
	 *	or if there is no deploy or undeploy info; false if not.
	 */
	protected boolean deployDebug(int level) {
		// Before init() neither info object is set, so every debug level is reported as enabled.
		if (getDeployInfo() != null) {
			return getDeployInfo().getVerboseLevel() >= level;
		} else if (getUndeployInfo() != null) {
			return getUndeployInfo().getVerboseLevel() >= level;
		} else {
			return true;
		}
	}
	
	/**
	 * Displays Java compiler errors encountered during compilation through the
	 * common message display. Each entry is prefixed by the keyword "Error".
	 * @param errors Errors to be displayed.
	 */
	protected void displayCompilerErrors(AgoCompilerError [] errors) {
		if (errors == null) {
			return;
		}
		int count = errors.length;
		for (int i = 0; i < count; i++) {
			displayMessage("Error: " + errors[i].m_faultyJavaFileName + "(" +
					errors[i].m_line + "): " + errors[i].m_errorMessage);
		}
	}
	
	/**
	 * Convenience method that displays the specified error by passing it onto the
	 * error display.
	 * @param error Error to display.
	 */
	protected void displayError(String error) {
		m_display.displayError("Error: " + error);
	}
	
	/**
	 * Convenience method that displays the specified message by passing it onto the
	 * message display.
	 * @param msg Message to display.
	 */
	protected void displayMessage(String msg) {
		m_display.displayMessage(msg);
	}
	
	/**
	 * Convenience method that displays the specified warning by passing it onto the
	 * warning display.
	 * @param warning Warning to display.
	 */
	protected void displayWarning(String warning) {
		m_display.displayWarning("Warning: " + warning);
	}
	
	/**
	 * Helper method used to generate IIOP stubs for the list of remote interfaces 
	 * specified.
	 * @param interfaceClasses List of remote interfaces to process.
	 * @param sourcesDir Output directory for the generated files.
	 * @param javaList List to receive the generated files
	 * @param loader Class loader to use to load and generate the stubs.
	 * @throws AgoDeploymentException Thrown if a problem occurs during stub generation.
	 */
	protected void generateStubs(List interfaceClasses, File sourcesDir,
			List javaList, ClassLoader loader) throws AgoDeploymentException {
		if (interfaceClasses == null || interfaceClasses.size() == 0) {
			return;
		}
		if (sourcesDir == null || javaList == null) {
			throw new IllegalArgumentException();
		}

		Hashtable params = new Hashtable();
		params.put("d", sourcesDir.getAbsolutePath());
		
		ClassLoader savedLoader = Thread.currentThread().getContextClassLoader();
		Vector generatedFiles = new Vector();
		
		try {
			// The context loader is swapped so the generator resolves classes through the compile
			// loader. It is restored in finally even when generation fails.
			Thread.currentThread().setContextClassLoader(loader);
			// The cast needs the CodeGenerator class that this class was linked against to be the
			// same class the given loader resolves. If the loader defines its own copy, the cast
			// fails and the exception is wrapped below.
			CodeGenerator generator = (CodeGenerator) loader.loadClass(rmi2iiopCodeGenerator).newInstance();
			new Main();
			boolean result = false;
			int count = interfaceClasses.size();
			for (int i = 0; i < count; i++) {
				// Entries must be java.lang.Class instances, such as those returned by
				// getDeclaredEJBInterfaces().
				Class cls = (Class) interfaceClasses.get(i);	
				if (deployDebug(AgiDeployInfo.VERBOSE_HIGH)) {
					displayMessage("  " + cls.getName());
				}
				// The first interface the generator rejects aborts the whole run.
				result = Main.compile(cls, generator, params, generatedFiles);
				if (!result) {
					throw new AgoDeploymentException(DeployResources.getIC().buildMessage(
							DeployResources.ERROR_COMPILING_STUBS, cls.getName(), null));
				}
			}
		} catch (Exception ex) {
			throw new AgoDeploymentException(ex);
		} finally {
			Thread.currentThread().setContextClassLoader(savedLoader);
		}
		
		// Add all the generated files to the output list
		for (Enumeration enumeration = generatedFiles.elements(); 
				enumeration.hasMoreElements(); ) {
			javaList.add(enumeration.nextElement());
		}
	}
	
	/**
	 * Returns the base directory used for the deployer. That is, the parent directory
	 * of the exploded arch directory.
	 * 
	 * @return The base directory for the deployer.
	 */
	protected File getBaseDir() {
		return m_baseDirectory;
	}
	
	/**
	 * Retrieves the classpath used by this deployer.
	 * 
	 * @return Java classpath used by the deployer.
	 * @exception AgoDeploymentException Thrown if an error occurs while looking
	 * 		up the classpath.
	 */
	public String getClasspath() throws AgoDeploymentException {
		checkInit(true);
		return null;
	}
	
	/**
	 * Builds a classpath String from a list of classpath entries. String entries
	 * are used as they are, File entries by their absolute path; the entries are
	 * separated by the platform's path separator.
	 * @param entries Entries to retrieve the classpath out of.
	 * @return String suitable for use as a classpath.
	 */
	protected String getClasspathFromList(List entries) {
		if (entries == null || entries.size() == 0) {
			return "";
		}
		
		StringBuffer buf = new StringBuffer();
		int count = entries.size();
		for (int i = 0; i < count; i++) {
			// The separator is written before each entry after the first, even for entries that
			// are neither String nor File. So ["a", 5, "b"] yields "a" + separator + separator +
			// "b".
			if (i > 0) {
				buf.append(File.pathSeparator);
			}
			Object element = entries.get(i);
			if (element instanceof String) {
				buf.append((String) element);
			} else if (element instanceof File) {
				buf.append(((File) element).getAbsolutePath());
			}
		}
		return buf.toString();
	}
	/**
	 * Returns the name of the Jar file created for client deployments, or null if
	 * the deployer doesn't have a client-accessible jar.
	 * 
	 * @return Client Jar name; null if unused.
	 */
	public String getClientJarName() {
		checkInit(true);
		return null;
	}
	
	/**
	 * This returns this deployer's compile cache.
	 *
	 * @return Compile cache used by this deployer.
	 * @exception IllegalStateException Thrown if init() wasn't previously called.
	 */
	protected CompileCache getCompileCache() {
		// The mode check here means compileJavaFiles() can only run on a deployer initialized for
		// deployment.
		checkInit(true);
		return m_compileCache;
	}
	
	/**
	 * Creates a class loader that can be used to compile classes that will be used 
	 * by the deployed archive.
	 * @param classpath Classpath that the returned classloader will contain. May be 
	 * 	  null, in which case null is returned.
	 * @return Compile class loader that may be used for loading classes.
	 */
	protected DeployClassLoader getCompileClassLoader(String classpath) {
		if (classpath == null) {
			return null;
		}
		
		if (deployDebug(AgiDeployInfo.VERBOSE_DEBUG)) {
			debugMessage("getCompileClassLoader(): classpath is " + classpath);
		}
		ArrayList list = new ArrayList();
		int size = 0;

		String work = classpath;
		int sep = -1;
		// Empty elements are skipped, so "a.jar::classes" yields two URLs. Entries whose URL
		// cannot be built are left out, and size counts only the added ones.
		while ((sep = work.indexOf(File.pathSeparatorChar)) != -1) {
			if (sep == 0) {
				// ignore bogus 0-length element
				work = work.substring(1);
			} else {
				if (addPathToLoaderList(list, work.substring(0, sep))) {
					size++;
				};
				work = work.substring(sep + 1);
			}
		}
		
		if (work != null && work.length() > 0) {
			if (addPathToLoaderList(list, work)) {
				size++;
			};
		}

		// Convert list to URL array
		URL [] urls = (URL[]) list.toArray(new URL[size]);
		DeployClassLoader loader = new DeployClassLoader(urls);
		
		if (deployDebug(AgiDeployInfo.VERBOSE_DEBUG)) {
			debugMessage("getCompileClassLoader(): Created " + loader);
        }
        return loader;
	}
	
	/**
	 * Looks through the DD to determine the names of the classes declared in the
	 * ejb-refs, and returns these classes in a list. For ejb-locals, there are no 
	 * interfaces declared, so there is no representation in the returned list.
	 * Classes that can't be loaded are left out.
	 * @param ddRootElement Retrieved DD.
	 * @param loader Class loader used to load the interfaces specified.
	 * @param isEJBDD Indicates if ejb-ref elements are searched in the whole DD
	 *        rather than only among the direct children of the root.
	 * @return List of interface classes (java.lang.Class instances).
	 * @throws AgoDeploymentException Thrown if an ejb-ref lacks its home or remote
	 *        interface.
	 */
	public static List getDeclaredEJBInterfaces(Element ddRootElement,
			ClassLoader loader, boolean isEJBDD)
			throws AgoDeploymentException {
		if (ddRootElement == null || loader == null) {
			throw new IllegalArgumentException();
		}

		List ejbRefs = null;
		if (isEJBDD) {
			// The isEJBDD flag picks a search of the whole DD over the root's direct children
			// only.
			ejbRefs = JDOMUtil.findChildren(ddRootElement, "ejb-ref",
					true);
		} else {
			ejbRefs = ddRootElement.getChildren("ejb-ref");
		}
		if (ejbRefs == null || ejbRefs.size() == 0) {
			return new ArrayList();
		}
		
		// The capacity covers a home and a remote interface per ref. Each pair is added home
		// first.
		List interfaceList = new ArrayList(ejbRefs.size() * 2);
		int count = ejbRefs.size();
		for (int i = 0; i < count; i++) {
			Element ejbRef = (Element) ejbRefs.get(i);
			String home = ejbRef.getChildTextTrim("home");
			String remote = ejbRef.getChildTextTrim("remote");
			
			// A missing home or remote element fails the whole call. A declared class that cannot
			// be loaded is only skipped.
			if (home == null || remote == null) {
				throw new AgoDeploymentException(DeployResources.getString(
						DeployResources.MISSING_INTERFACES_IN_EJB_REF));
			}

			Class homeClass = loadInterfaceClass(home, loader);
			if (homeClass != null) {
				interfaceList.add(homeClass);
			}
			Class remoteClass = loadInterfaceClass(remote, loader);
			if (remoteClass != null) {
				interfaceList.add(remoteClass);
			}
		}
		return interfaceList;
	}
	
	/**
	 * Returns this deployer's deploy info instance. 
	 * 
	 * @return This deployer's deploy info instance. If the deployer was initialized 
	 * for undeployment, this method will return null.
	 */
	public AgiDeployInfo getDeployInfo() {
		return m_deployInfo;
	}
	
	/**
	 * Retrieves the human-readable name of the archive being deployed. Debug
	 * messages are displayed in the form "[name] ...".
	 * 
	 * @return The name of the archive.
	 */
	public abstract String getDeployedName();
	
	/**
	 * Returns the type of this deployer.
	 * @return This deployer's type.
	 */
	public abstract int getDeployerType();

	/**
	 * Retrieves the current deployment mode. This will be one of the MODE_XXX
	 * constants.
	 * @return The current deployment mode; MODE_UNKNOWN will be returned if 
	 * deployment was not initialized via a call to <code>init</code>.
	 */
	protected int getDeploymentMode() {
		return m_deploymentMode;
	}
	
	/**
	 * Returns the target that the deployer deploys to or undeploys from.
	 * 
	 * @return The deployer's target.
	 * @exception IllegalStateException Thrown if the deployer was never
	 * initialized with init(), either with an AgiDeployInfo or AgiUndeployInfo
	 * instance.
	 */
	public AgiDeploymentTarget getDeploymentTarget() {
		// The mode decides which info supplies the target. Before init() the mode is MODE_UNKNOWN
		// and this throws.
		if (getDeploymentMode() == MODE_DEPLOY) {
			return getDeployInfo().getDeploymentTarget();
		} else if (getDeploymentMode() == MODE_UNDEPLOY) {
			return getUndeployInfo().getDeploymentTarget();
		} else {
			throw new IllegalStateException();
		}
	}
	
	/**
	 * Convenience method that returns a URL object representing the deployment URL
	 * currently being deployed to.
	 * @return URL corresponding to the target server being deployed to.
	 * @throws MalformedURLException Thrown if a URL can't be created for the
	 * 		  deployment target specified in the DeployInfo object, or if the
	 * 		  target is not a SilverServer deployment target.
	 */
	protected URL getDeploymentURL() throws MalformedURLException {	
		// This uses m_deployInfo directly, so it only works in deploy mode. The target string must
		// parse as a URL.
		AgiDeploymentTarget target = m_deployInfo.getDeploymentTarget();
		if (target instanceof AgoSilverServerDeploymentTarget) {
			return new URL(target.getTarget());
		} else {
			throw new MalformedURLException();
		}
	}
	
	/**
	 * Returns the display used to receive status and error messages.
	 * @return The deployer's message display.
	 */
	protected AgiMessageDisplay getDisplay() {
		return m_display;
	}
	
	/**
	 * Retrieves the EJBs deployed for this deployer's archive.
	 * 
	 * @return EJBs deployed for this deployer's archive. May be null or may be empty.
	 * @exception AgoDeploymentException Thrown if the EJB references can't be retrieved.
	 */
	public List getEJBReferences() throws AgoDeploymentException {
		checkInit(true);
		return null;
	}
	
	/**
	 * Returns the directory to which the deployment object was exploded in
	 * preparation for deployment.
	 * 
	 * @return The directory to which the deployment object was exploded prior to
	 * the deployment procedure.
	 */
	public File getExplodedDir() {
		return m_explodeDirectory;
	}
	
	/**
	 * Returns the "jarobjects" directory.
	 * @return jarobjects directory.
	 */
	protected String getJarObjectsPath() {
		return AGC.getJarObjectsPath();
	}
	
	/**
	 * Returns the jars directory.
	 * @return jars directory for server.
	 */
	protected String getJarsPath() {
		return AGC.getJarsPath();
	}
	
	/**
	 * Builds a list of classpath entries from the classpath string. This ignores empty
	 * elements; if <code>classpath</code> is null, this returns null.
	 * @param classpath Classpath to parse; may be null.
	 * @return List of classpath entries, or null if classpath is null.
	 */
	protected List getListFromClasspath(String classpath) {
		if (classpath == null) {
			return null;
		}
		
		ArrayList list = new ArrayList();
		// StringTokenizer drops empty elements, so "a.jar::b.jar" gives two entries.
		StringTokenizer st = new StringTokenizer(classpath, File.pathSeparator);
		while (st.hasMoreTokens()) {
			list.add(st.nextToken());
		}
		return list;
	}
	
	/**
	 * Retrieves the name of the deployer.
	 * 
	 * @return This deployer's name.
	 */
	public abstract String getName();
	
	/**
	 * Retrieves the deployer under which this deployer is nested. If there are
	 * multiple levels of nesting, this method only returns the one level above
	 * the current deployer.
	 * 
	 * @return The parent deployer; may be null, which indicates the
	 * current deployer is the top-level deployer.
	 */
	public AgiDeployer getParentDeployer() {
		return m_parentDeployer;
	}
	
	/**
	 * Returns the name of the parent deployer. If there is no parent deployer, then
	 * this returns null.
	 * @return The name of the parent deployer; null if there is no parent.
	 */
	protected String getParentName() {
		AgiDeployer parent = getParentDeployer();
		if (parent != null) {
			return parent.getName();
		} else {
			return null;
		}
	}
	
	/**
	 * Given an EJB reference DP XML element and an EJB reference DD XML element,
	 * this returns a list containing the resolved local EJBRefs packed as
	 * MetaData objects.
	 *
	 * Each ejb-local-ref in the DD is resolved first through the DP, then through
	 * its ejb-link; DP entries without a matching DD entry are added as well.
	 *
	 * @param ddRootElement Root element of the DD.
	 * @param dpRootElement Deployment properties for the object being deployed.
	 * @param earEJBRefs List of EJBReferences that we use to resolve ejb-link
	 *        statements.
	 * @return List of MetaData objects representing resolved local EJB locations.
	 * @throws AgoDeploymentException Thrown if local EJB reference look up fails.
	 */
	protected ArrayList getResolvedEJBLocalRefs(Element ddRootElement,
			Element dpRootElement, List earEJBRefs)
			throws AgoDeploymentException {
		ArrayList result = new ArrayList();
		Element localRef = dpRootElement.
				getChild("beanLocalReferenceList");
		HashMap map = new HashMap();
		if (localRef != null) {
			List list = localRef.getChildren("beanReference");
			int size = list.size();
			for (int i = 0; i < size; i++) {
				Element e = (Element) list.get(i);
				String s = e.getChildTextTrim("name");
				// Duplicate DP names keep only the last beanLink.
				map.put(s, e.getChildTextTrim("beanLink"));
			}
		}
		boolean mappingFailure = false;
		List list = ddRootElement.getChildren("ejb-local-ref");
		int size = list.size();
		if (size != 0) {
			for (int i = 0; i < size; i++) {
				Element e = (Element) list.get(i);
				String name = e.getChildTextTrim("ejb-ref-name");
				// remove() consumes the DP entry, so after this loop the map holds only DP entries
				// with no matching DD ejb-local-ref. An empty beanLink is also consumed and falls
				// back on the DD ejb-link.
				String jndiName = (String) map.remove(name);
				if (Misc.emptyString(jndiName)) {
					String link = e.getChildTextTrim("ejb-link");
					if (!Misc.emptyString(link)) {
						jndiName = resolveEJBReference(earEJBRefs, link, true);
					}
				}
				if (Misc.emptyString(jndiName)) {
					displayError(DeployResources.getIC().buildMessage(
							DeployResources.UNABLE_RESOLVE_EJB_LOCAL_REF, 
							name, null));
					mappingFailure = true;
				} else {
					MetaData md = new MetaData("EJBLocalRef");
					md.setValue("Name", name);
					md.setValue("Type", e.getChildTextTrim("ejb-ref-type"));
					md.setValue("EJBLink", jndiName);
					result.add(md);
				}
			}
		}
		// add any remaining items in the map
		if (map.size() != 0) {
			Iterator iter = map.keySet().iterator();
			while (iter.hasNext()) {
				MetaData md = new MetaData("EJBLocalRef");
				String name = (String) iter.next();
				md.setValue("Name", name);
				md.setValue("EJBLink", map.get(name));
				result.add(md);
			}
		}
		if (mappingFailure) {
			throw new AgoDeploymentException(DeployResources.getString(
					DeployResources.UNABLE_RESOLVE_ALL_EJB_LOCAL_REFS));
		} else {
			return result;
		}
	}

	
	/**
	 * This builds the J2EEResEnvRefs entry as a MetaData object.
	 *
	 * The J2EEResEnvRefs MetaData looks as follows:
	 *	<pre>
	 *	((:J2EEResEnvRefs
	 *		((:J2EEResEnvRef
	 *			Name base %base_jndi_name%
	 *			Type java.lang.String
	 *			jndi-name "Resources/base_resource_data"))
	 *	)</pre>
	 *
	 * The Name MetaData entry is retrieved out of the resource-env-ref-name element
	 * of the resource-env-ref tag. Type is gotten from the similarly named tag in the
	 * DD. The jndi-name entry is the resourceJNDIName value given in the DP.
	 *
	 * If only one of the lists is given, or the lists aren't the same size, or a DD
	 * reference has no matching DP entry, an exception is thrown.
	 *
	 * @param ddRefList List of resource-env-ref elements, read from the DD.
	 * @param dpRefList List of reference elements, read from the DP.
	 * @return MetaData representation of the J2EEResEnvRefs, which may contain
	 * multiple J2EEResEnvRef elements; null if both lists are null or empty.
	 * @throws AgoDeploymentException Thrown if the ref lists don't match.
	 */
	protected final MetaData getResourceEnvRefs(List ddRefList, List dpRefList)
			throws AgoDeploymentException {
		if (ddRefList == null && dpRefList == null) {
			return null;
		}
		if (ddRefList == null && dpRefList != null) {
			throw new AgoDeploymentException(DeployResources.getString(
					DeployResources.RES_ENV_REF_MISMATCH));
		}
		if (ddRefList != null && dpRefList == null) {
			throw new AgoDeploymentException(DeployResources.getString(
					DeployResources.RES_ENV_REF_MISMATCH));
		}
		// The lists must be the same size, and each DD reference must find a DP entry with the
		// same name.
		if (ddRefList.size() != dpRefList.size()) {
			throw new AgoDeploymentException(DeployResources.getString(
					DeployResources.RES_ENV_REF_MISMATCH));
		}
		if (ddRefList.size() == 0) {
			return null;
		}
		
		MetaData resRefMeta = new MetaData("J2EEResEnvRefs");
		Iterator ddIter = ddRefList.iterator();
		while (ddIter.hasNext()) {
			Element ddRef = (Element) ddIter.next();
			String ddRefName = ddRef.getChildTextTrim("resource-env-ref-name");
			String ddRefType = ddRef.getChildTextTrim("resource-env-ref-type");
			boolean foundMatch = false;
			Iterator dpIter = dpRefList.iterator();
			while (dpIter.hasNext()) {
				Element dpRef = (Element) dpIter.next();
				String dpRefName = dpRef.getChildTextTrim("name");
				// Every DP entry with the matching name adds its own child, so duplicate DP names
				// produce duplicate J2EEResEnvRef entries. A DD entry without
				// resource-env-ref-name throws NullPointerException here.
				if (ddRefName.equals(dpRefName)) {
					String jndiName = dpRef.getChildTextTrim("resourceJNDIName");
					foundMatch = true;
					MetaData resRefEntryRunMeta = resRefMeta.addChild();
					resRefEntryRunMeta.setType("J2EEResEnvRef");
					resRefEntryRunMeta.setValue("Name", ddRefName);
					resRefEntryRunMeta.setValue("Type", ddRefType);
					resRefEntryRunMeta.setValue("jndi-name", jndiName);
				}
			}
			if (!foundMatch) {
				throw new AgoDeploymentException(DeployResources.getString(
						DeployResources.RES_ENV_REF_MISMATCH));
			}
		}
		return resRefMeta;
	}
	
	/**
	 * Returns the classpath used to compile Java code. The user classpath from the
	 * deploy info is used if set.
	 *
	 * @return Classpath to use for compiling.
	 */
	protected String getSystemClasspath() {
		// A user classpath from the deploy info replaces the system classpath entirely. This
		// method needs deploy mode, since m_deployInfo is null otherwise.
		String userClasspath = m_deployInfo.getUserClasspath();
		if (userClasspath != null) {
			return userClasspath;
		}
		String classpath = System.getProperty("java.class.path");
		String bootpath = System.getProperty("sun.boot.class.path");
		if (bootpath != null) {
			if (classpath == null) {
				classpath = bootpath;
			} else {
				// Boot classpath entries come after the application classpath.
				classpath = classpath + File.pathSeparator + bootpath;
			}
		} else {
			// No property for the boot classpath, so add rt.jar if the
			// Java version is 1.2
			File corezip = null; 
			String javahome = System.getProperty("java.home");
			String javaver = System.getProperty("java.version");
			// rt.jar is added only when the version string is exactly "1.2".
			if ("1.2".equals(javaver)) {
				if (javahome != null) {
					corezip = new File(javahome, "lib/rt.jar");
					if (classpath == null) {
						classpath = corezip.getAbsolutePath();
					} else {
						classpath = classpath + File.pathSeparator + corezip.getAbsolutePath();
					}
				}
			}
		}
		return classpath;
	}
	
	/**
	 * Retrieves the current undeployment info object.
	 * 
	 * @return Current undeployment info object passed to init; null if the
	 * deployer wasn't initialized for undeployment.
	 */
	public AgiUndeployInfo getUndeployInfo() {
		return m_undeployInfo;
	}
	
	/**
	 * Indicates whether or not the current deployment should be deployed. It is
	 * permitted if nothing is deployed at the location yet, or if overwriting is
	 * requested and the deployed object has this deployer's type.
	 * 
	 * @param strDeploymentObjectLocation Location that this archive will be deployed
	 * 		  to.
	 * @return true if the deployment should proceed; false if it shouldn't.
	 * @exception AgoDeploymentException Thrown if an error occurs while checking 
	 * 		for the existence of the archive.
	 */
	public boolean ifPermitDeploy(String strDeploymentObjectLocation) throws AgoDeploymentException {
		boolean ifExist = 
				m_deployInfo.getDeploymentTarget().isDeployed(strDeploymentObjectLocation);		
		if (!ifExist) {
			return true;
		} else {
			if (!m_deployInfo.overwriteDeployment()) {
				return false;
			} else {
				int type = 
					m_deployInfo.getDeploymentTarget().getDeployedObjectType(
			    				strDeploymentObjectLocation);
				// An existing deployment is overwritten only when overwriting is requested and the
				// deployed object has this deployer's type. Otherwise deployment is refused
				// without an exception.
				if (getDeployerType() == type) {
					return true;
				} else {
					return false;
				}
			}
		}
	}
	
	/**
	 * Initializes the deployer for deployment. Sets up the compile cache and
	 * explodes the deployment archive into a directory below the temp directory.
	 * 
	 * @param deployInfo Deployment info.
	 * @exception IllegalStateException Thrown if init() was previously called 
	 * 		on this deployer.
	 * @exception AgoDeploymentException Thrown if an error occurs during
	 * 		initialization.
	 */
	public void init(AgiDeployInfo deployInfo) throws AgoDeploymentException  {
		if (m_initCalled) {
			throw new IllegalStateException();
		}
		// The flag and mode are set before any argument check or I/O. If deployInfo is null, or
		// any later step throws, the deployer stays marked as initialized, and another init() call
		// throws IllegalStateException.
		m_initCalled = true;
		m_deploymentMode = MODE_DEPLOY;
		if (deployInfo == null) {
			throw new IllegalArgumentException();
		}
		m_deployInfo = deployInfo;
		// Any AgiDeployInfo not derived from AgoDeployInfo fails here with ClassCastException.
		AgoDeployInfo di = (AgoDeployInfo) deployInfo;
		
		// Get the deployment URL (only a SilverStream server deployment target
		// yields one).
		URL deploymentURL = null;
		try {
			// getDeploymentURL() only accepts an AgoSilverServerDeploymentTarget. Any other target
			// makes deploy-mode init fail with an AgoDeploymentException.
			deploymentURL = getDeploymentURL();
		} catch (MalformedURLException ex) {
			throw new AgoDeploymentException(ex);
		}
		
		// Only a standalone deployer checks server access. A nested deployer relies on the check
		// its top-level deployer already made.
		if (standalone() && !validateServerURL(deploymentURL)) {
			throw new AgoDeploymentException(
					"Couldn't access database. Either the database hasn't been " +
					"added to the SilverStream server, or the SilverStream username " + 
					"and password supplier are incorrect. " + 
					"You may supply the username and password by specifying " + 
					"-U username and -P password flags.");
		}
		
		m_compileCache = new CompileCache(deploymentURL, null);

		// Folder to which the deployment object will be exploded.
		String baseDir;
		if (!standalone()) {
			// A nested deployer needs its parent to have been initialized for deployment.
			// Otherwise getDeployInfo() returns null here.
			AgiDeployInfo parentDeployInfo = m_parentDeployer.getDeployInfo();
			String childArchiveName = null;
			if (deployInfo.getRelativePath() != null) {
				// Dots in archive names become underscores, so "shop.ear" holding "web.war"
				// explodes below "/shop_ear/mods/web_war".
				childArchiveName = deployInfo.getRelativePath() + File.separator +
						deployInfo.getDeploymentArchive().getName().replace('.', '_');
			} else {
				childArchiveName = deployInfo.getDeploymentArchive().
						getName().replace('.', '_');
			}
			baseDir = 
				File.separator + parentDeployInfo.getDeploymentArchive()
							.getName().replace('.', '_') + File.separator + 
							"mods" + File.separator + childArchiveName;
		} else {
			baseDir = File.separator + deployInfo.getDeploymentArchive().
					getName().replace('.', '_');		
		}
		
		/**
		 * If the first component of the path is longer than 30 characters,
		 * it is replaced by a name built from its hash code.
		 */
		String origBaseDir = baseDir;
		boolean createMappingFile = false;
		String firstComponent = baseDir;
		// The first path component is measured with its leading separator. Because the search
		// starts at index 1, the separator ending that component sits at slash+1. For example,
		// "/customer_management_application_ear/mods/web_war" gives the first component
		// "/customer_management_application_ear", which is 37 characters and so gets shortened.
		int slash = baseDir.substring(1).indexOf(File.separator);
		if (slash > -1) {
			firstComponent = baseDir.substring(0, slash+1);
		}
		
		// A component longer than 30 characters is replaced by "Z" plus its decimal String hash
		// code, which may carry a minus sign. A nested deployer hashes the same string ("/" +
		// parent archive name) as its standalone parent did. That keeps the child's directory
		// under the parent's shortened directory, so the two hash inputs must stay identical.
		if (firstComponent.length() > 30) {
			if (slash == -1) {
				origBaseDir = baseDir;
				// A mapping file is written only when the whole path was one component, i.e. for a
				// standalone deployer. Its name records the original and the shortened directory
				// names.
				createMappingFile = true;
				baseDir = "Z" + Integer.toString(baseDir.hashCode());
			} else {
				// substring(slash+1) starts at the separator after the first component, so the
				// shortened name keeps the rest of the path, e.g. "Z<hash>/mods/web_war".
				origBaseDir = baseDir.substring(0, slash+1);
				// Keep trailing separator
				baseDir = "Z" + Integer.toString(origBaseDir.hashCode()) +
					baseDir.substring(slash+1);
			}
		}
		
		m_baseDirectory = new File(m_compileCache.getTempDirectory() + baseDir);	
		m_explodeDirectory = new File(m_baseDirectory, "arch");			
		
		// Only the top-level deployer deletes leftovers. Nested deployers explode under the
		// parent's base directory, which was already removed when the parent was initialized.
		if (standalone() && m_baseDirectory.exists()) {
			// Remove what is left over from previous runs.
			FileUtil.rm(m_baseDirectory);
		}
		// mkdirs() creates both the base directory and its "arch" child before the mapping file
		// and the unzip need them.
		m_explodeDirectory.mkdirs();
		
		if (createMappingFile) {
			try {
				File mapFile = new File(m_compileCache.getTempDirectory(),
						origBaseDir + "__IS-IN__" + baseDir);
				mapFile.createNewFile();
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new AgoDeploymentException(
						DeployResources.getString(DeployResources.ERROR_CREATING_SHORTENED_MAPPING_FILE), ex);
			}
		}

		try {
			JarUtil.unzip(di.getDeploymentArchive(), m_explodeDirectory);
		} catch (Exception ex) {
			throw new AgoDeploymentException(
					DeployResources.getString(DeployResources.ERROR_UNZIPPING_ARCHIVE), ex);
		}
		
		// The target is assigned last, so it stays null if any earlier step failed.
		m_deploymentTarget = deployInfo.getDeploymentTarget();
	}
	
	/**
	 * Initializes the deployer for undeployment.
	 * 
	 * @param undeployInfo Undeployment info.
	 * @exception IllegalStateException Thrown if the deployer was already initialized
	 * 		with init(AgiUndeployInfo) or init(AgiDeployInfo).
	 * @exception AgoDeploymentException Thrown if the deployment name or the
	 * 		deployment target is missing.
	 */
	public void init(AgiUndeployInfo undeployInfo) throws AgoDeploymentException {
		// Unlike deploy-mode init, the flag is set only after validation. An undeploy init that
		// fails its checks can therefore be retried.
		if (m_initCalled) {
			throw new IllegalStateException();
		}
		if (undeployInfo.getDeploymentName() == null) {
			throw new AgoDeploymentException(DeployResources.getString(
					DeployResources.UNDEPLOYMENT_NAME_UNSPECIFIED));
		}
		if (undeployInfo.getDeploymentTarget() == null) {
			throw new AgoDeploymentException(DeployResources.getString(
					DeployResources.ERROR_NULL_UNDEPLOYMENT_TARGET));
		}

		m_initCalled = true;
		m_deploymentMode = MODE_UNDEPLOY;
		m_undeployInfo = undeployInfo;
		m_deploymentTarget = undeployInfo.getDeploymentTarget();
	}
	
	/**
	 * Loads an interface class declared in an ejb-ref. A warning is printed if
	 * the class can't be loaded.
	 *
	 * @param className Name of the interface class to load
	 * @param loader Class loader used to load the interface class
	 * @return The class, or null if it wasn't loadable.
	 */
	private static final Class loadInterfaceClass(
			String className, ClassLoader loader)
			throws AgoDeploymentException {
		try {
			return loader.loadClass(className);
		} catch (ClassNotFoundException cnfe) {
			// The warning goes to standard output, not through m_display, because this static
			// method has no display.
			System.out.println("Warning: The class, " + className +
					", declared in an ejb-ref could not be loaded.");
			return null;
		}
	}
	
	/**
	 * Helper method used by subclasses who catch a processing exception when in 
	 * an undeploy method. The stack trace is always printed; the exception is
	 * only rethrown if the undeployment isn't forced.
	 * 
	 * @param ex Exception that happened.
	 * @param isForced Indicates if the undeployment is forced, in which case the
	 * 		exception is ignored.
	 * @exception AgoDeploymentException Thrown if this isn't a forced
	 * 		call; it is the ex parameter or wraps it.
	 */
	protected final void processUndeploymentException(
			Exception ex, boolean isForced) throws AgoDeploymentException {
		ex.printStackTrace();
		
		// A forced undeployment swallows the exception after printing its trace. Otherwise an
		// AgoDeploymentException is rethrown as is and anything else is wrapped.
		if (!isForced) {
			if (ex instanceof AgoDeploymentException) {
				throw (AgoDeploymentException) ex;
			} else {
				throw new AgoDeploymentException(ex);
			}
		}
	}
	
	/**
	 * Resolves the references to EJBs by examining DD and DP information and the 
	 * list of EJBs deployed in the current job.
	 * 
	 * @param earEJBRefs List of EJBReferences that we use to resolve references.
	 * @param roleMap Role map used during resolution.
	 * @throws AgoDeploymentException Thrown if one or more references could not be
	 * 		   resolved. 
	 * @exception IllegalStateException Thrown if init() wasn't previously called.
	 */
	public void resolve(List earEJBRefs, Map roleMap) 
			throws AgoDeploymentException {		
		checkInit(true);
	}
	
	/**
	 * Convenience routine to resolve an EJB reference into a JNDI name, given 
	 * a list of EJBs deployed as part of this EAR deployment.
	 * @param ejbRefs List of EJB references in the EAR deployment.
	 * @param ejbLink String denoting the EJB pointed to by the reference, much
	 *                like the EJB-LINK element in the EJB DD; either the EJB name
	 *                alone, or the EJB JAR name and the EJB name separated by '#'
	 * @param localRef <code>true</code> if this is an EJB-LOCAL-REF, in which case
	 *                 the JNDI name looked up will be the local JNDI name; 
	 *                 <code>false</code> if it is an EJB-REF, which is the remote
	 *                 JNDI name
	 * @return JNDI name for the referenced EJB. May be null, indicating that the
	 *         reference was not associated with a deployed EJB.
	 * @exception AgoDeploymentException Thrown if there is more than one match for
	 *                               the EJB, but the EJBLink didn't specify the
	 *                               EJB JAR
	 * @exception IllegalArgumentException Thrown if the EJB link syntax is incorrect.
	 */
	protected final String resolveEJBReference(List ejbRefs, String ejbLink, boolean localRef)
			throws AgoDeploymentException {
		checkInit(true);
		if (ejbLink == null || ejbRefs == null) {
			throw new IllegalArgumentException();
		}
		if (deployDebug(AgiDeployInfo.VERBOSE_DEBUG)) {
			debugMessage("resolveEJBReference: Processing EJB link " + ejbLink);
		}
		// StringTokenizer skips empty tokens. "orders.jar#Order" gives a JAR and an EJB name,
		// "#Order" counts as a bare name, and "a#b#c" is rejected.
		StringTokenizer tokenizer = new StringTokenizer(ejbLink, "#");
		int count = tokenizer.countTokens();
		String ejbJar = null, ejbName = null;
		if (count == 1) {
			// EJBLink is the EJB name
			ejbName = tokenizer.nextToken();
		} else if (count == 2) {
			// EJBLink is the EJB JAR name and EJB name
			ejbJar = tokenizer.nextToken();
			ejbName = tokenizer.nextToken();
		} else {
			throw new IllegalArgumentException();
		}

		String jndiName = null;
		
		for (Iterator iter = ejbRefs.iterator(); iter.hasNext(); ) {
			AgoEJBReference ref = (AgoEJBReference) iter.next();
			if (deployDebug(AgiDeployInfo.VERBOSE_DEBUG)) {
				debugMessage("resolveEJBReference: Examining reference: " + 
						ref);
			}
			// Only care if this reference is the one we're processing
			if (ref.getEJBName().equals(ejbName)) {
				// If the EJB JAR name matches as well, we have an exact match.
				if (ejbJar != null && ejbJar.equals(ref.getEJBJarName())) {
					if (ejbName.equals(ref.getEJBName())) {
						// Definite match. Finish up and return
						return (localRef) ? ref.getLocalJNDIName() : ref.getRemoteJNDIName();
					}
				} else if (ejbJar == null) {
					// There is no EJB JAR name in the EJB link. More than one
					// match is an error, since we can't tell which EJB it refers to.
					if (jndiName != null) {
						throw new AgoDeploymentException(
								DeployResources.getString(DeployResources.AMBIGUOUS_EJB_LINK));
					} else {
						jndiName = (localRef) ? ref.getLocalJNDIName() : ref.getRemoteJNDIName();
					}
				}
			}
		}
		return jndiName;
	}
	
	/**
	 * Helper that searches supplied classpath for EJB remote and home interfaces.
	 * @param classpath Classpath to search.
	 * @param loader Class loader used to determine whether an interface is an EJB
	 * 		  interface or not.
	 * @param verbose Verbose flag passed to the interface finder.
	 * @return List of remote or home interfaces found in the classpath.
	 */
	public static List searchClasspathForEJBInterfaces(String classpath,
			ClassLoader loader, boolean verbose) throws AgoDeploymentException {
		AgoEJBInterfaceFinder finder = new AgoEJBInterfaceFinder(loader,
				verbose);
		
		try {
			StringTokenizer st = new StringTokenizer(classpath, File.pathSeparator);
			while (st.hasMoreTokens()) {
				String entryName = st.nextToken();
				File entry = new File(entryName);
				// Entries that do not exist are skipped. Anything not ending in ".jar" or ".zip"
				// is handed to the finder as a directory.
				if (entry.exists()) {
					if (entryName.endsWith(".jar") || entryName.endsWith(".zip")) {
						finder.addJarFile(entry);
					} else {
						finder.addDirectory(entry);
					}
				}
			}
			return finder.getInterfaces();
		} catch (Exception ex) {
			throw new AgoDeploymentException(
					DeployResources.getString(DeployResources.ERROR_SEARCHING_EJBCLIENT_CP), ex);
		}
	}

	/**
	 * Sets the class loader to use for deployment.
	 *
	 * @param loader Class loader to use for deployment.
	 * @exception IllegalStateException Thrown if init() wasn't previously called.
	 */
	public void setClassLoader(ClassLoader loader) {
		checkInit(true);
	}
	
	/**
	 * Changes the deployer's classpath.
	 *
	 * @param classpath Classpath to use for the deployer.
	 * @exception IllegalStateException Thrown if init() wasn't previously called.
	 */
	public void setClasspath(String classpath) {
		checkInit(true);
	}
	
	/**
	 * Returns <code>true</code> if the deployer is being used as a standalone 
	 * deployer; that is, it has no parent deployer.
	 * @return <code>true</code> if the deployer is a standalone deployer; 
	 * 		<code>false</code> if not
	 */
	protected boolean standalone() {
		// A deployer is standalone exactly when it was constructed without a parent. That decides
		// the server check, the leftover cleanup and the directory layout in init().
		return m_parentDeployer == null;
	}
	
	/**
	 * Undeploys an object. The deployer will have been previously initialized by a
	 * call to <code>init</code>.
	 * @exception AgoDeploymentException Thrown if a problem occurs during undeployment.
	 */
	public abstract void undeploy() throws AgoDeploymentException;
	
	/**
	 * Returns true if the verbose level is greater than or equal to the level parameter
	 *
	 * @param level Level to compare the verbose level against.
	 * @return true if the verbose level is greater than or equal to the parameter;
	 * 		   false if not.
	 */
	protected boolean undeployDebug(int level) {
		// Unlike deployDebug(), this needs undeploy info and throws NullPointerException in deploy
		// mode or before init().
		return getUndeployInfo().getVerboseLevel() >= level;
	}
	
	/**
	 * Checks the validity of the deployment.
	 * 
	 * @exception AgoDeploymentException Thrown if an error occurs, or if 
	 * 	the deployment can't be validated.
	 */
	public void validate() throws AgoDeploymentException {
		checkInit(true);
	}
	
	/**
	 * Checks whether the server URL specified can be accessed.
	 * @param url URL used for deployment
	 * @return true if the URL can be accessed; false if not.
	 */
	protected static boolean validateServerURL(URL url) {
		return AgoURLHelper.existsNE(url);
	}
}
