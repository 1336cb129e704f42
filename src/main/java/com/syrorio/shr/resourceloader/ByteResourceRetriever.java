/*
 * Keeps resources in memory as RetrieverResource objects keyed by name, in insertion order, so
 * getResourceNames lists them in the order they were put. Each putResource overload ends in the
 * three-argument form, which replaces any entry of the same name. setClassDefinition first turns a
 * class name into its resource name, and loadZipFile adds each file entry of an archive. Lookups
 * try an exact name first, then scan for one that matches ignoring case.
 */
package com.syrorio.shr.resourceloader;

import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.StreamHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Holds resources and class definitions given to it as bytes, in memory.
 */
public class ByteResourceRetriever extends PvResourceRetriever
{
	/**
	 * Maps each resource name to its RetrieverResource; a LinkedHashMap keeps insertion order for
	 * listing and for the case-insensitive scan.
	 */
	private LinkedHashMap m_resources = new LinkedHashMap();

	public ByteResourceRetriever()
	{
	}

	/** Holds the resources of a source at the URL (see JarResourceRetriever). */
	protected ByteResourceRetriever(URL url) throws IOException, AgoSecurityException, AgoUnrecoverableSystemException
	{
		super(url);
	}

	public String[] getSourceNames()
	{
		// When m_resURL is null, the source is reported as the single name "<memory>".
		return m_resURL == null ? new String[] { "<memory>" } : super.getSourceNames();
	}

	public synchronized String[] getResourceNames()
	{
		return (String[]) m_resources.keySet().toArray(new String[m_resources.size()]);
	}

	public boolean hasResource(String resourceName)
	{
		return m_resources.containsKey(resourceName);
	}

	public boolean hasClass(String className)
	{
		// This match is exact-case, since hasResource uses containsKey, unlike
		// getRetrieverResource.
		return hasResource(classNameToResourceName(className));
	}

	public synchronized RetrieverResource getRetrieverResource(String resourceName) throws ResourceNotFoundException
	{
		RetrieverResource res = (RetrieverResource) m_resources.get(resourceName);
		// Archive callers ask for "meta-inf/application.xml" and the like: names match ignoring case.
		for (Iterator i = m_resources.keySet().iterator(); res == null && i.hasNext(); )
		{
			// The loop stops at the first hit, so if several stored names differ only by case, the
			// earliest put wins; for example, stored "META-INF/application.xml" answers a request
			// for "meta-inf/application.xml".
			String name = (String) i.next();
			if (name.equalsIgnoreCase(resourceName))
				res = (RetrieverResource) m_resources.get(name);
		}
		if (res == null)
			throw new ResourceNotFoundException(resourceName);
		return res;
	}

	public byte[] getResourceContents(String resourceName) throws ResourceNotFoundException
	{
		return getRetrieverResource(resourceName).getContents();
	}

	public InputStream getResourceAsInputStream(String resourceName) throws ResourceNotFoundException
	{
		return new ByteArrayInputStream(getResourceContents(resourceName));
	}

	public synchronized void putResource(String name, byte[] data, String mimeType)
	{
		m_resources.put(name, new RetrieverResource(name, mimeType, data));
		// After each change, the inherited name fields m_resourceNames and m_classNames are reset
		// to null.
		m_resourceNames = null;
		m_classNames = null;
	}

	public void putResource(String name, byte[] data)
	{
		// guessMimeType gets both the name and the bytes to choose the type.
		putResource(name, data, guessMimeType(name, data));
	}

	public void putResource(String name, InputStream in) throws IOException
	{
		putResource(name, StreamHelper.readFully(in));
	}

	public void putResource(String name, File file) throws IOException
	{
		// The file stream is closed here even when reading or storing fails.
		InputStream in = new FileInputStream(file);
		try
		{
			putResource(name, in);
		}
		finally
		{
			in.close();
		}
	}

	public void setClassDefinition(String className, byte[] classData)
	{
		// The class name goes through classNameToResourceName, so hasClass and this method agree
		// on the stored name.
		putResource(classNameToResourceName(className), classData);
	}

	public void setClassDefinition(String className, InputStream in) throws IOException
	{
		putResource(classNameToResourceName(className), in);
	}

	public void setClassDefinition(String className, File file) throws IOException
	{
		putResource(classNameToResourceName(className), file);
	}

	public void setClassDefinition(String className, URL url) throws Exception
	{
		// The URL's stream is opened and closed here; only its bytes are kept.
		InputStream in = AgoURLHelper.openStream(url);
		try
		{
			setClassDefinition(className, in);
		}
		finally
		{
			in.close();
		}
	}

	/** Puts every file entry of a zip or jar stream. */
	public void loadZipFile(InputStream stream) throws IOException
	{
		ZipInputStream zin = new ZipInputStream(stream);
		ZipEntry ent;
		// Directory entries are skipped; each file entry is read whole before closeEntry moves to
		// the next. The caller's stream is not closed here.
		while ((ent = zin.getNextEntry()) != null)
		{
			if (!ent.isDirectory())
				putResource(ent.getName(), StreamHelper.readFully(zin));
			zin.closeEntry();
		}
	}
}
