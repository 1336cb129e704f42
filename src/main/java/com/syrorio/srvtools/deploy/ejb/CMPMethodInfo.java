/*
 * Describes a CMP field accessor through a location id, the field name, and the field name with
 * its first letter upper-cased. It can be built from a reflected Field or from an accessor Method.
 */
package com.syrorio.srvtools.deploy.ejb;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

class CMPMethodInfo extends MethodInfo
{
	protected final int m_locationId;
	protected final String m_fieldName;
	protected final String m_UFieldName;

	CMPMethodInfo(Field field, int locationId)
	{
		super(field.getType().getName());

		m_locationId = locationId;
		m_fieldName = field.getName();
		// For example, field "amount" gives "Amount".
		m_UFieldName = new StringBuffer(String.valueOf(Character.toUpperCase(m_fieldName.charAt(0)))).append(m_fieldName.substring(1)).toString();
	}

	CMPMethodInfo(Method method, int locationId)
	{
		super(method);
		m_locationId = locationId;
		// Assumes a three-character prefix: "getAmount" gives field "amount" and upper form
		// "Amount".
		m_fieldName = new StringBuffer(String.valueOf(Character.toLowerCase(m_methodName.charAt(3)))).append(m_methodName.substring(4)).toString();
		m_UFieldName = m_methodName.substring(3);
	}

	String getFieldName()
	{
		return m_fieldName;
	}

	int getLocationId()
	{
		return m_locationId;
	}

	String getUFieldName()
	{
		return m_UFieldName;
	}

	public String getUMethodName()
	{
		// Returns null instead of delegating when no method name is set.
		if (m_methodName == null)
			return null;
		return super.getUMethodName();
	}
}
