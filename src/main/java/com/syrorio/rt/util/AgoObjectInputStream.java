package com.syrorio.rt.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * An ObjectInputStream that resolves classes through a given class loader (by default the
 * thread's context class loader), so objects of classes loaded from deployed archives can be read.
 */
public class AgoObjectInputStream extends ObjectInputStream
{
	private ClassLoader m_loader;

	public AgoObjectInputStream(InputStream in) throws IOException
	{
		this(in, null);
	}

	public AgoObjectInputStream(InputStream in, ClassLoader loader) throws IOException
	{
		super(in);
		m_loader = loader;
	}

	protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
	{
		ClassLoader loader = m_loader != null ? m_loader : Thread.currentThread().getContextClassLoader();
		if (loader != null)
		{
			try
			{
				return Class.forName(desc.getName(), false, loader);
			}
			catch (ClassNotFoundException e)
			{
				// fall back to the default resolution below
			}
		}
		return super.resolveClass(desc);
	}
}
