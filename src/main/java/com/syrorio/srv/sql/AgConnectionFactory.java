/*
 * Builds an AgUserConnection for a database environment: the environment's logical data source key
 * selects the platform, that platform's JdbcDriverClass is loaded and instantiated directly, and
 * the driver connects to the qualified URL with the environment's user and password. Every failed
 * step ends in an exception.
 */
package com.syrorio.srv.sql;

import com.syrorio.db.api.AgiDBPlatform;
import com.syrorio.db.api.DBNotSupportedException;
import com.syrorio.db.util.AgDBMSPlatformMgr;
import com.syrorio.srv.dbutil.JDBCDriverNotFound;
import com.syrorio.srv.dbutil.MalformedDBEnvException;
import com.syrorio.srv.dbutil.dbEnv;

import java.sql.Connection;
import java.sql.Driver;
import java.util.Properties;

/**
 * Opens server connections: the environment's logical data source key picks the platform, whose
 * JdbcDriverClass is the JDBC driver that connects to the qualified URL.
 */
public class AgConnectionFactory
{
	private AgConnectionFactory() {}

	/**
	 * @param readOnly opens the connection read-only.
	 */
	public static AgConnection create(dbEnv env, boolean readOnly)
		throws java.sql.SQLException, JDBCDriverNotFound, MalformedDBEnvException,
			InstantiationException, IllegalAccessException, DBNotSupportedException
	{
		if (env == null)
			throw new MalformedDBEnvException("No database environment");
		String key = env.getLogicalDataSourceKey();
		AgiDBPlatform platform = AgDBMSPlatformMgr.getDBPlatformMgr().getPlatform(key);
		if (platform == null)
			throw new DBNotSupportedException("No database platform has the key " + key);
		String driverClass = platform.getMeta().getStringValue("JdbcDriverClass", null);
		if (driverClass == null)
			throw new JDBCDriverNotFound("The platform " + platform.getDBMSName() + " names no JDBC driver");
		Driver driver;
		try {
			// The driver is instantiated here, not looked up through DriverManager;
			// InstantiationException and IllegalAccessException pass straight to the caller.
			driver = (Driver) Class.forName(driverClass).newInstance();
		} catch (ClassNotFoundException x) {
			throw new JDBCDriverNotFound(driverClass);
		}
		Properties info = new Properties();
		// user and password are put only when present, since Properties throws
		// NullPointerException on a null value.
		if (env.getUser() != null)
			info.put("user", env.getUser());
		if (env.getPasswd() != null)
			info.put("password", env.getPasswd());
		Connection conn = driver.connect(env.getQualifiedJdbcURL(), info);
		// Under the JDBC Driver contract, connect returns null for a URL that the driver does not
		// accept.
		if (conn == null)
			throw new java.sql.SQLException("The driver " + driverClass + " does not take the URL " + env.getJdbcURL());
		conn.setReadOnly(readOnly);
		// No connection set is attached here; until setConnectionSet is called, notifyError closes
		// the connection itself.
		return new AgUserConnection(conn, env, platform);
	}
}
