/*
 * Bundles a short id, a name, a description and a CipherSuite into one record whose final fields
 * are set only by its constructor.
 */
package com.syrorio.shr.util;

import com.syrorio.jbroker.api.security.CipherSuite;

class CipherSuiteEntry {
	final short m_id;
	final String m_name;
	final String m_desc;
	final CipherSuite m_ORBsuite;

	CipherSuiteEntry(short id, String name, String desc, CipherSuite ORBsuite) {
		m_id = id;
		m_name = name;
		m_desc = desc;
		m_ORBsuite = ORBsuite;
	}
}
