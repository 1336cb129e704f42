package com.syrorio.rts.adminclient;

import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rts.adminapi.AgiAdmDatabasePlatform;

/**
 * Concrete implementation of the AgiAdmDatabasePlatform object.
 *
 */
public class PvAdmDatabasePlatform implements AgiAdmDatabasePlatform {
	private String m_name;
	private String m_jdbcDriver;
	private String m_dbDriver;
	private String m_ldsKey;
	private String m_driverSet;
	private String m_jdbcUrlHint;
	private boolean m_isDualDbModeEnforced;
	private String m_jdbcDriverVersion;
	private AgoRsrcMgr m_IC;
	
	/**
	 * Ye olde constructor.
	 * @param name the value returned from <code>getName()</code>
	 * @param jdbcDriver the value returned from <code>getDefaultJdbcDriver()</code>
	 * @param dbDriver the value returned from <code>getDefaultDatabaseDriver()</code>
	 * @param ldsKey the value returned from <code>getLdsKey()</code>
	 * @param driverSet the value returned from <code>getDriverSet()</code>
	 * @param jdbcUrlHint the value returned from <code>getJdbcUrlHint()</code>
	 * @param isDualDbModeEnforced the value returned from <code>isDualDatabaseModeEnforced()</code>
	 * @param jdbcDriverVersion the value returned from <code>getDriverVersion()</code>
	 */
	public PvAdmDatabasePlatform(String name, String jdbcDriver, String dbDriver,
			String ldsKey, String driverSet, String jdbcUrlHint,
			boolean isDualDbModeEnforced, String jdbcDriverVersion) {
		// The resources are fetched once here because toString needs them for its labels and
		// message.
		m_IC = PvrAdmResources.getIC();
		m_name = name;
		m_jdbcDriver = jdbcDriver;
		m_dbDriver = dbDriver;
		m_ldsKey = ldsKey;
		m_driverSet = driverSet;
		m_jdbcUrlHint = jdbcUrlHint;
		m_isDualDbModeEnforced = isDualDbModeEnforced;
		m_jdbcDriverVersion = jdbcDriverVersion;
	}

	/* (non-Javadoc)
	 * @see com.syrorio.rts.adminapi.AgiAdmDatabasePlatform#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		boolean eq = false;
		// Equality is decided by the unique name alone. Platforms that differ only in drivers, URL
		// hint, dual-mode flag or driver version compare equal.
		if((obj != null) && (obj instanceof PvAdmDatabasePlatform)) {
			PvAdmDatabasePlatform dbp = (PvAdmDatabasePlatform)obj;
			String un1 = getUniqueName();
			String un2 = dbp.getUniqueName();
			if(un1.equals(un2)) {
				eq = true;
			}
		}
		return(eq);
	}

	/* (non-Javadoc)
	 * @see com.syrorio.rts.adminapi.AgiAdmDatabasePlatform#getDefaultDatabaseDriver()
	 */
	public String getDefaultDatabaseDriver() {
		return(m_dbDriver);
	}

	/* (non-Javadoc)
	 * @see com.syrorio.rts.adminapi.AgiAdmDatabasePlatform#getDefaultJdbcDriver()
	 */
	public String getDefaultJdbcDriver() {
		return(m_jdbcDriver);
	}

	/* (non-Javadoc)
	 * @see com.syrorio.rts.adminapi.AgiAdmDatabasePlatform#getDriverSet()
	 */
	public String getDriverSet() {
		return(m_driverSet);
	}

	/* (non-Javadoc)
	 * @see com.syrorio.rts.adminapi.AgiAdmDatabasePlatform#getDriverVersion()
	 */
	public String getDriverVersion() {
		return(m_jdbcDriverVersion);
	}

	/* (non-Javadoc)
	 * @see com.syrorio.rts.adminapi.AgiAdmDatabasePlatform#getJdbcUrlHint()
	 */
	public String getJdbcUrlHint() {
		return(m_jdbcUrlHint);
	}

	/* (non-Javadoc)
	 * @see com.syrorio.rts.adminapi.AgiAdmDatabasePlatform#getLdsKey()
	 */
	public String getLdsKey() {
		return(m_ldsKey);
	}

	/* (non-Javadoc)
	 * @see com.syrorio.rts.adminapi.AgiAdmDatabasePlatform#getName()
	 */
	public String getName() {
		return(m_name);
	}

	/* (non-Javadoc)
	 * @see com.syrorio.rts.adminapi.AgiAdmDatabasePlatform#getUniqueName()
	 */
	public String getUniqueName() {
		// For example, name "A", driver set "B" and key "C" give
		// "com.syrorio.rts.adminclient.PvAdmDatabasePlatform:A:B:C". A null field appears as "null".
		// A subclass instance gets a different prefix and is never equal to a base instance.
		String un = (new StringBuffer(getClass().getName())).append(":").toString();
		un = new StringBuffer(un).append(m_name).append(":").append(m_driverSet).
				append(":").append(m_ldsKey).toString();
		return(un);
	}

	/* (non-Javadoc)
	 * @see com.syrorio.rts.adminapi.AgiAdmDatabasePlatform#hashCode()
	 */
	public int hashCode() {
		// The hash uses the same string as equals, so equal objects always hash alike.
		return(getUniqueName().hashCode());
	}

	/* (non-Javadoc)
	 * @see com.syrorio.rts.adminapi.AgiAdmDatabasePlatform#isDualDatabaseModeEnforced()
	 */
	public boolean isDualDatabaseModeEnforced() {
		return(m_isDualDbModeEnforced);
	}

	/* (non-Javadoc)
	 * @see com.syrorio.rts.adminapi.AgiAdmDatabasePlatform#toString()
	 */
	public String toString() {
		String str = (new StringBuffer(getClass().getName())).append("@").
				append(Integer.toHexString(hashCode())).
				append(": ").toString();
		// Message 230 fills its placeholders from these nine slots in this order. The order and
		// count must stay in step with that message.
		String[] summary = new String[9];
		summary[0] = this.getName();
		summary[1] = m_IC.getString(229);
		summary[2] = this.m_driverSet;
		summary[3] = this.m_ldsKey;
		summary[4] = this.m_jdbcDriver;
		summary[5] = this.m_dbDriver;
		summary[6] = this.m_jdbcUrlHint;
		summary[7] = (new Boolean(this.m_isDualDbModeEnforced)).toString();
		summary[8] = this.m_jdbcDriverVersion;
		str += m_IC.buildMessage(230, summary);
		return str;
	}
}
