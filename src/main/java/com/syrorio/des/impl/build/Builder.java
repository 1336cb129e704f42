package com.syrorio.des.impl.build;

import com.syrorio.des.impl.codegen.AgoCodeGenerator;
import com.syrorio.des.impl.desutil.DesURLHelper;
import com.syrorio.des.impl.misc.JarHelper;
import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgiStatusDisplay;
import com.syrorio.rt.util.AgiURLStreamHandlerFactory;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.AgoUpload;
import com.syrorio.rt.util.Assert;
import com.syrorio.rt.util.ContentType;
import com.syrorio.rt.util.DataCursor;
import com.syrorio.rt.util.DataStoreTraversal;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.MetaDataStreamer;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.rts.rtsutil.DesMisc;
import com.syrorio.rts.rtsutil.RecursiveMDStore;
import com.syrorio.shr.util.CompileCache;
import com.syrorio.shr.util.CompileCacheDirectory;

import java.io.File;
import java.io.StringBufferInputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/**
 * Builder generates the necessary java code from one or more silver objects,
 * and builds that code.
 * When done, the inner class lists of any compiled business objects are updated.
 */
public class Builder
{
	/*
	 * Buildable types in build order: form (1), view (2), agent (3), page (4).
	 */
	private static final int[] TYPE_LIST = {1, 2, 3, 4};
	/**
	 * Pairs read by checkJars: MetaData at each even index and the URL at the following odd index.
	 * buildImpl replaces it with an empty vector at the start of every build.
	 */
	private Vector m_jarVector;
	private CompileCache m_compileCache;
	private URL m_webbaseURL;
	private boolean m_continueOnError;
	private AgiStatusDisplay m_statusDisplay;
	private BuilderListener m_listener;
	/**
	 * Set by cancel() and checked between steps and inside the traversal loop. Nothing here clears
	 * it, so once set, every later build on this instance returns at its first check.
	 */
	private boolean m_cancel;
	/**
	 * The error and warning counts add up across builds until resetStatus is called.
	 */
	private int m_numErrors;
	private int m_numWarnings;
	/**
	 * URLs that failed code generation. doOne skips them in every later pass, so they are never
	 * compiled. The list is never cleared.
	 */
	private Vector m_failedList = new Vector();
	/**
	 * Pairs of agent MetaData (even index) and its URL (odd index), read by
	 * updateBizobjClassesList. The list is never cleared between builds.
	 */
	private Vector m_bizobjVector = new Vector();
	
	
	/**
	 * Constructor.
	 * @param continueOnError	If true, the build goes on after an error
	 * 							instead of stopping.
	 */
	public Builder(URL webbaseURL, String host, 
	               BuilderListener listener, 
	               AgiStatusDisplay statusDisplay, 
	               boolean continueOnError)
	{
		m_webbaseURL = webbaseURL;	
		m_compileCache = new CompileCache(m_webbaseURL, host);
		m_continueOnError = continueOnError;
		m_statusDisplay = statusDisplay;
		m_listener = listener;
	}
	
	
	/**
	 * True when every element of one also appears in two; two may hold extra elements. A null list
	 * counts as one element, so a null and any one-element list match without comparing contents,
	 * e.g. null and ["A"].
	 */
	private boolean arraysMatch(ArrayList one, ArrayList two)
	{
		int oneCount = (one == null) ? 1 : one.size();
		int twoCount = (two == null) ? 1 : two.size();
		if (oneCount == 1 && twoCount == 1)
			return true;
		else
		{
			if (one == null || two == null)
				return false;
		}
			
		int count = one.size();
		for (int i = 0; i < count; i++)
		{
			boolean found = false;
			int jcount = two.size();
			for (int j = 0; j < jcount; j++)
			{
				if (one.get(i).equals(two.get(j)))
				{
					found = true;
					break;
				}
			}
			if (!found)
				return false;
		}
		
		return true;
	}
	
	/**
	 * Build objects of type "type".
	 * @param type			The type.
	 * @param cleanFirst	true to clean first.
	 */
	public void build(int type, boolean cleanFirst) throws Exception
	{
		// Get the directory URL
		URL dir = DesURLHelper.getDirectoryURL(type, m_webbaseURL);
		
		build(dir, type, cleanFirst);
	}
	
	/**
	 * Build from a directory URL of type "type".
	 * @param dir			The directory URL.
	 * @param type			The type.
	 */
	public void build(URL dir, int type) throws Exception
	{
		// build without cleaning first
		build(dir, type, false);
	}
	
	/**
	 * Build from a directory URL of type "type", 
	 * cleaning up first, if necessary.
	 * @param dir			The directory URL.
	 * @param type			The type.
	 * @param cleanFirst	true to clean up first.
	 */
	public void build(URL dir, int type, boolean cleanFirst) throws Exception
	{
		// A single store covers the whole directory. No separate items are added.
		RecursiveMDStore ds = createDS(dir, type);
		ThingToBuild[] things = new ThingToBuild[1];
		things[0] = new ThingToBuild(ds, type);
		
        buildImpl(things, cleanFirst);
	}
	
	/**
	 * Build all buildable types.
	 * Cleans up first if necessary.
	 * @param cleanFirst	true to clean up first.
	 */
	public void build(boolean cleanFirst) throws Exception
	{
		// The things follow TYPE_LIST order, and every pass walks them in that order, so within a
		// pass forms go before views, agents and pages.
		int n = TYPE_LIST.length;
		ThingToBuild[] things = new ThingToBuild[n];
		
		for (int i=0; i<n; i++)
		{	
			int type = TYPE_LIST[i];
			URL dir = DesURLHelper.getDirectoryURL(type, m_webbaseURL);
		
			RecursiveMDStore ds = createDS(dir, type);
			things[i] = new ThingToBuild(ds, type);
		}
		buildImpl(things, cleanFirst);
	}
	
	/**
	 * Build from arrays of directory URLs and item URLs.
	 * Cleans up first, if necessary.
	 * @param dirs			Array of directory URLs.
	 * @param items			Array of item URLs.
	 * @param type			The type.
	 * @param cleanFirst	true to clean up first.
	 */
	public void build(URL[] dirs, URL[] items, int type, boolean cleanFirst) throws Exception
	{
		int ndirs = dirs.length;
		int nitems = items.length;
		// Directory stores come first, then the single items, all built as the same type.
		ThingToBuild[] things = new ThingToBuild[ndirs + nitems];
		
		for (int i=0; i<ndirs; i++)
		{
			RecursiveMDStore ds = createDS(dirs[i], type);
			things[i] = new ThingToBuild(ds, type);
		}
		for (int i=0; i<nitems; i++)
			things[i + ndirs] = new ThingToBuild(items[i]);
			
		buildImpl(things, cleanFirst);
	}
	
	
	// Pass 1 generates the java files.
	// Pass 2 compiles the IDL objects first and then everything else.
	// Errors stop the build unless "continue on error" was selected.
	
	private void buildImpl(ThingToBuild[] things, boolean cleanFirst) throws Exception 
	{
		// The order matters: clean, generate, snapshot times, compile IDL, compile the rest, build
		// jars, upload, then update inner class lists. A cancel seen at any check returns before
		// the later steps.
		if (checkForCancel())
			return;
		
		m_jarVector = new Vector();
			
		// Only directory stores are cleaned. Single items (ds is null) keep their old .java, .idl
		// and .class files.
		if (cleanFirst)
		{
			for (int i=0; i<things.length; i++)
			{
				ThingToBuild thing = things[i];
				if (thing.ds != null)
				{
					URL url = thing.ds.getBaseURL();
					// A package such as a.b.c becomes a/b/c with the platform separator, and is
					// appended to the source and classes directories.
					String path = CompileCache.getPackageNameFromURL(url).replace('.', File.separatorChar);
					File f;
					
					// Delete the .java files
					f = new File(m_compileCache.getSourceDir() + path);
					CompileCacheDirectory.grovelAndDelete(f, ".java", true);

					// Delete the .idl files
					f = new File(m_compileCache.getSourceDir() + path);
					CompileCacheDirectory.grovelAndDelete(f, ".idl", true);
					
					// Delete the class files
					f = new File(m_compileCache.getClassesDir() + path);
					CompileCacheDirectory.grovelAndDelete(f, ".class", true);
				}
			}
		}
		
		if (checkForCancel())
			return;
				
		// Pass 1
		doThings(things, true, false);
		
		// The times are taken after code generation and before any compiling. The upload and the
		// new-class-file search both compare against this snapshot, so moving it changes which
		// files count as new.
		if (checkForCancel())
			return;
			
		// Get the "last mod" date of the destination directory.
		// We need this info to see what changed as the build was performed.
		Vector lastModTimes = m_compileCache.getLastModTimes();
			
		if (checkForCancel())
			return;
				
		// Pass 2
		doThings(things, false, true);

		if (checkForCancel())
			return;
			
		// The general compile pass. IDL entities return early in doOneHelper here because they
		// were compiled in the IDL-only pass.
		doThings(things, false, false);
			
		if (checkForCancel())
			return;
			
		// Build any IDL jars
		checkJars();
		
		if (checkForCancel())
			return;
		
		// Update the server with new files
		displayStatus("Updating server...");
		// The upload and the inner class update both use the same snapshot taken before compiling.
		m_compileCache.uploadChangedFiles(lastModTimes);
		
		// Update business objects
		updateBizobjClassesList(lastModTimes);

		// Reached only when no cancel was seen. A cancel shows its own final status in
		// checkForCancel, and buildDone is not signalled.
		displayFinalStatus(false);
		// Signal completion
		if (m_listener != null)
			m_listener.buildDone();
	}
	
	/**
	 * Cancel a build in progress.
	 * This method does not cancel immediately, but rather instructs the build 
	 * to cancel at the next convenient point.
	 */
	public void cancel()
	{
		m_cancel = true;
	}
	
	/**
	 * Shows the canceled status every time the flag is seen, and returns true so the caller stops.
	 */
	private boolean checkForCancel()
	{
		if (m_cancel)
		{
			// We were going to cancel at this point.
			displayFinalStatus(true);
			return true;
		}
		
		return false;
	}
	
	// At the end of the build, jar files are built for the collected IDL objects.
	private void checkJars() throws AgoBuildException
	{
		MetaData meta;
		int count = m_jarVector.size();
		if (count > 0)
			displayStatus("Building jar files...");
			
		// Steps over the meta/URL pairs two at a time. A failed jar goes to handleBuildException,
		// which ends the loop by rethrowing unless continueOnError is set.
		for (int i=0; i<count; i+=2)
		{
			try
			{
				meta = (MetaData)m_jarVector.elementAt(i);
				JarHelper.makeIDLJar(meta, (URL)m_jarVector.elementAt(i + 1));
			}
			catch (Exception ex)
			{
				handleBuildException(m_jarVector.elementAt(i + 1).toString(),
				                     "Error building jar file.",
				                     ex);
			}
		}
	}
	
	/**
	 * Types 1 to 4 each map to a generator loaded by name; any other type throws "Bad type". A
	 * load, instantiation or init failure prints the trace and then throws "Bad Code Generator".
	 */
	private AgoCodeGenerator createCodegen(int type)
	{
		String classname = null;
		
		switch (type)
		{
			case 1:
				classname = "com.syrorio.des.impl.formcodegen.FormGenerator";
				break;
			case 2:
				classname = "com.syrorio.des.impl.viewcodegen.ViewGenerator";
				break;
			case 3:
				classname = "com.syrorio.des.impl.agentcodegen.AgentGenerator";
				break;
			case 4:
				classname = "com.syrorio.des.ui.pagedesigner.PageGenerator";
				break;
			default:
				throw new RuntimeException("Bad type");
		}
		
		try
		{
			// Load the code generator class by name.
			ClassLoader loader = getClass().getClassLoader();
		    Class cls = loader.loadClass(classname);
			AgoCodeGenerator cg = (AgoCodeGenerator) cls.newInstance();
	        cg.initCodeGenerator(m_compileCache, false);
	        return cg;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		throw new RuntimeException("Bad Code Generator");
	}
	
	private RecursiveMDStore createDS(URL dir, int type)  throws Exception 
	{
		// Agent stores (type 3) keep their directory hierarchy; the other types are flattened.
		RecursiveMDStore ds = new RecursiveMDStore(dir, null, null, Integer.MAX_VALUE);
		if (type != 3)
			ds.setFlat(true);
		return ds;
	}
	
	/**
	 * With 2 errors and 1 warning this shows "Build completed with 2 errors and one warning.". A
	 * cancel with no errors shows only "Build canceled.", without the warning count.
	 */
	private void displayFinalStatus(boolean canceled)
	{
		String errors = "no errors and ";
		if (m_numErrors == 1)
			errors = "one error and ";
		else if (m_numErrors > 1)
			errors = m_numErrors + " errors and ";

		if (m_numWarnings == 0)
			errors = errors + "no warnings.";
		else if (m_numWarnings == 1)
			errors = errors + "one warning.";
		else
			errors = errors + m_numWarnings + " warnings.";
		
		if (canceled)	
		{
			if (m_numErrors > 0)
				displayStatus("Build canceled after " + errors);
			else
				displayStatus("Build canceled.");
		}
		else
			displayStatus("Build completed with " + errors);
	}
	
	private void displayStatus(String status)
	{
		if (m_statusDisplay != null)
			m_statusDisplay.displayStatus(status);
		if (m_listener != null)
			m_listener.displayStatus(status);
	}
	
	private void doAll(DataCursor cursor, int type, boolean codegen, boolean IDLonly) 
	                  throws AgoBuildException 
	{
		DataStoreTraversal traversal = new DataStoreTraversal(cursor);
		DataCursor cur = cursor;
	
		while (!m_cancel && traversal.hasNext())
		{
			traversal.next(cur);
	
			if (!ContentType.isPackage(cur)) 
			{
				
				URL url;
				String ct = (String)cur.getProperty("Content-Type");
				
				// In the IDL-only pass, entries whose subtype is known and is not IDL are skipped.
				// Entries with no Content-Type still reach doOne, where the IsIDL meta value
				// decides.
				if (IDLonly && 
				    ct != null && 
				    !"IDL".equals(ContentType.getSubtype(ct)))
					continue;
				
				url = (URL)cur.getProperty("URL");
				doOne(url, type, codegen, IDLonly);
			}
		}
	}
		
	private void doOne(URL url, int type, boolean codegen, boolean IDLonly) 
	                   throws AgoBuildException
	{
		try
		{
			// URLs whose code generation failed in an earlier pass are not attempted again.
			if (!m_failedList.contains(url))
				doOneHelper(url, type, codegen, IDLonly);
		}
		catch (AgoBuildException ex)
		{
		
			if (codegen)
			{
				// Failed entities are not compiled.
				m_failedList.addElement(url);
			}
			handleBuildException(ex);
		}
	}
	
	private void doOneHelper(URL url, int type, boolean codegen, boolean IDLonly) 
	                         throws AgoBuildException
	{
		// The IDL-only pass applies to agents only. Other types return at once, with no status and
		// no count.
		if (IDLonly && type != 3)
			return;

	
		String description = getDescription(url, type);
		
		try
		{
			// Don't build the "AgDBPing" agent.
			if (type == 3 && url.toString().endsWith(AGC.getInvokedAgentsPath() + "AgDBPing"))
				return;
			
			// Don't build the "_template_.html" page.
			if (type == 4 && url.toString().endsWith(AGC.getDynamicPagesPath() + "_template_.html"))
				return;
			
			if (codegen)
				displayStatus("Downloading source for " 
				              + description);
				
			// perform initial checks on entity to see that it is good to generate
			if (!AgoURLHelper.exists(url))
			{
				// A missing entity is reported as a warning. The catch below passes it on to doOne.
				throw new AgoBuildException(AgoBuildException.BUILD_WARNING, 
				                            description,
				                            description + " not found.");
			}
			
			MetaData meta = MetaDataParser.fromURL(url);
			
			String name = meta.getStringValue("Name");
			String pkg = meta.getStringValue("PackageName", null);
			String className = AgoCodeGenerator.getClassName(pkg, name);

			File f;
			try		
			{ 
				DesMisc.checkDesignInfo(meta, getTypeName(type)); 
			}
			catch (AgoException e)		
			{
				// Invalid design info: fetch the existing class file and report a warning.
				f = new File(m_compileCache.getClassFile(className));
				URL classFileURL = m_compileCache.getClassFileURL(className);
				// The existing class is pulled into the local cache before the warning is raised
				// for the invalid design info.
				m_compileCache.downloadReferencedFile(classFileURL, f);
				throw new AgoBuildException(AgoBuildException.BUILD_WARNING, 
				                            description,
				                            e.getMessage()); 
			}
				
			AgoCodeGenerator cg;
			cg = createCodegen(type);
			
			if (codegen)
			{
				// Agents and views are generated without an init method.
				cg.useInitMethod(type != 3 && type != 2);
				
				// Generate the Java file
				cg.generateJavaFile(meta, true);
			}
			else
			{
				// An IDL entity is compiled only in the IDL-only pass and only if it is top level;
				// a non-IDL entity only in the general pass. So each entity is compiled at most
				// once per build.
				boolean isIDL = meta.getBooleanValue("IsIDL", false);
				File javaFile;
				
				// compile java file
				if (isIDL)
				{
					if (!meta.getBooleanValue("IsTopLevel", false))
						return;
					
					if (!IDLonly)
						return;
					
					javaFile = new File(m_compileCache.getIDLFile(className));
				}
				else 
				{
					if (IDLonly)
						return;
					
					javaFile = new File(m_compileCache.getJavaFile(className));
				}
								
				displayStatus("Compiling " 
				              + description);
				
				// Download any files I depend on
				cg.downloadReferencedFiles(meta, 1/*recursion*/);
				// Compile the java file
				cg.compileJavaFile(javaFile, className, 1/*recursion*/, null,  null); 
				
				if (isIDL && IDLonly)
				{
					// collect for building the jar files later
					displayStatus(Resources.getString(Resources.STR_IDL_STATUS) 
					              + description);
					m_jarVector.addElement(meta);
					m_jarVector.addElement(m_webbaseURL);
				}
				
				// Two elements are added, MetaData then URL. updateBizobjClassesList reads them
				// back in that order by even and odd index.
				if (type == 3 && !isIDL)
				{
					// Compiled agents are collected so their inner class
					// lists can be updated after the build.
					m_bizobjVector.addElement(meta);
					m_bizobjVector.addElement(url);
				}

			}
		}
		catch (Throwable th)
		{
			// Any failure here is wrapped and passed on to doOne, which counts and reports it.
			Exception ex = (th instanceof Exception) ? (Exception)th : new Exception(th.toString());
			throw new AgoBuildException(ex, 
			                            AgoBuildException.BUILD_ERROR, 
			                            description, 
			                            "Could not build " 
			                            + description 
			                            + ": " 
			                            + th.getMessage());
		}		
	}
	
	private void doThings(ThingToBuild[] things, boolean codegen, boolean IDLonly)
	                      throws Exception
	{
		// A store is walked entry by entry; a single item goes straight to doOne. A cancel is
		// checked after each thing.
		for (int i=0; i<things.length; i++)
		{
			ThingToBuild thing = things[i];
			if (thing.ds != null)
				doAll(thing.ds.getCursor(), thing.type, codegen, IDLonly);
			else
				doOne(thing.item, thing.type, codegen, IDLonly);
			if (m_cancel)
				return;
		}
	}
	
	// Get descriptive string for the specified object
	//   ex: form "Test"
	private String getDescription(URL url, int type)
	{
		String name = AgoURLHelper.getUrlName(url);
		// A trailing .html is stripped whatever its case, e.g. a page URL ending Index.HTML gives
		// page "Index".
		if (name.toLowerCase().endsWith(".html"))
			name = name.substring(0, name.length() - 5);

		String typename = getTypeName(type);
		return typename + " \"" + name + "\"";
	}
	
	/**
	 * @return	The number of errors that occurred during build thus far.
	 */
	public int getErrorCount()
	{
		return m_numErrors;
	}
	
	private String[] getInnerClassNames(MetaData meta)
	{
		if (meta == null)
			return null;
		
		MetaData classList = meta.findChild("ClassList", null, null);
		if (classList == null)
			return null;
		
		MetaData classEntry = classList.findChild("Class", null, null);
		if (classEntry == null)
			return null;
		
		return classEntry.getStringArrayValue("InternalClassNames");
	}
	
	private MetaData getMeta(DataCursor cursor) throws Exception
	{
		URL url = (URL) cursor.getProperty("URL");
        return MetaDataParser.fromURL(url);
	}
	
	/**
	 * Type 3 is named "object". This string is also what checkDesignInfo receives. An unknown type
	 * asserts and returns null.
	 */
	private String getTypeName(int type)
	{
		switch (type)
		{
			case 1:
				return "form";
			case 2:
				return "view";
			case 3:
				return "object";
			case 4:
				return "page";
		}
			
		Assert.condition("Bad type " + type);
		return null;
	}
	
	/**
	 * @return	The number of warnings that occurred during build thus far.
	 */
	public int getWarningCount()
	{
		return m_numWarnings;
	}
	
	/**
	 * The warning or error decision uses the type of ex's parent: a parent AgoBuildException of
	 * type BUILD_WARNING counts as a warning, and anything else, including no parent, counts as an
	 * error.
	 */
	private void handleBuildException(AgoBuildException ex) throws AgoBuildException
	{
		AgoBuildException ex2 = ex;
		Throwable th = ex2.getExceptionParent();
		
		if (th != null 
		    && th instanceof AgoBuildException
		    && ((AgoBuildException)th).getType() == AgoBuildException.BUILD_WARNING)
		{
			// warning type means display a warning
			m_numWarnings++;
			if (m_listener != null)
				m_listener.displayWarning(ex);
		}
		else
		{
			m_numErrors++;
			if (m_listener != null)
				m_listener.displayError(ex);
		}	
		
		// Without continueOnError the exception goes back up through doAll and doThings and ends
		// the build.
		if (!m_continueOnError)
		{
			// Rethrow -- we want build to stop now.
			throw ex2;
		}
	}
	
	/**
	 * Wraps ex as a BUILD_ERROR with ex as its parent. It is counted as a warning only when ex
	 * itself is an AgoBuildException of type BUILD_WARNING.
	 */
	private void handleBuildException(String description, String msg, Exception ex) 
	                                  throws AgoBuildException
	{
		try
		{
			throw new AgoBuildException(ex, 
			                            AgoBuildException.BUILD_ERROR, 
		                                description, 
		                                msg);
		}
		catch (AgoBuildException bex)
		{
			handleBuildException(bex);
		}
	}
	
	/**
	 * Test a type to see if it can be built.
	 * @param type				Value to test.
	 * @return true if the type can be built. false otherwise.
	 */
	public static boolean isBuildableType(int type)
	{
		// True only for a value listed in TYPE_LIST, i.e. 1 to 4.
		boolean buildable = false;
		for (int i=0; i<TYPE_LIST.length; i++)
		{
			if (TYPE_LIST[i] == type)
			{
				buildable = true;
				break;
			}
		}
		return buildable;
	}
	
	/**
	 * args[0] is the webbase URL. This runs a clean build of all types with no listener or status
	 * display, and it continues on error. Any failure, including a missing argument, is only
	 * printed.
	 */
	public static void main(String[] args)
	{
		try
		{
			AGC.initFromApplication(null, null, args);
			
			// Create and set the aghttp URLStreamHandlerFactory.
			AgiURLStreamHandlerFactory factory = (AgiURLStreamHandlerFactory)AGC.createObjectInstanceT("com.syrorio.shr.aghttp.AgoURLStreamHandlerFactory", "com.syrorio.rt.util.AgiURLStreamHandlerFactory");
			AGC.setURLStreamHandlerFactory(factory);
			URL webbaseURL = new URL(args[0]);
		
			Builder b = new Builder(webbaseURL, null, null, null, true);
			b.build(true);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/*
	* Maps all the new inner classes to the main class that contains them.
	*/
	private HashMap mapInnerClasses(ArrayList classFiles)
	{
	   // Maps each outer class name to a list of its inner class names. For example, a/b/C$1.class
	   // and a/b/C$D$E.class both go under a.b.C.
	   String classFileName;
	   int pos;
	   String className;
	   String baseName;
	   ArrayList innerClassList;
	   HashMap innerClassMap = new HashMap();
	
	   if (classFiles == null)
		 return innerClassMap;
	   
	   int count = classFiles.size();
	   for (int i=0; i<count; i++)
	   {
		  classFileName = (String)classFiles.get(i);
				
		  // Find all inner classes and map them to a List so that they
		  //   can be saved into the parent Agent's metadata.
		  pos = classFileName.indexOf("$");
		  if (pos >= 0)
		  {
			 // The class name may be a multilevel inner class consisting of
			 //   one or more "$" instances. Get everything up to the first
			 //   one.
			 className = toClassName(classFileName);
			 // pos comes from the file name but is applied to the converted name. This holds
			 // because replacing '/' with '.' keeps the length and ".class" is cut after the '$'.
			 baseName = className.substring(0, pos);
			 innerClassList = (ArrayList)innerClassMap.get(baseName);
			 if (innerClassList == null)
			 {
				innerClassList = new ArrayList();
				innerClassMap.put(baseName, innerClassList);
			 }
			 innerClassList.add(className);
		  }
	   }
	   return innerClassMap;
	}
	
	/**
	 * Reset errors and warnings.
	 * This method resets the error and warning counts for a new build.
	 * (For example, when starting a new build, call this method to have 
	 * the error and warning counts start from zero.)
	 */
	public void resetStatus()
	{
		m_numErrors = 0;
		m_numWarnings = 0;
	}
	
	private void storeInternalClassNames(MetaData meta, 
	                                     String className, 
	                                     ArrayList newInnerClasses) 
	{
		if (meta == null)
			return ;
		
		String[] newInnerClassNames = null;
		if (newInnerClasses != null)
			newInnerClassNames = (String[])newInnerClasses.toArray(new String[newInnerClasses.size()]);
		
		MetaData classList = meta.findChild("ClassList", null, null);
		if (newInnerClasses == null)
		{
			// no inner classes
			if (classList != null)
				classList.remove();
			return ;	
		}
		
		// there are inner class names, so create meta data for them
		if (classList == null)
		{
			classList = new MetaData("ClassList");
			meta.addChild(classList);
		}
		else
			classList.clear();
			
		MetaData classEntry = new MetaData("Class");
		classEntry.setValue("Name", className);
		classList.addChild(classEntry);
		classEntry.setValue("InternalClassNames", newInnerClassNames);
	}
	
	/**
	 * For example, a/b/C$1.class gives a.b.C$1. The name is cut at the first ".class" found.
	 */
	private String toClassName(String classFileName)
	{
	   String className;
	   int pos;
	   className = classFileName.replace('/', '.');
	   pos = className.indexOf(".class");
	   if (pos >= 0)   
		  className = className.substring(0, pos);
	   return className;
	}
	
	/**
	 * Only agents collected in doOneHelper are checked. Their metadata is rewritten when the set
	 * of inner classes written since lastModTimes differs from the stored list.
	 */
	private void updateBizobjClassesList(Vector lastModTimes) throws Exception
	{
	   MetaData meta;
	   String className;
	   String mimeType;
	   String[] oldInnerClasses;
	   ArrayList newInnerClasses;
	   boolean mustChange;
	   
	   // find the class files written since lastModTimes
	   String dir = ""; 
	   Vector newClassFiles = CompileCacheDirectory.findNewOutputFiles(m_compileCache, 
	                                                                   new File(m_compileCache.getClassesDir()), 
				                                                       dir,
				                                                       lastModTimes,
				                                                       ".class");
	   //map the inner classes to the main parent
	   int count = newClassFiles.size() / 4;
	   // findNewOutputFiles returns groups of four entries per file, and only the fourth, a URL,
	   // is used here.
	   ArrayList classFiles = new ArrayList(count); 
	   if (count > 0)
	   {
		  URL url;
		  for (int i=0; i<count; i++)
		  {
			 url = (URL)newClassFiles.elementAt(i * 4 + 3);
			 classFiles.add(AgoURLHelper.getResourceName(url));
		  }
	   }
	   
	   HashMap innerClassMap = mapInnerClasses(classFiles); 
	   mimeType = "text/x-silver-appobj";
	   
	   // For each business object, update the inner class list.
	   count = m_bizobjVector.size();
	   for (int i=0; i<count; i+=2)
	   {
		  meta = (MetaData)m_bizobjVector.elementAt(i);
		  boolean isInterface = meta.getBooleanValue("IsInterface", false);
		  boolean isIDL = meta.getBooleanValue("IsIDL", false);
		  if (isInterface || isIDL)
			 continue;
		  
		  className = meta.getStringValue("ClassName", "");
		  oldInnerClasses = getInnerClassNames(meta);
		  
		  // The outer class name is appended to the mapped list itself. For new C$1 and C$2 the
		  // stored list becomes [C$1, C$2, C].
		  newInnerClasses = (ArrayList)innerClassMap.get(className);
		  if (newInnerClasses != null)
			 newInnerClasses.add(className);
		  
		  // A null new list means no new inner classes. storeInternalClassNames then removes
		  // ClassList when the lists differ.
		  mustChange = !arraysMatch(newInnerClasses, 
		  	                        (oldInnerClasses == null) ? null : StringMisc.stringArrayToArrayList(oldInnerClasses));
		  if (mustChange)
		  {
			 // The inner class names have changed.
			 storeInternalClassNames(meta, className, newInnerClasses);
			 
			 // Write the updated meta data back to the business object.
			 try 
			 {
				// Failures here are wrapped as errors and, without continueOnError, stop the
				// update of the remaining agents.
				MetaDataStreamer.toURL(meta, 
									   (URL)m_bizobjVector.elementAt(i + 1), 
									   null, 0, 
									   "com.syrorio.srv.ambry.ResourceClass.Agent", 
									   mimeType, 
									   null, 
									   false);
			 }
			 catch (Exception ex)
			 {
				handleBuildException(m_bizobjVector.elementAt(i + 1).toString(),
									 "Error updating inner class list in business object.",
									 ex);
			 }
		  }
	   }
	}
	
	private void updateBizobjs() throws AgoBuildException 
	{
		MetaData meta;
		int count = m_bizobjVector.size();
		// reload relevant agent meta data from server.
		for (int i=0; i<count; i+=2)
		{
			meta = (MetaData)m_bizobjVector.elementAt(i);
			
			boolean isInterface = meta.getBooleanValue("IsInterface", false);
			boolean isIDL = meta.getBooleanValue("IsIDL", false);
			String mimeType = "text/x-silver-appobj";
			if (isInterface)
				mimeType = ContentType.setSubtype(mimeType, "Interface");
			if (isIDL)
				mimeType = ContentType.setSubtype(mimeType, "IDL");
			
			// force the business object to reload its meta data
			try 
			{
			   URL boURL = (URL)m_bizobjVector.elementAt(i + 1);
			   URL postURL = new URL(boURL + "?access-mode=reset");
			   String s = "[access-mode=reset post body]";
			   StringBufferInputStream in = new StringBufferInputStream(s);
			   AgoUpload.post(postURL, in, mimeType, s.length());
			}
			catch(Exception ex) 
			{
				handleBuildException(m_bizobjVector.elementAt(i + 1).toString(),
									 "Error updating business object.",
									 ex);
			}
		}
		
	}
}
