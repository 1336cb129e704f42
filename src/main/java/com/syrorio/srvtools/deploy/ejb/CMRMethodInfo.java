/*
 * Adds a relationship type code to a CMP accessor. The two predicates compare it with the fixed
 * values 6 and 4.
 */
package com.syrorio.srvtools.deploy.ejb;

import java.lang.reflect.Method;

class CMRMethodInfo extends CMPMethodInfo
{
	private final int m_relType;	// cmr relationship type

	CMRMethodInfo(Method method, int localtionId, int relType)
	{
		super(method, localtionId);
		m_relType = relType;
	}

	boolean isManyToMany()
	{
		return m_relType == 6;
	}

	boolean isOneToMany()
	{
		return m_relType == 4;
	}
}
