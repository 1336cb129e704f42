package com.syrorio.rts.adminapi;

/**
 * Iago Database administration object interface. Iago Database object has
 * properties that can be accessed only through this interface. All other
 * properties of the abstract Database object is independent of the Database
 * technology vendor.
 * 
 */
public interface AgiAdmDatabase extends AgiAdmContainer
{

	/**
	 * Sub type name of the AgiAdmDatabase class that is found in <br>
	 * the global configuration object.
	 */
	public static final String DATABASE = "Database";

	/**
	 * Values for the Database subtype property.
	 */
	public static final String DB_SILVERSTREAM = "SilverStream";

	/**
	 * Common properties and their types. These properties exist for both , the
	 * primary and the shadow databases. Properties of the shadow database
	 * start with "s" (for shadow). So for example the property "PROP_DBNAME"
	 * contains the database name of the main database and the property
	 * "PROP_SDBNAME" contains the name of the shadow database.
	 */
	public static final String PROP_DBNAME = "DBName";

	/**
	 * Credentials for the primary database. The shadow copies are PROP_SDBUSER and PROP_SDBPASSWD
	 * further down.
	 */
	public static final String PROP_DBUSER = "DBUser";

	public static final String PROP_DBPASSWD = "DBPassword";

	public static final String PROP_JDBCURL = "JDBCURL";

	public static final String PROP_JDBCURLATTR = "JDBCURLattr";

	public static final String PROP_JDBCDRIVER = "JDBCDriver";

	/**
	 * License key for the primary database. AgiAdmDatabasePlatform.getLdsKey offers a per-platform
	 * eLDS key.
	 */
	public static final String PROP_LDSKEY = "LDSKey";

	public static final String PROP_DBDRIVER = "DBDriver"; // class name of the DB driver

	/**
	 * Same strings as AgiAdmConnectionPool.MIN_CONN and MAX_CONN, "MinConns" and "MaxConns".
	 */
	public static final String PROP_MIN_CONNS = "MinConns";

	public static final String PROP_MAX_CONNS = "MaxConns";

	public static final String PROP_ISSHADOWED = "IsShadowed";

	/**
	 * The shadow keys start here. Each one stands for the primary key of the same role.
	 */
	public static final String PROP_SDBNAME = "sDBName";

	public static final String PROP_SDBUSER = "sDBUser";

	public static final String PROP_SDBPASSWD = "sDBPassword";

	public static final String PROP_SJDBCURL = "sJDBCURL";

	public static final String PROP_SJDBCURLATTR = "sJDBCURLattr";

	/**
	 * Shadow JDBC driver, the counterpart of PROP_JDBCDRIVER.
	 */
	public static final String PROP_SJDBCDRIVER = "sJDBCDriver";

	public static final String PROP_SLDSKEY = "sLdsKey";

	public static final String PROP_SDBDRIVER = "sDBDriver";

	/**
	 * Shadow pool bounds, the counterparts of PROP_MIN_CONNS and PROP_MAX_CONNS.
	 */
	public static final String PROP_SMIN_CONNS = "sMinConns";

	public static final String PROP_SMAX_CONNS = "sMAxConns";

	/**
	 * Property names for the lists of subscribed table names and table name
	 * patterns.
	 */
	public static final String PROP_TABLE_LIST_NAMES = "TableListProp"; // values of type StringArrayProperty

	/**
	 * Both list keys hold string arrays. commitTableListChanges rewrites them together from the
	 * table subset, so they should not be set separately.
	 */
	public static final String PROP_TABLE_LIST_PATTERNS =
		"TableListPatternsProp"; // values of type StringArrayProperty

	/**
	 * Unique id of the database, this id is associated with the tables and schema
	 * name of the underlying database engine in order to verify that the tables
	 * are from the same database as the database configuration object. This id
	 * is used in the server data construction when the database is used to
	 * access data and/or Trinity internal tables.
	 */
	public static final String PROP_UNIQUE_ID = "UniqueId";

	/**
	 * Analyze changes to the list of tables and patterns of the database.
	 * Analysis consists of testing the given tables list against the existing
	 * tables in the database and the given patterns list for intersections and
	 * conflicts. In addition the tablesSourceList is intersected with the
	 * currently subscribed tables to generate the list of tables that are being
	 * newly subcribed or unsubscribed. Tables in the subscribedTablesList that
	 * are not in the tableSourceList are added to the unsubscribedTablesList.
	 * Tables in the tableSourceList that are not in the subcribedTablesList are
	 * added to the subscribedTablesList.
	 * 
	 * @param tableSourceList
	 *   String array of strings representing new table names to be subscribed.
	 *   Corresponds to the list of names that has just been typed in the table
	 *   subscription admin UI.
	 * @param patternSourceList
	 *   String array of strings representing new patterns to be subscribed.
	 *   Corresponds to the list of patterns that has just been typed in the table
	 *   subscription admin UI.
	 * @param noValidation
	 *   A boolean indicating whether to verify or not the existence of tables in
	 *   the tablesSourceList.
	 * @return
	 *   An instance of AgoAdmTableListChanges contains a list of errors found
	 *   during the analysis of any invalid tables and conflicts between the
	 *   patterns as well as the actual changes to the lists of tables.
	 */
	public AgoAdmTableListChanges analyzeTableListChanges(
		String[] tableSourceList, String[] patternSourceList, boolean noValidation)
		throws com.syrorio.rt.util.AgoUnrecoverableSystemException,
			   com.syrorio.rt.util.AgoSecurityException;

	/**
	 * Populates PROP_TABLE_LIST_NAMES and PROP_TABLE_LIST_PATTERNS
	 * with the contents of the table subset.
	 */
	public void commitTableListChanges()
		throws com.syrorio.rt.util.AgoUnrecoverableSystemException,
			   com.syrorio.rt.util.AgoSecurityException;

	/**
	 * Gets the table subset information including full lists (subscribed,
	 * selected, patterns, and excluded) and changes (newly subscribed and newly
	 * excluded tables).
	 * 
	 * @return AgoAdmTableSubset
	 */
	public AgoAdmTableSubset getTableSubset()
		throws com.syrorio.rt.util.AgoUnrecoverableSystemException,
			   com.syrorio.rt.util.AgoSecurityException;

	/**
	 * Synchronize supporting customer data structures with the database schema.
	 * These structures include the Trinity internal indexes for optimized
	 * performance and "Description" column for each database table.
	 */
	public void synchronizeSchema()
		throws com.syrorio.rt.util.AgoUnrecoverableSystemException,
			   com.syrorio.rt.util.AgoSecurityException;
}
