package com.syrorio.des.impl.ejbpc;

import com.syrorio.des.impl.codegen.AgoClassGenerator;
import com.syrorio.des.impl.misc.RemotePreferences;
import com.syrorio.jbroker.tools.rmi2iiop.CodeGenerator;
import com.syrorio.jbroker.tools.rmi2iiop.Main;
import com.syrorio.rt.toolkit.AgToolkit;
import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgoEditBuffer;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.Misc;
import com.syrorio.rt.util.PatternMatcher;
import com.syrorio.rt.util.Preferences;
import com.syrorio.rt.util.StreamHelper;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.shr.jvm.Closure;
import com.syrorio.shr.resourceloader.AgiResourceRetriever;
import com.syrorio.shr.resourceloader.DirResourceRetriever;
import com.syrorio.shr.resourceloader.JarResourceRetriever;
import com.syrorio.shr.resourceloader.MultiSrcResourceRetriever;
import com.syrorio.shr.resourceloader.PvClassLoader;
import com.syrorio.shr.resourceloader.PvResourceRetrieverCache;
import com.syrorio.shr.util.CompileCache;
import com.syrorio.shr.util.ErrorDesc;
import com.syrorio.shr.util.PathHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Private, portable base implementation for PviEJBProtocolCompiler. Contains
 * everything required for generating compile scripts, error capture/parsing and
 * calculating the transitive closure.
 */
public class PvEJBProtocolCompiler implements PviEJBProtocolCompiler {
	/**
	 * Set by setupClassLoader and restored by resetClassLoader.
	 */
	ClassLoader m_origLoader; // context class loader to restore after an
								// in-process compile

	/**
	 * Name of the code generator class loaded for the in-process compile.
	 */
	private static final String _genClName = "com.syrorio.jbroker.tools.rmi2iiop.poa.CodeGenerator";

	protected static final String kCLASSPATH = "CLASSPATH";
	protected static final String kPATH = "PATH";
	protected static AgoRsrcMgr m_res = ProtocolCompilerRSrc.getIC();

	/**
	 * Meta data extracted from Ini. Contains various protocol configuration
	 * details.
	 */
	private MetaData m_meta;

	/**
	 * Current value of the classpath.
	 */
	private String m_classPath;

	/**
	 * Retrieve instance of closure associated with CLASSPATH
	 */
	private AgiResourceRetriever m_closureRetriever;

	/**
	 * TransClosure class resource retriever. Combines the sources used for
	 * the transitive closure calculation.
	 */
	private MultiSrcResourceRetriever m_transRetriever;

	/**
	 * Handle to the compile cache used for all work.
	 */
	protected CompileCache m_compileCache;

	/**
	 * Files modified after this time are treated as generated.
	 */
	protected long m_lastModified;

	/*
	 * Files that were generated.
	 */
	protected Vector m_generatedFiles = new Vector();
	private boolean m_gotGeneratedFiles;

	// class names from the vendor jar in the orbs directory.
	private String[] m_vendorClassNames;
	private boolean m_gotVendorFiles;

	private Closure m_closure = new Closure();
	protected Writer m_output;
	protected URL m_webbaseURL;
	protected PvClassLoader m_loader;

	// output stream ids of the compiler process
	private static final int STDOUT = 0;
	private static final int STDERR = 1;

	/**
	 * Looked up lazily through classLiteral on first use, then reused.
	 */
	static Class stringClass;
	static Class fileClass;

	/**
	 * The file's base name, without extension, is matched against the template. The class name is
	 * taken relative to the classes directory, and excluded names are skipped.
	 */
	private void addClassNamesMatchingTemplate(Vector files,
			String nameTemplate, Vector result, Map excludedClasses) {
		PatternMatcher matcher = new PatternMatcher(nameTemplate);
		Enumeration enumeration = files.elements();
		File rootFile = new File(m_compileCache.getClassesDir());
		String rootDir = rootFile.getAbsolutePath();
		while (enumeration.hasMoreElements()) {
			File f = (File) enumeration.nextElement();
			String baseName = StringMisc.removeExtension(f.getName());
			if (matcher.isMatch(baseName)) {
				String className = fileToRelativeName(f.getAbsolutePath(),
						rootDir, true);
				if ((excludedClasses != null)
						&& excludedClasses.containsKey(className)) {
					continue;
				}
				result.addElement(className);
			}
		}
	}

	/**
	 * Adds the client side stubs to the passed vector according to name
	 * template that was setup during initialization.
	 * 
	 * @param v
	 *            Vector to add names to.
	 * @param excludeList
	 *            classes that are left out.
	 */
	private void addClientStubs(Vector v, Map excludeList) {
		addClassNamesMatchingTemplate(m_generatedFiles,
				getClientClassNameTemplate(), v, excludeList);
	}

	private void addGeneratedFiles(Vector v, Map excludedClasses) {
		Vector tmp = new Vector();
		filesToRelativeClassNames(m_generatedFiles, m_compileCache
				.getClassesDir(), tmp);
		addToJarList(v, tmp, excludedClasses);
	}

	private void addToJarList(Vector addToVector, String className,
			Map excludeList) {
		if ((excludeList == null) || !excludeList.containsKey(className)) {
			addToVector.addElement(className);
		}
	}

	private void addToJarList(Vector addToVector, Vector classNames,
			Map excludeList) {
		addToJarList(addToVector, (String[]) Misc.vectorToArray(classNames,
				stringClass != null ? stringClass
						: (stringClass = classLiteral("java.lang.String"))),
				excludeList);
	}

	private void addToJarList(Vector addToVector, String[] classNames,
			Map excludeList) {
		for (int ndx = 0; ndx < classNames.length; ndx++) {
			addToJarList(addToVector, classNames[ndx], excludeList);
		}
	}

	/**
	 * Add transitive closure for the passed classes.
	 */
	public void addTransClosure(List classNames, Map excludedClasses)
			throws Exception {
		Vector v = new Vector();
		v.addAll(classNames);
		Set set = m_closure.getReferencedClasses(v, m_transRetriever);
		Iterator iterator = set.iterator();
		while (iterator.hasNext()) {
			String className = (String) iterator.next();
			// Every referenced class is added to the caller's map with itself as the value, so the
			// map grows. Unlike the other helpers, a null map is not accepted here.
			if (!excludedClasses.containsKey(className)) {
				excludedClasses.put(className, className);
			}
		}
	}

	/**
	 * Adds the vendor files if any are specified.
	 * 
	 * @param v
	 *            Vector to add names to.
	 */
	private void addVendorFiles(Vector v) {
		// Resolved once per compile. A missing RemoteServerFilesJar entry counts as done with no
		// names. An exception leaves the flag false, so the next call tries again.
		if (!m_gotVendorFiles) {
			try {
				URL orbsDirURL = AGC.getRsrcUrlFromIni("Explorer.Orbs");
				String jarName = m_meta.getStringValue("RemoteServerFilesJar",
						null);
				if (jarName == null) {
					m_gotVendorFiles = true;
					return;
				}
				URL jarURL = AGC.buildRelativeUrl(orbsDirURL, jarName);
				JarResourceRetriever retriever = PvResourceRetrieverCache
						.getJarResourceRetriever(jarURL);
				m_vendorClassNames = retriever.getClassNames();
				m_gotVendorFiles = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (!Misc.isEmpty(m_vendorClassNames)) {
			Misc.addArrayElementsToVector(v, m_vendorClassNames);
		}
	}

	/**
	 * The switch and argument are joined with no space. For example, "-d" and "x" give "-dx ". An
	 * empty argument appends only the switch, and null appends nothing.
	 */
	protected static void appendArgIfSet(StringBuffer buf, String switchStr,
			String arg) {
		if (arg != null) {
			buf.append(switchStr);
			buf.append(arg);
			buf.append(' ');
		}
	}

	// pv abstract implementation methods

	public int compile(String[] classNames, boolean genIDL, Vector errorMsgs)
			throws Exception {
		message(m_res.buildMessage(ProtocolCompilerRSrc.STR_GENERATING_STUBS, m_meta.getStringValue("DisplayName",
				"stub compiler"), null));
		// Clear the caches so getGeneratedFiles and addVendorFiles rescan after this compile.
		// Files changed after the time set next count as generated.
		m_gotGeneratedFiles = false;
		m_gotVendorFiles = false;
		// reset last modified time to current time.
		setModifiedSinceTime(System.currentTimeMillis());
		MetaData prefs = Preferences.getPreferences("RMI_COMPILER");
		boolean inproc = true;
		if (prefs != null) {
			inproc = prefs.getBooleanValue("RMI2IIOPCompilerInProc", true);
		}
		// Only a Windows host with the in-process preference turned off launches a separate
		// process. Every other host compiles in-process.
		if (inproc || AGC.isOS_AnyWindows == false) {
			return compileInternal(classNames, errorMsgs);
		} else {
			return compileInternalNewProc(classNames, genIDL, errorMsgs);
		}
	}

	/**
	 * Internal implementation of compile using EJB broker within current JVM.
	 * 
	 * @param classNames
	 *            List of classes to compile into stubs.
	 * @throws Exception
	 */
	private int compileInternal(String[] classNames, Vector errorMsgs)
			throws Exception {
		int ndx;
		int count = classNames.length;
		Hashtable cmd = new Hashtable();
		String classesDir = m_compileCache.getClassesDir();
		// A trailing separator is stripped, so "/x/classes/" becomes "/x/classes".
		if (classesDir.endsWith(File.separator)) {
			classesDir = classesDir.substring(0, classesDir.length() - 1);
		}
		String classPath = getClassPathFromPrefs(getClassPath());
		// The classpath is rebuilt from the retriever's source names, joined with the platform
		// path separator.
		m_closureRetriever = PvResourceRetrieverCache.getClasspathRetriever(
				classPath, true);
		classPath = StringMisc.join(m_closureRetriever.getSourceNames(),
				File.pathSeparator);
		String rqdflags = m_meta.getStringValue("CompilerRequiredFlags", "")
				.trim();
		// Splitting on "-" turns "-a -b" into the keys "-a" and "-b". "-poa" is left out because
		// the POA code generator is picked by loading _genClName instead.
		StringTokenizer st = new StringTokenizer(rqdflags, "-");
		while (st.hasMoreElements()) {
			String flag = new StringBuffer("-").append(
					((String) st.nextElement()).trim()).toString();
			if (flag.equals("-poa")) {
				continue;
			}
			cmd.put(flag, "");
		}
		cmd.put(m_meta.getStringValue("ClassDirFlag", "").trim(), classesDir);
		cmd.put(m_meta.getStringValue("ClassPathFlag", "").trim(), classPath
				.trim());
		StringBuffer tmp = new StringBuffer();
		AgToolkit toolkit = AgToolkit.getToolkit();
		toolkit.getEnvironmentVariable(PvEJBProtocolCompiler.kPATH, tmp, 4096);
		String oldPath = tmp.toString();
		String path = getPathFromPrefs(oldPath);
		toolkit.getEnvironmentVariable(PvEJBProtocolCompiler.kCLASSPATH, tmp,
				4096);
		// The old value is taken from java.class.path. It restores that property in the finally
		// block; the CLASSPATH variable is not changed here.
		String oldClassPath = System.getProperty("java.class.path", "");
		String optFlags = m_meta.getStringValue("CompilerAdditionalFlags", null);
		// The whole additional-flags string becomes a single key.
		if (!StringMisc.isEmpty(optFlags)) {
			cmd.put(optFlags, "");
		}
		int status = 0;
		try {
			String[] env = new String[2];
			env[0] = new StringBuffer("CLASSPATH=").append(classPath).toString();
			env[1] = new StringBuffer("PATH=").append(path).toString();
			// The classpath is applied to the system property and to a fresh context loader, so
			// the compiled classes and the code generator load from it.
			System.setProperty("java.class.path", classPath);
			toolkit.setEnvironmentVariable(PvEJBProtocolCompiler.kPATH, path);
			setupClassLoader(classPath.trim());
			Main compiler;
			// Main.compile gets "d" as a plain String. It is replaced by a one-element array
			// before javac runs below.
			cmd.put("d", classesDir);
			compiler = new Main();
			Vector genedFiles = new Vector();
			CodeGenerator generator = (CodeGenerator) Thread.currentThread()
					.getContextClassLoader().loadClass(_genClName)
					.newInstance();
			count = classNames.length;
			boolean result = false;
			// genedFiles is shared by every call and handed to javac afterwards. With an empty
			// classNames the loop never runs, result stays false and the AgoException below is
			// thrown.
			for (ndx = 0; ndx < count; ndx++) { // for each class
				// load each class through the compile class loader
				result = Main.compile(Thread.currentThread()
						.getContextClassLoader().loadClass(classNames[ndx]),
						generator, cmd, genedFiles) && (ndx == 0 || result);
			}
			if (!result) {
				throw new AgoException("Unable to compile rmiiiop stubs.");
			}
			// compile the generated sources into the classes directory.
			com.syrorio.jbroker.tools.javac.Compiler javac = new com.syrorio.jbroker.tools.javac.Compiler();
			String[] d = new String[1];
			d[0] = classesDir;
			cmd.put("d", d);
			javac.compile(cmd, genedFiles);
		} finally {
			// Runs even when the compile throws, so the context loader, java.class.path and PATH
			// are always put back.
			resetClassLoader();
			System.setProperty("java.class.path", oldClassPath);
			toolkit.setEnvironmentVariable(PvEJBProtocolCompiler.kPATH,
					oldPath);
		}
		// This path reports failure only by exception. status is always 0 here and errorMsgs is
		// never filled.
		return status;
	}

	/**
	 * Internal implementation of compile using EJB broker with a shell.
	 * 
	 * @param classNames
	 *            List of classes to compile into stubs.
	 * @throws Exception
	 */
	private int compileInternalNewProc(String[] classNames, boolean genIDL,
			Vector errorMsgs) throws Exception {
		int ndx;
		int count = classNames.length;
		StringBuffer cmd = new StringBuffer();
		String classesDir = m_compileCache.getClassesDir();
		if (classesDir.endsWith(File.separator)) {
			classesDir = classesDir.substring(0, classesDir.length() - 1);
		}
		// Falls back to "." when no application root is known.
		String approot = AGC.getApplicationRoot() != null ? AGC
				.getApplicationRoot().toString() : ".";
		// The executable path is quoted so spaces in the application root survive. It takes the
		// form "<approot>\jbroker\bin\win32\<exe>".
		cmd.append("\"");
		cmd.append(approot);
		cmd.append(new StringBuffer(String.valueOf(File.separator)).append(
				"jbroker").append(File.separator).append("bin").append(
				File.separator).append("win32").append(File.separator)
				.toString());
		cmd.append(m_meta.getStringValue("CompilerExecutable", ""));
		cmd.append("\"");
		cmd.append(' ');
		// The flag is followed directly by the quoted directory, with no space between them.
		cmd.append(m_meta.getStringValue("ClassDirFlag", ""));
		cmd.append("\"");
		cmd.append(classesDir);
		cmd.append("\"");
		cmd.append(' ');
		cmd.append(m_meta.getStringValue("CompilerRequiredFlags", ""));
		cmd.append(' ');
		StringBuffer tmp = new StringBuffer();
		AgToolkit toolkit = AgToolkit.getToolkit();
		toolkit.getEnvironmentVariable(PvEJBProtocolCompiler.kPATH, tmp, 4096);
		String oldPath = tmp.toString();
		String path = getPathFromPrefs(oldPath);
		toolkit.getEnvironmentVariable(PvEJBProtocolCompiler.kCLASSPATH, tmp,
				4096);
		String oldClassPath = tmp.toString();
		String classPath = getClassPathFromPrefs(getClassPath());
		m_closureRetriever = PvResourceRetrieverCache.getClasspathRetriever(
				classPath, true);
		classPath = StringMisc.join(m_closureRetriever.getSourceNames(),
				File.pathSeparator);
		appendArgIfSet(cmd, m_meta.getStringValue("ClassPathFlag", ""),
				new StringBuffer("\"").append(classPath).append("\"")
						.toString());
		// An empty argument makes appendArgIfSet emit the IDL switch on its own. null leaves it
		// out.
		appendArgIfSet(cmd, m_meta.getStringValue("GenerateIDLFlag", ""), genIDL ? "" : null);
		String optFlags = m_meta.getStringValue("CompilerAdditionalFlags", null);
		if (!StringMisc.isEmpty(optFlags)) {
			cmd.append(optFlags);
			cmd.append(' ');
		}
		count = classNames.length;
		for (ndx = 0; ndx < count; ndx++) {
			cmd.append(classNames[ndx]);
			cmd.append(' ');
		}
		Process process = null;
		int status = 0;
		try {
			// The launched command runs with these CLASSPATH and PATH values set in the current
			// environment. They are restored in the inner finally.
			toolkit.setEnvironmentVariable(
					PvEJBProtocolCompiler.kCLASSPATH, classPath);
			toolkit.setEnvironmentVariable(PvEJBProtocolCompiler.kPATH,
					path);
			process = launch(cmd.toString());
		} finally {
			try {
				if (process != null) {
					// Only the stream named by CompilerErrStream is read, and it is read to the
					// end before terminate waits on the process. The other stream is drained
					// and discarded in the background.
					final InputStream otherStream = getOutputAsInputStream(process,
							getErrOutputStreamId() == STDOUT ? STDERR : STDOUT);
					new Thread() {
						public void run() {
							try {
								byte[] buf = new byte[4096];
								while (otherStream.read(buf) != -1) {
								}
								otherStream.close();
							} catch (IOException e) {
							}
						}
					}.start();
					InputStream resultStream = getOutputAsInputStream(process,
							getErrOutputStreamId());
					String result = StreamHelper.getString(resultStream);
					resultStream.close();
					status = terminate(process);
					if (status != 0) {
						if (result == null) {
							status = 0; // non-zero exit code without output
										// is treated as success
						} else if (result != null) {
							parseErrors(result, errorMsgs);
							m_output.write(new StringBuffer(String.valueOf(cmd
									.toString())).append("\n").toString());
							m_output
									.write(new StringBuffer(String
											.valueOf(result)).append("\n")
											.toString());
						}
					}
					// The generated stubs are compiled only when the launch succeeded and the
					// preference asks for it.
					if (status == 0
							&& RemotePreferences.getRMICS3ShouldCompile(
									m_webbaseURL, false)) {
						AgoEditBuffer output = new AgoEditBuffer();
						status = compileStubs(classPath, output);
						result = output.toString();
						if (status != 0) {
							if (StringMisc.isEmpty(result)) {
								status = 0; // non-zero status without output
											// is treated as success
							} else if (result != null) {
								parseErrors(result, errorMsgs);
								m_output.write("Compile of stubs\n");
								m_output.write(new StringBuffer(String
										.valueOf(result)).append("\n")
										.toString());
							}
						}
					}
				}
			} finally {
				toolkit.setEnvironmentVariable(
						PvEJBProtocolCompiler.kCLASSPATH, oldClassPath);
				toolkit.setEnvironmentVariable(PvEJBProtocolCompiler.kPATH,
						oldPath);
			}
		}
		return status;
	}

	/**
	 * Runs the javac on the newly generated stubs.
	 * 
	 * @param classPath
	 * @param output
	 * @return Success or failure.
	 * @throws Exception
	 */
	private int compileStubs(String classPath, AgoEditBuffer output)
			throws Exception {
		Vector v = new Vector();
		CompileCache.findModifiedFiles(v, new File(m_compileCache
				.getClassesDir()), m_lastModified, ".java", true);
		// With no .java file newer than m_lastModified this returns -1 plus a message. The caller
		// then records that message as an error.
		if (v.size() == 0) {
			output.append(m_res.getString(ProtocolCompilerRSrc.ERR_NO_STUBS_TO_COMPILE));
			return -1;
		}
		AgoClassGenerator cgen = new AgoClassGenerator(m_compileCache);
		File[] files = (File[]) Misc
				.vectorToArray(v,
						fileClass != null ? fileClass
								: (fileClass = classLiteral("java.io.File")));
		return cgen.compileJavaFiles(files, classPath, null, AgoClassGenerator.CODEGEN_ONLY,
				output);
	}

	/**
	 * The root plus one separator character is cut from the front, so the file must lie under
	 * rootDir. An empty rootDir keeps the whole name. For example, "com/foo/bar/element1.class"
	 * becomes "com.foo.bar.element1" when converting to class names.
	 */
	private static String fileToRelativeName(String fileName, String rootDir,
			boolean toClassNames) {
		int len = rootDir.length();
		String name = fileName.substring(len > 0 ? len + 1 : 0);
		if (toClassNames) {
			name = StringMisc.removeExtension(name);
			name = StringMisc.filePathToPackageName(name);
		}
		return name;
	}

	/**
	 * Convert file list to list of class names.
	 * 
	 * @param files
	 *            Vector of file objects.
	 * @param rootDir
	 *            Root directory of where classes begin.
	 * @param result
	 *            Resulting list of classnames.
	 */
	private static void filesToRelativeClassNames(Vector files,
			String rootDir, Vector result) {
		filesToRelativeNames(files, rootDir, true, result);
	}

	/**
	 * Convert file list to list of relative file names
	 * 
	 * @param files
	 *            Vector of file objects.
	 * @param rootDir
	 *            Root directory of where classes begin.
	 * @param toClassNames
	 *            Should package (com/foo/bar/element1.class) passed in to
	 *            package (com.foo.bar.element1)
	 * @param result
	 *            Resulting list of classnames.
	 */
	private static void filesToRelativeNames(Vector files, String rootDir,
			boolean toClassNames, Vector result) {
		File rootFile = new File(rootDir);
		// The root is made absolute so its length matches the prefix of each file's absolute path.
		rootDir = rootFile.getAbsolutePath();
		Enumeration enumeration = files.elements();
		while (enumeration.hasMoreElements()) {
			File f = (File) enumeration.nextElement();
			result
					.addElement(fileToRelativeName(f.getAbsolutePath(),
							rootDir, toClassNames));
		}
	}

	/**
	 * Return the current classpath.
	 */
	protected String getClassPath() {
		return m_classPath;
	}

	/**
	 * Let preferences customize the classpath.
	 */
	private String getClassPathFromPrefs(String oldClassPath) throws Exception {
		return RemotePreferences.getRMICClasspath(m_webbaseURL, oldClassPath);
	}

	/**
	 * Template of client file names.
	 */
	private String getClientClassNameTemplate() {
		return m_meta.getStringValue("ClientFilesTemplate", "");
	}

	private int getErrOutputStreamId() {
		String streamName = m_meta.getStringValue("CompilerErrStream", "");
		// Matched case-insensitively against "stderr". Any other value, including empty, selects
		// stdout.
		return streamName.equalsIgnoreCase("stderr") ? STDERR : STDOUT;
	}

	/**
	 * Return the current set of packages that we need to exclude from final set
	 * of files we bundle in an entity archive.
	 */
	public String[] getExcludedPackages() {
		return m_closure.getExcludedPackages();
	}

	private void getGeneratedFiles() throws Exception {
		if (m_gotGeneratedFiles) {
			return;
		}
		// Zero means no modified-since time has been set. compile or setModifiedSinceTime must run
		// before the generated files can be found.
		if (m_lastModified == 0) {
			throw new Exception(ProtocolCompilerRSrc.getString(ProtocolCompilerRSrc.ERR_NO_CALL_TO_COMPILE));
		}
		m_generatedFiles.removeAllElements();
		CompileCache.findModifiedFiles(m_generatedFiles, new File(
				m_compileCache.getClassesDir()), m_lastModified, ".class",
				true);
		m_gotGeneratedFiles = true;
	}

	/**
	 * Return the set of metadata used to control this ProtocolCompiler.
	 */
	public MetaData getMetaData() {
		return m_meta;
	}

	protected InputStream getOutputAsInputStream(Process process, int streamID) {
		InputStream istream = (streamID == STDOUT) ? process.getInputStream()
				: process.getErrorStream();
		return new BufferedInputStream(istream);
	}

	private String getPathFromPrefs(String oldPath) throws Exception {
		return RemotePreferences.getRMICPath(m_webbaseURL, oldPath);
	}

	/**
	 * Returns Vector containing a list of runtime classes that are necessary
	 * for various stub deployment approaches.
	 */
	public Vector getRemoteClassNames(String[] classNames,
			AgiResourceRetriever additionalJarsRetriever, Map excludedClasses)
			throws Exception {
		getGeneratedFiles();
		MultiSrcResourceRetriever multRetriever = PvResourceRetrieverCache
				.getMultiSrcResourceRetriever();
		DirResourceRetriever cacheRetriever = PvResourceRetrieverCache
				.getDirResourceRetriever(
						new File(m_compileCache.getClassesDir()), null, true);
		multRetriever.addRetriever(m_loader.getResourceRetriever());
		multRetriever.addRetriever(cacheRetriever);
		if (additionalJarsRetriever != null) {
			multRetriever.addRetriever(additionalJarsRetriever);
		}
		// m_closureRetriever is only set by a compile, so compile must run before this method.
		// m_transRetriever is kept for later addTransClosure calls, which need this method to have
		// run first.
		multRetriever.addRetriever(m_closureRetriever);
		m_transRetriever = multRetriever;
		Vector v = new Vector();
		Misc.addArrayElementsToVector(v, classNames);
		Set set = m_closure.getReferencedClasses(v, multRetriever);
		Iterator iterator = set.iterator();
		// The vector is reused. It is cleared after the closure is computed, then refilled with
		// the names that are not excluded.
		v.removeAllElements();
		while (iterator.hasNext()) {
			addToJarList(v, (String) iterator.next(), excludedClasses);
		}
		addClientStubs(v, excludedClasses);
		// Vendor class names are added without checking the exclusion map.
		addVendorFiles(v);
		return v;
	}

	/*
	 * Template of filenames that should be considered to be required on the
	 * server.
	 */
	private String getServerClassNameTemplate() {
		return m_meta.getStringValue("ServerFilesTemplate", "");
	}

	/**
	 * Returns Vector containing a list of runtime classes that are necessary
	 * for various stub deployment approaches.
	 */
	public Vector getServerClassNames(String[] classNames, Map excludedClasses)
			throws Exception {
		// Errors while collecting names are reported and swallowed, so a partial list may be
		// returned.
		Vector v = new Vector(classNames.length);
		getGeneratedFiles();
		try {
			addToJarList(v, classNames, excludedClasses);
			addGeneratedFiles(v, excludedClasses);
		} catch (Exception e) {
			message(e.toString());
			e.printStackTrace();
		}
		return v;
	}

	/**
	 * Called to initialize this instance. Simply keeps the passed in values
	 * for later use.
	 */
	public boolean init(CompileCache compileCache, URL webbaseURL,
			PvClassLoader loader, MetaData meta, Writer output) {
		m_compileCache = compileCache;
		m_webbaseURL = webbaseURL;
		m_loader = loader;
		m_output = output;
		m_meta = meta;
		return true;
	}

	/**
	 * Launch then run the EJB compile processes using passed compile command.
	 */
	protected Process launch(String cmd) throws Exception {
		return AgToolkit.getToolkit().execCommand(null, cmd);
	}

	/**
	 * Generate standard message in user provided writer.
	 */
	protected void message(String msg) {
		try {
			m_output.write(new StringBuffer(String.valueOf(msg)).append("\n")
					.toString());
			// Flushed so each message shows up at once. A write failure is ignored.
			m_output.flush();
		} catch (IOException e) {
		}
	}

	private void parseErrors(String buf, Vector errorMsgs) {
		if (StringMisc.isEmpty(buf)) {
			return;
		}
		// The whole compiler output becomes a single error entry. Empty output adds nothing.
		errorMsgs.addElement(new ErrorDesc(ErrorDesc.ED_LEVEL_FATAL, buf, null));
	}

	/**
	 * Remove the temporary files created as part of this compile. Empty in
	 * this implementation.
	 */
	public void removeTempFiles() {
	}

	private void resetClassLoader() {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(m_origLoader);
		if (loader instanceof URLClassLoader && loader != m_origLoader) {
			try {
				((URLClassLoader) loader).close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Set the CLASSPATH used to do the compile/analysis associated with this
	 * generator instance.
	 */
	public void setClassPath(String classPath) {
		m_classPath = PathHelper.normalizePath(classPath, false);
	}

	void setCompileCache(CompileCache cache) {
		m_compileCache = cache;
	}

	/**
	 * Set the packages we don't want to add to an archive.
	 */
	public void setExcludedPackages(String[] packageNames) {
		m_closure.setExcludedPackages(packageNames);
	}

	/**
	 * Set the time that begins the time (in ms) when we begin looking for files
	 * that need to be recompiled.
	 */
	public void setModifiedSinceTime(long modifiedTime) {
		m_lastModified = modifiedTime;
	}

	private void setupClassLoader(String classpath) throws Exception {
		// The current loader is saved before it is replaced. resetClassLoader puts it back.
		m_origLoader = Thread.currentThread().getContextClassLoader();
		LinkedList urls = new LinkedList();
		StringTokenizer st = new StringTokenizer(classpath, File.pathSeparator);
		while (st.hasMoreElements()) {
			// Each classpath entry becomes one URL of the new loader.
			urls.add(AGC.buildUrlFromFile(new File((String) st.nextElement())));
		}
		URL[] args = new URL[urls.size()];
		urls.toArray(args);
		Thread.currentThread().setContextClassLoader(new URLClassLoader(args));
	}

	/**
	 * Waits for the compile process to terminate, destroys it and returns its
	 * exit value.
	 * 
	 * @throws Exception
	 *             Exception rethrown from waitFor().
	 */
	protected int terminate(Process process) throws Exception {
		// The process is destroyed even if waitFor throws.
		try {
			process.waitFor();
			return process.exitValue();
		} finally {
			process.destroy();
		}
	}

	/**
	 * Turns ClassNotFoundException into the unchecked NoClassDefFoundError, so callers need no
	 * catch.
	 */
	static Class classLiteral(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
