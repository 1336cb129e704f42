package com.syrorio.shr.resourceloader;

import com.syrorio.rt.util.AgoException;

/**
 * Thrown when a retriever holds no resource of the asked name.
 */
public class ResourceNotFoundException extends AgoException
{
	private String m_resourceName;

	public ResourceNotFoundException(String resourceName)
	{
		super("Resource not found: " + resourceName);
		m_resourceName = resourceName;
	}

	public String getResourceName()
	{
		return m_resourceName;
	}
}
