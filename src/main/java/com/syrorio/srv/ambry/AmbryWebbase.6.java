package com.syrorio.srv.ambry;
import com.syrorio.rt.util.AgiStatistics;
import com.syrorio.rt.util.MetaData;
import com.syrorio.srv.api.AgiEJB2Container;
import com.syrorio.srv.api.AgiEJBContainer;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.api.AgoWebbaseStats;
import com.syrorio.srv.busobj.ObjectHolder;
import com.syrorio.srv.dbutil.AgInfo;
import com.syrorio.srv.dbutil.ContentHelper;
import com.syrorio.srv.dbutil.InfoHelper;
import com.syrorio.srv.dbutil.JDBCDriverNotFound;
import com.syrorio.srv.dbutil.PvDBMeta;
import com.syrorio.srv.dbutil.PvDatabase;
import com.syrorio.srv.dbutil.ResourceAccessRights;
import com.syrorio.srv.dbutil.ResourceHelper;
import com.syrorio.srv.dbutil.dbEnv;
import com.syrorio.srv.security.AgUser;
import com.syrorio.srv.sql.AgConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.transaction.Transaction;

/**
 * The AmbryWebbase class manages a database, its schema, and the
 * "ambry-specific" tables that live in the database.
 */
public class AmbryWebbase extends BaseObject {
	/**
	 * Static, so the debug level is shared by every webbase in the process.
	 */
	static int g_DBConnDebug;
	/** Does the DB engine allow for shared connectoins? */
	boolean m_db_supports_shared_connections = true;
    boolean m_user_db_supports_shared_connections = true;

	/** Connection management for the DB */
	dbEnv m_dbEnv;
	AgiConnectionSet m_dbConns;
	/** Connection cache for shared connections */
	Hashtable m_dbSessConns;
	/** Connection management for the database that contains the actual data for the
    * Webbase.
	 */
	dbEnv m_dataEnv;
	AgiConnectionSet m_dataConns;
	/** Connection cache for shared connections */
	Hashtable m_dataSessConns;
	/** The database that this Webbase manages */
	private String m_dbname;
	/** The schema of the database that this Webbase manages */
	AmbryDBSchema m_dbSchema;
    /**
     * Incremented on each successful table drop while the schema monitor is held.
     */
    int m_dbSchemaChangeCount;
    int m_defaultObject;
    AgInfo m_dataInfo;

	/** message broadcast listener object list */
	private Hashtable m_listeners = new Hashtable();

    /** If this is an EJB webbase, this will point to the associated EJB container */
    private AgiEJBContainer m_ejbContainer;

    /** If this is an EJB2 webbase, this will point to the associated EJB2 container */
    private AgiEJB2Container m_ejb2Container;

    /** the AmbryWebbase is partly responsible for gathering performance
	 * related statistics.  This member is the statistics for this Webbase.
	 */
	AgiStatistics m_stats;

	/**
	 * Drop the specified table from the database.
	 * @param forceDrop forceDrop indicates whether the table
	 * should be dropped if it's part of any relationship.
	 * @param dropVersion if the specified table is a Base/Versioned
	 * pair, this parameter tells whether the versioned table is
	 * removed from the schema as well.
	 */
	public void dropTable(AgConnection dbConn, String tableName, boolean forceDrop, boolean dropVersion)
		throws AmbryTableException {
		String vTableName = null;
		MetaData tableSchema = null;
		MetaData vTableSchema = null;

		// The schema monitor is held for the whole drop, including the database work and the save,
		// so readers using getDBSchemaMonitor or getDBSchemaClone never see a half-dropped table.
		synchronized (m_dbSchema) {
			tableSchema = m_dbSchema.removeTable(tableName);
			if (tableSchema == null) {
				throw new AmbryTableException(
					null,
					AmbryRsrc.getIC(),
					18,
					tableName,
					null);
			}

			try {
                boolean dropped = false;

				try {
					AmbryTable.drop(dbConn, tableSchema, forceDrop, dropVersion);

					// delete versioned table references //
					vTableName = tableSchema.getStringValue("^VersionedName", null);
					if (vTableName != null) {
						// remove the base table's relationship from the schema //
						MetaData vBaseVerRel = m_dbSchema.getSchema().findChildIgnoreCase("Relationship", 
																				"_Table", 
																				tableName);
					
						if (vBaseVerRel != null)
							vBaseVerRel.remove();
					}

	                if (dropVersion) {
					    vTableSchema = m_dbSchema.removeTable(vTableName);
	                }

					// Drop stuff from the list.
					updateTableListInfo(m_dbSchema, tableSchema, vTableSchema, false);
					m_dbSchemaChangeCount++;
	                dropped = true;
				}

				catch (AmbryTableException x) {
					m_dbSchema.insert(tableSchema);	// Restore it!
					throw x;
				}

				finally {
					// The schema is saved only after a drop that completed; a failed drop leaves
					// the stored schema as it was. A save failure still propagates, and the object
					// holders below are then not removed.
					if (dropped) {
	                    if (isShadowed()) {
			    			saveWebbaseSchema();
	                    }
	                    else {
			    			saveWebbaseSchema(dbConn);
	                    }
	                }
				}

				// Notify the object holders //
				removeObjectHolder(tableName);
				if (vTableName != null) {
					removeObjectHolder(vTableName);
				}

				m_stats.inc(AgoWebbaseStats.TABLE_DELETE);
			}

			catch (AmbryTableException x) {
				// Every failure, including the one rethrown above after restoring the table,
				// reaches the caller wrapped as message 19 with the original as its cause.
				throw new AmbryTableException(x, AmbryRsrc.getIC(), 19, tableName, null);
			}
			catch (SQLException x) {
				throw new AmbryTableException(x, AmbryRsrc.getIC(), 19, tableName, null);
			}
			catch (IOException x) {
				throw new AmbryTableException(x, AmbryRsrc.getIC(), 19, tableName, null);
			}
		} // end sync block //
	}

	/**
	 * Drop the specified table from the database.
	 * @param forceDrop indicates whether the table should be destroyed if
	 * it is part of any grouped relationships.
	 */
	public void dropTable(String tableName, boolean forceDrop, boolean dropVersion)
		throws AmbryTableException {

		AgConnection dataConn = null;
		try {
			// just get a data conn & call the method that takes a data conn...
			dataConn = getDataConn();
			dropTable(dataConn, tableName, forceDrop, dropVersion);
		}
		catch (SQLException x) {
			throw new AmbryTableException(x, AmbryRsrc.getIC(), 20, tableName, null);
		}
		finally {
			// The data connection is released even when the drop throws; a failure to obtain it is
			// reported as message 20.
			if (dataConn != null) {
				releaseDataConn(dataConn);
			}
		}
	}

	/**
	 * prints contents of database connection pool to stream
	 */
	public void dumpConnectionPools(PrintStream out) {
		out.println("\nActive System Database Connections for " + m_dbname);
		m_dbConns.dumpConnections(out);

		// The data pool is listed only when the webbase is shadowed.
		if (isShadowed()) {
			out.println("\nActive Data Database Connections for " + m_dbname);
			m_dataConns.dumpConnections(out);
		}
	}

	/**
	 * enumerate the names whose data database is "**"; null on a database error
	 */
	public Enumeration enumerateNames() {
		AgConnection dbConn = null;

		try {
			dbConn = getConnection();
			Hashtable names = InfoHelper.getNames(dbConn);

			/** I filter out the names whose value is _NOT_ "**" **/
			Set entries = names.entrySet();
			Iterator entryIter = entries.iterator();
			while (entryIter.hasNext()) {
				Map.Entry ent = (Map.Entry) entryIter.next();
				String dbname = (String) ent.getKey();
				String dataDB = (String) ent.getValue();
				// Hashtable holds no null values, so dataDB is never null here; removing through
				// the iterator avoids a ConcurrentModificationException.
				if(!dataDB.equals("**")){
					entryIter.remove();
				}
			}

			// The keys are copied into a Vector so the returned enumeration does not depend on the
			// hashtable. Only an SQLException yields null; the order of names is not defined.
			Vector v = new Vector();
			for (Enumeration i = names.keys(); i.hasMoreElements();) {
				v.addElement((String)i.nextElement());
			}
			return v.elements();
		} catch (SQLException e2) {
			return null;
		} finally {
			if (dbConn != null) {
				releaseConnection(dbConn);
			}
		}
	}

    /*
    **  enumerateResourceIdentifiers(int resrcSID)
    **  Enumerate the identifiers for a given parent resource.
    */
	public Enumeration enumerateResourceIdentifiers(int resrcSID)
        throws SQLException, IOException {

        // get a DB connection //
		AgConnection dbConn = getConnection();
		try {
            return ResourceHelper.enumerateResourceIdentifiers(dbConn, resrcSID);
		}
		finally {
			releaseConnection(dbConn);
		}
	}

	/**  enumerateResourceIdentifiersMeta(int resrcSID, AgiSession ap)
	 *	 Enumerate the identifiers for a given parent resource.  This returns
	 *	 a metadata object with one child per resource, holding its "Name"
	 *	 and its "AccessRights" for the session's user.
	 */
	public MetaData enumerateResourceIdentifiersMeta(int resrcSID, AgiSession ap)
	   throws SQLException, IOException {
	   // get a DB connection //
	   AgConnection dbConn = getConnection();
	   AgConnection dbConn2 = null;
	   try {
		   Enumeration enumeration;
		   // Without shared connections, a second connection is taken from the same pool and
		   // passed to the helper alongside the first; both are released in finally.
		   if (m_db_supports_shared_connections == false) {
			   dbConn2 = getConnection();
			   enumeration = ResourceHelper.enumerateResourceIdentifiersMeta(dbConn, dbConn2, resrcSID);
		   } else {
			   enumeration = ResourceHelper.enumerateResourceIdentifiersMeta(dbConn, resrcSID);
		   }

		   MetaData dirMeta = new MetaData();
		   AmbryAccessChecker ac = new AmbryAccessChecker(this, (AgUser) ap.getPrincipal());
		   // The enumeration is walked to the end before finally releases the connections it was
		   // built from.
		   while (enumeration.hasMoreElements()) {
			   ResourceHelper rh = (ResourceHelper) enumeration.nextElement();
			   /** Create a new entry for the metadata */
			   MetaData entryMeta = new MetaData();
			   entryMeta.setProperty("Name", rh.getName());

			   /** Now that we have the resource, determine our access rights */
			   int access = 0;
			   try {
				   ResourceAccessRights rar = rh.getResourceAccessRights();
				   access = ac.accessPermitted(dbConn, rar, 23);
				   entryMeta.setValue("AccessRights", access);
			   } catch (com.syrorio.srv.ambry.AmbryInternalException e1) {
				   entryMeta.setValue("AccessRights", 0);
			   }

			   dirMeta.appendTail(entryMeta);
		   }

		   return dirMeta;

	   } finally {
		   releaseConnection(dbConn);

		   if (dbConn2 != null) {
			   releaseConnection(dbConn2);
		   }
	   }
   }

    /*
    **  enumerateResources(int resrcSID)
    **  Enumerate the resources for a given parent resource.
    */
	public Enumeration enumerateResources(int resrcSID)
        throws SQLException, IOException {

        // get a DB connection //
		AgConnection dbConn = getConnection();
		try {
        	// call the resource helper to query the database //
            return ResourceHelper.enumerateResources(dbConn, resrcSID);
		}
		finally {
			releaseConnection(dbConn);
		}
	}

	/**
	 * enumerate all names where the value of the 'datadb' tag="**"
	 * These DB's are 'system' DB's.
	 */
	public Enumeration enumerateSysDBNames() {
		AgConnection dbConn = null;

		try {
			dbConn = getConnection();
			Hashtable names = InfoHelper.getNames(dbConn);

			/** I filter out the parents under which is _NOT_ "**" **/
			Set entries = names.entrySet();
			Iterator entryIter = entries.iterator();
			while (entryIter.hasNext()) {
				Map.Entry ent = (Map.Entry) entryIter.next();
				String datadb = (String) ent.getValue();
				if(!datadb.equals("**")){
					entryIter.remove();
				}
			}

			Vector v = new Vector();
			for (Enumeration i = names.keys(); i.hasMoreElements();) {
				v.addElement((String)i.nextElement());
			}
			return v.elements();
		} catch (SQLException e2) {
			return null;
		} finally {
			if (dbConn != null) {
				releaseConnection(dbConn);
			}
		}
	}

	/*
	 * Modifies the input where the metadata tag _AutoInc="xx", and contains an
	 * _AutoName attribute, the value of the _AutoName attribute is REMOVED from the
	 * input.
	 */

	private static void filterHittenAgSystemTables(MetaData agSysSchema, Vector tables) {
		/** Enumerate over all tables. **/
		for(MetaData m = agSysSchema.getFirstChild(); m != null; m = m.getNextMetaData()) {
			/** since we're only looking at tables, reject "non-table" nodes. **/
			if (!"TABLE".equals(m.getType()))
				continue;

			String triggerTable = null;
			for (MetaData tm = m.getFirstChild(); tm != null; tm = tm.getNextMetaData()) {
				/** We're interested only in the columns... **/
				if (!"COLUMN".equals(tm.getType()))
					continue;

				/**
				 * The attribute for an auto-inc column can be represented in
				 * one of two ways: as a number or as a boolean.
				 */
				int autoInc = tm.getIntValue("_AutoInc", -1);
				boolean boolInc = tm.getBooleanValue("_AutoInc", false);
				// A column counts as auto-increment when _AutoInc reads as a positive number or as
				// true; -1 is only the default for a missing attribute.
				if (!((autoInc != -1 && autoInc > 0) || boolInc))
					continue;

				/** Now get the "_AutoName" attribute. **/
				triggerTable = tm.getStringValue("_AutoName", null);

				/** If it's not null, remove it from the table list. **/
				if (triggerTable != null) {
					String tb = null;
					for (Enumeration e = tables.elements(); e.hasMoreElements(); ) {
						tb = (String) e.nextElement();
						// The break is needed because the Vector is being enumerated while it is
						// changed; only the first case-insensitive match is removed.
						if (tb.equalsIgnoreCase(triggerTable)) {
							tables.remove(tb);
							break;
						}
					}
				}
			}
		}
	}

	public MetaData getBaseResourcesMeta() {
		return getMetaDataFromObjectStore("BaseResourcesMeta", null);
	}

	public MetaData getBaseWebbaseMeta() {
		return getMetaDataFromObjectStore("BaseWebbaseTables", null);
	}

	/**
	 * Returns the metadata of a column, or null if no schema is loaded.
	 */
	public MetaData getColumnMeta(String table, String column) {
		if (m_dbSchema != null)
			return m_dbSchema.getColumn(table, column);
		else
			return null;
	}

	/**
	 * The connection set per transaction is always the data database's one.
	 */
	private AgiConnectionSet getConnSetPerTrans() {
		// Per-transaction work always uses the data database's pool, never the system pool.
		return m_dataConns;
	}

	public final AgConnection getConnection() throws SQLException {
		Transaction trans = null;
		try {
			// The current transaction is suspended while the connection is taken and resumed in
			// finally, even when taking it fails, so the thread has no transaction associated
			// during the checkout.
			trans = suspendCurrentTransaction();
			return getDBConn(m_dbConns);
		} finally {
			if (trans != null) {
				resumeCurrentTransaction(trans);
			}
		}
	}

	public final AgConnection getConnectionForSession(Object session) throws SQLException {
		Transaction trans = null;
		try {
			trans = suspendCurrentTransaction();
			// With shared connections the session's cached connection is reused; otherwise each
			// call takes a new pooled connection, bypassing getDBConn's logging and message.
			if (m_db_supports_shared_connections) {
				return getSessionConnection(m_dbSessConns, m_dbConns, session);
			} else {
				return m_dbConns.getConnectionWait();
			}
		} catch (DBXFailedToConnect dbX) {
			throw new SQLException("Error connecting to database " + dbX);
		} catch (InterruptedException eX) {
			throw new SQLException("Interrupted while attempting to connect to database");
		} finally {
			if (trans != null) {
				resumeCurrentTransaction(trans);
			}
		}
	}

	public AgiConnectionSet getConnectionSet() {
		return m_dataConns;
	}

	public ContentHelper getContents(int resrcSID, AgiSession ap) throws SQLException, IOException {
		ContentHelper retVal = null;
		/** get a DB connection **/
		AgConnection dbConn = getConnectionForSession(ap);
		try {
			/** call the resource helper to query the database **/
			retVal = ContentHelper.getContents(dbConn, resrcSID);

			/** subclass the input stream, so we can release the */
			/** connection only when stream is fully */
			/** processed */
			if (retVal != null) {
				InputStream in = retVal.getInputStream();
				retVal.setInputStream(new AmbryConnectionInputStream(this, dbConn,
															ap, in));
				// Clearing dbConn hands the connection to the wrapping stream, so finally does not
				// release it; the caller must close the stream or the connection never returns to
				// the pool.
				dbConn = null;
				/** connection will be released in call to close() on the input stream **/
			}

			return retVal;
		} finally {
			// When ContentHelper returns null the connection is released right away, through the
			// session-aware release that matches getConnectionForSession.
			if (dbConn != null) {
				releaseConnectionForSession(dbConn, ap);
			}
		}
	}

	public AgiStatistics getDBCloneStatistics() {
		// A clone is returned so the caller holds a snapshot that later updates do not change.
		return (AgiStatistics) m_stats.clone();
	}

	/**
	 * The following method is used by all connnection management internals.
	 * It is basically a short wrapper for the call: AgiConnectionSet.getConnectionWait()
     * This is done to handle some lower level DB debugging stuff.
	 */
	private AgConnection getDBConn(AgiConnectionSet conns) throws SQLException {
		try {
			AgConnection conn = conns.getConnectionWait();
	 		if (Debug.isDriverManagerLogOn()) {
				// conn.getConnection() is only evaluated when DriverManager logging is on.
				DriverManager.println("** alloc excl " + conn + " [" + conn.getConnection());
	 		}
			return conn;
		} catch (DBXFailedToConnect dbX) {
			// Both failure kinds become an SQLException built from message 1 with the database
			// name.
			throw new SQLException(AmbryRsrc.getIC().buildMessage(1, m_dbname, dbX.toString()));
		} catch (InterruptedException eX) {
			throw new SQLException(AmbryRsrc.getIC().buildMessage(1, m_dbname, eX.toString()));
		}
	}

    /** returns the db connection debug level
     * @return the db connection debug level.
     */
    public static final int getDBConnDebug() {
        return g_DBConnDebug;
    }

	/**
	 * Used to retrieve a DB Env when necessary.
	 * @return the current dbEnv for this instance of AmbryWebbase.
	 */
	public final dbEnv getDBEnv() {
		return m_dbEnv;
	}

	/** public interface to get the database name **/
	public String getDBName() {
		return m_dbname;
	}

	public final MetaData getDBSchema() {
		// This returns the live schema, not a copy; callers that walk it should hold
		// getDBSchemaMonitor.
		return m_dbSchema.getSchema();
	}

	/** number of schema changes made so far **/
	public final int getDBSchemaChangeCount() {
		return m_dbSchemaChangeCount;
	}

	/** public interface to get the database schema clone **/
	public MetaData getDBSchemaClone() {
		MetaData data = null;
		synchronized (m_dbSchema) {
			// The clone is taken under the schema monitor so no concurrent change lands mid-copy.
			data = (MetaData) m_dbSchema.getSchema().clone();
		}

		return data;
	}

	public Object getDBSchemaMonitor() {
		// This is the same object dropTable and getDBSchemaClone lock on.
		return m_dbSchema;
	}

	public AgiStatistics getDBStatistics() {
		return m_stats;
	}

	/** get a DB connection from the data pool **/
	public final AgConnection getDataConn() throws SQLException {
		return getDBConn(getConnSetPerTrans());
	}

	/**
	 * get a data DB connection for the given session, shared if the data DB allows it
	 */
	public final AgConnection getDataConnForSession(Object session) throws SQLException {
		try {
			AgiConnectionSet workingConnSet = getConnSetPerTrans();
			// This checks the data database's sharing flag rather than the system one, and unlike
			// getConnectionForSession it does not suspend the current transaction.
			if (m_user_db_supports_shared_connections)
				return getSessionConnection(m_dataSessConns, workingConnSet, session);
			else
				return workingConnSet.getConnectionWait();
		} catch (DBXFailedToConnect dbX) {
			throw new SQLException("Error connecting to database " + dbX);
		} catch (InterruptedException e) {
			throw new SQLException("Interrupted while attempting to connect to database");
		}
	}

	/**
	 * Used to retrieve the data database's DB Env when necessary.
	 */
	public final dbEnv getDataDBEnv() {
		return m_dataEnv;
	}

	public AgInfo getDataInfo() {
		return m_dataInfo;
	}

    public int getDefaultObject() {
        return m_defaultObject;
    }

    /** If this is an EJB2 webbase, this will point to the associated EJB2 container */
    public AgiEJB2Container getEJB2Container() {
        return m_ejb2Container;
    }

    /** If this is an EJB webbase, this will point to the associated EJB container */
    public AgiEJBContainer getEJBContainer() {
        return m_ejbContainer;
    }

	/**
	 * Reads the database schema for the given tables and views, and fills
	 * existingTables (or a new Vector) with the entities that exist.
	 */
	public static MetaData getExistingTablesAndViews(AgConnection dbConn,
												Vector tables, Vector views, Vector existingTables)
		throws SQLException, IOException, JDBCDriverNotFound {

		/** Go back to the database to get the _real_ database schema. **/
		MetaData meta = PvDBMeta.getDatabaseSchema(dbConn, tables, views);

		/** Reuse existing Vector, if provided **/
		Vector v = existingTables ==null?new Vector():existingTables;
		// A caller-supplied Vector is emptied first, then filled with existing tables followed by
		// existing views.
		v.setSize(0);
		v = createExistingEntityVector(meta, v, tables);
		v = createExistingEntityVector(meta, v, views);

		return meta;
	}

	/**
	 * Returns the metadata of a table, or null if no schema is loaded.
	 */
	public MetaData getMeta(String name) {
		if (m_dbSchema != null)
			return m_dbSchema.getTable(name);
		else
			return null;
	}

	/**
	 * Used when we need to get a common meta-data object from the object store.
	 */
	private MetaData getMetaDataFromObjectStore(String key, AmbryWebbase webbase) {
		AgConnection dbConn = null;
		MetaData meta = null;

		try {
			// use the given webbase's connection, or this one's if none is given
			dbConn = webbase == null ? getConnection() :
										webbase.getConnection();
			meta = PvDatabase.getAsMetaData(dbConn, "AgObjects", 
						"OBJ_Store", "OBJ_Name", key);
		}
		catch (SQLException x) {

		}
		catch (IOException x) {

		}

		finally {
			if (webbase == null)
				releaseConnection(dbConn);
			else
				webbase.releaseConnection(dbConn);
		}

		return meta;
	}

	/**
	 * Object holders.
	 */
	public ObjectHolder getObjectHolder(String tableName) {
		/** normalise: FirstBase ==> firstbase, etc... **/
		tableName = tableName.toLowerCase();

		return (ObjectHolder) m_listeners.get(tableName);
	}

	/**
	 * Get a named resource with a given parent id and place its contents into the output stream
	 * @param resrcName the name of the resource requested
	 * @param parentSID the parent resource ID
     * @param os the output stream that will receive the resource contents
     * @return a ResourceHelper for the specified resource name and parent ID.
	 */
	public ResourceHelper getResource(String resrcName, int parentSID, OutputStream os)
			throws SQLException, IOException {
		/** get a DB connection **/
		AgConnection dbConn = getConnection();
		try {
			ResourceHelper rh = ResourceHelper.getResource(dbConn, parentSID, resrcName, os);
			return rh;
		}
		finally {
			releaseConnection(dbConn);
		}
    }
}
