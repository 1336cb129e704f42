/*
 * Enumerates the "Methods" nodes under a MetaData node, skipping those named Declarations, Imports
 * or UserCode. One method is prefetched in m_current, so hasMoreElements answers from m_hasMore.
 */
package com.syrorio.rt.util;

import java.util.Enumeration;

class MethodsEnumeration implements Enumeration {

	public MethodsEnumeration(MetaData metadata) {
		m_enum = new MetaDataTypeEnumeration(metadata, "Methods", false, false, true);
		if (m_enum.hasMoreElements())
			m_current = (MetaData) m_enum.nextElement();
		else
			m_current = null;

		// skip a leading non-method entry; this advances m_current to the first method
		if (m_current != null && !isMethod(m_current)) {
			nextElement();
		}
		// This is set after the skip, because nextElement may have cleared m_current.
		m_hasMore = m_current != null;
	}

	public boolean hasMoreElements() {
		return m_hasMore;
	}

	public Object nextElement() {
		if (m_current == null)
			return null;

		MetaData next = m_current;
		do {
			// The loop treats a null from m_enum as the end.
			m_current = (MetaData) m_enum.nextElement();
		} while (m_current != null && !isMethod(m_current));

		if (m_current == null)
			m_hasMore = false;

		return next;
	}

	private boolean isMethod(MetaData md) {
		String name = md.getStringValue("Name", "");
		return !name.equals("Declarations") && !name.equals("Imports") && !name.equals("UserCode");
	}

	private MetaDataTypeEnumeration m_enum;

	private MetaData m_current;

	private boolean m_hasMore;
}
