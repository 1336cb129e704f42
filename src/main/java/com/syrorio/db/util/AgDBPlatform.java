/*
 * Wraps one DBMS entry of the platform list and serves its metadata, names, exclusion filter and
 * SQL generators. The filter is built once in the constructor; each generator is made on first
 * request, by reflection from the class name in the entry's QGenerator or DDLGenerator property,
 * and then cached. Both getters lock the instance, so concurrent callers share one generator per
 * platform.
 */
package com.syrorio.db.util;

import com.syrorio.db.api.AgiDBPlatform;
import com.syrorio.db.api.AgiSqlDDLGenerator;
import com.syrorio.db.api.AgiSqlQGenerator;
import com.syrorio.db.api.DBNotSupportedException;
import com.syrorio.rt.util.AgiMetaStreamFilter;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataStreamer;

/**
 * A platform read from one DBMS entry of the platform list. The entry names the generator classes
 * (QGenerator, DDLGenerator) and the prefix of the platform's own system tables
 * (SystemTablePrefix), which the exclusion filter leaves out of schema copies.
 */
class AgDBPlatform implements AgiDBPlatform
{
	private MetaData m_meta;
	private AgiSqlQGenerator m_qgen;
	private AgiSqlDDLGenerator m_ddlgen;
	private AgiMetaStreamFilter m_filter;

	AgDBPlatform(MetaData meta)
	{
		m_meta = meta;
		// Kept final for the anonymous filter; when the entry has no SystemTablePrefix, every node
		// passes.
		final String prefix = meta.getStringValue("SystemTablePrefix", null);
		m_filter = new AgiMetaStreamFilter() {
			public int getHints() { return HINT_FILTERS_NODES; }
			public boolean okToEmitNode(MetaData node) {
				String name = node.getStringValue("Name", null);
				// Compared case-insensitively: with prefix "SYS", a node named "sysUsers" becomes
				// "SYSUSERS", matches and is dropped; nodes without a Name are kept.
				return prefix == null || name == null || !name.toUpperCase().startsWith(prefix.toUpperCase());
			}
			public void emitProperties(MetaDataStreamer streamer, MetaData node) {}
			public boolean okToEmitProperty(MetaData node, String propertyName) { return true; }
		};
	}

	public MetaData getMeta() { return m_meta; }
	public String getDBMSName() { return m_meta.getStringValue("Platform", ""); }
	/**
	 * The driver name is the entry's LDSKey, or an empty string when it has none.
	 */
	public String getDriverName() { return m_meta.getStringValue("LDSKey", ""); }
	public AgiMetaStreamFilter getExclusionFilter() { return m_filter; }

	public synchronized AgiSqlQGenerator getQGenerator()
	{
		if (m_qgen == null) {
			try {
				m_qgen = (AgiSqlQGenerator) create("QGenerator");
			} catch (Exception x) {
				// The interface method declares no checked exceptions, so failures of create
				// become unchecked; m_qgen stays null and the next call tries again.
				throw new IllegalStateException("No query generator for " + getDBMSName() + ": " + x);
			}
		}
		return m_qgen;
	}

	public synchronized AgiSqlDDLGenerator getDDLGenerator()
		throws DBNotSupportedException, InstantiationException, IllegalAccessException
	{
		// Failures of create propagate to the caller and leave m_ddlgen null, so a later call
		// retries.
		if (m_ddlgen == null)
			m_ddlgen = (AgiSqlDDLGenerator) create("DDLGenerator");
		return m_ddlgen;
	}

	private Object create(String property)
		throws DBNotSupportedException, InstantiationException, IllegalAccessException
	{
		String cls = m_meta.getStringValue(property, null);
		if (cls == null)
			throw new DBNotSupportedException(getDBMSName() + " has no " + property);
		try {
			// Needs an accessible no-argument constructor; only ClassNotFoundException is turned
			// into DBNotSupportedException, the instantiation exceptions pass through.
			return Class.forName(cls).newInstance();
		} catch (ClassNotFoundException x) {
			throw new DBNotSupportedException(getDBMSName() + ": " + property + " " + cls + " not found");
		}
	}
}
