package com.syrorio.rts.adminapi;

/**
 * Database engine vendor specific administration information.
 * 
 */
public interface AgiAdmDatabasePlatform
{

	/**
	 * The two values getDriverVersion can report. They are strings, so compare them with equals,
	 * not numerically.
	 */
	public static final String DRIVER_VERSION_10 = "1.0";

	public static final String DRIVER_VERSION_20 = "2.0";

	/**
	 * Get name of the default database driver represented by fully qualified Java
	 * class name.
	 */
	public String getDefaultDatabaseDriver();

	/**
	 * Get name of the default JDBC driver represented by fully qualified Java
	 * class name.
	 */
	public String getDefaultJdbcDriver();

	/**
	 * Get the language code defired in code table.
	 */
	public String getDriverSet();

	/**
	 * Get the driver version: 1.0 or 2.0.
	 */
	public String getDriverVersion();

	/**
	 * Get JDBC/ODBC URL hint, that is the DB platform specific prototype of
	 * JDBC/ODBC connection string.
	 */
	public String getJdbcUrlHint();

	/**
	 * Get license key for the eLDS.
	 */
	public String getLdsKey();

	/**
	 * Get DB platform name, e.g. Oracle.
	 */
	public String getName();

	/**
	 * Returns true if this platform enforces the dual database mode.
	 */
	public boolean isDualDatabaseModeEnforced();
}
