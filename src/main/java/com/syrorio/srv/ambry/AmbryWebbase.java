package com.syrorio.srv.ambry;

import com.syrorio.db.api.AgiDBPlatform;
import com.syrorio.db.api.DBNotSupportedException;
import com.syrorio.rt.util.AgTimerManager;
import com.syrorio.rt.util.AgiStatistics;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.UUID;
import com.syrorio.rt.util.VectorMisc;
import com.syrorio.rts.rtsutil.AgoStatistics;
import com.syrorio.srv.api.AgiEJB2Container;
import com.syrorio.srv.api.AgiEJBContainer;
import com.syrorio.srv.api.AgiTableResourceCreator;
import com.syrorio.srv.api.AgoBusObjsStats;
import com.syrorio.srv.api.AgoWebbaseStats;
import com.syrorio.srv.busobj.ObjectHolder;
import com.syrorio.srv.dbutil.AgInfo;
import com.syrorio.srv.dbutil.ContentHelper;
import com.syrorio.srv.dbutil.JDBCDriverNotFound;
import com.syrorio.srv.dbutil.MalformedDBEnvException;
import com.syrorio.srv.dbutil.PvDBMeta;
import com.syrorio.srv.dbutil.ResourceAccessRights;
import com.syrorio.srv.dbutil.dbEnv;
import com.syrorio.srv.sql.AgConnection;
import com.syrorio.srv.sql.AgConnectionFactory;
import com.syrorio.srv.sql.AgUserConnection;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

public class AmbryWebbase extends BaseObject {
    static final String          s_DEFAULT_DBDRIVER          = "com.syrorio.srv.sql.db";
    // Property names
    static final String          PROP_DEFAULT_OBJECT         = "DefaultObject";
    static final String          PROP_NEXT_OBJECT            = "NextObject";

    static final String          PROP_VALID_WEBBASES         = "PROP_VALID_WEBBASES";

    static final String          s_OBJECTSTORE_TABLE         = "AgObjects";


    // Tuning parameters
    static int                   g_minDBConnectionCount      = 2;
    static int                   g_maxDBConnectionCount      = 2;
    static PropertiesHelper      g_propsHelper               = null;

    static int                   g_SQLDebug;
    static int                   g_DBConnDebug;
    static int                   g_resultMaxRows             = -1;
    static int                   g_resultTimeout             = 0;

    static AgTimerManager        g_resultTM                  = null;

    static AmbryGCCount          g_gccount                   = new AmbryGCCount();

    // Flag to indicate if a shadow DB is being used
    boolean m_shadowed;

    // Flag used to turn off database connection sharing among sessions.
    boolean m_db_supports_shared_connections = true;
    //
    // Flag used to turn off user (shadow) database connection sharing among
    // sessions.
    boolean m_user_db_supports_shared_connections = true;

    dbEnv                        m_dbEnv;
    AgiConnectionSet             m_dbConns;
    Hashtable                    m_dbSessConns;

    dbEnv                        m_dataEnv;
    AgiConnectionSet             m_dataConns;
    Hashtable                    m_dataSessConns;

    private String               m_dbname;
    private String               m_sysDBName;
    UUID                         m_uuid;

    ResourceAccessRights         m_rar;

    /**
     * The instance of the AmbryDBSchema class that is used by this Database.
     */
    AmbryDBSchema             m_dbSchema;
    /**
     * The schema change count that this instance last saw.
     */
    int                          m_dbSchemaChangeCount;
    Object                       m_rootResource;
    int                          m_defaultObject;

    String                       m_dbPlatform;
    String                       m_dbVersion;

    AgInfo                       m_info;
    AgInfo                       m_dataInfo;

    private Hashtable m_listeners = new Hashtable();

    private AgiEJBContainer      m_ejbContainer;
    private AgiEJB2Container     m_ejb2Container;

    AgiStatistics                m_stats;
    AgiStatistics                m_triggerStats;

    /**
     * Set up the system and data environments of the database and its statistics.
     *
     * @param info      the system database info.
     * @param dataInfo  the shadow (data) database info, or null if not shadowed.
     */
    AmbryWebbase(AgInfo info, AgInfo dataInfo)
    throws MalformedDBEnvException {
	
	m_info = info;
	m_dataInfo = dataInfo;
	m_dbEnv = info.getDBEnv();
	// Without a shadow database, the data environment is the same object as the system
	// environment, so both names are equal and XA below applies to the system environment too.
	if (dataInfo == null) {
	    m_dataEnv = m_dbEnv;
	    m_dbname = info.getName();
	    m_sysDBName = m_dbname;
	    m_uuid = info.getUUID();
	} else {
	    m_dataEnv = dataInfo.getDBEnv();
	    m_shadowed = true;
	    m_dbname = dataInfo.getName();
	    m_sysDBName = info.getName();
	    // When shadowed, the name and statistics come from the data database, but the UUID still
	    // comes from the system database info.
	    m_uuid = info.getUUID(); // we've got two uuids.  which one is more important?
	}
	// Always set XA.
	m_dataEnv.setXA(true);
	
	m_stats =  new AgoStatistics(m_dbname,
		    "Statistics for database " + m_dbname,
		    AgoWebbaseStats.getDescriptor());
	
	m_triggerStats =  new AgoStatistics(m_dbname + ":OBJECTS",
	    "Statistics for business objects of database " + m_dbname,
	    AgoBusObjsStats.getDescriptor());
    }

    private void addObjectHolder(String tableName) {
	// Keys are lower-cased, so holders are found regardless of the case of the table name; a
	// second put for the same name replaces the earlier holder.
	tableName = tableName.toLowerCase();
	ObjectHolder oh = new ObjectHolder("Table " + tableName + " in Database " + getDBName());
	m_listeners.put(tableName, oh);
    }

    /**
     * Alter the annotation of the indicated table.
     */
    public void alterTable(MetaData newTableSchema, Vector xMsgs)
    throws AmbryTableException {
	if (MDUtil.getState(newTableSchema)==-1) {
	    // nothing to alter
	    return;
	}
	AgConnection dataConn = null;
	MetaData bTableSchema = null;
	MetaData bSchemaClone = null;
	MetaData vTableSchema = null;
	MetaData vSchemaClone = null;
	MetaData userMeta  = null;
	MetaData m;
	MetaData vBaseVerRel = null;
	boolean vAdd = false;
	boolean vAlter = false;		
	boolean vDrop = false;
	// Holds the schema lock for the whole alter so no other thread sees a half-replaced table set.
	synchronized (m_dbSchema) {
	    String bTableName = newTableSchema.getNameProperty();
	    String vTableName = newTableSchema.getStringValue("^VersionedName", null);
	    
	    userMeta = new MetaData("TABLE");
	    userMeta.setProperty("Name", bTableName);
	    userMeta.setProperty("State", MetaData.g_Modified);

	    // Take the entries that are not COLUMNs/PRIMARYKEYs/FOREIGNKEYs out of
	    // the table schema; the ones that carry a state are merged separately.
	    m = newTableSchema.getFirstChild();
	    while (m != null) {
		MetaData victim = m;
		// Advance before remove(), which would otherwise break the walk to the next sibling.
		m = m.getNextMetaData();
		String type = victim.getType();		
		if (!("COLUMN".equalsIgnoreCase(type)
			|| "PRIMARYKEY".equalsIgnoreCase(type)
			|| "FOREIGNKEY".equalsIgnoreCase(type)
			|| "PRIMARYKEY".equalsIgnoreCase(type))) {
		    // Non-column, non-key entries are taken out of the new schema before the table is
		    // altered; those carrying a State are merged into the cached schema afterwards through
		    // userMeta.
		    victim.remove();
		    if (victim.getIntValue("State", -1) != -1) {		    
			userMeta.appendTail(victim);
		    }
		}
	    }
	    try {
		dataConn = getDataConn();
		bTableSchema = m_dbSchema.getTable(bTableName);
		bSchemaClone = bTableSchema.clone(null);
		// Versioning flags are computed against the cached base table before it is replaced by the
		// altered clone.
		vAdd = AgVersionTable.addVersioning(bTableSchema, newTableSchema);
		if (vAdd) {
		    // check if any PK's exist
		    if (bTableSchema.findChild("PRIMARYKEY",null,null)==null) {
			throw new AmbryTableException(null, AmbryRsrc.getIC(),
				111, bTableName, null);
		    }
		}
		vAlter = AgVersionTable.alterVersioning(bTableSchema, newTableSchema);
		vDrop = AgVersionTable.dropVersioning(bTableSchema, newTableSchema);
		vTableSchema = m_dbSchema.getTable(vTableName);
		if (vTableSchema != null && !vDrop) {
		    // The version table is cloned only when it exists and versioning is not being dropped;
		    // otherwise null is passed to the alter.
		    vSchemaClone = vTableSchema.clone(null);
		}

		AmbryTable.alter(dataConn, bSchemaClone, newTableSchema, vSchemaClone, xMsgs, m_dbSchema.getSchema());
		// The altered clone replaces the cached entry only after the database alter succeeds, so a
		// failed alter leaves the cached schema as it was.
		bTableSchema.remove();
		m_dbSchema.insert(bSchemaClone);
		
		if (vDrop || vAlter) {
		    vTableSchema.remove();
		    if (vDrop) {
			// Dropping versioning also removes the relationship whose _Table is the base table,
			// and the version table's object holder.
			vBaseVerRel = m_dbSchema.getSchema().findChildIgnoreCase("Relationship", "_Table", bTableSchema.getNameProperty());
			if (vBaseVerRel != null) {
			    vBaseVerRel.remove();
			}
			removeObjectHolder(vTableSchema.getNameProperty());
		    }
		}
		if (vAdd || vAlter) {
		    if (vAdd) {
			vSchemaClone = AgVersionTable.create(dataConn, bSchemaClone, m_dbSchema.getSchema());
			try {
			    AgiTableResourceCreator tc = (AgiTableResourceCreator)m_rootResource;
			    tc.createVersionTableResource(newTableSchema);
			    addObjectHolder(vSchemaClone.getNameProperty());
			} catch (AmbryInternalException e) {
			    throw new AmbryTableException(e, e.getMessage());
			}
		    }
		    m_dbSchema.insert(vSchemaClone);
		    m_dbSchema.getSchema().addChild(createVersionBaseRelationship(bSchemaClone));
		}
		// Merged only when at least one stateful entry was set aside above.
		if (userMeta.getChildEntryCount() > 0) {
		    dbSchemaMerge(userMeta, false);
		}
		// save schema
		if (isShadowed()) {
		    saveWebbaseSchema();
		} else {
		    saveWebbaseSchema(dataConn);
		}
		// Counted only when the whole alter, including the save, succeeded.
		m_stats.inc(AgoWebbaseStats.TABLE_ALTER);
	    } catch (SQLException x) {
		throw new AmbryTableException(
		    x, AmbryRsrc.getIC(),
		    21,
		    bTableName, null);
	    } catch (IOException x) {
		throw new AmbryTableException(
		    x, AmbryRsrc.getIC(),
		    21,
		    bTableName, null);
	    } finally {
		if (dataConn != null) {
		    releaseDataConn(dataConn);
		}
	    }
	}
    }


    public boolean analyzeTableListChanges(
	MetaData dbTablesInfo, 
	MetaData agSysSchema, 
	Vector tables, 
	Vector views, 
	Vector invalidTables,
	Vector patternsNotResolved,
	Vector removedTableNames,
	Vector removedTableNamePatterns,
	Vector newTableNames,
	Vector newTableNamePatterns
    ) throws SQLException, IOException, DBXFailedInitialization, DBXFailedToConnect {
	AgConnection dbConn = null;
	AgConnection dataConn = null;
	boolean changed = false;
	try {
	    // These connections come straight from the factory, not the pool, so they are closed here
	    // rather than released.
	    dbConn = AgConnectionFactory.create(m_dbEnv, false);
	    if (m_shadowed) {
		dataConn = AgConnectionFactory.create(m_dataEnv, false);
	    }
	    // A null list is replaced by a local one, so the caller gets no table or view names back
	    // in that case.
	    if (tables == null) {
		tables = new Vector();
	    }
	    if (views == null) {
		views = new Vector();
	    }
	    if (!isShadowed()) {
		PvDBMeta.getTableAndViewNames(dbConn, dbTablesInfo, tables, views, invalidTables, patternsNotResolved);

	    } else {
		// When shadowed, table and view names are read from the data database, but the check below
		// still uses the system connection.
		PvDBMeta.getTableAndViewNames(dataConn, dbTablesInfo, tables, views, invalidTables, patternsNotResolved);
	    }
	    changed = checkDBTablesInfo(dbConn, agSysSchema, dbTablesInfo, invalidTables, patternsNotResolved, removedTableNames, removedTableNamePatterns, newTableNames, newTableNamePatterns);
	} catch (JDBCDriverNotFound x) {
	    throw new DBXFailedToConnect(x, AmbryRsrc.getIC(), 9, m_dbEnv.getDBName(), null);
	} catch (DBNotSupportedException x) {
	    throw new DBXFailedInitialization(x, AmbryRsrc.getIC(), 9, m_dbEnv.getDBName(), null);
	} catch (java.lang.InstantiationException x) {
	    throw new DBXFailedInitialization(x, AmbryRsrc.getIC(), 9, m_dbEnv.getDBName(), null);
	} catch (java.lang.IllegalAccessException x) {
	    throw new DBXFailedInitialization(x, AmbryRsrc.getIC(), 9, m_dbEnv.getDBName(), null);
	} catch (MalformedDBEnvException x) {
	    throw new DBXFailedToConnect(x, AmbryRsrc.getIC(), 9, m_dbEnv.getDBName(), null);
	} finally {
	    if (dbConn != null) {
		AgUserConnection uConn = (AgUserConnection)dbConn;
		uConn.close();
		dbConn = null;
	    }
	    if (dataConn != null) {
		((AgUserConnection)dataConn).close();
		dataConn = null;
	    }
	}
	return changed;
    }

    public static boolean checkAgSysTablesExist(Vector tables, MetaData sysSchema, Vector existingAgTables)
    throws SQLException {
	String name;
	String owner;
	MetaData meta;

	meta = sysSchema.getFirstChild();
	while (meta != null) {
	    if ("TABLE".equalsIgnoreCase(meta.getType())) {
		name = meta.getNameProperty();
		owner = (String)meta.getProperty("Owner");
		if (owner != null) {
		    // Tables with an Owner are looked up under their owner-qualified name.
		    name = PvDBMeta.constructTableName(owner, name);
		}
		// Stops at the first missing table; existingAgTables may then hold only the names found
		// before it. An empty schema returns true.
		if (!VectorMisc.contains(tables, name)) {
		    return false;
		}
		if (existingAgTables != null) {
		    existingAgTables.addElement(name);
		}
	    }
	    meta = meta.getNextMetaData();
	}
	return true;
    }

    static boolean checkAgTablesCompatibility(AgConnection dbConn, Vector existingTables, MetaData curSchema) throws AmbryException {
	String tableName;
	String owner = null;
	MetaData meta;
	MetaData dbTable;
	String msg;
	
	// Get the meta-data of the DBMS platform
	AgiDBPlatform platform = dbConn.getDBMSPlatform();
	MetaData platformMeta = platform.getMeta();
	try {
	    meta = curSchema.getFirstChild();
	    while (meta != null) {
		if ("TABLE".equalsIgnoreCase(meta.getType())) {
		    tableName = meta.getNameProperty();
		    owner = (String)meta.getProperty("Owner");
		    // First check if the tables of the schema exist in
		    // the database.
		    if (!VectorMisc.contains(existingTables, tableName)) {
			return false;
		    }
		    // Now ensure that all columns in the old tables are consistent
		    dbTable = PvDBMeta.getTableSchema(dbConn, owner, tableName, curSchema);
		    msg = PvDBMeta.compareTableSchema(platformMeta, dbTable, meta);
		    if (msg != null) {
			throw new AmbryException(null, AmbryRsrc.getIC(), 7, tableName, msg);
		    }
		}
		meta = meta.getNextMetaData();
	    }
	} catch (Exception x) {
	    return false;
	}
	return true;
    }

    public boolean checkContentExist(int resrcSID) throws SQLException {
	AgConnection dbConn = getConnection();
	try {
	    return ContentHelper.checkContentExist(dbConn, resrcSID);
	} finally {
	    // Released even when the check throws.
	    releaseConnection(dbConn);
	}
    }

    public final boolean checkContentExist(Integer resrcSID) throws SQLException {
	// A null argument throws NullPointerException.
	return checkContentExist(resrcSID.intValue());
    }

    /**
     * Read the current schema for the database represented by this instance
     * from the database.  Then compare the schema from
     * the database against the cached schema.
     */
    public boolean checkDBSchema() throws SQLException, IOException, AmbryException {
	MetaData dbSchema = null;
	AgConnection dbConn = null;
	AgConnection dataConn = null;
	Vector invalidTables = new Vector();
	synchronized (m_dbSchema) {
	    try {
		dbConn = getConnection();

		AgiDBPlatform platform = dbConn.getDBMSPlatform();
		platform.getMeta();

		// Load the collection of tables from cached meta-data.
		MetaData cachedSchema = getDBSchema();
		if (!isShadowed()) {
		    dbSchema = PvDBMeta.getDatabaseSchema(dbConn, cachedSchema, invalidTables, isShadowed());
		    if (invalidTables.size() > 0) {
			String s = createBadDBSchemaCheckMessage(invalidTables);
			throw new AmbryException(s);
		    }
		} else {
		    // Get list of database tables
		    dbSchema = PvDBMeta.getDatabaseSchema(dbConn, true);
		    dataConn = getDataConn();
		    // Get list of user data tables
		    MetaData dataSchema = PvDBMeta.getDatabaseSchema(dataConn, cachedSchema, invalidTables, isShadowed());
		    if (invalidTables.size() > 0) {
			String s = createBadDBSchemaCheckMessage(invalidTables);
			throw new AmbryException(s);
		    }
		    try {
			// Advance before removing, because remove() detaches the entry from its sibling chain;
			// each user data table is moved under the system schema so both compare as one.
			MetaData m = dataSchema.getFirstChild();
			while (m != null) {
			    MetaData victim = m;
			    m = m.getNextMetaData();
			    victim.remove();
			    dbSchema.appendTail(victim);
			}
		    } finally {
			if (dataConn != null) {
			    releaseDataConn(dataConn);
			    // Nulled after release so the outer finally block does not release it a second
			    // time.
			    dataConn = null;
			}
		    }
		}

		// Now verify that the old schema for each table matches the schema of the table
		// in the database
		Vector msgs = PvDBMeta.compareDBSchema(dbConn, cachedSchema, dbSchema);
		if (msgs != null) {
		    String s = createBadDBSchemaCheckMessage(msgs);
		    throw new AmbryException(s);
		}

		// The comparison is run in both directions, cached against database and database against
		// cached, and either reported difference fails the check.
		msgs = PvDBMeta.compareDBSchema(dbConn, dbSchema, cachedSchema);
		if (msgs != null) {
		    String s = createBadDBSchemaCheckMessage(msgs);
		    throw new AmbryException(s);
		}
		// Object holders are rebuilt only after both comparisons pass; any mismatch throws first
		// and leaves them untouched.
		reinitObjectHolders(m_dbSchema.getSchema());
	    } finally {
		if (dataConn != null) {
		    releaseDataConn(dataConn);
		    dataConn = null;
		}
		if (dbConn != null) {
		    releaseConnection(dbConn);
		}
	    }
	}
	return true;
    }

}
