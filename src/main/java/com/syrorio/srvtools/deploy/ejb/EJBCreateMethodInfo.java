/*
 * Holds a create method plus the exception types of its post-create method. setPostCreateEx stores
 * them after eliminateDerivedClasses, and getPostCreateEx renders them as a string.
 */
package com.syrorio.srvtools.deploy.ejb;

import java.lang.reflect.Method;

class EJBCreateMethodInfo extends EJBMethodInfo
{
	private String[] m_posrCreateEx;

	EJBCreateMethodInfo(Method method)
	{
		super(method);
	}

	public String getPostCreateEx()
	{
		return getExceptionString(m_posrCreateEx);
	}

	public void setPostCreateEx(Method postCreate)
	{
		Class[] ex = postCreate.getExceptionTypes();
		m_posrCreateEx = DeployEJBUtil.eliminateDerivedClasses(ex);
	}
}
