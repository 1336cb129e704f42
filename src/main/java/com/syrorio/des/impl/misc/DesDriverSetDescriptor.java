package com.syrorio.des.impl.misc;

/**
 * A descriptor class for a database driver set template <br>
 * <br>
 * The following properties are provided to clients: <br>
 * <ul>
 * <li>Database platform name
 * <li>Database driver set name
 * <li>LDS key
 * <li>JDBC driver class
 * <li>Database driver class
 * <li>JDBC url hint
 * <li>Flag indicating whether dual database mode is enforced
 * <li>Flag indicating custom JDBC driver
 * </ul>
 */
public class DesDriverSetDescriptor {

	/**
	 * Every field is set only in the constructor and there are no setters, so a descriptor never
	 * changes after construction. Null values are accepted here.
	 */
	private String m_platformName;
	private String m_driverSet;
	private String m_ldsKey;
	private String m_jdbcDriver;
	private String m_dbDriver;
	private String m_jdbcUrlHint;
	private boolean m_isDualModeEnforced;
	private boolean m_usesCustomJdbcDriver;

	/** Constructs a descriptor */
	public DesDriverSetDescriptor(String platformName, String driverSet, String ldsKey,
			String jdbcDriver, String dbDriver, String jdbcUrlHint, boolean isDualModeEnforced, boolean usesCustomJdbcDriver) {
		m_platformName = platformName;
		m_driverSet = driverSet;
		m_ldsKey = ldsKey;
		m_jdbcDriver = jdbcDriver;
		m_dbDriver = dbDriver;
		m_jdbcUrlHint = jdbcUrlHint;
		m_isDualModeEnforced = isDualModeEnforced;
		m_usesCustomJdbcDriver = usesCustomJdbcDriver;
	}

	/** Return whether two objects are equal to each other */
	public boolean equals(Object obj) {
		boolean eq = false;
		if (obj != null && obj instanceof DesDriverSetDescriptor) {
			DesDriverSetDescriptor other = (DesDriverSetDescriptor)obj;
			// Identity is platform, driver set and LDS key only; the drivers, hint and both flags
			// are ignored. A null m_platformName, m_driverSet or m_ldsKey throws
			// NullPointerException.
			if (m_platformName.equals(other.getDatabasePlatformName()) &&
					m_driverSet.equals(other.getDriverSet()) &&
					m_ldsKey.equals(other.getLdsKey())) {
				eq = true;
			}
		}
		return eq;
	}

	/** Return the name of the database platform */
	public String getDatabasePlatformName() {
		return m_platformName;
	}

	/** Return the default db driver class */
	public String getDefaultDatabaseDriver() {
		return m_dbDriver;
	}

	/** Return the default jdbc driver class */
	public String getDefaultJdbcDriver() {
		return m_jdbcDriver;
	}

	/** Return the name of the database driver set */
	public String getDriverSet() {
		return m_driverSet;
	}

	/** Return the jdbc url hint (or prefix) */
	public String getJdbcUrlHint() {
		return m_jdbcUrlHint;
	}

	/** Return the composite lookup key for this descriptor (LDS key) */
	public String getLdsKey() {
		return m_ldsKey;
	}

	/** Return a summary string for this object */
	public String getSummaryString() {
		// Builds one line per property, each ending in "\n". Null fields print as "null".
		String str = "";
		str += "   Platform:           " + m_platformName + "\n";
		str += "   Driver Set:         " + m_driverSet + "\n";
		str += "   LDS key:            " + m_ldsKey + "\n";
		str += "   JDBC driver:        " + m_jdbcDriver + "\n";
		str += "   DB driver:          " + m_dbDriver + "\n";
		str += "   JDBC URL hint:      " + m_jdbcUrlHint + "\n";
		// Both flags print as yes or no.
		String dual = m_isDualModeEnforced ? "yes" : "no";
		str += "   Dual mode enforced? " + dual + "\n";
		String custom = m_usesCustomJdbcDriver ? "yes" : "no";
		str += "   Uses a custom JDBC driver? " + custom + "\n";
		return str;
	}

	/** Return a hashcode for this object */
	public int hashCode() {
		// Sums the hash codes of the same three fields used by equals, which keeps the two
		// consistent. Overflow just wraps.
		int code = m_platformName.hashCode();
		code += m_driverSet.hashCode();
		code += m_ldsKey.hashCode();
		return code;
	}

	/** Return whether dual db mode is enforced for this descriptor */
	public boolean isDualDatabaseModeEnforced() {
		return m_isDualModeEnforced;
	}

	/** Return whether a custom JDBC driver is to be used */
	public boolean usesCustomJdbcDriver() {
		return m_usesCustomJdbcDriver;
	}

}
