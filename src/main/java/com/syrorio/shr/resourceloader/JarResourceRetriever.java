package com.syrorio.shr.resourceloader;

import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.StreamHelper;
import com.syrorio.rt.util.StringMisc;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The resources of a jar or zip archive, read into memory from its URL or a stream, with its
 * manifest.
 */
public class JarResourceRetriever extends ByteResourceRetriever
{
	private long m_lastModified;

	public JarResourceRetriever(URL jarURL) throws FileNotFoundException, IOException, AgoSecurityException, AgoUnrecoverableSystemException
	{
		super(jarURL);
		m_lastModified = AgoURLHelper.getLastModified(jarURL);
		InputStream in = AgoURLHelper.openStream(jarURL);
		try
		{
			load(in);
		}
		finally
		{
			in.close();
		}
	}

	public JarResourceRetriever(InputStream jarStream) throws IOException
	{
		super();
		load(jarStream);
	}

	private void load(InputStream in) throws IOException
	{
		ZipInputStream zin = new ZipInputStream(in);
		ZipEntry ent;
		while ((ent = zin.getNextEntry()) != null)
		{
			if (!ent.isDirectory())
				putResource(ent.getName(), StreamHelper.readFully(zin));
			zin.closeEntry();
		}
	}

	/** A jar: URL of the entry, when the archive came from a URL. */
	public URL getResource(String resourceName)
	{
		try
		{
			return (m_resURL == null || !hasResource(resourceName)) ? null : new URL("jar:" + m_resURL + "!/" + resourceName);
		}
		catch (MalformedURLException e)
		{
			return null;
		}
	}

	public long getLastModified(String resourceName)
	{
		return hasResource(resourceName) ? m_lastModified : 0;
	}

	long getLastModified()
	{
		return m_lastModified;
	}

	/** The jar's file when it was read from a local file, else null. */
	public java.io.File getLocalFile()
	{
		if (m_resURL == null || !"file".equals(m_resURL.getProtocol()))
			return null;
		try
		{
			return new java.io.File(m_resURL.toURI());
		}
		catch (java.net.URISyntaxException | IllegalArgumentException e)
		{
			return new java.io.File(m_resURL.getPath());
		}
	}

	/** The manifest text, or null if the archive has none. */
	public String getManifestAsStr()
	{
		String[] names = getResourceNames();
		for (int i = 0; i < names.length; i++)
		{
			if (AgManifest.isManifestName(names[i]))
			{
				try
				{
					return new String(getResourceContents(names[i]), java.nio.charset.StandardCharsets.UTF_8);
				}
				catch (ResourceNotFoundException e)
				{
					return null;
				}
			}
		}
		return null;
	}

	/** The manifest, or null if the archive has none. */
	public AgManifest getManifest() throws IOException
	{
		String text = getManifestAsStr();
		return text == null ? null : new AgManifest(text);
	}

	/**
	 * The entries that the manifest marks as JavaBeans. Lines of the manifest that are not
	 * headers are reported by a MalformedManifestHeaderWarnings.
	 */
	public RetrieverResource[] getBeanResources() throws IOException, ResourceNotFoundException, MalformedManifestHeaderWarnings
	{
		ArrayList beans = new ArrayList();
		AgManifest manifest = getManifest();
		if (manifest != null)
		{
			if (manifest.getWarnings().length > 0)
				throw new MalformedManifestHeaderWarnings(manifest.getWarnings());
			for (Iterator it = manifest.entries(); it.hasNext(); )
			{
				MessageHeader mh = (MessageHeader) it.next();
				String name = mh.findValue("Name");
				if (name != null && mh.isJavaBean())
					beans.add(getRetrieverResource(name));
			}
		}
		return (RetrieverResource[]) beans.toArray(new RetrieverResource[beans.size()]);
	}

	/** The Class-Path entries of the manifest text, or null. */
	public static String[] getManifestClasspath(String manifestStr) throws IOException
	{
		return getManifestClasspath(new AgManifest(manifestStr));
	}

	/** The Class-Path entries of the manifest, or null. */
	public static String[] getManifestClasspath(AgManifest manifest)
	{
		String cp = manifest == null ? null : manifest.getClasspath();
		if (cp == null || cp.trim().length() == 0)
			return null;
		return StringMisc.split(cp.trim(), " ");
	}
}
