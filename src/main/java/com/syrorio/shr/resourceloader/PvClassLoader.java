package com.syrorio.shr.resourceloader;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgiURLStreamHandlerFactory;
import com.syrorio.rt.util.AgoCmdLine;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.MalformedMetaDataException;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;

/**
 *  This classloader loads classes and resources through a chain of resource retrievers.
 */
public class PvClassLoader extends ClassLoader implements AgiResourceRetriever {

	//=======================
	// M E M B E R   D A T A
	//=======================
	private static boolean debug = false;
	/**
	 * Created on the first call to getClassLoader and then shared as the parent of every loader
	 * made by createChildLoader.
	 */
	private static PvClassLoader m_rootLoader;		// the root classloader (only for orphan children)
	/**
	 * Set only by the protected constructor, so it stays null for the root loader.
	 */
	private PvClassLoader m_parent;
	/**
	 * this byte retriever holds onto byte codes passed directly to our classloader.
	 */
	private ByteResourceRetriever m_byteRetriever = new ByteResourceRetriever();
	/**
	 * this retriever is the sequential retriever for all classes and resources.
	 */
	protected MultiSrcResourceRetriever m_retriever = new MultiSrcResourceRetriever();

	//=============================
	// C O N S T R U C T O R   (S)
	//=============================

	/**
	 * default constructor.  this uses the system classloader as its parent loader.  the byte retriever is
	 * added to the source list.
	 */
	public PvClassLoader() {
		// Only this constructor puts the byte retriever into the chain. Loaders built through the
		// protected constructor do not search their own byte retriever unless it is added
		// explicitly, as test() does.
		m_retriever.addRetriever(m_byteRetriever);
	}

	/**
	 * constructor that uses an external parent classloader.
	 *
	 * @param parent is the parent classloader
	 * @param retriever is an optional retriever to add to this loader
	 */
	protected PvClassLoader(PvClassLoader parent, AgiResourceRetriever retriever) {
		// Passes parent to ClassLoader for delegation. loadClass below consults it only last,
		// through super.loadClass.
		super(parent);
		m_parent = parent;
		// A null retriever leaves the chain empty at construction.
		if (retriever != null)
			addRetriever(retriever);
	}

	//=====================
	// P U B L I C   A P I
	//=====================

	/**
	 * helper method to add a new retriever
	 */
	public boolean addRetriever(AgiResourceRetriever retriever) {
		// Same as addRetriever(retriever, 1).
		return addRetriever(retriever, 1);
	}

	/**
	 * helper method to add a new retriever
	 * @param retriever is the retriever to add to the retriever collection
	 * @param where is the position to add the retriever
	 */
	public boolean addRetriever(AgiResourceRetriever retriever, int where) {
		return m_retriever.addRetriever(retriever, where);
	}	/**
	 * this method applies a class definition to the classloader as a class for later use.
	 *
	 * @param name is the class name to look for in the byte retriever
	 * @param resolve is used to determine if the class must be resolved after definition.  this is usually desired
	 *				  but sometime is not possilbe due to the fact the classloader is currently in the resolve state
	 *				  for the parent class whose dependencies include the class being loaded.
	 * @return returns the defined class, or null if it could not be defined.
	 */
	public Class applyDefinition(String name, boolean resolve) {
		try {
			// Only the byte retriever is consulted here, not the full chain. The class name is
			// turned into its resource name first.
			byte[] buf = m_byteRetriever.getResourceContents(PvResourceRetriever.classNameToResourceName(name));
			// No name is passed, so the class takes its name from the byte code itself. Any
			// Exception, including a missing entry, makes this method return null. A class this
			// loader has already defined under the given name is returned without defining it
			// again. Errors such as LinkageError from defineClass are not caught and reach the
			// caller.
			Class c = findLoadedClass(name);
			if (c == null)
				c = super.defineClass(buf, 0, buf.length);
			debug("applyDefinition.defineClass -> "+c);
			if (c != null && resolve)
				resolveClass(c);
			return c;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * this is an internal method that accepts raw class contents instead of creating a raw content buffer by
	 * searching through retrievers for the given class name.
	 *
	 * @param name is the class name to apply
	 * @param byteCodes are the raw class contents to apply.
	 * @param resolve is used to determine if the class must be resolved after definition.  this is usually desired
	 *				  but sometime is not possilbe due to the fact the classloader is currently in the resolve state
	 *				  for the parent class whose dependencies include the class being loaded.
	 */
	private Class applyDefinition(String name, byte[] byteCodes, boolean resolve) {
		// The name is used only for the debug trace, because the defined class takes its name from
		// byteCodes. Exceptions propagate to the caller.
		debug("applyDefinition("+name+")");
			Class c = super.defineClass(byteCodes, 0, byteCodes.length);
			debug("applyDefinition.defineClass -> "+c);
				if (c != null && resolve)
				resolveClass(c);
			return c;
	}

	/**
	 * this method applies a list of class definitions to the classloader as classes for later use.
	 * if no list is given, all classes held by the byte retriever are applied.
	 *
	 * @param classList is the collection of class names to apply, or null for all classes in the byte retriever.
	 */
	public synchronized void applyDefinitions(Collection classList) {
		try {
			if (classList == null) {
				// A null list means every class the byte retriever holds.
				String[] classNames = m_byteRetriever.getClassNames();
				for (int ndx=0; ndx < classNames.length; ndx++) {
					debug("applydefinitions for class "+classNames[ndx]);
					// resolve each class after being applied
					applyDefinition(classNames[ndx], true);
				}
			}
			else {
				Iterator iter = classList.iterator();
				// Each element must be a String class name. A definition that fails returns null
				// and is skipped silently. An exception, such as a ClassCastException, ends the
				// whole loop at the catch below and leaves later names unapplied.
				while (iter.hasNext())
					applyDefinition((String)iter.next(), true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * this static utility method is used to create a valid child classloader from the root loader.
	 *
	 * @param retriever is the retriever to insert as the base loading mechanism for this child loader
	 * @return returns the new classloader to use as the classloader of a real class.  if there is no root loader, one is created.
	 */
	public static PvClassLoader createChildLoader(AgiResourceRetriever retriever) {
		// Makes sure the root loader exists and uses it as the parent, so all children share one
		// parent.
		return new PvClassLoader(getClassLoader(), retriever);
	}

	private void debug(String s) {
		if (debug)
			System.err.println("PvClassLoader(" + this + "):: " + s);
	}
	/**
	 * looks up the class contents in the retrievers and defines the class.
	 */
	protected Class findClass(String name) throws ClassNotFoundException {
		Class cl = null;

		debug("findClass(" + name + ")");

		// m_retriever is protected and a subclass can clear it. In that case nothing is searched
		// and ClassNotFoundException follows.
		if (m_retriever == null) {
			// ok to not trace this
		}
		else {
			try {
				// Any failure in lookup or definition is swallowed here and reported below as
				// ClassNotFoundException. Classes found this way are always resolved.
				byte[] byteCodes = m_retriever.getClassContents(name);
				cl = applyDefinition(name, byteCodes, true);
			}
			catch (Exception e) {
				// ok
			}
		}
		if (cl == null) {
			debug("findClass(" + name + ") couldn't find class.");
			throw new ClassNotFoundException(name);
		}
		debug("findClass(" + name + ") found class.");
		return cl;
	}

	/**
	 *	isolate the resource name class name and call through to our retriever's mechanics.
	 *  this is called by internal classloader operations and not by hand-coded resource request calls.
	 *
	 *  NOTE: this should NOT be called to access onboard resources from within this classloader's classes.
	 *		  call directly to the retriever.
	 */
	protected URL findResource(String resourceName) {
		// Called by ClassLoader.getResource after the parent lookup fails. It searches this chain,
		// which includes the byte retriever only when that retriever is in the list.
		return m_retriever.getResource(resourceName);
	}
	/**
	 * this method returns a class as a stream to the client based on the class name given by the client.
	 *
	 * @param className to use to locate class and convert to a resource name
	 */
	public InputStream getClassAsInputStream(String className) throws Exception {
		return m_retriever.getClassAsInputStream(className);
	}

	/**
	 * this method provides the raw access to the class contents that back this class.  it simply delegates the
	 * call through to the retriever.
	 *
	 * @param className is the name of the class file to return.
	 * @returns returns the class file byte code buffer
	 */
	public byte[] getClassContents(String className) throws Exception {
		byte[] contents;

		contents = m_retriever.getClassContents(className);
		return contents;
	}

	/**
	 * this method returns the root classloader, creating it if needed.
	 */
	public static synchronized PvClassLoader getClassLoader() {
		// Created lazily on first call. The root uses the default constructor, so its parent is
		// the system class loader and its chain holds its own byte retriever.
		if (m_rootLoader == null)
			m_rootLoader = new PvClassLoader();
		return m_rootLoader;
	}
	/**
	 * this method returns the complete list of class names that thes classloader can access.
	 * it simply accesses the interal class file retriever to accomplish this.
	 *
	 * @returns returns an array of class names.
	 */
	public String[] getClassNames() throws AgoSecurityException,IOException,AgoUnrecoverableSystemException {
		return m_retriever.getClassNames();
	}

	/**
	 * this method returns the source jar name of the class.
	 *
	 * @param className is the name of the class return the source name for
	 * @return returns the source jar name where the class can be found.  this can be a URL or a local path name
	 */
	public String getClassSourceName(String className) {
		return m_retriever.getClassSourceName(className);
	}
	/**
	 * this is a helper method that returns the closure retriever of the underlying retriever.
	 *
	 * @param localRoot is the jars root directory to use to construct relative local paths from
	 * @param webbaseURL is the webbase directory that holds all the resources
	 * @return returns the constructed retriever.
	 */
	public MultiSrcResourceRetriever getClosureRetriever(File localRoot, URL webbaseURL)
		throws AgoUnrecoverableSystemException,AgoSecurityException,MalformedURLException,AgoException,IOException,MalformedMetaDataException {

		return m_retriever.getClosureRetriever(localRoot, webbaseURL);
	}

	/**
	 * this method returns the last modification date of a resource in the list.
	 */
	public long getLastModified(String resourceName) {
		return m_retriever.getLastModified(resourceName);		
	}

	/**
	 * this method returns a resource as a stream to the client based on the resource name specified given by
	 * the client.  the system classloader is checked first.
	 *
	 * @param resourceName to use to locate resource name and return associated stream
	 * @return returns the resource as a stream.
	 */
	public InputStream getResourceAsInputStream(String resourceName) throws Exception {
		// A resource on the system class path shadows a resource of the same name in this loader's
		// chain.
		InputStream input = ClassLoader.getSystemResourceAsStream(resourceName);	// look for system resource first
		if (input == null)
			input = m_retriever.getResourceAsInputStream(resourceName);
		return input;
	}

	/**
	 * @see ClassLoader.getResourceAsStream()
	 */
	public InputStream getResourceAsStream(String resourceName) {
		// Exceptions become null, matching the ClassLoader contract of returning null for a
		// resource that cannot be found.
		try {
			return getResourceAsInputStream(resourceName);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * @see ClassLoader.getResourceAsStream()
	 */
	public InputStream getResourceAsStream(String resourceName, String retrieverName) {
		try {
			// Returns null when no retriever has that name or when the lookup fails.
			AgiResourceRetriever retriever = m_retriever.findRetriever(retrieverName);
			if (retriever != null)
				return retriever.getResourceAsInputStream(resourceName);
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * this method returns the contents of the given resource name.
	 *
	 * @param resourceName is the name of the resource to return.
	 * @returns returns the resource byte data.
	 */
	public byte[] getResourceContents(String resourceName) throws Exception {
		byte[] contents;

		contents = m_retriever.getResourceContents(resourceName);
 
		return contents;
	}

	/**
	 * this method returns the mime type of the resource as determined by the retriever.
	 *
	 * @param resourceName is the name of the resource to access
	 * @return returns the mime type as a string or null.
	 */
	public String getResourceMimeType(String resourceName) throws AgoException,IOException,MalformedMetaDataException, ResourceNotFoundException {
		String mimeType;

		mimeType = m_retriever.getResourceMimeType(resourceName);
		return mimeType;
	}
	/**
	 * this method returns the complete list of resource names that thes classloader can access.
	 * it simply accesses the interal resource file retriever to accomplish this.
	 *
	 * @returns returns an array of resource names.
	 */
	public String[] getResourceNames() throws AgoException,IOException,MalformedMetaDataException {
		return m_retriever.getResourceNames();
	}

	public String[] getResourceNames(String resourcePattern) throws AgoException,IOException,MalformedMetaDataException {
		return m_retriever.getResourceNames(resourcePattern);
	}

	/**
	 * This is the resource retriever accessor method.
	 */
	public AgiResourceRetriever getResourceRetriever() {
		return m_retriever;
	}

	/**
	 * this method returns the source jar name of the resource.
	 *
	 * @param resourceName is the name of the resource return the source name for
	 * @return returns the source jar name where the resource can be found.  this can be a URL or a local path name
	 */
	public String getResourceSourceName(String resourceName) {
		return m_retriever.getResourceSourceName(resourceName);
	}

	/**
	 * This method returns the top-level retriever contained in this classloader.
	 */
	public AgiResourceRetriever getRetriever() {
		return m_retriever;
	}

	/**
	 * this method returns the retriever resource for the given name from the retriever.
	 *
	 * @param resourceName is the name of the resource to look for.
	 * @return returns the RetrieverResource for the resource requested.
	 */
	public RetrieverResource getRetrieverResource(String resourceName) throws ResourceNotFoundException, AgoSecurityException,IOException,AgoUnrecoverableSystemException {
		return m_retriever.getRetrieverResource(resourceName);
	}

	/**
	 * this method returns the list of source names by delegating to the retriever.
	 *
	 * @return returns an array of source names.
	 */
	public String[] getSourceNames() {
		return m_retriever.getSourceNames();
	}

	/**
	 * this method returns the source of a class name as a URL.
	 *
	 * @param className is the name of the class to get the source of.
	 * @return returns the URL source of the class; null if no source is found to have a class by the given class name.
	 */
	public URL getSourceOfClass(String className) {
		return m_retriever.getSourceOfClass(className);
	}

	/**
	 * this method returns the source of a resource name.
	 *
	 * @param resourceName is the name of the resource to get the source URL of.
	 * @return returns the URL source of the resource; null if no source is found to have a resource by the given name.
	 */
	public URL getSourceOfResource(String resourceName) {
		return m_retriever.getSourceOfResource(resourceName);
	}

	/**
	 * this method returns whether this retriever has the given class.
	 */
	public boolean hasClass(String className) {
		return m_retriever.hasClass(className);
	}

	/**
	 * this method returns whether this retriever has the given resource.
	 */
	public boolean hasResource(String resourceName) {
		return m_retriever.hasResource(resourceName);
	}

	/**
	 * determine if the jar is already loaded
	 * @param jarName the name of the jar as a relative url (ex servlets/foo.jar)
	 */
	public boolean isJarLoaded(String jarName)	{
		return m_retriever.isJarLoaded(jarName);
	}

	/**
	 *  The logic of this method is:
	 *
	 *   for non-JDK classes, first uses an already loaded class, else calls findClass()
	 *   then calls findSystemClass()
	 *   if that fails and the system property is set, asks the thread's context classloader
	 *   then calls super.loadClass()
	 *
	 * ClassNotFoundException is thrown if the class is not found.
	 *
	 * @param resolve if true then resolve the class after definition
	 */
	protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
		debug("PvClassLoader.loadclass (" + name + "," + resolve + ")");

		// method execution vars
		Class cl = null;

		// load the class context, or null if not found
		if (!(name.startsWith("java.") || name.startsWith("javax."))	// let system or super classloader deal with JDK classes
			&& ((cl = findLoadedClass(name)) == null)) {				// if is is already loaded, use it

			// Two threads can both miss findLoadedClass above. Checking again under this loader's
			// monitor, which applyDefinitions also takes, keeps the second thread from defining the
			// class again, which defineClass would reject with LinkageError.
			synchronized (this) {
				if ((cl = findLoadedClass(name)) == null) {				// check again after entering the critical section
					try {
						// For non-JDK names the chain is searched before the class path, so a
						// class in the chain overrides a class of the same name on the class path.
						cl = findClass(name);							// else look in massive collection of resource jars
					} catch (ClassNotFoundException e) {
					}
				}
			}
		}

		// no loaded class found?
		if (cl == null) {

			// load class from the class path
			try {
				// Reached for JDK names and for names the chain does not hold. The resolve flag
				// does not apply on this path.
				cl = findSystemClass(name);
			} catch (ClassNotFoundException cnfe) {
				// Taken only when this system property is set to "true" (Boolean.getBoolean). In
				// that case a ClassNotFoundException from the context loader propagates.
				if(Boolean.getBoolean("PvClassLoader.contextclassloader.currentthread.forjdoe")) {
					// fall back to the current thread's context classloader
					cl = Thread.currentThread().getContextClassLoader().loadClass(name);
				}
				else
					cl = super.loadClass(name, resolve);
			}

			// else ask super classloader that may have already found it
			if (cl == null)
				cl = super.loadClass(name, resolve);
		}
		return cl;
	}

	/**
	 * this method loads the jar file as a copy into the byte retriever so we do not have to pay the price
	 * of fetching every resource with a special URL for each one.  we cache the jar file('s contents) here to
	 * avoid pulling re-pulling it at some later time.
	 * 
	 * @param jarName is the name of the jar file
	 * @param stream is the stream contents of the jar file.
	 */
	public void loadZipFile(String jarName, InputStream stream) throws Exception {
		m_byteRetriever.loadZipFile(stream);
	}

	/**
	 * this method runs a quick test of the classloader to drive it's code for testing.
	 */
	public static void main(String[] args) {
		try {
			// Create url stream handler factory.  NOTE that AgoURLStreamHandlerFactory
			// should been loaded before you can create using it's name
			AgiURLStreamHandlerFactory factory = (AgiURLStreamHandlerFactory)AGC.createObjectInstanceT("com.syrorio.shr.aghttp.AgoURLStreamHandlerFactory", "com.syrorio.rt.util.AgiURLStreamHandlerFactory");
			// setup the url stream handler factory (for http: or ahttp* types)
			AGC.setURLStreamHandlerFactory(factory);

			// let host application init itself first
			AGC.initFromApplication(null, null, args);

			// get command line parameter values
			AgoCmdLine cmdLine;

			// "h" declares the -h switch. Exactly two positional arguments are required: the
			// directory URL, then the jar URL.
			cmdLine = AgoCmdLine.getCmdLine(args, "h", "");

			// if help requested, or invalid number of command line arguments, show usage and exit
			if (cmdLine.hasSwitch('h') || cmdLine.getArgCount() != 2)
				usage();

			// run the test code for the actual classloader
			test(cmdLine.getArgString(0), cmdLine.getArgString(1));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * this method installs a new resource from a file source.
	 *
	 * @param file is an existing file to load.
	 */
	public void putLocalResource(String name, File file) throws IOException {
		m_byteRetriever.putResource(name, file);
	}

	/**
	 * this method installs a new resource from an InputStream.
	 *
	 * @param in is an open input stream of local resource data.
	 */
	public void putLocalResource(String name, InputStream in) throws Exception {
		m_byteRetriever.putResource(name, in);
	}

	/**
	 * this method installs a new resource at runtime into the local resource retriever.
	 *
	 * @param name is the resource name to install.  it must be properly converted and all.  this value is not converted by the byte retriever
	 * @param data is the resource contents.
	 */
	public void putLocalResource(String name, byte[] data) {
		m_byteRetriever.putResource(name, data);
	}

	/**
	 * this method installs a new resource at runtime into the local resource retriever.
	 *
	 * @param name is the resource name to install.  it must be properly converted and all.  this value is not converted by the byte retriever
	 * @param data is the resource contents.
	 */
	public void putLocalResource(String name, byte[] data, String mimeType) {
		m_byteRetriever.putResource(name, data, mimeType);
	}
	/**
	 * this method removes the given retriever, assuming it exists in the list.
	 */
	public void removeRetriever(AgiResourceRetriever retriever) {
		m_retriever.removeRetriever(retriever);
	}

	/**
	 * this method installs a new class file definition at runtime into the local resource retriever.
	 *
	 * @param className is the class name to install.  must be a valid class name, without the class file extension, including packages
	 * @param file is the class file to product contents from
	 */
	public void setClassDefinition(String className, File file) throws Exception {
		m_byteRetriever.setClassDefinition(className, file);
	}

	/**
	 * this method installs a new class file definition at runtime into the local resource retriever.
	 *
	 * @param className is the class name to install.  must be a valid class name, without the class file extension, including packages
	 * @param in is the input stream of the class file data.
	 */
	public void setClassDefinition(String className, InputStream in) throws Exception {
		m_byteRetriever.setClassDefinition(className, in);
	}

	/**
	 * this method installs a new class file definition at runtime into the local resource retriever.
	 *
	 * @param className is the class name to install.  must be a valid class name, without the class file extension, including packages
	 * @param url is the URL of the class file contents
	 */
	public void setClassDefinition(String className, URL url) throws Exception {
		m_byteRetriever.setClassDefinition(className, url);
	}

	/**
	 * this method installs a new class file definition at runtime into the local resource retriever.
	 *
	 * @param className is the class name to install.  must be a valid class name, without the class file extension, including packages
	 * @param classData is the class file contents to install
	 */
	public void setClassDefinition(String className, byte[] classData) {
		m_byteRetriever.setClassDefinition(className, classData);
	}
	/**
	 * this method sets a single class retriever and adds the byte retriever again.
	 *
	 * @param retriever is the single retriever to use
	 */
	public void setRetriever(AgiResourceRetriever retriever) {
		// The byte retriever is listed again, after the given one, so definitions made through
		// setClassDefinition stay in the chain.
		AgiResourceRetriever retrievers[] = new AgiResourceRetriever[] {retriever, m_byteRetriever};
		m_retriever.setRetrievers(retrievers);
	}

	/**
	 * this method runs a test of the classloader functionality by allowing one to enter class names or resources
	 * names to load or access.
	 */
	private static void test(String dir, String jarName) throws Exception {
		// setup the sequential retriever
		AgiResourceRetriever srcs[] = new AgiResourceRetriever[] {
			PvResourceRetrieverCache.getDirResourceRetriever(dir, null, true),
			PvResourceRetrieverCache.getJarResourceRetriever(jarName)
		};
		// Search order is the directory first, then the jar.
		MultiSrcResourceRetriever retriever = new MultiSrcResourceRetriever(srcs);
		// make sure the root loader exists before creating the child loader
		getClassLoader();
		// The multi-source retriever is added to the child's own chain. The child's byte retriever
		// is not in that chain, so it is added to the multi-source retriever next.
		PvClassLoader loader = createChildLoader(retriever);
		retriever.addRetriever(loader.m_byteRetriever);

		// get class or resource name to load and load it
		DataInputStream input = new DataInputStream(System.in);
		String className;
		String classFileName;

		while (true) {
			System.out.print("Enter class name to add to byte retriever: ");
			className = input.readLine();
			if (className.equals("done"))
				break;

			System.out.print("Enter class file: ");
			classFileName = input.readLine();
			try {
				loader.setClassDefinition(className, new File(classFileName));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		String names[] = loader.getClassNames();
		System.out.println("Classes in retriever:");
		for (int ndx=0; ndx < names.length; ndx++)
			System.out.println("\t" + names[ndx]);

		names = loader.getResourceNames();
		System.out.println("Resources in retriever:");
		for (int ndx=0; ndx < names.length; ndx++)
			System.out.println("\t" + names[ndx]);

		// load all added classes
		loader.applyDefinitions(null);

		while (true) {
			try {
				System.out.print("Enter class name to load: ");
				className = input.readLine();
				if (className.equals("done"))
					break;

				Class cl = loader.loadClass(className);
				System.out.println("Loaded " + cl + " from loader " + cl.getClassLoader());
			} catch (ClassNotFoundException e) {
				System.out.println(e);
			}

		}

		String resourceName;

		while (true) {
			try {
				System.out.print("Enter resource name to locate: ");
				resourceName = input.readLine();
				if (resourceName == null || resourceName.equals("done"))
					break;

				InputStream stream = loader.getResourceAsStream(resourceName);
				System.out.println("getResourceAsStream() returns: " + stream);
				stream.close();

				byte[] buf = loader.getResourceContents(resourceName);
				System.out.println("getResourceContents() returns: " + buf);

				System.out.println("getResourceMimeType() returns: " + loader.getResourceMimeType(resourceName));

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static void usage() {
		System.out.println(
			"Usage: jview com.syrorio.shr.classloader.PvClassLoader [-h] dirURL jarURL\n\n" +
			"Sets up multiple sources to load classes in the following order:\n" +
			"\tdirURL\\className (local or server URL)\n\tjarURL (local or server URL)\n" +
			"\n" +
			"Switches:\n" +
			"    -h    prints this help message.\n"
		);
		// Exits with status 1 even when only help was requested.
		System.exit(1);
	}
}
