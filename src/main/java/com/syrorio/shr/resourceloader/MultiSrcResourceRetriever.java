/*
 * Chains resource retrievers into one: a lookup walks the chain in order, and the first retriever
 * that reports holding the name serves it. Name lists merge every retriever's names without
 * duplicates. Each search runs over a snapshot array from getRetrievers, so a change to the chain
 * made during a search does not disturb it. The add methods fill the chain from jar names through
 * PvResourceRetrieverCache and can follow each jar's manifest Class-Path. Every change to the
 * chain sets the inherited name fields to null.
 */
package com.syrorio.shr.resourceloader;

import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.Misc;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedHashSet;
import java.util.Vector;

/**
 * A chain of retrievers searched in order: the first one that holds a resource or class
 * serves it, and the lists are the union of all.
 */
public class MultiSrcResourceRetriever extends PvResourceRetriever
{
	/**
	 * Vector order is search order, so a retriever earlier in the vector shadows later ones that
	 * hold the same name.
	 */
	private Vector m_retrievers = new Vector();

	public MultiSrcResourceRetriever()
	{
	}

	public MultiSrcResourceRetriever(AgiResourceRetriever[] retrievers)
	{
		setRetrievers(retrievers);
	}

	public boolean addRetriever(AgiResourceRetriever retriever)
	{
		// Appends at the end, so the new retriever is searched last.
		return addRetriever(retriever, m_retrievers.size());
	}

	/** Adds the retriever at the given position (clamped to the chain), unless it is there already. */
	public synchronized boolean addRetriever(AgiResourceRetriever retriever, int where)
	{
		// Null, and a retriever already present by equals, are refused with false; the add methods
		// rely on that false to stop following manifests.
		if (retriever == null || m_retrievers.contains(retriever))
			return false;
		// The position is clamped: with two retrievers, where -3 inserts at 0 and where 10 appends
		// at 2.
		m_retrievers.insertElementAt(retriever, Math.max(0, Math.min(where, m_retrievers.size())));
		// The inherited name fields are set to null after each change to the chain, here and in
		// removeRetriever.
		m_resourceNames = null;
		m_classNames = null;
		return true;
	}

	public synchronized void removeRetriever(AgiResourceRetriever retriever)
	{
		m_retrievers.removeElement(retriever);
		m_resourceNames = null;
		m_classNames = null;
	}

	public synchronized void setRetrievers(AgiResourceRetriever[] retrievers)
	{
		// addRetriever drops duplicates and null entries in the array, so a repeated retriever
		// keeps the position of its first occurrence.
		m_retrievers.removeAllElements();
		for (int i = 0; i < retrievers.length; i++)
			addRetriever(retrievers[i]);
	}

	public AgiResourceRetriever[] getRetrievers()
	{
		// Returns a fresh array, so callers iterate a snapshot while the vector itself may change.
		return (AgiResourceRetriever[]) m_retrievers.toArray(new AgiResourceRetriever[m_retrievers.size()]);
	}

	/**
	 * Adds the retrievers of the named jars. A name is looked up relative to the given jar
	 * retriever's URL when there is one, else below localRoot or in the webbase. With closure,
	 * the jars that each added jar's manifest Class-Path names are added too, relative to it.
	 * A jar that cannot be found is left out.
	 */
	public void add(AgiResourceRetriever relativeTo, File localRoot, URL webbaseURL, String[] jarNames, boolean closure)
		throws IOException, AgoSecurityException, AgoUnrecoverableSystemException
	{
		// Only a PvResourceRetriever can give a base URL; any other relativeTo, or null, falls
		// back to localRoot and the webbase.
		URL base = relativeTo instanceof PvResourceRetriever ? ((PvResourceRetriever) relativeTo).getRetrieverUrl() : null;
		for (int i = 0; jarNames != null && i < jarNames.length; i++)
		{
			JarResourceRetriever jar;
			try
			{
				// Names resolve against the base as URL references, so with base .../app/main.jar
				// the name lib/x.jar becomes .../app/lib/x.jar. The three-argument lookup returns
				// null itself for a missing jar, while the URL form throws FileNotFoundException,
				// which is caught here.
				jar = base != null ? PvResourceRetrieverCache.getJarResourceRetriever(new URL(base, jarNames[i]))
					: PvResourceRetrieverCache.getJarResourceRetriever(jarNames[i], localRoot, webbaseURL);
			}
			catch (java.io.FileNotFoundException e)
			{
				jar = null;
			}
			// Recursion happens only for a newly added jar. The cache hands back the same
			// retriever for an unchanged jar, so a jar reached again through another manifest
			// fails addRetriever, which stops cycles.
			if (jar != null && addRetriever(jar) && closure)
				add(jar, localRoot, webbaseURL, JarResourceRetriever.getManifestClasspath(jar.getManifest()), true);
		}
	}

	public void add(AgiResourceRetriever relativeTo, File localRoot, URL webbaseURL, String jarName, boolean closure)
		throws IOException, AgoSecurityException, AgoUnrecoverableSystemException
	{
		add(relativeTo, localRoot, webbaseURL, new String[] { jarName }, closure);
	}

	/**
	 * The URLs of the chained retrievers relative to the base (those not below it in full); with
	 * no base, the local file paths of local ones.
	 */
	public String[] getRetrieverRelativeNames(String base)
	{
		// Retrievers without a URL are left out, so the result can be shorter than the chain.
		URL[] urls = getRetrieverUrls();
		String[] names = new String[urls.length];
		for (int i = 0; i < urls.length; i++)
		{
			String name = urls[i].toString();
			if (base != null && name.startsWith(base))
				name = name.substring(base.length());
			else if (base == null && "file".equals(urls[i].getProtocol()))
				name = new File(urls[i].getPath()).getPath();
			names[i] = name;
		}
		return names;
	}

	/** The retriever one of whose source names is the given name, or null. */
	public AgiResourceRetriever findRetriever(String sourceName)
	{
		// The first match in chain order wins; isJarLoaded uses this, so a jar counts as loaded
		// when Misc.contains finds its name among a chained retriever's source names.
		AgiResourceRetriever[] all = getRetrievers();
		for (int i = 0; i < all.length; i++)
			if (Misc.contains(all[i].getSourceNames(), sourceName))
				return all[i];
		return null;
	}

	/** The URLs of the chained retrievers that have one. */
	public URL[] getRetrieverUrls()
	{
		Vector urls = new Vector();
		AgiResourceRetriever[] all = getRetrievers();
		for (int i = 0; i < all.length; i++)
			if (all[i] instanceof PvResourceRetriever && ((PvResourceRetriever) all[i]).getRetrieverUrl() != null)
				urls.addElement(((PvResourceRetriever) all[i]).getRetrieverUrl());
		return (URL[]) urls.toArray(new URL[urls.size()]);
	}

	public String[] getSourceNames()
	{
		// LinkedHashSet keeps first-seen order across the chain and drops names that more than one
		// retriever gives.
		LinkedHashSet names = new LinkedHashSet();
		AgiResourceRetriever[] all = getRetrievers();
		for (int i = 0; i < all.length; i++)
			names.addAll(java.util.Arrays.asList(all[i].getSourceNames()));
		return (String[]) names.toArray(new String[names.size()]);
	}

	public String[] getResourceNames() throws AgoSecurityException, IOException, AgoUnrecoverableSystemException
	{
		return collect(false);
	}

	public String[] getClassNames() throws AgoSecurityException, IOException, AgoUnrecoverableSystemException
	{
		return collect(true);
	}

	/**
	 * Every exception from a retriever, of any type, is rewrapped as
	 * AgoUnrecoverableSystemException, so no partial list is returned.
	 */
	private String[] collect(boolean classes) throws AgoUnrecoverableSystemException
	{
		LinkedHashSet names = new LinkedHashSet();
		AgiResourceRetriever[] all = getRetrievers();
		try
		{
			for (int i = 0; i < all.length; i++)
				names.addAll(java.util.Arrays.asList(classes ? all[i].getClassNames() : all[i].getResourceNames()));
		}
		catch (Exception e)
		{
			throw new AgoUnrecoverableSystemException(e, e.getMessage());
		}
		return (String[]) names.toArray(new String[names.size()]);
	}

	/**
	 * Asks hasResource of each retriever in turn and stops at the first true; findClass below does
	 * the same with hasClass.
	 */
	private AgiResourceRetriever find(String resourceName)
	{
		AgiResourceRetriever[] all = getRetrievers();
		for (int i = 0; i < all.length; i++)
			if (all[i].hasResource(resourceName))
				return all[i];
		return null;
	}

	private AgiResourceRetriever findClass(String className)
	{
		AgiResourceRetriever[] all = getRetrievers();
		for (int i = 0; i < all.length; i++)
			if (all[i].hasClass(className))
				return all[i];
		return null;
	}

	public boolean hasResource(String resourceName)
	{
		return find(resourceName) != null;
	}

	public boolean hasClass(String className)
	{
		return findClass(className) != null;
	}

	public InputStream getResourceAsInputStream(String resourceName) throws Exception
	{
		// The serving retriever is found first and then asked for the stream. A miss throws
		// ResourceNotFoundException here and ClassNotFoundException in the class variants.
		AgiResourceRetriever r = find(resourceName);
		if (r == null)
			throw new ResourceNotFoundException(resourceName);
		return r.getResourceAsInputStream(resourceName);
	}

	public InputStream getClassAsInputStream(String className) throws Exception
	{
		AgiResourceRetriever r = findClass(className);
		if (r == null)
			throw new ClassNotFoundException(className);
		return r.getClassAsInputStream(className);
	}

	public byte[] getResourceContents(String resourceName) throws Exception
	{
		AgiResourceRetriever r = find(resourceName);
		if (r == null)
			throw new ResourceNotFoundException(resourceName);
		return r.getResourceContents(resourceName);
	}

	public byte[] getClassContents(String className) throws Exception
	{
		AgiResourceRetriever r = findClass(className);
		if (r == null)
			throw new ClassNotFoundException(className);
		return r.getClassContents(className);
	}

	public RetrieverResource getRetrieverResource(String resourceName)
		throws ResourceNotFoundException, AgoSecurityException, IOException, AgoUnrecoverableSystemException
	{
		AgiResourceRetriever r = find(resourceName);
		if (r == null)
			throw new ResourceNotFoundException(resourceName);
		// Any AgoException from the delegate comes out as AgoUnrecoverableSystemException,
		// including a ResourceNotFoundException that the delegate throws itself.
		try
		{
			return r.getRetrieverResource(resourceName);
		}
		catch (AgoException e)
		{
			throw new AgoUnrecoverableSystemException(e, e.getMessage());
		}
	}

	public URL getResource(String resourceName)
	{
		AgiResourceRetriever r = find(resourceName);
		// A null r fails both instanceof tests, so a missing resource gives null, as does a
		// retriever of neither kind.
		if (r instanceof PvResourceRetriever)
			return ((PvResourceRetriever) r).getResource(resourceName);
		if (r instanceof ClassLoader)
			return ((ClassLoader) r).getResource(resourceName);
		return null;
	}

	public String getResourceSourceName(String resourceName)
	{
		AgiResourceRetriever r = find(resourceName);
		return r == null ? null : r.getResourceSourceName(resourceName);
	}

	public String getClassSourceName(String className)
	{
		AgiResourceRetriever r = findClass(className);
		return r == null ? null : r.getClassSourceName(className);
	}

	public URL getSourceOfResource(String resourceName)
	{
		AgiResourceRetriever r = find(resourceName);
		return r == null ? null : r.getSourceOfResource(resourceName);
	}

	public URL getSourceOfClass(String className)
	{
		AgiResourceRetriever r = findClass(className);
		return r == null ? null : r.getSourceOfClass(className);
	}

	public long getLastModified(String resourceName)
	{
		AgiResourceRetriever r = find(resourceName);
		// 0 stands for a resource that no retriever holds.
		return r == null ? 0 : r.getLastModified(resourceName);
	}

	public boolean isJarLoaded(String jarName)
	{
		return findRetriever(jarName) != null;
	}
}
