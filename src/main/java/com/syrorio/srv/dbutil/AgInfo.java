/*
 * Holds one AgInfo catalog row as package-visible fields. InfoHelper reads those fields directly
 * when it writes a row, and it builds an instance through the constructor when it reads one.
 * getDBEnv turns the stored connection settings into the dbEnv that opens the database.
 */
package com.syrorio.srv.dbutil;

import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.UUID;

import java.sql.Timestamp;

/**
 * One row of the AgInfo catalog: a database known to the server, how to reach it and its cached
 * schema. A system database of a shadowed pair names its data database in dataDB.
 */
public class AgInfo
{
	String    m_name;
	UUID      m_uuid;
	String    m_desc;
	/**
	 * Name of the data database, or null when this entry has none; InfoHelper.getNames reports
	 * such a null as "**".
	 */
	String    m_dataDB;
	String    m_jdbcURL;
	String    m_urlAttributes;
	String    m_ldsKey;
	String    m_dbDriver;
	Timestamp m_created;
	Timestamp m_modified;
	int       m_supervisorID;
	int       m_minConn;
	int       m_maxConn;
	String    m_version;
	int       m_defaultObject;
	/**
	 * Kept in the DBSchema column as binary metadata. It is null when that column was null or
	 * empty on reading.
	 */
	MetaData  m_schema;
	String    m_user;
	String    m_passwd;

	public AgInfo(String name, UUID uuid, String desc, String dataDB, String jdbcURL,
		String urlAttributes, String ldsKey, String dbDriver, Timestamp created, Timestamp modified,
		int supervisorID, int minConn, int maxConn, String version, int defaultObject,
		MetaData schema, String user, String passwd)
	{
		m_name = name;
		m_uuid = uuid;
		m_desc = desc;
		m_dataDB = dataDB;
		m_jdbcURL = jdbcURL;
		m_urlAttributes = urlAttributes;
		m_ldsKey = ldsKey;
		m_dbDriver = dbDriver;
		m_created = created;
		m_modified = modified;
		m_supervisorID = supervisorID;
		m_minConn = minConn;
		m_maxConn = maxConn;
		m_version = version;
		m_defaultObject = defaultObject;
		m_schema = schema;
		m_user = user;
		m_passwd = passwd;
	}

	/**
	 * Passes the driver before the URL attributes, which is not the order the constructor takes
	 * them in. A malformed combination raises MalformedDBEnvException from dbEnv.create.
	 */
	public dbEnv getDBEnv() throws MalformedDBEnvException
	{
		return dbEnv.create(m_name, m_user, m_passwd, m_ldsKey, m_jdbcURL, m_dbDriver, m_urlAttributes);
	}

	public String getName() { return m_name; }
	public UUID getUUID() { return m_uuid; }
	public String getDataDB() { return m_dataDB; }
	public String getLogicalDataSourceKey() { return m_ldsKey; }
	public int getDefaultObject() { return m_defaultObject; }
	public MetaData getDBSchema() { return m_schema; }
	/**
	 * Changes only this object; the stored row keeps its old schema until InfoHelper.updateSchema
	 * or updateInfo writes it.
	 */
	public void setDBSchema(MetaData schema) { m_schema = schema; }
}
