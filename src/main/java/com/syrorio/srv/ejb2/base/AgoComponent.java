package com.syrorio.srv.ejb2.base;

/**
 * Base class of the session and entity components (the local and remote objects of a bean):
 * holds the bean's info beside the container that AgoEJBBase holds.
 */
public abstract class AgoComponent extends AgoEJBBase
{
	protected AgoRemoteLocalBeanInfo m_info;

	public AgoBeanInfo getBeanInfo()
	{
		return m_info;
	}

	protected void setBeanInfo(AgoBeanInfo info)
	{
		m_info = (AgoRemoteLocalBeanInfo) info;
	}
}
