package com.syrorio.srv.dbutil;

/**
 * How to reach one database: its name, credentials, JDBC URL and the logical data source key
 * that names its platform in the platform list.
 */
public class dbEnv
{
	private String m_dbName;
	private String m_user;
	private String m_passwd;
	private String m_ldsKey;
	private String m_jdbcURL;
	private String m_dbDriver;
	private String m_urlAttributes;
	private boolean m_xa;

	private dbEnv() {}

	/**
	 * @param jdbcDriver the logical data source key of the platform.
	 * @param urlAttributes appended to the URL, may be null.
	 */
	public static dbEnv create(String dbName, String user, String passwd, String jdbcDriver,
		String jdbcURL, String dbDriver, String urlAttributes) throws MalformedDBEnvException
	{
		if (dbName == null || dbName.length() == 0)
			throw new MalformedDBEnvException("The database environment has no name");
		if (jdbcURL == null || jdbcURL.length() == 0)
			throw new MalformedDBEnvException("The database environment of " + dbName + " has no JDBC URL");
		dbEnv env = new dbEnv();
		env.m_dbName = dbName;
		env.m_user = user;
		env.m_passwd = passwd;
		env.m_ldsKey = jdbcDriver;
		env.m_jdbcURL = jdbcURL;
		env.m_dbDriver = dbDriver;
		env.m_urlAttributes = urlAttributes;
		return env;
	}

	public String getDBName() { return m_dbName; }
	public String getUser() { return m_user; }
	public String getPasswd() { return m_passwd; }
	public String getJdbcDriver() { return m_ldsKey; }
	public String getLogicalDataSourceKey() { return m_ldsKey; }
	public String getJdbcURL() { return m_jdbcURL; }
	public String getDBDriver() { return m_dbDriver; }
	public String getJdbcURLAttributes() { return m_urlAttributes; }
	public boolean isXA() { return m_xa; }
	public void setXA(boolean xa) { m_xa = xa; }

	/** The URL with its attributes, e.g. "jdbc:derby:db" and ";create=true". */
	public String getQualifiedJdbcURL()
	{
		if (m_urlAttributes == null || m_urlAttributes.length() == 0)
			return m_jdbcURL;
		return m_jdbcURL + m_urlAttributes;
	}
}
