package com.syrorio.rt.util;

import java.util.Enumeration;

class ParameterEnumeration implements Enumeration
{
	private MetaDataTypeEnumeration m_enum;
	private MetaData m_current;
	private boolean m_hasMore;

	public ParameterEnumeration(MetaData data)
	{
		m_enum = new MetaDataTypeEnumeration(data, null, false, false, true);
		if (m_enum.hasMoreElements()) {
			m_current = (MetaData)m_enum.nextElement();
		} else {
			m_current = null;
		}
		// find next Parameter (if we're not at one already)
		if ((m_current != null) && (!isParameter(m_current))) {
			// This drops the leading non-parameter entry and leaves m_current on the first entry
			// of type Parameter or Parameters.
			nextElement();
		}
		m_hasMore = (m_current != null);
	}

	/**
	 * Returns true if this enumeration has more elements
	 */
	public boolean hasMoreElements()
	{
		return(m_hasMore);
	}

	/**
	 * Gets the next element in the enumeration
	 */
	public Object nextElement()
	{
		if (m_current == null) 
		{
			// Once exhausted, this returns null rather than throwing.
			return (null);
		}
		MetaData record = m_current;
		do
		{
			// A null from the underlying enumeration marks its end.
			m_current = (MetaData)m_enum.nextElement();
		} 
		while ((m_current != null) && (!isParameter(m_current)));
		if (m_current == null) 
		{
			m_hasMore = false;
		}
		return(record);
	}

	private boolean isParameter(MetaData data)
	{
		String type = data.getType();
		return (type.equals("Parameter") ||
				type.equals("Parameters"));
	}
}
