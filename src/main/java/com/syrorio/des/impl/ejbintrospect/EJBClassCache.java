package com.syrorio.des.impl.ejbintrospect;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgoCmdLine;
import com.syrorio.rt.util.Misc;
import com.syrorio.shr.resourceloader.PvClassLoader;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/** This classe caches the constructed model EJBClasses so that the results
 * of introspection are not "lost".
 */

public class EJBClassCache implements Cloneable
{
	private PvClassLoader	m_loader;
	private Hashtable		m_classes = new Hashtable();
	private Jar				m_ejbJar;

	// Classes common across all EJBClassCaches
	private static EJBClassCache m_systemCache;

	// Primitive classes kept in the system cache.
	private static final Class[] m_primitiveClasses = {
		Boolean.TYPE, Byte.TYPE, Character.TYPE, Short.TYPE, Integer.TYPE,
		Long.TYPE, Float.TYPE, Double.TYPE, Void.TYPE };

	/**
	 * A jar cache with no loader falls back to the default PvClassLoader. The system cache is
	 * built with neither, so its loader stays null.
	 */
	private EJBClassCache(PvClassLoader loader, Jar ejbJar)
	{
		m_ejbJar = ejbJar;
		if ((loader == null) && (ejbJar != null))
			loader = PvClassLoader.getClassLoader();
		setClassLoader(loader);
	}

	/** Add and initialize a EJBClass, along with its superclass and
	 * interfaces.  A class already in the cache is returned as is.
	 *<p>
	 * @param cl Class object to be cached.
	 * @return EJBClass that was created (or found in the cache).
	 */
	EJBClass addClass(Class cl)
	{
		return addClass((Class)null, cl);
	}

	/** Add and initialize a EJBClass.
	 * @param cl Class object to be cached.
	 * @return EJBClass that was created (or found in the cache).
	 */
	EJBClass addClass(Class metaCl, Class cl)
	{
		if (cl == null)
			return null;
		// Entries are keyed by the decoded type name, so every lookup must use that same form.
		String name = EJBClass.decodeJavaTypeStr(cl.getName());
		EJBClass ejbClass = findClass(name);
		if (ejbClass != null)
			return ejbClass;
		try
		{
			if (metaCl == null)
				metaCl = ejbClassClass != null ? ejbClassClass :
					(ejbClassClass = classForName("com.syrorio.des.impl.ejbintrospect.EJBClass"));
			// Any exception from creating or initializing the meta class is printed and yields
			// null, and the entry registered below is dropped again.
			EJBClass metaClass = (EJBClass)metaCl.newInstance();
			// Registered before init and before the superclass and interface walk. Any later
			// lookup of this name during that work returns this instance instead of building a
			// second one.
			addClass(metaClass, name);
			metaClass.init(this, cl);
			// Look for superclass
			Class superclass = cl.getSuperclass();
			if (superclass != null)
			{
				Class metaSuperclass = metaCl.getSuperclass();
				if ((metaSuperclass == null) || !(ejbClassClass != null ? ejbClassClass :
					(ejbClassClass = classForName("com.syrorio.des.impl.ejbintrospect.EJBClass"))).
						isAssignableFrom(metaSuperclass))
					metaSuperclass = ejbClassClass != null ? ejbClassClass :
						(ejbClassClass = classForName("com.syrorio.des.impl.ejbintrospect.EJBClass"));
				// Recursing up the superclass chain caches every ancestor up to java.lang.Object.
				// Those java.* entries go to the system cache.
				addClass(metaSuperclass, superclass);
			}
			// Look for superinterfaces
			Class[] interfaces = cl.getInterfaces();
			int count = interfaces.length;
			// Interfaces are always cached with the plain EJBClass meta class.
			for (int ndx = 0; ndx < count; ndx++)
				addClass(ejbClassClass != null ? ejbClassClass :
					(ejbClassClass = classForName("com.syrorio.des.impl.ejbintrospect.EJBClass")),
					interfaces[ndx]);
			return metaClass;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			removeClass(name);
			m_systemCache.removeClass(name);
		}
		return null;
	}

	/** Add and initialiaze an EJBClass.
	 * @param cl Class to introspect and cache.
	 * @return EJBClass created (or actually found in the cache) or null of
	 * the meta class could not be loaded.
	 */
	EJBClass addClass(String metaClassName, Class cl)
	{
		// A cached class is returned before the meta class is even loaded.
		EJBClass ejbCl = findClass(EJBClass.decodeJavaTypeStr(cl.getName()));
		if (ejbCl != null)
			return ejbCl;
		try
		{
			Class metaClass;
			// A null meta class name falls back to EJBClass in the overload below.
			if (metaClassName == null)
				metaClass = null;
			else
				metaClass = m_loader.loadClass(metaClassName);
			return addClass(metaClass, cl);
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/** Add and initialiaze an EJBClass.
	 * @param className Name of class to load, introspect and cache.
	 * @return EJBClass created (or actually found in the cache) or null of
	 * the class could not be loaded.
	 */
	EJBClass addClass(String metaClassName, String className)
	{
		EJBClass ejbClass = findClass(className);
		if (ejbClass != null)
			return ejbClass;
		try
		{
			// Needs a loader; the system cache has none, so loading by name only works on per-jar
			// caches.
			Class cl = m_loader.loadClass(className);
			return addClass(metaClassName, cl);
		}
		catch (ClassNotFoundException e)
		{
			System.out.println("EJBClassCache.addClass: " + e);
			e.printStackTrace();
		}
		catch (LinkageError le)
		{
			System.out.println("EJBClassCache.addClass: " + le);
			le.printStackTrace();
		}
		// A LinkageError can escape the overload above after its entry was registered. Removing
		// the name keeps a half-initialized class from being found later.
		removeClass(className);
		return null;
	}

	private void addClass(EJBClass cl, String name)
	{
		// java. and javax. classes are shared by every cache through the system cache. removeClass
		// and clear(false) never touch them.
		if (name.startsWith("java.") || name.startsWith("javax."))
			m_systemCache.m_classes.put(name, cl);
		else
			m_classes.put(name, cl);
	}

	/** Clears the clas cache, and the system cache too if asked.
	 */
	public void clear(boolean systemCacheToo)
	{
		m_classes.clear();
		// The identity check stops the system cache from recursing into itself.
		if (systemCacheToo && (this != m_systemCache))
			m_systemCache.clear(true);
	}

	/** Returns a clone of this.
	 */
	public Object clone()
	{
		try
		{
			EJBClassCache cache = (EJBClassCache)super.clone();
			// The table is copied so that adds and removes on the clone leave this cache
			// unchanged. The EJBClass entries and the system cache stay shared.
			cache.m_classes = (Hashtable)this.m_classes.clone();
			return cache;
		}
		catch (CloneNotSupportedException e)
		{
			return null;
		}
	}

	/** Returns the EJBClass in the cache (or in the system cache).
	 * @param className Name of the class to find in the cache.
	 */
	public EJBClass findClass(String className)
	{
		return findClass(className, true);
	}

	private EJBClass findClass(String className, boolean checkSystemCache)
	{
		if (className == null)
			return null;
		EJBClass ejbClass = (EJBClass)m_classes.get(className);
		if (ejbClass != null)
			return ejbClass;
		// Misses fall through to the shared system cache; the system cache itself stops here.
		if (checkSystemCache && (this != m_systemCache))
			return m_systemCache.findClass(className);
		return null;
	}

	/** Returns an EJBClass (EJB or not) for the name provided.
	 */
	public EJBClass getClass(String className)
	{
		if (className == null)
			return null;
		return addClass("com.syrorio.des.impl.ejbintrospect.EJBClass", className);
	}

	/** Creates a new EJBClassCache for the JAR specified.
	 */
	public static EJBClassCache getClassCache(PvClassLoader loader, Jar ejbJar)
		throws ClassNotFoundException
	{
		// The system cache is created on the first call, preloaded with the primitive types, and
		// then shared by every cache returned here.
		if (m_systemCache == null)
		{
			m_systemCache = new EJBClassCache(null, null);
			m_systemCache.loadClasses(m_primitiveClasses);
		}
		return new EJBClassCache(loader, ejbJar);
	}

	/** Get loader for this EJB's classes.
	 */
	public PvClassLoader getClassLoader()
	{
		return m_loader;
	}

	/** Returns an enumeration of the classes in the cache.
	 */
	public Enumeration getClasses()
	{
		// Per-jar classes only; system cache entries are not included.
		return m_classes.elements();
	}

	Jar getJar()
	{
		return m_ejbJar;
	}

	private void loadClasses(Class[] classes)
	{
		int count = classes.length;
		for (int ndx = 0; ndx < count; ndx++)
			addClass(ejbClassClass != null ? ejbClassClass : 
				(ejbClassClass = classForName("com.syrorio.des.impl.ejbintrospect.EJBClass")),
				classes[ndx]);
	}

	// For testing only

	public static void main(String[] args)
	{
		AGC.initFromApplication(null, null, args);
    	AgoCmdLine cmdLine = AgoCmdLine.getCmdLine(args, "h", "");
		if (cmdLine.hasSwitch('h'))
			usage();
		test(cmdLine.getArgString(0), cmdLine.hasSwitch('m'));
	}

	public void print(int indent)
	{
		System.out.println(new StringBuffer(
			String.valueOf(Misc.getIndent(indent))).
				append("EJBClassCache:").toString());
		Enumeration classes = getClasses();
		while (classes.hasMoreElements())
		{
			EJBClass cl = (EJBClass)classes.nextElement();
			System.out.println(new StringBuffer(
				String.valueOf(Misc.getIndent(indent + 1))).
					append(cl.getName()).toString());
		}
		System.out.println(new StringBuffer(
			String.valueOf(Misc.getIndent(indent))).
				append("---------------------").toString());
		classes = m_systemCache.getClasses();
		while (classes.hasMoreElements())
		{
			EJBClass cl = (EJBClass)classes.nextElement();
			System.out.println(new StringBuffer(
				String.valueOf(Misc.getIndent(indent + 1))).
					append(cl.getName()).toString());
		}
	}

	/** Removes the class from the cache.
	 */
	public void removeClass(String className)
	{
		m_classes.remove(className);
	}

	void setClassLoader(PvClassLoader loader)
	{
		m_loader = loader;
	}

	private static void test(String cacheFile, boolean metadataFile)
	{
		try
		{
			EJBClassCache cache = EJBClassCache.getClassCache(null, null);
			cache.setClassLoader(PvClassLoader.getClassLoader());
		    DataInputStream input = new DataInputStream(System.in);
		    for (;;)
		    {
		        System.out.print("Enter class to add: ");
				String name = input.readLine();
				if (name.equals("done"))
					break;
		        try
		        {
					cache.addClass("com.syrorio.des.impl.ejbintrospect.EJBClass", name);
		        }
		        catch (Exception e)
		        {
		            e.printStackTrace();
		        }
		    }
			cache.print(0);
			System.out.println("System cache:");
			m_systemCache.print(0);
		    for (;;)
		    {
		        System.out.print("Enter class to find: ");
				String name = input.readLine();
				if (name.equals("done"))
					break;
				EJBClass cl = cache.findClass(name);
				if (cl == null)
					System.out.println(new StringBuffer(name).
						append(": class not found.").toString());
				else
					cl.print(0);
		    }
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private static void usage()
	{
		System.out.println(
		"Usage: jview com.syrorio.des.impl.ejbintrospect.EJBClassCache [-h]\n\n"+
		"Switches:\n"+
		"    -h    prints this help message.\n");
		System.exit(1);
	}

	static Class ejbClassClass;

	static Class classForName(String className)
	{
		Class cls;
		try
		{
			cls = Class.forName(className);
		}
		catch (ClassNotFoundException ex)
		{
			throw new NoClassDefFoundError(ex.getMessage());
		}
		return cls;
	}
}
