package com.syrorio.srv.ambry;

import com.syrorio.db.api.AgiDBPlatform;
import com.syrorio.db.util.AgDBMSPlatformMgr;
import com.syrorio.rt.util.AgTimerManager;
import com.syrorio.rt.util.AgiStatistics;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.UUID;
import com.syrorio.srv.dbpool.AgConnectionSet;
import com.syrorio.srv.dbutil.AgInfo;
import com.syrorio.srv.dbutil.ContentHelper;
import com.syrorio.srv.dbutil.InfoHelper;
import com.syrorio.srv.dbutil.JDBCDriverNotFound;
import com.syrorio.srv.dbutil.PvDBMeta;
import com.syrorio.srv.dbutil.ResourceAccessRights;
import com.syrorio.srv.dbutil.ResourceHelper;
import com.syrorio.srv.dbutil.dbEnv;
import com.syrorio.srv.sql.AgConnection;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Vector;

public class AmbryWebbase extends BaseObject
{

	/**
	 * Default pool sizes, overridden per database by the minDBConnections and maxDBConnections
	 * properties in initialize.
	 */
	static int 				g_minDBConnectionCount = 2;
	static int 				g_maxDBConnectionCount = 2;

	static PropertiesHelper	g_propsHelper = null;
	static int				g_SQLDebug;
	static int  			g_DBConnDebug;

	static int				g_resultMaxRows = -1;
	static int				g_resultTimeout;
	static AgTimerManager	g_resultTM = null; // may be null

	boolean 						 m_shadowed;
	boolean							 m_db_supports_shared_connections = true;
	boolean							 m_user_db_supports_shared_connections = true;

	dbEnv							 m_dbEnv;
	AgiConnectionSet				 m_dbConns;
	java.util.Hashtable				 m_dbSessConns;

	dbEnv							 m_dataEnv;
	AgiConnectionSet				 m_dataConns;
	java.util.Hashtable				 m_dataSessConns;

	private String					 m_dbname;
	private String					 m_sysDBName;
	UUID							 m_uuid;

	ResourceAccessRights			 m_rar;
	AmbryDBSchema					 m_dbSchema;
	int								 m_dbSchemaChangeCount;
	
	Object							 m_rootResource;
	int								 m_defaultObject;

	AgInfo							 m_info;
	AgInfo							 m_dataInfo;

	AgiStatistics					 m_stats;

	AgiStatistics					 m_triggerStats;


/**
 * queries the DB for the named resource under the given parent, writing its contents to the OutputStream; returns its SID.
 */
	public int getResource(String sName, int iParentSID, OutputStream pContents, ResourceAccessRights pResourceRights) throws SQLException, IOException {
		AgConnection dbConn = getConnection();
		try { return ResourceHelper.getResource(dbConn, sName, iParentSID, pContents, pResourceRights);
		} finally {
			releaseConnection(dbConn);
		}
	}

/**
 * getResource(String, int, OutputStream, ResourceAccessRights) ... but with an Integer
 */
	public final int getResource(String sName, Integer pParentSID, OutputStream bBuff, ResourceAccessRights rarOut) throws SQLException, IOException {
		// A null pParentSID throws NullPointerException when it is unboxed.
		return this.getResource(sName, pParentSID.intValue(), bBuff, rarOut);
	}

/**
 * logs database errors and returns null instead of throwing
 */
	public ResourceAccessRights getResourceAccessRights(int iResourceSID) {
		AgConnection dbConn = null;
		// If no connection can be obtained, return early so the finally below never releases a
		// null connection.
		try { dbConn = getConnection();
		} catch (SQLException sqlEx) {
			logExceptionMsg(new java.util.Date(), sqlEx, "getResourceAccessRights");
			return null;
		}

		// Every failure is logged and reported as null, so callers cannot tell a missing resource
		// from a database error.
		try {
			return ResourceHelper.getResourceAccessRights(dbConn, iResourceSID);
		} catch (SQLException sqlEx) {
			logExceptionMsg(new java.util.Date(), sqlEx, "getResourceAccessRights");
		} catch (IOException ioEx) {
			logExceptionMsg(new java.util.Date(), ioEx, "getResourceAccessRights");
		} finally {
			releaseConnection(dbConn);
		}
		return null;
	}

	public ResourceAccessRights getResourceParentAccessRights(int iResourceSID) throws SQLException {
		AgConnection dbConn = getConnection();
		ResourceAccessRights rarRet = null;
		int iResourceParentSID = -1;
		// A failure after the connection is obtained is logged and yields null; only the
		// connection acquisition itself throws.
		try {
			iResourceParentSID = ResourceHelper.getResourceParent(dbConn, iResourceSID);
			rarRet = ResourceHelper.getResourceAccessRights(dbConn, iResourceParentSID);
		} catch (SQLException sqlEx) {
			logExceptionMsg(new java.util.Date(), sqlEx, "getResourceParentAccessRights");
		} catch (IOException ioEx) {
			logExceptionMsg(new java.util.Date(), ioEx, "getResourceParentAccessRights");
		} finally {
			releaseConnection(dbConn);
		}
		return rarRet;
	}

/**
 * returns the resource result maximum rows
 */
	public static final int getResultMaxRows() { return g_resultMaxRows;}
/**
 * returns the resource result timer manager
 */
	public static final AgTimerManager getResultTM() { return g_resultTM;}
/**
 * returns the resource result timeout
 */
	public static final int getResultTimeout() { return g_resultTimeout;}


	public Object getRootResource() {
		// Throws unchecked when no root resource has been set, rather than returning null.
		if (m_rootResource == null) {
			throw new RuntimeException(AmbryRsrc.getIC().buildMessage(4, m_dbname, null));
		}
		return m_rootResource;
	}


	public int getRootSID() throws SQLException {
		// -1 means the root SID has not been loaded yet; it is fetched once and then cached.
		if (m_defaultObject == -1) {
			AgConnection dbConn = getConnection();
			try { m_defaultObject = ResourceHelper.getRootSID(dbConn);
			} finally {
				releaseConnection(dbConn);
			}
		}
		return m_defaultObject;
	}


	public static final int getSQLDebug()
	{
		return g_SQLDebug;
	}


/**
 * builds metadata listing the name and access expression of each requested permission of the resource.
 */
	public MetaData getSecurityMeta(int lookUpSID, int permissionToGet) throws SQLException, IOException {
		// retrieve resource using specified id

		ResourceHelper rh = null;
		ResourceAccessRights rar = null;
		AgConnection dbConn = getConnection();
		MetaData metaOut = null;
		MetaData permissions = null;
		try {
			// Breaking out of this block falls through to the fallback below, which lists the
			// requested permissions with empty expressions.
			integrity_exception_check: {
				rh = ResourceHelper.getResource(dbConn, lookUpSID);
				if (rh == null) { break integrity_exception_check; }

				rar = rh.getResourceAccessRights();
				if (rar == null) { break integrity_exception_check; }

				metaOut = new MetaData();
				AmbryAccessChecker ac = new AmbryAccessChecker(this, getUser());
				// Permission indexes 0 to 4 are mapped to bit masks; only those whose mask
				// overlaps permissionToGet are listed.
				for (int i=0; i<5; i++) {
					int perm = com.syrorio.rts.rtsutil.SecurityHelper.translateIndexToMask(i);
					if ((perm & permissionToGet) != 0) {
						permissions = metaOut.addChild();
						permissions.setValue("Name", com.syrorio.rts.rtsutil.SecurityHelper.translateAccessType(i));
						if (rar.getExpression(i) == null || rar.getExpression(i).length() <= 0) {
							permissions.setValue("Expression", "");
						} else {
							// translate
							com.syrorio.rts.expreval.TreeExpression exprTree = com.syrorio.rts.expreval.TreeExpression.fromByteArray(rar.getExpressionByteArray(i));
							// Stored expressions reference UUIDs; they are rendered as names using
							// an access checker for the current session's user.
							exprTree = exprTree.translateExpressionFromUUIDs(ac);
							permissions.setValue("Expression", exprTree.expressionToSyntax());
						}
					}
				}
				return metaOut;
			}
			// if can't retrieve resource / resourceaccessrights
			metaOut = new MetaData();
			for (int i=0; i<5; i++) {
				int perm = com.syrorio.rts.rtsutil.SecurityHelper.translateIndexToMask(i);
				if ((perm & permissionToGet) != 0) {
					permissions = metaOut.addChild();
					permissions.setValue("Name", com.syrorio.rts.rtsutil.SecurityHelper.translateAccessType(i));
					permissions.setValue("Expression", "");
				}
			}
			return metaOut;
		} finally {
			releaseConnection(dbConn);
		}
	}


/**
 * looks up the named Webbase's resource under the webmaster root and builds its security metadata.
 * @param webbaseName -- name (not URL) of a Webbase (can be any including this one)
 */
	public MetaData getSecurityMeta(String webbaseName, int permissionToGet) throws SQLException, IOException, AgoException {
		AmbryWebbase web = AgWebbaseMgr.getWebbaseMgr().getWebmaster();
		int parentSID = web.getRootSID();
		int resrcSID = web.lookupResourceSID(webbaseName, parentSID);
		return this.getSecurityMeta(resrcSID, permissionToGet);
	}


	public AgConnection getSessionConnection(java.util.Hashtable sessionConns, AgiConnectionSet connSet, Object session) throws SQLException
	{
		AgConnection			conn = null;
		AgConnection			retConn = null;
		AmbrySharedConnection	shConn = null;

		if (conn != null)
		{
			return conn;
		}
		try {
			// First check under the lock: a session that already holds a shared connection reuses
			// it and bumps its reference count, so each caller must release it once.
			synchronized (sessionConns) {
				shConn = (AmbrySharedConnection)sessionConns.get(session);
				if (shConn != null) {
					shConn.refCount++;
					if (Debug.isDriverManagerLogOn()) {
						DriverManager.println("** alloc shared " + shConn.connection + " [" + shConn.connection.getConnection());
					}
					return shConn.connection;
				}
			}
			// The pool wait happens outside the lock so a slow pool does not block other sessions
			// from finding their existing connections.
			conn = connSet.getConnectionWait();
			synchronized (sessionConns) {
				// Checked again because another thread for the same session may have registered a
				// connection while this one waited on the pool.
				shConn = (AmbrySharedConnection)sessionConns.get(session);
				if (shConn == null) {
					shConn = new AmbrySharedConnection(session, conn);
					sessionConns.put(session, shConn);
					// Ownership of the new connection passes to the session entry; nulling it
					// keeps it from being handed back to the pool below.
					conn = null;
				}
				shConn.refCount++;
				retConn = shConn.connection;
			}
			// Still non-null only when another thread won the race; the spare goes back to the
			// pool and the caller gets the registered one.
			if (conn != null) {
				connSet.releaseConnection(conn);
			}
			if (Debug.isDriverManagerLogOn()) {
				DriverManager.println("** alloc shared " + retConn + " [" + retConn.getConnection());
			}
			return retConn;
		} catch (DBXFailedToConnect dbX) {
			// Pool connect failures and interrupts are rethrown as SQLException so callers handle
			// a single exception type.
			throw new SQLException("Error connecting to database " + dbX);
		} catch (InterruptedException e) {
			throw new SQLException("Interrupted while attempting to connect to database");
	    }

	}

	public String getSysDBName() {
		return m_sysDBName;
	}

	public AgInfo getSystemInfo() {
		return m_info;
	}


	public Vector getTableAndViewNames() {
		java.util.Vector vec = new Vector();
		// Locked on the schema so the walk sees a consistent child list; the type match is
		// case-insensitive.
		synchronized (m_dbSchema) {
			MetaData metaTable;

			for (metaTable = m_dbSchema.getSchema().getFirstChild(); metaTable != null; metaTable = metaTable.getNextMetaData()) {
				String type = metaTable.getType();
				if ("TABLE".equalsIgnoreCase(type) || "VIEW".equalsIgnoreCase(type)) {
					vec.addElement(metaTable.getNameProperty());
				}
			}
		}

		return vec;
	}

	public MetaData getTableMeta(String table) {
		// Null until the schema has been loaded by initialize.
		if (m_dbSchema != null) {
			return m_dbSchema.getTable(table);
		} else {
			return null;
		}
	}

	public AgiStatistics getTriggerStatistics() {
		return m_triggerStats;
	}


/**
 * goes up the resource hierarchy until reaches the Root SID, building a path of components between.
 */
	public String getURLForSID(int SID, boolean serverRelative) throws SQLException {
		// The path is built leaf-first by prepending each name while walking up to
		// m_defaultObject. For example, "a" under "b" under the root gives "/b/a"; without
		// serverRelative the result is "b/a"; serverRelative in a Webbase other than the
		// webmaster, named db, it is "/db/b/a".
		StringBuffer sb = null;
		AgConnection dbConn = getConnection();
		try {
			int currSID = SID;
			while (true) {
				if (currSID == m_defaultObject) {
					// The root itself yields "/", which becomes "" when serverRelative is false.
					if (sb == null) {
						sb = new StringBuffer("/");
					}
					break;
				}
				String componentName = ResourceHelper.getResourceName(dbConn, currSID);
				if (componentName == null) { return null; } // this implies there was no Resource with the given id
				if (sb == null) {
					sb = new StringBuffer("/" + componentName);
				} else {
					sb.insert(0, ("/" + componentName));
				}
				currSID = ResourceHelper.getResourceParent(dbConn, currSID);
			}
		} finally {
			releaseConnection(dbConn);
		}
		if (!serverRelative) {
			String s = sb.toString();
			return s.substring(1);
		}

		AmbryWebbase webmaster = AgWebbaseMgr.getWebbaseMgr().getWebmaster();
		if (this != webmaster) {  // we're not in webmaster, add dbname
			sb.insert(0, ("/" + m_dbname));
		}
		String res = sb.toString();
		return res;
	}
/**
 * retrieves the SID of the resource which matches the UUID given and calls getURLForSID()
 */
	public String getURLForUUID(UUID pResourceUUID, boolean serverRelative) throws SQLException {
		int SID = -1;
		AgConnection dbConn = getConnection();
		try {
			SID = ResourceHelper.getResourceSIDByUUID(dbConn, pResourceUUID);
		} finally {
			releaseConnection(dbConn);
		}
		// return null if could not retrieve matching resource
		if (SID == -1) { return null; }
		return getURLForSID(SID, serverRelative);
	}


	public UUID getUUID() {
		return m_uuid;
	}

	private com.syrorio.srv.security.AgUser getUser() {
		return (com.syrorio.srv.security.AgUser)AgWebbaseMgr.getSession().getPrincipal();
	}
	

	public final ResourceAccessRights getWebbaseAccessRights() {
		return m_rar;
	}


	/**
	 * Synchronized so concurrent trigger increments on the shared statistics object are
	 * serialized.
	 */
	public synchronized void incTriggerStatistic(int statisticIndex)
	{
		m_triggerStats.inc(statisticIndex);
	}


	public void initialize(java.util.Hashtable objProps, String name, int minConns, int maxConns) throws DBXFailedToConnect, DBXFailedInitialization, SQLException, JDBCDriverNotFound {
		AgConnection dbConn = null;
		ResourceHelper rh = null;
		super.initialize(this, objProps);

		int minDBConns = g_minDBConnectionCount;
		int maxDBConns = g_maxDBConnectionCount;
		int sminDBConns = g_minDBConnectionCount;
		int smaxDBConns = g_maxDBConnectionCount;

		if (g_propsHelper != null) {
			String minStr = g_propsHelper.getDBProperty("http-server.com.sssw.srv.minDBConnections", getDBName(), false);
			if (minStr != null) {
				// A non-numeric property throws NumberFormatException, which propagates out of
				// initialize.
				minDBConns = Integer.parseInt(minStr);
			}
			String maxStr = g_propsHelper.getDBProperty("http-server.com.sssw.srv.maxDBConnections", getDBName(), false);
			if (maxStr != null) {
				maxDBConns = Integer.parseInt(maxStr);
			}

			if (m_shadowed) {
				minStr = g_propsHelper.getDBProperty("http-server.com.sssw.srv.minDBConnections", getSysDBName(), true);
				if (minStr != null) {
					sminDBConns = Integer.parseInt(minStr);
				}
				maxStr = g_propsHelper.getDBProperty("http-server.com.sssw.srv.maxDBConnections", getSysDBName(), true);
				if (maxStr != null) {
					smaxDBConns = Integer.parseInt(maxStr);
				}
			}
		}

		m_dbSessConns = new java.util.Hashtable();

		// Debug is on when the SQL debug level is above 1 or connection debug is set.
		boolean debug = g_SQLDebug > 1 || g_DBConnDebug > 0;

		if (m_shadowed) {
			// In shadowed mode the system pool takes its sizes from the system database's
			// properties and never has debug on; only the data pool uses the debug flag.
			m_dbConns = new AgConnectionSet(m_dbEnv, sminDBConns, smaxDBConns, m_stats, false);
			m_dataConns = new AgConnectionSet(m_dataEnv, minDBConns, maxDBConns, m_stats, debug);
			m_dataSessConns = new java.util.Hashtable();

			try {
				dbConn = getDataConn();                   // check the user's data connection for shared connection support
				dbConn.getConnection().getMetaData();     // connection.getConnection() will cause connection to be made
				// Any failure while probing the platform leaves
				// m_user_db_supports_shared_connections at its previous value, which defaults to
				// true.
				try {
					int shr_connect = 0;
					AgiDBPlatform dbms_platform = dbConn.getDBMSPlatform();
					MetaData dbms = dbms_platform.getMeta();

					MetaData profileChild = dbms.findChild("SUPPORTED", null, null);
					if (profileChild != null) {
						shr_connect = profileChild.getIntValue("SharedConnections", 0);
					}

					// A missing SUPPORTED child or a SharedConnections value of 0 both mean shared
					// connections are not supported.
					if (shr_connect == 0) {
						m_user_db_supports_shared_connections = false;
					} else {
						m_user_db_supports_shared_connections = true;
					}

				} catch (Exception exc) {
				}
			} finally {
				if (dbConn != null) {
					releaseDataConn(dbConn);
				}
			}
		} else {
			m_dbConns = new AgConnectionSet(m_dbEnv, minDBConns, maxDBConns, m_stats, debug);
			// Unshadowed, data and system requests share one pool and one session table, so the
			// "data" methods hand out the same connections.
			m_dataConns = m_dbConns;
			m_dataSessConns = m_dbSessConns;
		}

		try {
			dbConn = getConnection();

			m_info = InfoHelper.lookup(dbConn, m_sysDBName);
			if (m_dataInfo != null) {
				m_dataInfo = InfoHelper.lookup(dbConn, m_dbname);
			}

			String s = m_info.getLogicalDataSourceKey();
			AgiDBPlatform platform = com.syrorio.db.util.AgDBMSPlatformMgr.getDBPlatformMgr().getPlatform(s);
			if (platform == null) {
				throw new DBXFailedInitialization(AmbryRsrc.getIC().buildMessage(144, s, null));
			}
			setProfile(platform.getMeta());

			java.sql.DatabaseMetaData dmd;
			if (m_shadowed) {                        // if shadowed db, use active data db metadata to configure webbase instead of shadow db meta
				AgConnection dataConn = null;
				try {
					dataConn = m_dataConns.getConnectionNoWait();
					dmd = dataConn.getConnection().getMetaData();

					platform = AgDBMSPlatformMgr.getDBPlatformMgr().getPlatform(m_dataInfo.getLogicalDataSourceKey());
					setProfile(platform.getMeta());

				} finally {
					if (dataConn != null) {
						m_dataConns.releaseConnection(dataConn);
					}
				}
			} else {
				dmd = dbConn.getConnection().getMetaData();
			}
			
			boolean upperCase=false;
			boolean lowerCase=false;
			boolean sensitivity=true;
			// On failure the defaults below are kept: neither upper- nor lower-case identifiers,
			// and case-sensitive; initialization continues.
			try {
				int shr_connect = 0;
				AgiDBPlatform dbms_platform = dbConn.getDBMSPlatform();
				MetaData dbms = dbms_platform.getMeta();
				MetaData profileChild = dbms.findChild("SUPPORTED", null, null);
				if (profileChild != null) {
					shr_connect = profileChild.getIntValue("SharedConnections", 0);
				}
				if (shr_connect == 0) {
					m_db_supports_shared_connections = false;
				} else {
					m_db_supports_shared_connections = true;
				}
				// Unshadowed, the user database is the system database, so its flag mirrors the
				// one just read.
				if (!m_shadowed) {
					m_user_db_supports_shared_connections = m_db_supports_shared_connections;
				}
				upperCase = dmd.storesUpperCaseIdentifiers();
				lowerCase = dmd.storesLowerCaseIdentifiers();

				sensitivity = PvDBMeta.getCharSensitivity(dbConn);
			} catch (Exception x) {
				System.out.println("Exception in configuring Webbase " +name+": " + x.getMessage() + ". Continuing initialization...");
			}
			
			setCase(upperCase, lowerCase, sensitivity);

			// The schema change count restarts at zero each time the schema is reloaded.
			m_dbSchema = new AmbryDBSchema(m_info.getDBSchema());
			m_dbSchemaChangeCount = 0;

			m_defaultObject = m_info.getDefaultObject();
			// If the root resource is not found, m_rar keeps its previous value.
			rh = ResourceHelper.getResource(dbConn, m_defaultObject);
			if (rh != null) {
				m_rar = rh.getResourceAccessRights();
			}

			reinitObjectHolders(m_dbSchema.getSchema());

		} catch(IOException ioX) {
			throw new DBXFailedInitialization(ioX, ioX.getMessage()); 
		} catch (SQLException sqlX) {
			throw new DBXFailedInitialization(sqlX, sqlX.getMessage());
		} finally {
			if (dbConn != null) {
				releaseConnection(dbConn);
			}
		}
	}


	public boolean insertContents(int objectID, int size, java.io.InputStream data) throws SQLException, IOException {
		AgConnection dbConn = getConnection();
		ContentHelper ch = ContentHelper.init(dbConn, objectID, size, data);
		try {
			return ch.insertContents(dbConn);
		} finally {
			releaseConnection(dbConn);
		}
	}

	public boolean insertContents(int objectID, java.io.InputStream data) throws SQLException, IOException {
		AgConnection dbConn = getConnection();
		ContentHelper ch = ContentHelper.init(dbConn, objectID, data);
		try {
			return ch.insertContents(dbConn);
		} finally {
			releaseConnection(dbConn);
		}
	}

/**
 * insertContents(int, int, InputStream) ... but with an Integer
 */
	public final boolean insertContents(Integer pID, int size, java.io.InputStream contents) throws SQLException, IOException {
		return this.insertContents(pID.intValue(), size, contents);
	}
}
