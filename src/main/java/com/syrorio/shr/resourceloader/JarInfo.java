/*
 * Gathers the JavaBeans that a JAR retriever reports and exposes, by index or by bean name, their
 * class, BeanInfo, manifest entry and a fresh instance. The constructor converts each bean
 * resource name into a class name. For beans that are not serialized, it also loads the class and
 * introspects it, failing on the first bean that cannot be loaded. Serialized beans leave their
 * BeanInfo slot empty until getBeanInfo fills it on demand. The arrays m_beans, m_beanNames and
 * m_beanInfos share one index.
 */
package com.syrorio.shr.resourceloader;

import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.MalformedMetaDataException;

import java.beans.BeanInfo;
import java.beans.Beans;
import java.beans.Introspector;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

public class JarInfo
{
	private PvClassLoader                 m_loader;
	private JarResourceRetriever          m_retriever;
	private RetrieverResource[]           m_beans;
	private String[]                      m_beanNames;
	/**
	 * A null slot means not yet introspected; getBeanInfo stores its result here.
	 */
	private BeanInfo[]                    m_beanInfos; 
	private static boolean            debug = false;

public JarInfo(PvClassLoader loader, JarResourceRetriever retriever) throws AgoException
{
	m_loader    = loader;
	m_retriever = retriever;

	try {
		 m_beans = retriever.getBeanResources();
	} catch(Exception e) {
		// Any retriever failure is wrapped with the JAR name for context.
		throw new AgoException(e, "Exception processing JAR file '" + getJarName() + "'");
	}

	m_beanNames = new String[m_beans.length];
	m_beanInfos = new BeanInfo[m_beans.length];

	for(int i = 0; i < m_beans.length; i++) {
		// if the bean name came from a resource, convert it to a class name
		m_beanNames[i] = PvResourceRetriever.resourceNameToClassName(m_beans[i].getName());

		//only need to run introspector on .class types.
		if (!m_beans[i].isSerializedBean()) {
			Class c=null;
			try {
				// Loaded through the supplied loader rather than this class's own.
				c = loader.loadClass(m_beanNames[i]);
				m_beanInfos[i] = Introspector.getBeanInfo(c);
			}
			catch(ClassNotFoundException e) {
				throw new AgoException("Could not load class for JavaBean '"+m_beanNames[i]+"'. Please make sure the bean's name and package are correct.");
			}
			catch(Exception ex) { //RuntimeException or IntrospectionException
				ex.printStackTrace();				
				throw new AgoException(ex,"Could not find BeanInfo for '"+m_beanNames[i]+"'.");
			}
			debug("JarInfo:: @ "+i+"; beanName: "+m_beanNames[i]+"; fromPrototype: "+m_beans[i].isSerializedBean());
		}
	}
}
private static void debug(String s) {
	if (debug)
		System.err.println("JarInfo:: "+ s );
}

public Class getBeanClass(int index) throws AgoException
{
	String name    = getName(index);
	Class  theClass = null;
	try {
		// When no class by that name loads, the bean is instantiated instead, so a serialized bean
		// still yields its runtime class.
		theClass = m_loader.loadClass(name);
	} catch(ClassNotFoundException e ) {
			 Object b = getInstance(name);
			 if ( b != null )
			 		theClass = b.getClass();
	}
	if(theClass == null)
		throw new AgoException("Could not load class for bean '" + name + "'.");

	return theClass;
}
public Class getBeanClass(String name) throws AgoException
{
	return getBeanClass(indexForName(name));
}
public java.beans.BeanInfo getBeanInfo(int index) throws AgoException
{
	//check bean info array for cached bean info.
	if (m_beanInfos[index] != null)
		return m_beanInfos[index];

	// Resolving through getBeanClass also covers serialized beans, whose class is known only from
	// an instance.
	try {
		Class c = getBeanClass(index);
		BeanInfo bi = java.beans.Introspector.getBeanInfo(c);
		m_beanInfos[index] = bi;
		return bi;
	}
	catch(Exception ex) {//RuntimeException or IntrospectionException
		throw new AgoException(ex, "Could not find BeanInfo for '" + getName(index) + "'.");
	}
}
public String[] getClassNames()	throws IOException, AgoException, MalformedMetaDataException
{
	return m_retriever.getClassNames();
}
public int getCount()
{
	return m_beans.length;
}
public Object getInstance(String name) throws AgoException
{
	try {
		// Beans.instantiate looks for a serialized form of the name before loading and
		// constructing the class, using the given loader.
		return java.beans.Beans.instantiate(m_loader, name);
	}
	catch(Exception ex) {
		throw new AgoException(ex, "Could not create JavaBean '"+name+"'.");
	}
}
public String getJarName()
{
	// Uses the first source name the retriever reports.
	return m_retriever.getSourceNames()[0];
}
public MessageHeader getManifestData(int index) throws AgoException, IOException
{
	AgManifest manifest = m_retriever.getManifest();
	if(manifest == null)
		return null;

	// The entry is looked up by the bean's resource name, not its converted class name.
	return manifest.getEntry(m_beans[index].getName());
}
public MessageHeader getManifestData(String name) throws AgoException, IOException
{
	return getManifestData(indexForName(name));
}
public String getName(int index)
{
	return m_beanNames[index];
}
/**
 * Linear search of bean names; it returns -1 when no bean has that name, and the name-based
 * methods use that result directly as an index.
 */
private int indexForName(String name)
{
	int length = m_beanNames.length;
	for(int i = 0; i < length; i++) {
		if(m_beanNames[i].equals(name))
			return i;
	}
	return -1;
}
public boolean isFromPrototype(String name)
{
	return m_beans[indexForName(name)].isSerializedBean();
}
public static void main(String[] args)
{
	try {
		DataInputStream dis = new DataInputStream(System.in);

		try {
			System.out.print("Enter JAR name: ");
			String jarName = dis.readLine();

			PvClassLoader loader = PvClassLoader.createChildLoader(null);
			JarResourceRetriever retriever = PvResourceRetrieverCache.getJarResourceRetriever(new File(jarName));
			// The retriever must be added to the loader before JarInfo is constructed, because the
			// constructor loads each non-serialized bean class through that loader.
			loader.addRetriever(retriever);

			JarInfo jarInfo = new JarInfo(loader, retriever);

			System.out.println("JAR name: " + jarInfo.getJarName());
			System.out.println("JAR bean count: " + jarInfo.getCount());

			for(int ndx = 0; ndx < jarInfo.getCount(); ndx++) {
				System.out.println("\tbean: " + jarInfo.getName(ndx));
				System.out.println("\t\tclass: " + jarInfo.getBeanClass(ndx));
				System.out.println("\t\tisFromPrototype: " + jarInfo.isFromPrototype(jarInfo.getName(ndx)));
				System.out.println("\t\tManifest: " + jarInfo.getManifestData(jarInfo.getName(ndx)));
				System.out.println("\t\tBean instance: " + jarInfo.getInstance(jarInfo.getName(ndx)));
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	catch(Exception e) {
		e.printStackTrace();
	}
}
}
