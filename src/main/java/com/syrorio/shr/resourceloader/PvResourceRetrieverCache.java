package com.syrorio.shr.resourceloader;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.shr.util.MalformedJSDLineException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Makes the retrievers of jars, directories, class paths and jar source descriptors, and keeps
 * jar and directory retrievers so one source is read once. A cached jar retriever is read again
 * when its jar changed, unless time checks were turned off.
 */
public class PvResourceRetrieverCache
{
	private static Hashtable m_cache = new Hashtable();
	private static boolean m_skipTimeCheck;

	public static void setSkipTimeCheck()
	{
		m_skipTimeCheck = true;
	}

	/** Drops the cached retrievers of the given jar URL, so the next request reads it again. */
	public static void updateJarRetrievers(URL jarURL)
	{
		m_cache.remove("jar:" + jarURL);
	}

	public static JarResourceRetriever getJarResourceRetriever(URL jarURL)
		throws FileNotFoundException, IOException, AgoSecurityException, AgoUnrecoverableSystemException
	{
		String key = "jar:" + jarURL;
		JarResourceRetriever ret = (JarResourceRetriever) m_cache.get(key);
		if (ret != null && (m_skipTimeCheck || ret.getLastModified() == AgoURLHelper.getLastModified(jarURL)))
			return ret;
		ret = new JarResourceRetriever(jarURL);
		m_cache.put(key, ret);
		return ret;
	}

	public static JarResourceRetriever getJarResourceRetriever(File jarFile) throws IOException
	{
		try
		{
			return getJarResourceRetriever(AGC.buildUrlFromFile(jarFile));
		}
		catch (AgoException e)
		{
			throw new IOException(e.getMessage());
		}
	}

	/** A jar given by URL text or by file path. */
	public static JarResourceRetriever getJarResourceRetriever(String jarName)
		throws FileNotFoundException, IOException, AgoSecurityException, AgoUnrecoverableSystemException
	{
		return getJarResourceRetriever(toURL(jarName));
	}

	/** A jar read from a stream; it is not cached. */
	public static JarResourceRetriever getJarResourceRetriever(InputStream jarStream) throws IOException
	{
		return new JarResourceRetriever(jarStream);
	}

	/**
	 * A jar used by a webbase object: a file below localRoot if there is one, else the jar of
	 * that name in the webbase. Null if neither exists.
	 */
	public static JarResourceRetriever getJarResourceRetriever(String jarName, File localRoot, URL webbaseURL)
		throws IOException, AgoSecurityException, AgoUnrecoverableSystemException
	{
		try
		{
			if (localRoot != null && new File(localRoot, jarName).isFile())
				return getJarResourceRetriever(new File(localRoot, jarName));
			if (webbaseURL != null)
				return getJarResourceRetriever(AgoURLHelper.getJarURL(webbaseURL, jarName, false));
			return getJarResourceRetriever(jarName);
		}
		catch (FileNotFoundException e)
		{
			return null;
		}
	}

	public static DirResourceRetriever getDirResourceRetriever(URL rootDirUrl, String baseDir, boolean recursive)
		throws MalformedURLException, FileNotFoundException, IOException, AgoSecurityException, AgoUnrecoverableSystemException
	{
		String key = "dir:" + rootDirUrl + "|" + baseDir + "|" + recursive;
		DirResourceRetriever ret = (DirResourceRetriever) m_cache.get(key);
		if (ret == null)
		{
			ret = new DirResourceRetriever(rootDirUrl, baseDir, recursive);
			m_cache.put(key, ret);
		}
		return ret;
	}

	public static DirResourceRetriever getDirResourceRetriever(File rootDir, String baseDir, boolean recursive)
		throws MalformedURLException, FileNotFoundException, IOException, AgoSecurityException, AgoUnrecoverableSystemException
	{
		return getDirResourceRetriever(AGC.buildUrlFromFile(rootDir), baseDir, recursive);
	}

	public static DirResourceRetriever getDirResourceRetriever(String rootDir, String baseDir, boolean recursive)
		throws MalformedURLException, FileNotFoundException, IOException, AgoSecurityException, AgoUnrecoverableSystemException
	{
		return getDirResourceRetriever(toURL(rootDir), baseDir, recursive);
	}

	public static JSDResourceRetriever getJSDResourceRetriever(URL jsdURL)
		throws MalformedJSDLineException, FileNotFoundException, IOException, AgoSecurityException, AgoUnrecoverableSystemException
	{
		return new JSDResourceRetriever(jsdURL);
	}

	public static MultiSrcResourceRetriever getMultiSrcResourceRetriever()
	{
		return new MultiSrcResourceRetriever();
	}

	/**
	 * A chain of the named jars, found relative to a retriever or below localRoot or in the
	 * webbase; with closure also the jars their manifests name (see MultiSrcResourceRetriever.add).
	 */
	public static MultiSrcResourceRetriever getMultiSrcResourceRetriever(AgiResourceRetriever relativeTo,
		File localRoot, URL webbaseURL, String[] jarNames, boolean closure)
		throws IOException, AgoSecurityException, AgoUnrecoverableSystemException
	{
		MultiSrcResourceRetriever retriever = new MultiSrcResourceRetriever();
		retriever.add(relativeTo, localRoot, webbaseURL, jarNames, closure);
		return retriever;
	}

	/**
	 * The retrievers of the directories and jars of a class path; with closure also the jars
	 * that the jars' manifests name.
	 */
	public static MultiSrcResourceRetriever getClasspathRetriever(String classpath, boolean closure)
		throws IOException, AgoSecurityException, AgoUnrecoverableSystemException
	{
		MultiSrcResourceRetriever retriever = new MultiSrcResourceRetriever();
		String[] entries = closure ? getClasspathClosure(classpath) : StringMisc.split(classpath, File.pathSeparator);
		for (int i = 0; i < entries.length; i++)
		{
			File f = new File(entries[i]);
			if (f.isDirectory())
				retriever.addRetriever(getDirResourceRetriever(f, null, true));
			else if (f.isFile())
				retriever.addRetriever(getJarResourceRetriever(f));
		}
		return retriever;
	}

	/**
	 * The class path with the jars that its jars' manifests name, joined with the separator. A jar
	 * that cannot be read adds nothing.
	 */
	public static String getClasspathClosureStr(String classpath, String separator)
	{
		return StringMisc.join(getClasspathClosure(classpath), separator);
	}

	private static String[] getClasspathClosure(String classpath)
	{
		ArrayList entries = new ArrayList(java.util.Arrays.asList(StringMisc.split(classpath, File.pathSeparator)));
		for (int i = 0; i < entries.size(); i++)
		{
			File f = new File((String) entries.get(i));
			if (!f.isFile())
				continue;
			String[] cp;
			try
			{
				cp = JarResourceRetriever.getManifestClasspath(getJarResourceRetriever(f).getManifest());
			}
			catch (IOException e)
			{
				continue;
			}
			for (int j = 0; cp != null && j < cp.length; j++)
			{
				String path = new File(f.getAbsoluteFile().getParentFile(), cp[j]).getPath();
				if (!entries.contains(path))
					entries.add(path);
			}
		}
		return (String[]) entries.toArray(new String[entries.size()]);
	}

	private static URL toURL(String name) throws MalformedURLException
	{
		return name.indexOf("://") > 0 || name.startsWith("file:") ? AgoURLHelper.createAgHttpURL(name)
			: AGC.buildUrlFromFile(new File(name));
	}
}
