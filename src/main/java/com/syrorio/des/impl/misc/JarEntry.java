package com.syrorio.des.impl.misc;

import com.syrorio.rt.util.StringMisc;
import com.syrorio.shr.resourceloader.AgiResourceRetriever;

import java.net.URL;

/**
 * This contains a representation of an entry located in a JAR
 * file and includes the name, a URL from which it can be retrieved
 * and an instance of a AgiResourceRetriever to read in the entry.
 */
public class JarEntry
{
	public static final int		JAR_ENTRY_TYPE_CLASS = 1;
	public static final int 	JAR_ENTRY_TYPE_BEANS = 2;
	public static final int		JAR_ENTRY_TYPE_JAR_FILE = 3;
	public static final int		JAR_ENTRY_TYPE_MANIFEST = 4;
	public static final int		JAR_ENTRY_TYPE_GENERIC	= 99;

	private String m_name;
	private URL m_url;
	private AgiResourceRetriever m_retriever;
	private int m_type;

	/**
	 * Create a JarEntry from this name and retriever which can be called
	 * to return a stream that reads in the entry from the JAR file.
	 */
	public JarEntry(String name, AgiResourceRetriever retriever)
	{
		// Each constructor sets exactly one of url and retriever. The other stays null.
		init(name, null, retriever);
	}
	/**
	 * Create a JarEntry from this name and a URL from which it
	 * can obtain a stream for reading in the entry.
	 */
	public JarEntry(String name, URL url)
	{
		init(name, url, null);
	}

	/**
	 * Return the name of the entry (e.g. myfile.class)
	 */
	public String getName()
	{
		return m_name;
	}
	/**
	 * Return an instance of a AgiResourceRetriever used to read in
	 * the entry from the JAR file.
	 */
	public AgiResourceRetriever getRetriever()
	{
		return m_retriever;
	}
	/**
	 * Return the type of jar entry (CLASS,BEANS,JAR_FILE,MANIFEST,GENERIC).
	 */
	public int getType()
	{
		return m_type;
	}
	/**
	 * Return the URL to the entry or null if there is no URL. 
	 */
	public URL getURL()
	{
		return m_url;
	}

	/**
	 * The type comes from the name alone: suffixes are checked case-insensitively in the order
	 * shown. A null or empty name leaves m_type at 0, which matches none of the constants.
	 */
	private void init(String name, URL url, AgiResourceRetriever retriever)
	{
		m_name = name;
		m_url = url;
		m_retriever = retriever;
		// Determine the type
		if (!StringMisc.isEmpty(name))
		{
			if (StringMisc.endsWithIgnoreCase(name, ".class"))
				m_type = JAR_ENTRY_TYPE_CLASS;
			else if (StringMisc.endsWithIgnoreCase(name, ".beans"))
				m_type = JAR_ENTRY_TYPE_BEANS;
			else if (StringMisc.endsWithIgnoreCase(name, ".jar"))
				m_type = JAR_ENTRY_TYPE_JAR_FILE;
			else if (name.equalsIgnoreCase("META-INF/MANIFEST.MF"))
				m_type = JAR_ENTRY_TYPE_MANIFEST;
			else
				m_type = JAR_ENTRY_TYPE_GENERIC;
		}
	}
	/**
	 * Package-private, so code in this package can override the type derived from the name.
	 */
	void setType( int type )
	{
		m_type = type;
	}
}
