package com.syrorio.srv.ambry;

import com.syrorio.db.api.AgiDBPlatform;
import com.syrorio.db.api.DBNotSupportedException;
import com.syrorio.db.util.AgDBMSPlatformMgr;
import com.syrorio.rt.util.AgTimerManager;
import com.syrorio.rt.util.AgiStatistics;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.ByteBufferOutputStream;
import com.syrorio.rt.util.MalformedMetaDataException;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.UUID;
import com.syrorio.rt.util.VectorMisc;
import com.syrorio.rts.adminapi.AgiAdmSession;
import com.syrorio.rts.rtsutil.AgoStatistics;
import com.syrorio.rts.rtsutil.DBMDUtil;
import com.syrorio.rts.rtsutil.DBMisc;
import com.syrorio.rts.rtsutil.SecurityHelper;
import com.syrorio.srv.api.AgiEJB2Container;
import com.syrorio.srv.api.AgiEJBContainer;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.api.AgiTableResourceCreator;
import com.syrorio.srv.api.AgoBusObjsStats;
import com.syrorio.srv.api.AgoWebbaseStats;
import com.syrorio.srv.busobj.ObjectHolder;
import com.syrorio.srv.dbpool.AgConnectionSet;
import com.syrorio.srv.dbpool.AgDataSource;
import com.syrorio.srv.dbutil.AgInfo;
import com.syrorio.srv.dbutil.ContentHelper;
import com.syrorio.srv.dbutil.ErrorLogHelper;
import com.syrorio.srv.dbutil.InfoHelper;
import com.syrorio.srv.dbutil.JDBCDriverNotFound;
import com.syrorio.srv.dbutil.LogHelper;
import com.syrorio.srv.dbutil.MalformedDBEnvException;
import com.syrorio.srv.dbutil.PvDBMeta;
import com.syrorio.srv.dbutil.PvDatabase;
import com.syrorio.srv.dbutil.ResourceAccessRights;
import com.syrorio.srv.dbutil.ResourceHelper;
import com.syrorio.srv.dbutil.SybInfoHelper;
import com.syrorio.srv.dbutil.TraceLogHelper;
import com.syrorio.srv.dbutil.dbEnv;
import com.syrorio.srv.fulltextsearch.FullTextIndexer;
import com.syrorio.srv.http.ServerSession;
import com.syrorio.srv.security.AgUser;
import com.syrorio.srv.sql.AgConnection;
import com.syrorio.srv.sql.AgConnectionFactory;
import com.syrorio.srv.sql.AgUserConnection;
import com.syrorio.srv.sql.Informix.Cloudscape.CloudscapeHelper;
import com.syrorio.srv.trans.AgTransactionManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.transaction.Transaction;
import javax.transaction.TransactionManager;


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
				AmbryRsrc.AgVersionTableCreateNoPrimaryKey, bTableName, null);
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
		    AmbryRsrc.WebbaseAlterTableEx,
		    bTableName, null);
	    } catch (IOException x) {
		throw new AmbryTableException(
		    x, AmbryRsrc.getIC(),
		    AmbryRsrc.WebbaseAlterTableEx,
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
	    throw new DBXFailedToConnect(x, AmbryRsrc.getIC(), AmbryRsrc.WebbaseCreateTablesEx, m_dbEnv.getDBName(), null);
	} catch (DBNotSupportedException x) {
	    throw new DBXFailedInitialization(x, AmbryRsrc.getIC(), AmbryRsrc.WebbaseCreateTablesEx, m_dbEnv.getDBName(), null);
	} catch (java.lang.InstantiationException x) {
	    throw new DBXFailedInitialization(x, AmbryRsrc.getIC(), AmbryRsrc.WebbaseCreateTablesEx, m_dbEnv.getDBName(), null);
	} catch (java.lang.IllegalAccessException x) {
	    throw new DBXFailedInitialization(x, AmbryRsrc.getIC(), AmbryRsrc.WebbaseCreateTablesEx, m_dbEnv.getDBName(), null);
	} catch (MalformedDBEnvException x) {
	    throw new DBXFailedToConnect(x, AmbryRsrc.getIC(), AmbryRsrc.WebbaseCreateTablesEx, m_dbEnv.getDBName(), null);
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
			throw new AmbryException(null, AmbryRsrc.getIC(), AmbryRsrc.WebbaseIncompatibleSchema, tableName, msg);
		    }
		}
		meta = meta.getNextMetaData();
	    }
	} catch (AmbryException x) {
	    throw x;
	} catch (Exception x) {
	    throw new AmbryException(x, AmbryRsrc.getIC(), AmbryRsrc.WebbaseOldSchema, null, null);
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


  /**
   * Compares the table selection in the cached schema with dbTablesInfo and returns true if it
   * differs. The differences go into the caller's vectors: removed and new names and patterns. A
   * null dbTablesInfo counts as an empty selection.
   */
  private boolean checkDBTablesInfo(AgConnection dbConn, MetaData agSysSchema, MetaData dbTablesInfo, Vector invalidTables, Vector patternsNotResolved
  , Vector removedTableNames, Vector removedTableNamePatterns, Vector newTableNames, Vector newTableNamePatterns)
  throws SQLException, IOException {

	MetaData cachedSchema = null;

	String[] cachedNamePatterns = null;
	String[] inputNamePatterns = null;
	String[] cachedTableList = null;
	String[] inputTableList = null;
	boolean changed = false;

	cachedSchema = getDBSchema();
    cachedNamePatterns = cachedSchema.getStringArrayValue( "TableNamePattern" );
    cachedTableList = cachedSchema.getStringArrayValue( "TableNameList" );
    if (dbTablesInfo != null) {
	    inputNamePatterns = dbTablesInfo.getStringArrayValue( "TableNamePattern" );
	    inputTableList = dbTablesInfo.getStringArrayValue( "TableNameList" );
    }

    Hashtable invalidHash = null;
    Hashtable patternsNotRsvHash = null;

    // Each name is stored as both key and value, so Hashtable.contains, which checks values,
    // matches on the name itself. The same holds for every hash built in this method.
    if (invalidTables != null && invalidTables.size() > 0) {
    	invalidHash = new Hashtable(invalidTables.size());
    	Enumeration invalidEnum = invalidTables.elements();
    	while(invalidEnum.hasMoreElements()) {
    		String invalidTableName = (String)invalidEnum.nextElement();
    		invalidHash.put(invalidTableName, invalidTableName);
    	}
    }

    if (patternsNotResolved != null && patternsNotResolved.size() > 0) {
    	patternsNotRsvHash = new Hashtable(patternsNotResolved.size());
    	Enumeration patNotRsvEnum = patternsNotResolved.elements();
    	while(patNotRsvEnum.hasMoreElements()) {
    		String namePattern = (String)patNotRsvEnum.nextElement();
    		patternsNotRsvHash.put(namePattern, namePattern);
    	}
    }

    // no patterns and no tables in the cached version
    if ( cachedNamePatterns == null && cachedTableList == null ) {
    	// no patterns and no tables in the input version
		if ( ((inputNamePatterns == null || inputNamePatterns.length == 0) &&
		      (inputTableList == null || inputTableList.length == 0)) ) {
			// Neither the cached nor the input side has patterns or tables, so nothing changed.
			return false;
		} else {
			int i = 0;
			Vector newTables = new Vector();
			Hashtable inputTableListHash = null;
			if (inputTableList != null && inputTableList.length > 0) {
				for (i = 0; i < inputTableList.length; i++) {
				  // A name is added only when newTableNames is non-null and the name is not in
				  // invalidTables. newTables gets the same names, for the removed-name check
				  // below.
				  if ( newTableNames != null && (invalidHash == null || (invalidHash != null && !invalidHash.contains(inputTableList[i])))) {
					  newTableNames.addElement(inputTableList[i]);
					  newTables.addElement(inputTableList[i]);
				  }
				}
			}
			if (inputNamePatterns != null && inputNamePatterns.length > 0) {
				for (i = 0; i < inputNamePatterns.length; i++) {
				  if ( newTableNamePatterns != null && (patternsNotRsvHash == null || (patternsNotRsvHash != null && !patternsNotRsvHash.contains(inputNamePatterns[i])))) {
					 newTableNamePatterns.addElement(inputNamePatterns[i]);
				     // newTables is passed for both result lists, so the tables and views a
				     // pattern matches are collected together.
				     PvDBMeta.expandNamePatternsToTableNames(dbConn, inputNamePatterns[i], newTables, newTables, null);
				  }
				}
			}
			// building a hash contains <String, String> key value pair
			if (newTables.size() > 0) {
				  inputTableListHash= new Hashtable(newTables.size());
				  Enumeration newEnum = newTables.elements();
				  String inputTableName = null;
				  while(newEnum.hasMoreElements()) {
					  inputTableName = (String) newEnum.nextElement();
					  inputTableListHash.put(inputTableName, inputTableName);
				  }
			// add ag system table names to the table list
				  String type = null;
				  MetaData m = null;
				  for (m = agSysSchema.getFirstChild(); m != null; m = m.getNextMetaData()) {
					type = m.getType();
	                if ( "TABLE".equalsIgnoreCase(type) || "VIEW".equalsIgnoreCase(type) ) {
	                   String tableName = m.getNameProperty();
	                   inputTableListHash.put(tableName, tableName);
				    }
				  }
		// build a removedTable list without changing the sequence of the newTables
				  for (m = cachedSchema.getFirstChild(); m != null; m = m.getNextMetaData()) {
					type = m.getType();
	                if ( "TABLE".equalsIgnoreCase(type) || "VIEW".equalsIgnoreCase(type) ) {
	                   String tableName = m.getNameProperty();
	                   if ( !inputTableListHash.contains(tableName) ) {
	                     removedTableNames.addElement(tableName);
	                   }
	              	}
				 }
			}
			// On this path the result is always true, even if every input name was filtered out as
			// invalid or unresolved.
			return true;
		}

     }
     // there are patterns or tables in the cached version
     if ( cachedNamePatterns != null && cachedNamePatterns.length > 0 ) {
       if (inputNamePatterns != null && inputNamePatterns.length > 0) {
         Hashtable inputTable = new Hashtable( inputNamePatterns.length );
         int i;
         for ( i = 0; i < inputNamePatterns.length; i++) {
            inputTable.put( inputNamePatterns[i], inputNamePatterns[i]);
         }
         Hashtable cachedTable = new Hashtable(cachedNamePatterns.length);
         for ( i = 0; i < cachedNamePatterns.length; i++) {
            String cachedNamePattern = cachedNamePatterns[i];
            cachedTable.put(cachedNamePattern, cachedNamePattern);
            if ( !inputTable.contains(cachedNamePattern) ) {
           	  removedTableNamePatterns.addElement(cachedNamePattern);
           	  changed = true;
            }
         }
         for ( i = 0; i < inputNamePatterns.length; i++) {
            if ( !cachedTable.contains(inputNamePatterns[i]) ) {
           	  changed = true;
           	  // The loop stops at the first new pattern that is unresolved, or at the first new
           	  // pattern when newTableNamePatterns is null. Later new patterns are then not
           	  // collected, although changed is already true.
           	  if (newTableNamePatterns != null && (patternsNotRsvHash == null || (patternsNotRsvHash != null && !patternsNotRsvHash.contains(inputNamePatterns[i]))))
                  newTableNamePatterns.addElement(inputNamePatterns[i]);
               else
                  break;
                }
         }
       } else {
    	   // The input has no patterns, so every cached pattern is treated as removed.
    	   for (int i = 0; i < cachedNamePatterns.length; i++) {
       	     removedTableNamePatterns.addElement(cachedNamePatterns[i]);
    	   }
    	   changed = true;
       }
    } else {
    	// cached TableNamePatterns is null
    	// if input TableNamePatterns is not empty, mark as changed
    	if (inputNamePatterns != null && inputNamePatterns.length > 0) {
		if ( newTableNamePatterns != null ) {
			for (int i = 0; i < inputNamePatterns.length; i++) {
			  if (patternsNotRsvHash == null || (patternsNotRsvHash != null && !patternsNotRsvHash.contains(inputNamePatterns[i]))) {
                  newTableNamePatterns.addElement(inputNamePatterns[i]);
			  }
			}
		}
    	  changed = true;
    	}
    }
    // compare the table lists
    if ( cachedTableList != null && cachedTableList.length > 0 ) {
      if (inputTableList != null && inputTableList.length > 0) {
        Hashtable inputTable = new Hashtable( inputTableList.length );
        int i;
        for ( i = 0; i < inputTableList.length; i++) {
           inputTable.put( inputTableList[i], inputTableList[i]);
        }
        Hashtable cachedTable = new Hashtable(cachedTableList.length);
        for ( i = 0; i < cachedTableList.length; i++) {
           String cachedTableName = cachedTableList[i];
           cachedTable.put(cachedTableName, cachedTableName);
           if ( !inputTable.contains(cachedTableName) ) {
        	  removedTableNames.addElement(cachedTableName);
        	  changed = true;
           }
        }
        for ( i = 0; i < inputTableList.length; i++) {
           if ( !cachedTable.contains(inputTableList[i]) ) {
	      changed = true;
	      // Same stopping rule as for patterns. The loop ends at the first new name that is
	      // invalid, or at the first new name when newTableNames is null.
	      if (newTableNames == null || (invalidHash != null && (invalidHash == null || invalidHash.contains(inputTableList[i]))))
                  break;
	      newTableNames.addElement(inputTableList[i]);
           }
        }
      } else {
    	  for (int i = 0; i < cachedTableList.length; i++) {
    	    removedTableNames.addElement(cachedTableList[i]);
    	  }
    	  changed = true;
      }
    } else {
    	// cached TableNameList is null
    	// if input TableNameList is not empty, mark as changed
    	if (inputTableList != null && inputTableList.length > 0) {
		if ( newTableNames != null ) {
			for (int i = 0; i < inputTableList.length; i++) {
			  if (invalidHash == null || (invalidHash != null && !invalidHash.contains(inputTableList[i])))
                  		newTableNames.addElement(inputTableList[i]);
			}
		}
    	    	changed = true;
    	}
    }
    return changed;
  }

  /**
   * Expands each removed pattern into table and view names. It then drops any name still in
   * newTables or newViews, so a table that is still selected another way is not removed. Returns
   * early when no patterns are given or the expansion finds nothing.
   */
  private void checkRemovedTableNames(AgConnection dbConn, Vector newTables, Vector newViews, Vector removedTableNamePatterns, Vector removedViews, Vector removedTableNames) throws SQLException, IOException {

	if (removedTableNamePatterns != null && removedTableNamePatterns.size() != 0) {
		Enumeration removedPatternsEnum = removedTableNamePatterns.elements();
		while (removedPatternsEnum.hasMoreElements()) {
		  String removedNamePattern = (String)removedPatternsEnum.nextElement();
		  PvDBMeta.expandNamePatternsToTableNames(dbConn, removedNamePattern, removedTableNames, removedViews, null);
		}
		if (removedTableNames.size() == 0 && removedViews.size() == 0)
			return;
		Hashtable newTablesHash = null;
		Hashtable newViewsHash = null;
		// Hashes are built only for non-empty lists. A null hash means no removed name is kept
		// back.
		if (newTables.size() > 0) {
			  newTablesHash = new Hashtable(newTables.size());
			  Enumeration newTablesEnum = newTables.elements();
			  String newTableName = null;
			  while (newTablesEnum.hasMoreElements()) {
			    newTableName = (String)newTablesEnum.nextElement();
			    newTablesHash.put(newTableName, newTableName);
			  }
		    }
		if (newViews.size() > 0) {
			 newViewsHash = new Hashtable(newViews.size());
			 Enumeration newViewsEnum = newViews.elements();
			 String newViewName = null;
			 while (newViewsEnum.hasMoreElements()) {
			   newViewName = (String)newViewsEnum.nextElement();
			   newViewsHash.put(newViewName, newViewName);
			 }
		   }


		if (removedTableNames.size() > 0) {
		  // enumerate a copy, since elements are removed from the list
		  Enumeration removedTablesEnum = ((Vector)removedTableNames.clone()).elements();
		  String removedTableName = null;
		  while (removedTablesEnum.hasMoreElements()) {
		    removedTableName = (String)removedTablesEnum.nextElement();
		    if (newTablesHash != null && newTablesHash.contains(removedTableName)) {
		    	removedTableNames.removeElement(removedTableName);
		    }
                   }
	    }

		if (removedViews.size() > 0) {
		  Enumeration removedViewsEnum = ((Vector)removedViews.clone()).elements();
		  String removedViewName = null;
		  while (removedViewsEnum.hasMoreElements()) {
		    removedViewName = (String)removedViewsEnum.nextElement();
		    if (newViewsHash != null && newViewsHash.contains(removedViewName)) {
		      removedViews.removeElement(removedViewName);
		    }
		  }
	   }
	  }

  }
  /**
   * The connection is released even if the lookup throws.
   */
  public boolean checkResourceExist(int resrcSID) throws SQLException {
    AgConnection dbConn = getConnection();
    try {
      return ResourceHelper.checkResourceExist(dbConn, resrcSID);
    } finally {
      releaseConnection(dbConn);
    }
  }

  public final boolean checkResourceExist(Integer resrcSID) throws SQLException {
    return checkResourceExist(resrcSID.intValue());
  }

  /**
   * Returns true without any database check when there are no access rights, when the type has no
   * access ID, or for a ServerSession. An unknown type falls through and returns false.
   */
  public boolean checkResourceSecurity(ResourceAccessRights rar, int type) throws SQLException, IOException {
    if (rar == null || rar.noAccessID(type)) {
      return true;
    }
    AgiSession sess = AmbryThread.getCurrentSession();
    if (sess instanceof ServerSession) {
      return true;
    }
    AgConnection dbConn = getConnection();
    AgUser user = (AgUser) AmbryThread.getCurrentPrincipal();
    try {
      try {
	boolean granted = false;
	AmbryAccessChecker ac = new AmbryAccessChecker(this, user);
	switch (type) {
	  case 1 :
	  case 3 :
	    // For types 1 and 3, permission 16384 grants access only on the webmaster webbase.
	    // Everywhere else access is checked as type 1.
	    if (this == AgWebbaseMgr.getWebbaseMgr().getWebmaster()
	        && user.checkPermission(16384)) {
	      granted = true;
	    }
	    else {
	      granted = ac.accessPermitted(dbConn, rar, 1) != 0;
	    }
	    // Type 3 must pass check 1 and then check 2.
	    if (granted && type == 3) {
	      granted = ac.accessPermitted(dbConn, rar, 2) != 0;
	    }
	  break;
	  case 2 :
	  case 8 :
	    granted = ac.accessPermitted(dbConn, rar, type) != 0;
	  break;
	  case 4 :
	      // Unlike types 1, 3 and 16, permission 16384 grants type 4 on any webbase.
	      if (user.checkPermission(16384)) {
	    	  granted = true;
	      }
	      else {
		  granted = ac.accessPermitted(dbConn, rar, type) != 0;
	      }
      break;
	  case 16 :
	    if (this == AgWebbaseMgr.getWebbaseMgr().getWebmaster()
  	        && user.checkPermission(16384)) {
              granted = true;
            }
            else {
              granted = ac.accessPermitted(dbConn, rar, type) != 0;
            }
          break;

        }
	return granted;
      } catch (AmbryInternalException x) {
	// An internal error is logged and counts as access denied, not as an exception for the caller.
	logExceptionMsg(new Date(), x, "checkResourceSecurity", AmbryThread.getCurrentSession());
	return false;
      }
    } finally {
      releaseConnection(dbConn);
    }
  }

  private static void cleanupTableListInfo(MetaData dbschema) {
    dbschema.deleteProperty("TableNameList");
    dbschema.deleteProperty("AgSysTableNameList");
    dbschema.deleteProperty("TableNamePattern");
  }

  /**
   * Removes every cached table or view that no longer appears in schema (name compared ignoring
   * case), and deletes its resource under "Entities".
   */
  private void cleanupTableResources(AgConnection dbConn, MetaData schema) throws SQLException {
    int pid = -1;
    int entitiesSID = -1;
    MetaData m = getDBSchema().getFirstChild();
    while (m != null) {
      MetaData victim = m;
      // Advance before removing victim, so the walk can still reach the next sibling.
      m = m.getNextMetaData();
      String type = victim.getType();
      if ( "TABLE".equalsIgnoreCase(type) || "VIEW".equalsIgnoreCase(type) ) {
	String table = victim.getNameProperty();
	MetaData meta = schema.findChildIgnoreCase(type, "Name", table);
	if (meta == null) {
	  victim.remove();
	  // The parent lookups run once and the SID is reused. If either lookup fails, entitiesSID
	  // stays -1, the table is only dropped from the schema, and the lookup is tried again for the
	  // next removed table.
	  if (entitiesSID == -1) {
	    pid = ResourceHelper.lookupQualifiedResourceSID(dbConn, "SilverStream/Meta");
	    if (pid == -1) {
	      continue;
	    }
	    entitiesSID = ResourceHelper.lookupResourceSID(dbConn, "Entities", pid);
	    if (entitiesSID == -1) {
	      continue;
	    }
	  }
	  ResourceHelper.deleteResource(dbConn, table, entitiesSID);
	}
      }
    }
  }


  /**
   * Shutdown and close failures are ignored, and the fields are cleared either way. Any exception
   * in the try skips the remaining steps in it.
   */
  public synchronized void closeAllConnections() {
    try {
      if (m_ejbContainer != null) {
        m_ejbContainer.shutdown();
      }
      if (m_ejb2Container != null) {
        m_ejb2Container.shutdown();
      }
      m_dbConns.closeAll();
    } catch (Exception x) {
    }
    m_dbConns = null;
    if (isShadowed()) {
      try {
	m_dataConns.closeAll();
      } catch (Exception x) {
      }
    }
    m_dataConns = null;
  }

  public synchronized void closeIdleConnections() {
    closeIdleConnections(m_dbConns);
    if ((m_shadowed) && (m_dataConns != null)) {      
      closeIdleConnections(m_dataConns);
    }
  }

  /**
   * All free connections are taken first and then closed. At most the count read before the loop
   * is taken, and a failure on one connection does not stop the rest.
   */
  private void closeIdleConnections(AgiConnectionSet dbConns) {
    AgConnection[] conns;
    int connsCnt = 0;
    int maxConnsCnt = dbConns.getConnectionCount();
     conns = new AgConnection[maxConnsCnt];
    for (int i = 0; i < maxConnsCnt; i++)  {
      try {
        AgConnection conn;
        conn = dbConns.getFreeConnection();
        if (conn != null) {
           conns[connsCnt++] = conn;
        }
      } catch (Throwable t) {
      }
    }

    for (int i = 0; i < connsCnt; i++)  {
      try {
        dbConns.closeConnection(conns[i]);
      } catch (Throwable t) {
      }
    }
  }

  /**
   * Applies a changed table selection: it finds existing system tables, works out which tables and
   * views are removed, and rebuilds the catalog entry. Own connections are opened here and closed
   * in finally. The webbase lookup, full-text load and holder reinit run only after both are
   * closed.
   */
  public void commitTableListChanges(MetaData dbTablesInfo, MetaData agSysSchema, String dbDesc, Vector tables, Vector views, Vector invalidTables, Vector removedTableNames, Vector removedTableNamePatterns, 
		                              Vector existingTables, int minConns, int maxConns)
   throws SQLException, IOException, DBXFailedInitialization, DBXFailedToConnect
  {
	AmbryWebbase webbase = null;
	AgConnection dbConn = null;
	AgConnection dataConn = null;
	boolean bLoadFullText = false;
	AgInfo[] info = null;

    Vector agtables = new Vector();
    Vector existingAgTables = new Vector();
    boolean isSysTablesExist = false;
	try {

	    dbConn = AgConnectionFactory.create(m_dbEnv, false);
	    if (m_shadowed) {
	      dataConn = AgConnectionFactory.create(m_dataEnv, false);
	    }
	   // Later steps use the adjusted system schema, not the one passed in.
	   agSysSchema = MDUtil.adjustSystemTables(dbConn, agSysSchema);
        if (!isShadowed()) {
	  PvDBMeta.getAgTableNames(dbConn, agtables);
	  if (agtables.size() != 0 && checkAgSysTablesExist(agtables, agSysSchema, existingAgTables)) {
		isSysTablesExist = true;
		agtables.removeAllElements();
	  }
          if (removedTableNames == null) 
                removedTableNames = new Vector();
          Vector removedViews = new Vector();
          checkRemovedTableNames(dbConn,tables,views,removedTableNamePatterns,removedViews,removedTableNames);
          // Removed views are appended to removedTableNames, so creation receives one combined
          // removal list.
          VectorMisc.appendElements(removedViews, removedTableNames);
          info = createStdDBFromExistingAgDB(dbConn, agSysSchema, dbDesc, existingTables, existingAgTables, tables, views, invalidTables, removedTableNames, minConns, maxConns, dbTablesInfo, m_dbSchema);
	  // Full-text tables are reloaded only in the unshadowed case.
	  bLoadFullText = true;
        }
	else {
	  PvDBMeta.getAgTableNames(dbConn, agtables);
	  if (agtables.size() != 0 && checkAgSysTablesExist(agtables, agSysSchema, existingAgTables))
		isSysTablesExist = true;
          if (removedTableNames == null) 
                removedTableNames = new Vector();
          Vector removedViews = new Vector();
          checkRemovedTableNames(dbConn,tables,views,removedTableNamePatterns,removedViews,removedTableNames);
          VectorMisc.appendElements(removedViews, removedTableNames);
          info = createDualDBWithExistingAgTables(dbConn, dataConn, agSysSchema, dbDesc, existingTables, existingAgTables, tables, views, invalidTables, removedTableNames, minConns, maxConns, dbTablesInfo, m_dbSchema);
        }
	if (info != null) {
          createCatalogInfoEntry(info[0], info[1], true);
	}
  	} catch (JDBCDriverNotFound x) {
	  // Driver, environment and internal errors are reported as connection failures; unsupported
	  // databases and instantiation or access errors as initialization failures.
	  throw new DBXFailedToConnect(x, AmbryRsrc.getIC(), AmbryRsrc.WebbaseCreateTablesEx, m_dbEnv.getDBName(), null);
	} catch (DBNotSupportedException x) {
	  throw new DBXFailedInitialization(x, AmbryRsrc.getIC(), AmbryRsrc.WebbaseCreateTablesEx, m_dbEnv.getDBName(), null);
	} catch (InstantiationException x) {
	  throw new DBXFailedInitialization(x, AmbryRsrc.getIC(), AmbryRsrc.WebbaseCreateTablesEx, m_dbEnv.getDBName(), null);
	} catch (IllegalAccessException x) {
	  throw new DBXFailedInitialization(x, AmbryRsrc.getIC(), AmbryRsrc.WebbaseCreateTablesEx, m_dbEnv.getDBName(), null);
	} catch (MalformedDBEnvException x) {
	  throw new DBXFailedToConnect(x, AmbryRsrc.getIC(), AmbryRsrc.WebbaseCreateTablesEx, m_dbEnv.getDBName(), null);
	} catch (AmbryException x) {
	  throw new DBXFailedToConnect(x, AmbryRsrc.getIC(), AmbryRsrc.WebbaseCreateTablesEx, m_dbEnv.getDBName(), null);
	} finally {
          if (dbConn != null) {
            ((AgUserConnection)dbConn).close();
            dbConn = null;
          }
          if (dataConn != null) {
            ((AgUserConnection)dataConn).close();
            dataConn = null;
          }
	  
	}
	// When a data environment exists, the webbase is registered under its database name, not the
	// main one.
	String dbname = m_dataEnv == null ? m_dbEnv.getDBName() : m_dataEnv.getDBName();
	webbase = AgWebbaseMgr.lookup(dbname);	
	if (bLoadFullText) {
	  FullTextIndexer.loadWebbaseTables(webbase, dbname);
	}
	reinitObjectHolders(m_dbSchema.getSchema());
  }

  /**
   * Starts with resource string 14 and puts a newline after each message, including the last.
   */
  private String createBadDBSchemaCheckMessage(Vector msgs) {
    StringBuffer buf = new StringBuffer(AmbryRsrc.getString(AmbryRsrc.WebbaseSchemaOutOfSync));
    Enumeration e = msgs.elements();
    while (e.hasMoreElements()) {
      buf.append((String)e.nextElement());
      buf.append("\n");
    }
    return buf.toString();
  }


  /**
   * Walks only the direct children of the schema. Each index that fails with SQLException is
   * logged and skipped so the rest are still tried. Other exceptions stop the walk.
   */
  private static void createIndexesIfNotExist(AgConnection dbConn, MetaData agSysSchema)
          throws DBNotSupportedException, InstantiationException, IllegalAccessException, MalformedMetaDataException {
    MetaData meta = agSysSchema.getFirstChild();
    while( meta != null ) {
      if( DBMDUtil.isIndexMeta(meta) ) {
        try {
          PvDatabase.createIndex(dbConn, meta);
        }
        catch(SQLException e) {
          AmbryWebbase webmaster = AgWebbaseMgr.getWebbaseMgr().getWebmaster();
          Date logDate = new Date();
          webmaster.logExceptionMsg(logDate, e, "createIndexesIfNotExist");
        }
      }
      meta = meta.getNextMetaData();
    }
  }

  public static void createCatalogInfoEntry(AgInfo info, AgInfo dataInfo, boolean update) throws SQLException, IOException {
    AmbryWebbase webmaster = AgWebbaseMgr.getWebbaseMgr().getWebmaster();
    // With no webmaster there is no catalog connection, so nothing is written and no error is
    // raised.
    if( webmaster == null ) {
      return;
    }

    AgConnection dbConn = webmaster.getConnection();
    try {
      dbConn.startTransaction();
      MetaData dbSchema = info.getDBSchema();
      boolean abort = true;
      try {
        boolean useSybHelpers;
        // The connection decides which helper family writes the catalog rows. The same choice is
        // used for both entries.
        useSybHelpers = dbConn.useSybHelpers();

        if( update ) {
          boolean success;
          if( !useSybHelpers ) {
            success = InfoHelper.updateInfo(dbConn, info);
          }
          else {
            success = SybInfoHelper.updateInfo(dbConn, info);
          }

          if( dataInfo != null ) {
            if( !useSybHelpers ) {
              success = InfoHelper.updateInfo(dbConn, dataInfo);
            }
            else {
              success = SybInfoHelper.updateInfo(dbConn, dataInfo);
            }
          }
        }
        else {
          if( !useSybHelpers ) {
            InfoHelper.insert(dbConn, info);
          }
          else {
            boolean rows = SybInfoHelper.insert(dbConn, info);
          }

          if( dataInfo != null ) {
            if( !useSybHelpers ) {
              boolean rows = InfoHelper.insert(dbConn, dataInfo);
            }
            else {
              boolean rows = SybInfoHelper.insert(dbConn, dataInfo);
            }
          }
        }

        dbConn.commitTransaction();
        abort = false;
      } finally {
        // Puts back the schema read before the helper calls, so info carries it afterwards
        // whatever the helpers did to it, on failure as well as on success.
        info.setDBSchema(dbSchema);
        // abort is cleared only after a commit, so any exception from the helpers rolls the
        // transaction back.
        if( abort ) {
          dbConn.abortTransaction();
        }
      }

    } finally {
      // Releases the connection even if starting the transaction or the rollback throws.
      webmaster.releaseConnection(dbConn);
    }
  }

  /**
   * Builds the environment from fixed property keys. A missing key passes null for that argument.
   */
  private static dbEnv createDBEnv(Hashtable property) throws MalformedDBEnvException {

    String dbKey = (String)property.get("Name");
    String user = (String)property.get("DBUser");
    String passwd = (String)property.get("Passwd");
    String jdbcURL = (String)property.get("JdbcURL");
    String urlAttr = (String)property.get("JdbcURLAttributes");
    String driver =  (String)property.get("DBDriver");
    String jdbcDriver = (String)property.get("JdbcDriver");
    return dbEnv.create(dbKey, user, passwd, jdbcDriver, jdbcURL, driver, urlAttr);
  }

  public static AgInfo[] createDualDB(AgConnection dbConn, AgConnection dataConn, MetaData agSysSchema, String desc, Vector existingTables,
                                      Vector createdAgTables, Vector tables, Vector views, int minConn, int maxConn, final MetaData dbTablesInfo)
          throws java.sql.SQLException, java.io.IOException, DBXFailedInitialization, DBXFailedToConnect {

    Vector createdTables = null;
    boolean success = true;
    MetaData dbschema = null;
    try {
      createdTables = PvDatabase.createTables(dbConn,agSysSchema);
      if( createdTables==null ) {
        // Code 8: table creation returned no list. Code 9 below wraps metadata and driver
        // failures.
        throw new DBXFailedInitialization(null, AmbryRsrc.getIC(), AmbryRsrc.WebbaseCantCreateTables, dbConn.getDBEnv().getDBName(), null);
      }
      // From here on the new tables are recorded in createdAgTables, which belongs to the caller.
      success = false;

      dbschema = PvDBMeta.getDatabaseSchema(dbConn,true);

      MetaData newTablemd = getExistingTablesAndViews(dataConn, tables, views, existingTables);

      // System table metadata is merged first, then the user tables read from the data connection.
      DBTable.mergeMeta(agSysSchema, dbschema);
      DBTable.mergeMeta(newTablemd, dbschema);

      VectorMisc.appendElements(createdTables,createdAgTables);
      // Emptied after the copy, so the names are held only in createdAgTables.
      createdTables.removeAllElements();

      if( dbTablesInfo != null ) {
        mergeTableListInfo(dbschema, dbTablesInfo, null, createdAgTables);
      }

      return createInfoEntry(dbConn, dbConn.getDBEnv(), dataConn.getDBEnv(), desc, dbschema, minConn, maxConn);
    }
    catch(DBNotSupportedException e) {
      throw new DBXFailedInitialization(e, AmbryRsrc.getIC(),
              AmbryRsrc.WebbaseCreateTablesEx, dbConn.getDBEnv().getDBName(), null);
    }
    catch(InstantiationException e) {
      throw new DBXFailedInitialization(e, AmbryRsrc.getIC(),
              AmbryRsrc.WebbaseCreateTablesEx, dbConn.getDBEnv().getDBName(), null);
    }
    catch(IllegalAccessException e) {
      throw new DBXFailedInitialization(e, AmbryRsrc.getIC(),
              AmbryRsrc.WebbaseCreateTablesEx, dbConn.getDBEnv().getDBName(), null);
    }
    catch(MalformedMetaDataException e) {
      throw new DBXFailedInitialization(e, AmbryRsrc.getIC(),
              AmbryRsrc.WebbaseCreateTablesEx, dbConn.getDBEnv().getDBName(), null);
    }
    catch(JDBCDriverNotFound e) {
      throw new DBXFailedInitialization(e, AmbryRsrc.getIC(),
              AmbryRsrc.WebbaseCreateTablesEx, dbConn.getDBEnv().getDBName(), null);
    }
    finally {
      if( success && createdTables!=null ) {
        // Finally block: drops the tables listed in createdTables only while the flag is still
        // set. The flag is cleared as soon as createTables returns a list, and that list is
        // emptied once its names have moved to createdAgTables.
        try {
          PvDatabase.dropTables(dbConn, createdTables, dbschema!=null && !success? dbschema : agSysSchema);
        }
        catch(SQLException ignore) {
        }
      }
    }
  }

  public static AgInfo[] createDualDBWithExistingAgTables(AgConnection dbConn, AgConnection dataConn,
                                                          MetaData agSysSchema, String dbDesc, Vector existingTables,
                                                          Vector agtables, Vector tables, Vector views,
                                                          Vector invalidTables, Vector removedTables,
                                                          int minConn, int maxConn, final MetaData dbTablesInfo,
                                                          AmbryDBSchema ambryDBSchema)
          throws java.sql.SQLException, java.io.IOException, DBXFailedInitialization, DBXFailedToConnect {

    Vector agviews = new Vector();
    Vector existingAgTables = new Vector();
    MetaData dbschema = null;
    try {
      dbschema = getExistingTablesAndViews(dbConn, agtables, agviews, existingAgTables);

      // Incompatible system tables end here with an AmbryException, which the catch below turns
      // into DBXFailedToConnect.
      boolean compatible = checkAgTablesCompatibility(dbConn, existingAgTables, agSysSchema);
      if( !compatible ) {
        throw new AmbryException(null, AmbryRsrc.getIC(),
                AmbryRsrc.WebbaseOldSchema, null, null);
      }

      MetaData newTablemd = getExistingTablesAndViews(dataConn, tables, views, existingTables);

      DBTable.mergeMeta(agSysSchema, dbschema);
      DBTable.mergeMeta(newTablemd, dbschema);
      // Both merges are done before the table list infos are cleaned and merged.
      mergeCachedSchema(dbConn, dbschema, removedTables);

      // clean up table list infos in the merged schema
      cleanupTableListInfo(dbschema);

      if( dbTablesInfo != null ) {
        mergeTableListInfo(dbschema, dbTablesInfo, invalidTables, agtables);
      }

      dbEnv env = dbConn.getDBEnv();
      String ldskey = env.getLogicalDataSourceKey();
      AgiDBPlatform platform = AgDBMSPlatformMgr.getDBPlatformMgr().getPlatform(ldskey);
      if( ambryDBSchema != null ) {
        ambryDBSchema.setSchema(dbschema,platform.getExclusionFilter());
      }

      dbEnv dataEnv = dataConn.getDBEnv();
      // Old catalog entries for both database names are removed before the new pair is inserted.
      // The deletes run outside the insert transaction in createInfoEntry.
      InfoHelper.deleteInfoEntry(dbConn, dataEnv.getDBName());
      InfoHelper.deleteInfoEntry(dbConn, env.getDBName());

      return createInfoEntry(dbConn, env, dataEnv, dbDesc, dbschema, minConn, maxConn);
    }
    catch(JDBCDriverNotFound e) {
      throw new DBXFailedToConnect(e, AmbryRsrc.getIC(),
              AmbryRsrc.WebbaseCreateTablesEx, dbConn.getDBEnv().getDBName(), null);
    }
    catch(AmbryException e) {
      throw new DBXFailedToConnect(e, AmbryRsrc.getIC(),
              AmbryRsrc.WebbaseCreateTablesEx, dbConn.getDBEnv().getDBName(), null);
    }
  }

  /**
   * Each table name may carry an owner prefix that is split off before lookup. The found names are
   * appended to schemavector, which is also returned.
   */
  public static Vector createExistingEntityVector(MetaData md, Vector schemavector, Vector tables ) throws SQLException {
    MetaData md2;
    for ( int i=0; i < tables.size(); i++)
    {
      try
      {
        String tblName = (String)tables.elementAt(i);
        String owner = PvDBMeta.extractTableOwner(tblName);
        tblName = PvDBMeta.extractTableName(tblName);
        md2 = MDUtil.findTableByOwnerAndName( md, tblName, owner);
        String name = md2.getNameProperty();
        schemavector.addElement(name);
      }
      catch(SQLException x)
      {
        // In lenient view mode a lookup failure skips that entry. Otherwise the exception is
        // rethrown.
        if ( !PvDBMeta.isViewLenient())
          throw x;
      }
    }
    return schemavector;
  }

  public static AgInfo[] createInfoEntry(AgConnection dbConn, dbEnv env, dbEnv dataEnv,
                                          String dbdesc, MetaData dbschema, int minConn, int maxConn)
                            throws java.sql.SQLException, java.io.IOException {

    // info[1] stays null when there is no separate data database.
    AgInfo[] info = new AgInfo[2];
    String dataDBName = null;
    boolean createUserDBInfoEntry = false;
    if( dataEnv != null ) {
      dataDBName = dataEnv.getDBName();
      createUserDBInfoEntry = true;
    }

    int supervisorID = ResourceHelper.getRootSID(dbConn);
    // Clamped so the entries always name a supervisor ID of at least 1.
    if( supervisorID < 1 ) {
      supervisorID = 1;
    }

    // Non-positive pool sizes fall back to the class defaults, which are 2 and 2 unless changed
    // elsewhere.
    if( minConn <= 0 ) {
      minConn = g_minDBConnectionCount;
    }
    if( maxConn <= 0 ) {
      maxConn = g_maxDBConnectionCount;
    }

    String major = dbschema.getStringValue("_SchemaVerMajor");
    String minor = dbschema.getStringValue("_SchemaVerMinor");
    // Version string is "major.minor", for example "3" and "1" give "3.1". A missing property is
    // printed as "null".
    String ver = new StringBuffer(String.valueOf(major)).append('.').append(minor).toString();

    UUID uuid = UUID.generate();
    Timestamp now = DBMisc.getTimeStamp(null);

    String desc =  createUserDBInfoEntry ?
            new StringBuffer("Separate Acme System Database for ").append(dataDBName).toString() :
            dbdesc;
    /*
    System table description format :
                                       Separate <product> System Database for <userdb>
                   where user database name is the last token
    */

    info[0] = new AgInfo(env.getDBName(), uuid, desc, dataDBName,
                                     env.getJdbcURL(), env.getJdbcURLAttributes(),
                                     env.getLogicalDataSourceKey(), env.getDBDriver(),
                                     now, now, supervisorID, minConn, maxConn,
                                     ver, -1, dbschema, env.getUser(), env.getPasswd() );

    if( createUserDBInfoEntry ) {

      uuid = UUID.generate();
      // The data database entry has no data database of its own, no version and no schema. It
      // shares the supervisor, timestamps and pool sizes of the system entry.
      info[1] = new AgInfo(dataEnv.getDBName(), uuid, dbdesc, null/*no data database*/,
                                       dataEnv.getJdbcURL(), dataEnv.getJdbcURLAttributes(),
                                       dataEnv.getLogicalDataSourceKey(), dataEnv.getDBDriver(),
                                       now, now, supervisorID, minConn, maxConn,
                                       null, 0,
                                       null, dataEnv.getUser(), dataEnv.getPasswd() );
    }

    dbConn.startTransaction();
    // success stays true until the commit has run. An exception from either insert leaves it set,
    // and the finally block aborts, so the two entries are written together or not at all.
    boolean success = true;
    try {
      boolean useSybHelpers;
      useSybHelpers = dbConn.useSybHelpers();

      if( !useSybHelpers ) {
        InfoHelper.insert(dbConn, info[0]);
      }
      else {
        boolean rows = SybInfoHelper.insert(dbConn, info[0]);
      }

      if( createUserDBInfoEntry ) {
        if( !useSybHelpers ) {
          boolean rows = InfoHelper.insert(dbConn, info[1]);
        }
        else {
          boolean rows = SybInfoHelper.insert(dbConn, info[1]);
        }
      }

      dbConn.commitTransaction();
      success = false;
      return info;
    } finally {
      if( success ) {
        dbConn.abortTransaction();
      }
    }
  }

  public static AgInfo[] createStdDB(AgConnection dbConn, MetaData agSysSchema, String desc,
                                     Vector createdAgTables, int minConn, int maxConn)
          throws java.sql.SQLException, java.io.IOException, DBXFailedInitialization, DBXFailedToConnect {

    Vector createdTables = null;
    boolean success = true;
    MetaData dbschema = null;
    try {
      createdTables = PvDatabase.createTables(dbConn,agSysSchema);
      if( createdTables==null ) {
        throw new DBXFailedInitialization(null, AmbryRsrc.getIC(), AmbryRsrc.WebbaseCantCreateTables,
                                          dbConn.getDBEnv().getDBName(), null);
      }

      success = false;

      VectorMisc.appendElements(createdTables,createdAgTables);
      createdTables.removeAllElements();

      dbEnv env = dbConn.getDBEnv();
      String ldskey = env.getLogicalDataSourceKey();
      AgiDBPlatform platform = AgDBMSPlatformMgr.getDBPlatformMgr().getPlatform(ldskey);

      // Schema is read back only for the tables this call just created.
      dbschema = PvDBMeta.getDatabaseSchema(dbConn, createdAgTables, null);
      DBTable.mergeMeta(agSysSchema, dbschema);

      return createInfoEntry(dbConn, dbConn.getDBEnv(), null, desc,
                                      dbschema.clone(platform.getExclusionFilter()), minConn, maxConn);
    }
    catch(DBNotSupportedException e) {
      throw new DBXFailedInitialization(e, AmbryRsrc.getIC(),
              AmbryRsrc.WebbaseCreateTablesEx, dbConn.getDBEnv().getDBName(), null);
    }
    catch(InstantiationException e) {
      throw new DBXFailedInitialization(e, AmbryRsrc.getIC(),
              AmbryRsrc.WebbaseCreateTablesEx, dbConn.getDBEnv().getDBName(), null);
    }
    catch(IllegalAccessException e) {
      throw new DBXFailedInitialization(e, AmbryRsrc.getIC(),
              AmbryRsrc.WebbaseCreateTablesEx, dbConn.getDBEnv().getDBName(), null);
    }
    catch(MalformedMetaDataException e) {
      throw new DBXFailedInitialization(e, AmbryRsrc.getIC(),
              AmbryRsrc.WebbaseCreateTablesEx, dbConn.getDBEnv().getDBName(), null);
    }
    finally {
      if( success && createdTables!=null ) {
        try {
          PvDatabase.dropTables(dbConn, createdTables, dbschema==null ? agSysSchema : dbschema);
        }
        catch(Exception ignore) {
        }
      }
    }
  }

  public static AgInfo[] createStdDBFromExistingAgDB(AgConnection dbConn, MetaData agSysSchema, String desc,
                                                     Vector existingTables, Vector agtables, Vector tables, Vector views,
                                                     Vector invalidTables, Vector removedTables,
                                                     int minConn, int maxConn, final MetaData dbTablesInfo,
                                                     AmbryDBSchema ambryDBSchema)
          throws java.sql.SQLException, java.io.IOException, DBXFailedInitialization, DBXFailedToConnect, AmbryException {

    try {
      // System tables are taken out of the list first, so they are not read as user tables.
      filterHittenAgSystemTables(agSysSchema, tables);
      MetaData dbschema = getExistingTablesAndViews(dbConn, tables, views, existingTables);

      boolean compatible = checkAgTablesCompatibility(dbConn, agtables, agSysSchema);
      if( !compatible ) {
        throw new AmbryException(null, AmbryRsrc.getIC(),
                AmbryRsrc.WebbaseOldSchema, null, null);
      }

      DBTable.mergeMeta(agSysSchema, dbschema);
      mergeCachedSchema(dbConn, dbschema, removedTables);

      // clean up table list infos in the merged schema
      cleanupTableListInfo(dbschema);

      if( dbTablesInfo != null ) {
        mergeTableListInfo(dbschema, dbTablesInfo, invalidTables, agtables);
      }

      dbEnv env = dbConn.getDBEnv();
      String ldskey = env.getLogicalDataSourceKey();
      AgiDBPlatform platform = AgDBMSPlatformMgr.getDBPlatformMgr().getPlatform(ldskey);

      // With an AmbryDBSchema the filtering is left to it. Otherwise the catalog entry gets a
      // filtered copy.
      if( ambryDBSchema != null ) {
        ambryDBSchema.setSchema(dbschema,platform.getExclusionFilter());
      }
      else {
        dbschema = dbschema.clone(platform.getExclusionFilter());
      }

      InfoHelper.deleteInfoEntry(dbConn, env.getDBName());

      return createInfoEntry(dbConn, env, null, desc, dbschema, minConn, maxConn);
    }
    catch(JDBCDriverNotFound e) {
      // Code 11 here, where the dual database variant uses 9.
      throw new DBXFailedToConnect(e, AmbryRsrc.getIC(),
              AmbryRsrc.WebbaseGetTablesEx, dbConn.getDBEnv().getDBName(), null);
    }
    catch(AmbryException e) {
      throw new DBXFailedToConnect(e, AmbryRsrc.getIC(),
              AmbryRsrc.WebbaseGetTablesEx, dbConn.getDBEnv().getDBName(), null);
    }
  }

    /*
      | static methods
    */
    
    /*
     |
     | The createStdDBWithExistingTables method
     |
    */
    /**
     * read additional meta definitions from the agSysSchema and create the tables and indexes
     * in the DBMS that are specified in the agSysSchema. Only those tables and indexes that are not
     * yet present in the DBMS are added. Existing tables or indexes in the DBMS are not modified.
     * Invalid tables in the existingTables vector are deleted from the vector and from the DBMS.
     * If the requested databases metadata are saved completely or partially in the DBMS then the meta definitions with
     * the same version are read from the DBMS and the additional meta definitions from the agSysSchema
     * merged into this schema.
     *       
     * agSysSchema may contain metadata keywords found in com.syrorio.srv.dbutil.PvFields
     *
     * @param dbConn the connection of the database where the tables and indexes are to be created.
     * @param agSysSchema meta definition of the tables, indexes and meta data to create
     * @param dbDesc description of this database
     * @param existingTables DDL for existing or modified tables and indexes found in the dbms.
     *                       existing tables are analyzed and added to the parameter createdAgTables
     *                       Invalid tables are deleted from the vector existingTables and from the DB.
     *                       Remaining tables are included in new meta defs.
     * @param createdAgTables vector for returning the tables from existingTables that are used for
     *                             creating the new database meta definitions. This contains the full database
     *                             metadata that must be saved in the host db.
     * @param tables DDL for additional tables to be created
     * @param views DDL for additional views to be created
     * @param minConns minimum number of startup connections for this database.
     * @param maxConns maximum number of startup connections for this database.
     * @param dbTablesInfo meta information about existing tables and views; when not null it is
     *                merged with the corresponding entries in the created or existing metadata
     * @return an array of type AgInfo that contains information about the newly created database
     * 
     * @exception java.sql.SQLException
     * @exception java.io.IOException
     * @exception com.syrorio.srv.ambry.DBXFailedInitialization
     * @exception com.syrorio.srv.ambry.DBXFailedToConnect
     */
    static public AgInfo[] createStdDBWithExistingTables
        (AgConnection dbConn,
         MetaData agSysSchema,
         String dbDesc,
         Vector existingTables,
         Vector createdAgTables,
         Vector tables,
         Vector views,
         int minConns,
         int maxConns,
         MetaData dbTablesInfo
         )
        throws SQLException, 
        IOException,
        DBXFailedInitialization,
        DBXFailedToConnect
    {
        // Holds the valid definitions of the tables already in the DBMS, with agSysSchema merged
        // in later.
        MetaData                dbschema = null;  // the expanded meta definitions for the new database;
        Vector                  newTables = null; // the physical names of all the tables created in the 
        // DBMS. May be a subset of the metaDB fields
        boolean                 needsRollback = true;
        
        try {
            /*
              First, read the tables, views, indexes and schemas from the dbms, try to find 
              the meta data for these tables in the metaDB, analyze the tables and keep only the
              valid meta definitions. read these in dbschema. 
            */
            dbschema = getExistingTablesAndViews
                (dbConn,   
                 tables, // collect new table DDL
                 views,  // collect new table DDL
                 existingTables); // collect valid table DDL and delete invalid tables from
                                  // existing tables vector and from DBMS

            /*
             * Add the new tables sent in the tables and view vectors
             * The vector tables contains those tables that were created in the DBMS. The physical names
             * are stored in the vector tables and the logical names are returned in agSysSchema 
             */
            newTables = PvDatabase.createTables(dbConn, // create in DBMS 
                                                agSysSchema); 
            if (newTables == null) {
                throw new DBXFailedInitialization
                    (null, AmbryRsrc.getIC(), AmbryRsrc.WebbaseCantCreateTables,
                     dbConn.getDBEnv().getDBName(), null);
            } 
            
            // From here on the new tables stay in the DBMS even if merging or createInfoEntry
            // fails. Before this point any exception leaves needsRollback true, and the finally
            // block drops whatever createTables returned.
            needsRollback = false;

            /*
             * Add the new tables to the schema read from the metaDB and merge the tabledef uds
             */
            dbEnv env = dbConn.getDBEnv();
            String ldskey = env.getLogicalDataSourceKey();
            // The platform's exclusion filter decides which metadata is left out of the cloned
            // schema that createInfoEntry stores.
            AgiDBPlatform dbp = AgDBMSPlatformMgr.getDBPlatformMgr().getPlatform(ldskey);
            
            DBTable.mergeMeta(agSysSchema, dbschema);
            VectorMisc.appendElements(newTables, createdAgTables);
            // The physical names now belong to the caller through createdAgTables, so the local
            // list is emptied once they are copied.
            newTables.removeAllElements();

            // Merge the table list info meta with the respective tables in the dbschema.
                if (dbTablesInfo != null) {
                    // Runs after the new tables were appended to createdAgTables, so the list info
                    // is merged into both the existing and the newly created tables.
                    mergeTableListInfo(dbschema, dbTablesInfo, 
                                       null, // do not modify agSysSchema
                                       createdAgTables);
                }
            /*
             * insert a new entry for this database into the _webbase and _infosema tables.
             * Call connection and user pooling method in the latter case to create the minimum
             * number of pooled connections to this database. Save metadata from the run time schema
             * blindly into the HOSTSYSTEM database
             */
            return createInfoEntry
                (dbConn, dbConn.getDBEnv(), 
                 null, // no separate data environment
                 dbDesc, 
                 dbschema.clone(dbp.getExclusionFilter()), 
                 minConns, maxConns);
            
        } catch (JDBCDriverNotFound x) {
            // A missing JDBC driver is reported as a connection failure, while the other setup
            // errors below are reported as initialization failures.
            throw new DBXFailedToConnect
                (x, AmbryRsrc.getIC(), AmbryRsrc.WebbaseCreateTablesEx, 
                 dbConn.getDBEnv().getDBName(), null);
        } catch (DBNotSupportedException x) {
            throw new DBXFailedInitialization
                (x, AmbryRsrc.getIC(), 
                 AmbryRsrc.WebbaseCreateTablesEx,
                 dbConn.getDBEnv().getDBName(), null);
        } catch (InstantiationException x) {
            throw new DBXFailedInitialization
                (x, AmbryRsrc.getIC(), AmbryRsrc.WebbaseCreateTablesEx,
                 dbConn.getDBEnv().getDBName(), null);
        } catch (IllegalAccessException x) {
            throw new DBXFailedInitialization
                (x, AmbryRsrc.getIC(), AmbryRsrc.WebbaseCreateTablesEx,
                 dbConn.getDBEnv().getDBName(), null);
        } catch (MalformedMetaDataException x) {
            throw new DBXFailedInitialization
                (x, AmbryRsrc.getIC(), AmbryRsrc.WebbaseCreateTablesEx,
                 dbConn.getDBEnv().getDBName(), null);
        }  finally {
            // Only runs when failure came before createTables returned a non-null list. If
            // newTables is still null, nothing was recorded as created and nothing is dropped.
            if (needsRollback) {
                /*
                 * roll back (i.e. delete) tables just created. 
                 */
                if (newTables != null) {
                    // The drop uses agSysSchema, which holds the logical names of the tables just
                    // created. A failed drop is swallowed so the original exception still reaches
                    // the caller.
                    try {
                        // use default behavior if metaDB has not been saved
                        PvDatabase.dropTables 
                            (dbConn, 
                             newTables,
                             needsRollback ? agSysSchema : dbschema);
                    } catch (SQLException x) {
                    }
                }
                
            }
        }
    }

    /*
      | instance methods
    */


    /*
     |
     | The createTable method
     |
    */
    /**
     * create a table in the database, insert the schema, the AmbryTable structure and the
     * corresponding virtual table in the respective metaDB tables. This method establishes a sub
     * transaction (being a connection), that is used during committing a table definition to the metaDB.
     * The method obtains the table name from the tag ^Name in the schema XML definition. This cannot
     * be <null>!
     *
     * @param tableSchema XML structure (DOM) containing the table definition
     * @param createTable indicates if the table is to be created in the RDBMS or not
     *
     * @exception com.syrorio.srv.ambry.AmbryTableException
     */
    public
        void createTable(MetaData tableSchema, boolean createTable)
        throws AmbryTableException
    {
        AgConnection                    dataConn = null;
        MetaData                        vTableSchema = null;
        String                          tableName = tableSchema.getNameProperty();
        getDBEnv().getDBName();
        
        try {
            dataConn = getDataConn();
            // The DBMS create, the metaDB insert, the change count and the save all happen under
            // this lock. Other threads that lock m_dbSchema therefore never see a table that is
            // half registered.
            synchronized(m_dbSchema) { // should be global lock for db environment

                // create the new table in the dbms
                vTableSchema = AmbryTable.create(dataConn, tableSchema, createTable,
                                                 m_dbSchema.getSchema());
                // add tableSchema to metaDB and to schema
                try {
                    // add table schema
                    m_dbSchema.insert(tableSchema);
                    if (vTableSchema != null) {
                        // add virtual table and a relationship definition
                        m_dbSchema.insert(vTableSchema);
                        m_dbSchema.getSchema().addChild
                            (createVersionBaseRelationship(tableSchema)); 
                    }
                    updateTableListInfo
                        (m_dbSchema,
                         tableSchema, vTableSchema, 
                         true); // insert new table schema to metaDB
                    // The count is raised before saving, so the save sees the new change.
                    m_dbSchemaChangeCount++;
                    // A shadowed webbase is saved without the data connection. Otherwise the save
                    // runs on dataConn and commits that transaction.
                    if (isShadowed()) {
                        saveWebbaseSchema();
                    } else {
                        saveWebbaseSchema
                            (dataConn); // contains commit if not a shadow db
                    }
                    // add a new table holder for the new table and associated vtable
                    addObjectHolder(tableName);
                    if (vTableSchema != null) {
                        addObjectHolder(vTableSchema.getNameProperty());
                    }
                    m_stats.inc(AgoWebbaseStats.TABLE_CREATE);
                } catch (SQLException x) {
                    // Failures while registering the table in the metaDB use message 16. Failures
                    // from getting the connection or creating the table in the DBMS use message
                    // 17.
                    throw new AmbryTableException
                        (x, AmbryRsrc.getIC(), AmbryRsrc.WebbaseCreateTableEx,
                         tableName, null);
                } catch (Exception x) {
                    throw new AmbryTableException
                        (x, AmbryRsrc.getIC(), AmbryRsrc.WebbaseCreateTableEx,
                         tableName, null);
                }
            }
        } catch (SQLException x) {
            throw new AmbryTableException
                (x, AmbryRsrc.getIC(), 
                 AmbryRsrc.WebbaseCreateTableConnect,
                 tableName, null);
        } finally {
            // Runs on every path, including when getDataConn threw and dataConn is still null.
            if (dataConn != null) {
                releaseDataConn(dataConn);
            }
        }
    }
    
    /*
      | helper methods
    */
    /*
     | convert date to Timestamp format.
     | must change this to use date format with month/day/year, not year/month/day
    */
    static final Timestamp createTimeStamp(Date aDate) {
        // A null date means the current time.
        if (aDate == null) {
            aDate = new Date(); // current date
        }
        // The deprecated Date getters and this Timestamp constructor both use years counted from
        // 1900 and zero-based months, so the values pass straight through. Milliseconds are
        // dropped: 12:30:45.678 becomes 12:30:45.0.
        return new Timestamp
            (aDate.getYear(),
             aDate.getMonth(),
             aDate.getDate(),
             aDate.getHours(),
             aDate.getMinutes(),
             aDate.getSeconds(),
             0);
    }
    

    /*
     | create the relationship metadata between a base table and its version table.
     | both tables share the primary key columns of the base table bTableSchema.
     | the version table is named by the ^VersionedName process instruction of
     | the base table.
    */
    
    static final MetaData createVersionBaseRelationship
        (MetaData bTableSchema)
    {
        MetaData relMeta = new MetaData();
        relMeta.setType("RELATIONSHIP");
        
        MetaData bPrimaryKey = bTableSchema.findChild
            ("PRIMARYKEY", null, null);
        // _Columns may hold one column name or an array of names. A single name is wrapped, so the
        // relationship always carries an array, or null when the value is neither form.
        Object bKeyCols = bPrimaryKey.getObjectValue("_Columns");
        String[] keyColumns = null;
        if (bKeyCols instanceof String) {
            keyColumns = new String[1];
            keyColumns[0] = (String)bKeyCols;
        } else if (bKeyCols instanceof String[]) {
            keyColumns = (String[]) bKeyCols;
        }

        // The relationship takes the base table's name, so there is one version relationship per
        // base table.
        relMeta.setProperty("Name", bTableSchema.getNameProperty());
        relMeta.setProperty("_Table", bTableSchema.getNameProperty());
        String vName = bTableSchema.getStringValue
            ("^VersionedName", 
             null);
        
        // Without a ^VersionedName entry on the base table, the referenced table is null.
        relMeta.setProperty("_RefTable", vName);
        relMeta.setProperty("_Columns", keyColumns);
        // The same array is used on both sides because the version table reuses the base table's
        // primary key columns.
        relMeta.setProperty("_RefCols", keyColumns);

        relMeta.setProperty("AccessRights",
                            new Integer(3));
        return relMeta;
        
    }

	public static AmbryWebbase createWebbase(dbEnv env, dbEnv dataEnv,
			MetaData agSysSchema, String dbDesc,
			MetaData inputDbTablesInfo, Vector existingTables,
			Vector createdAgTables, Vector invalidTables,
			Vector patternsNotResolved, int minConns, int maxConns)
			throws SQLException, IOException, DBXFailedInitialization,
			DBXFailedToConnect {

		AmbryWebbase webbase = null;
		AgConnection dbConn = null;
		AgConnection dataConn = null;
		boolean bLoadFullText = false;
		AgInfo[] info = null;
		Vector agtables = new Vector();
		Vector existingAgTables = new Vector();
		Vector tables = new Vector();
		Vector views = new Vector();
		boolean isSysTablesExist = false;
		MetaData dbTablesInfo = null;
		try {
			try {
				if (getSQLDebug() > 0) {
					System.out.println("com.syrorio.srv.ambry.AmbryWebbase: connecting using JDBC driver='"
							+ env.getJdbcDriver() + "', user='"
							+ env.getUser() + "', url='"
							+ env.getQualifiedJdbcURL() + "'");
				}

				dbConn = AgConnectionFactory.create(env, false);
				// The system schema is adjusted against the live connection before it is compared
				// with the AG tables found.
				agSysSchema = MDUtil.adjustSystemTables(dbConn, agSysSchema);
				if (dataEnv == null) {
					PvDBMeta.getAgTableNames(dbConn, agtables);

					if (getSQLDebug() > 0) {
						showVector("Found the following agTables in database "
								+ env.getDBName(), agtables);
					}

					if (agtables.size() != 0) {
						if (checkAgSysTablesExist(agtables, agSysSchema,
								existingAgTables)) {
							isSysTablesExist = true;
							// Once the system tables are confirmed, the AG table list is cleared
							// in single mode only; the dual branch keeps it.
							agtables.removeAllElements();
						}
					}

					// Caller-supplied table info wins; otherwise the schema is read from the
					// database only when AG system tables exist, and null is passed on when they
					// do not.
					if (inputDbTablesInfo != null)
						dbTablesInfo = inputDbTablesInfo;
					else 
						if (isSysTablesExist) { 
								dbTablesInfo = InfoHelper.getSchema(dbConn, 
											dbConn.getDBEnv().getDBName());
						}

					if ((getSQLDebug() > 0) && (dbTablesInfo != null)) {
						System.out.println("com.syrorio.srv.ambry.AmbryWebbase:  "
								+ "dump the metadata for schema "
								+ dbConn.getDBEnv().getDBName());
						dbTablesInfo.DEBUGDump();
					}

	    			PvDBMeta.getTableAndViewNames(dbConn, dbTablesInfo,  tables, 
								views, invalidTables, 
								patternsNotResolved);

					if (getSQLDebug() > 0) {
						showVector("Found the following Tables in the database",
								tables);
						showVector("Found the following Views in the database",
								views);
						if (invalidTables.size() > 0) {
							showVector("the following tables/views are invalid", 
								invalidTables);
						}
			
						if (patternsNotResolved.size() > 0) {
							showVector("the following patterns were not resolved", 
							patternsNotResolved);
						}
					}

					// In single mode any invalid table or view ends creation with a null result;
					// the outer finally still closes the connections.
					if (invalidTables.size() > 0) {
						if (getSQLDebug() > 0) {
							System.out.println("com.syrorio.srv.ambry.AmbryWebbase:  "
								+ "CreateWebbase is failing because we found invalid tables");
						}
						return null;	
					}

					// A standard webbase is built only when the database has no tables, no views
					// and no AG system tables.
					if ((tables.size() + views.size() == 0) && (!isSysTablesExist)) {
						if (getSQLDebug() > 0) {
							System.out.println("com.syrorio.srv.ambry.AmbryWebbase:  "
								+ "We found zero tables/views in this database, create standard webbase.");
						}

						info = createStdDB(dbConn, agSysSchema, dbDesc,
								createdAgTables, minConns,
								maxConns);
					} else
						if (isSysTablesExist) {
							if (getSQLDebug() > 0) {
								System.out.println("com.syrorio.srv.ambry.AmbryWebbase:  "
								+ "We found SilverStream AG system tables, create standard webbase from existing AG table info.");
							}

							info = createStdDBFromExistingAgDB(dbConn,
									agSysSchema, dbDesc, existingTables, existingAgTables,
									tables, views, invalidTables, null, minConns, maxConns, 
									dbTablesInfo, null);
							createIndexesIfNotExist(dbConn, agSysSchema);
							// Full-text loading is set only on this path; the dual path with
							// existing AG tables leaves it false.
							bLoadFullText = true;
						} else {
							if (getSQLDebug() > 0) {
								System.out.println("com.syrorio.srv.ambry.AmbryWebbase:  "
								+ "We found user tables without SilverStream AG system tables, create standard webbase from existing user table list.");
							}

							info = createStdDBWithExistingTables(dbConn,
									agSysSchema, dbDesc, existingTables, 
									createdAgTables, tables, views, minConns, maxConns, dbTablesInfo);
						}

				} else {
                    // the AG tables are read from the main db
                    dataConn = AgConnectionFactory.create(dataEnv, false);
					// In dual mode the AG table names and the schema are read from the main
					// database, while the user tables and views are listed from the data
					// connection further down.
					PvDBMeta.getAgTableNames(dbConn, agtables);

					if (getSQLDebug() > 0) {
						showVector("Found the following agTables in database "
								+ dataEnv.getDBName(), agtables);
					}

					if (agtables.size() != 0) {
						if (checkAgSysTablesExist(agtables, agSysSchema,
								existingAgTables)) {
							isSysTablesExist = true;
						}
					}

					if (inputDbTablesInfo != null)
						dbTablesInfo = inputDbTablesInfo;
					else 
						if (isSysTablesExist) { 
								dbTablesInfo = InfoHelper.getSchema(dbConn, 
											dbConn.getDBEnv().getDBName());
						}

					if ((getSQLDebug() > 0) && (dbTablesInfo != null)) {
						System.out.println("com.syrorio.srv.ambry.AmbryWebbase:  "
								+ "dump the metadata for schema "
								+ dbConn.getDBEnv().getDBName());
						dbTablesInfo.DEBUGDump();
					}

	    			// Table and view names come from the data database, but the schema passed with
	    			// them was read from the main one.
	    			PvDBMeta.getTableAndViewNames(dataConn, dbTablesInfo,  tables, 
								views, invalidTables, 
								patternsNotResolved);

					if (getSQLDebug() > 0) {
						showVector("Found the following Tables in the database",
								tables);
						showVector("Found the following Views in the database",
								views);
						if (invalidTables.size() > 0) {
							showVector("the following tables/views are invalid", 
								invalidTables);
						}
			
						if (patternsNotResolved.size() > 0) {
							showVector("the following patterns were not resolved", 
							patternsNotResolved);
						}
					}

					if (!isSysTablesExist) {
						//pure dual
						if (getSQLDebug() > 0) {
							System.out.println("com.syrorio.srv.ambry.AmbryWebbase:  "
								+ "We found user tables but no SilverStream AG system tables, "
								+ "create standard webbase from existing user table list.");
						}

						info = createDualDB(dbConn, dataConn,
								agSysSchema, dbDesc, existingTables, 
								createdAgTables, tables, views, minConns, maxConns, dbTablesInfo);
					} else {	
						//db existed, time to move the data
						if (getSQLDebug() > 0) {
							System.out.println("com.syrorio.srv.ambry.AmbryWebbase:  "
							+ "We found SilverStream AG system tables, create standard webbase"
									+ " from existing AG table info and move existing AG table data"
									+ " from USER AG tables to DUAL AG tables.");
						}

							info = createDualDBWithExistingAgTables(dbConn, dataConn,
									agSysSchema, dbDesc, existingTables, existingAgTables, 
									tables, views, invalidTables, null,
									minConns, maxConns, dbTablesInfo, null);
						createIndexesIfNotExist(dbConn, agSysSchema);
					}
				}

				// Every branch above assigns info, and its first two entries are passed on, so
				// each create method must return an array of at least two elements.
				createCatalogInfoEntry(info[0], info[1], false);

			} catch (UnsatisfiedLinkError ule) {
				// Each handler wraps the cause with code 9 and closes both connections in its
				// finally, so the connections are released while the exception propagates.
				try {
					throw new DBXFailedToConnect(ule, AmbryRsrc.getIC(),
							AmbryRsrc.WebbaseCreateTablesEx, env.getDBName(), null);
				} finally {
					if (dbConn != null) {
						((AgUserConnection) dbConn).close();
						dbConn = null;
					}
					if (dataConn != null) {
						((AgUserConnection) dataConn).close();
						dataConn = null;
					}
				}
			} catch (JDBCDriverNotFound x) {
				try {
					throw new DBXFailedToConnect(x, AmbryRsrc.getIC(),
							AmbryRsrc.WebbaseCreateTablesEx, env.getDBName(), null);
				} finally {
					if (dbConn != null) {
						((AgUserConnection) dbConn).close();
						dbConn = null;
					}
					if (dataConn != null) {
						((AgUserConnection) dataConn).close();
						dataConn = null;
					}
				}
			} catch (DBNotSupportedException x) {
				try {
					throw new DBXFailedInitialization(x, AmbryRsrc.getIC(),
							AmbryRsrc.WebbaseCreateTablesEx, env.getDBName(), null);
				} finally {
					if (dbConn != null) {
						((AgUserConnection) dbConn).close();
						dbConn = null;
					}
					if (dataConn != null) {
						((AgUserConnection) dataConn).close();
						dataConn = null;
					}
				}
			} catch (InstantiationException x) {
				try {
					throw new DBXFailedInitialization(x, AmbryRsrc.getIC(),
							AmbryRsrc.WebbaseCreateTablesEx, env.getDBName(), null);
				} finally {
					if (dbConn != null) {
						((AgUserConnection) dbConn).close();
						dbConn = null;
					}
					if (dataConn != null) {
						((AgUserConnection) dataConn).close();
						dataConn = null;
					}
				}
			} catch (IllegalAccessException x) {
				try {
					throw new DBXFailedInitialization(x, AmbryRsrc.getIC(),
							AmbryRsrc.WebbaseCreateTablesEx, env.getDBName(), null);

				} finally {
					if (dbConn != null) {
						((AgUserConnection) dbConn).close();
						dbConn = null;
					}
					if (dataConn != null) {
						((AgUserConnection) dataConn).close();
						dataConn = null;
					}
				}
			} catch (MalformedDBEnvException x) {
				try {
					throw new DBXFailedToConnect(x, AmbryRsrc.getIC(),
							AmbryRsrc.WebbaseCreateTablesEx, env.getDBName(), null);
				} finally {
					if (dbConn != null) {
						((AgUserConnection) dbConn).close();
						dbConn = null;
					}
					if (dataConn != null) {
						((AgUserConnection) dataConn).close();
						dataConn = null;
					}
				}
			} catch (MalformedMetaDataException x) {
				try {
					throw new DBXFailedToConnect(x, AmbryRsrc.getIC(),
							AmbryRsrc.WebbaseCreateTablesEx, env.getDBName(), null);
				} finally {
					if (dbConn != null) {
						((AgUserConnection) dbConn).close();
						dbConn = null;
					}
					if (dataConn != null) {
						((AgUserConnection) dataConn).close();
						dataConn = null;
					}
				}
			} catch (AmbryException x) {
				try {
					throw new DBXFailedToConnect(x, AmbryRsrc.getIC(),
							AmbryRsrc.WebbaseCreateTablesEx, env.getDBName(), null);
				} finally {
					if (dbConn != null) {
						((AgUserConnection) dbConn).close();
						dbConn = null;
					}
					if (dataConn != null) {
						((AgUserConnection) dataConn).close();
						dataConn = null;
					}
				}
			}
			// Connections are closed and nulled before the lookup, so the outer finally does not
			// close them a second time.
			if (dbConn != null) {
				((AgUserConnection) dbConn).close();
				dbConn = null;
			}
			if (dataConn != null) {
				((AgUserConnection) dataConn).close();
				dataConn = null;
			}

            // The webbase is registered under the data database's name in dual mode and under the
            // main one otherwise.
            String dbname = (dataEnv == null? env.getDBName(): dataEnv.getDBName());

			// The returned webbase is not built here; it is looked up by name from the manager.
			webbase = AgWebbaseMgr.lookup(dbname);

			// full text indices are loaded only for webbases built from existing AG tables
			if (bLoadFullText) {
				FullTextIndexer.loadWebbaseTables(webbase,dbname);
			}

			if (getSQLDebug() > 0) {
				System.out.println("com.syrorio.srv.ambry.AmbryWebbase:  "
						+ "successfully added webbase for: "
                        + dbname);
			}
			return webbase;
		} finally {
            if (dbConn != null) {
                ((AgUserConnection) dbConn).close();
                dbConn = null;
            }
			if (dataConn != null) {
				((AgUserConnection) dataConn).close();
				dataConn = null;
			}
		}
	}

	/**
	 * Inserts into the cached schema and, if asked, saves it; on a SQLException the node is
	 * removed again before rethrowing.
	 */
	public synchronized void dbSchemaInsert(MetaData meta, boolean save)
			throws SQLException, IOException {
		m_dbSchema.insert(meta, true);
		m_dbSchemaChangeCount++;
		if (save) {
			try {
				saveWebbaseSchema();
			} catch (SQLException x) {
				meta.remove();
				throw x;
			}
		}
	}

	/**
	 * Merges into an existing entry of the same type and name, or inserts a copy when none exists,
	 * locking both this object and the schema.
	 */
	public synchronized void dbSchemaMerge(MetaData meta, boolean save)
			throws SQLException, IOException {
		MetaData origMeta = null;
		boolean insert = false;
		synchronized (m_dbSchema) {
			MetaData curMeta = m_dbSchema.getMeta(meta.getType(), meta
					.getNameProperty());
			// A copy of the current entry is kept only when saving, so a failed save can put it
			// back.
			if (save && (curMeta != null))
				origMeta = curMeta.clone(null);
			if (curMeta != null)
				MDUtil.mergeMeta(meta, curMeta);
			else {
				insert = true;
				// A filtered clone is inserted, not the caller's object.
				curMeta = meta.clone(MDUtil.g_excludeStatePropFilter);
				m_dbSchema.insert(curMeta, true);
			}
			m_dbSchemaChangeCount++;
			if (save) {
				try {
					saveWebbaseSchema();
				} catch (SQLException x) {
					curMeta.remove();
					if (!insert)
						m_dbSchema.insert(origMeta, true);
					throw x;
				}
			}
		}
	}

	/**
	 * Returns null when no table has that name; a save happens only when something was removed.
	 */
	public synchronized MetaData dbSchemaRemove(String name, boolean save)
			throws SQLException, IOException {
		MetaData dbTable = null;
		synchronized (m_dbSchema) {
			try {
				dbTable = m_dbSchema.removeTable(name);
				m_dbSchemaChangeCount++;
				if (save && (dbTable != null))
					saveWebbaseSchema();
			} catch (SQLException x) {
				// On a failed save the removed table is put back before rethrowing.
				m_dbSchema.insert(dbTable);
				throw x;
			}
		}
		return dbTable;
	}

	public synchronized void decTriggerStatistic(int statisticIndex) {
		m_triggerStats.dec(statisticIndex);
	}

	/**
	 * Contents and the resource are deleted in one transaction; if the resource delete returns
	 * false the transaction is aborted, so the content deletion is undone and false is returned.
	 */
	public boolean deleteResource(int resrcSID) throws SQLException {
		boolean doAbort = false;
		boolean status = false;
		AgConnection dbHandle;
		AgConnection dbConn = this.getConnection();
		dbHandle = dbConn;
		try {
			dbHandle.startTransaction();
			// Set only after the transaction starts, so an abort is never issued for a transaction
			// that was never begun.
			doAbort = true;
			ContentHelper.deleteContents(dbHandle, resrcSID);
			if (ResourceHelper.deleteResource(dbHandle, resrcSID)) {
				dbHandle.commitTransaction();
				doAbort = false;
				status = true;
				// The delete statistic counts committed deletions only.
				m_stats.inc(AgoWebbaseStats.RES_DELETE);
			}

		} finally {
			if (doAbort) {
				dbHandle.abortTransaction();
			}
			releaseConnection(dbConn);
		}
		return status;
	}

	/**
	 * A null id throws NullPointerException from the unboxing.
	 */
	public final boolean deleteResource(Integer resrcSID) throws SQLException {
		return deleteResource(resrcSID.intValue());
	}

	/**
	 * No explicit transaction here; the whole delete is left to the helper.
	 */
	public boolean deleteResource(String resrcName, int parentSID)
			throws SQLException {
		AgConnection dbConn = this.getConnection();
		try {
			boolean ret = ResourceHelper.deleteResource(dbConn, resrcName, parentSID);
			if (ret)
				m_stats.inc(AgoWebbaseStats.RES_DELETE);
			return ret;
		} finally {
			releaseConnection(dbConn);
		}
	}

	public final boolean deleteResource(String resrcName, Integer parentSID)
			throws SQLException {
		return deleteResource(resrcName, parentSID.intValue());
	}

	/**
	 * Every lookup or connection failure is reported as DBXFailedToConnect with code 13.
	 */
	public static void deleteWebbase(dbEnv env, Vector tables,
			MetaData schema) throws SQLException, DBXFailedToConnect {
		AmbryWebbase wbase;
		AgConnection dbConn = null;
		try {
			wbase = AgWebbaseMgr.lookup(env.getDBName());
			dbConn = AgConnectionFactory.create(env, false);
		} catch (JDBCDriverNotFound x) {
			throw new DBXFailedToConnect(x, AmbryRsrc.getIC(),
					AmbryRsrc.WebbaseDelEx, env.getDBName(), null);
		} catch (MalformedDBEnvException x) {
			throw new DBXFailedToConnect(x, AmbryRsrc.getIC(),
					AmbryRsrc.WebbaseDelEx, env.getDBName(), null);
		} catch (InstantiationException x) {
			throw new DBXFailedToConnect(x, AmbryRsrc.getIC(),
					AmbryRsrc.WebbaseDelEx, env.getDBName(), null);
		} catch (IllegalAccessException x) {
			throw new DBXFailedToConnect(x, AmbryRsrc.getIC(),
					AmbryRsrc.WebbaseDelEx, env.getDBName(), null);
		} catch (DBNotSupportedException x) {
			throw new DBXFailedToConnect(x, AmbryRsrc.getIC(),
					AmbryRsrc.WebbaseDelEx, env.getDBName(), null);
		} catch (DBXFailedInitialization x) {
			throw new DBXFailedToConnect(x, AmbryRsrc.getIC(),
					AmbryRsrc.WebbaseDelEx, env.getDBName(), null);
		}

		try {
			// Full-text indices are removed before the tables are dropped; the connection is
			// closed whether or not either step succeeds.
			FullTextIndexer.removeWebbaseTables(wbase,env.getDBName());
			PvDatabase.dropTables(dbConn, tables, schema);
		} finally {
			((AgUserConnection) dbConn).close();
			dbConn = null;
		}
		
	}
	/**
	 * Either property may be missing; a null array is skipped without output.
	 */
	public void displayTableListInfo(MetaData cachedSchema)
	{
		String[] tableNamePatterns;
		String[] tableList;

		tableNamePatterns = cachedSchema.getStringArrayValue("TableNamePattern");
		tableList = cachedSchema.getStringArrayValue("TableNameList");

		if (tableNamePatterns != null) 
		{
			dp("table name patterns are: ");		
			for (int i = 0; i < tableNamePatterns.length; i++) {
				dp(tableNamePatterns[i]);
			}
		}

		if (tableList != null) 
		{
			dp("table names in table list are: ");		
			for (int i = 0; i < tableList.length; i++) {
				dp(tableList[i]);
			}
		}
	}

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
					AmbryRsrc.WebbaseDropTableSchema,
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
				throw new AmbryTableException(x, AmbryRsrc.getIC(), AmbryRsrc.WebbaseDropTableEx, tableName, null);
			}
			catch (SQLException x) {
				throw new AmbryTableException(x, AmbryRsrc.getIC(), AmbryRsrc.WebbaseDropTableEx, tableName, null);
			}
			catch (IOException x) {
				throw new AmbryTableException(x, AmbryRsrc.getIC(), AmbryRsrc.WebbaseDropTableEx, tableName, null);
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
			throw new AmbryTableException(x, AmbryRsrc.getIC(), AmbryRsrc.WebbaseDropTableConnect, tableName, null);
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
	 *	 a metadata object with one child per resource, holding its "Name",
	 *	 its "Content-Type" and its "AccessRights" for the session's user.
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
			   entryMeta.setProperty("Content-Type", rh.getContentType());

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
			throw new SQLException(AmbryRsrc.getIC().buildMessage(AmbryRsrc.WebbaseErrorConnecting, m_dbname, dbX.toString()));
		} catch (InterruptedException eX) {
			throw new SQLException(AmbryRsrc.getIC().buildMessage(AmbryRsrc.WebbaseErrorConnecting, m_dbname, eX.toString()));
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
			if (dbConn != null) {
				if (webbase == null)
					releaseConnection(dbConn);
				else
					webbase.releaseConnection(dbConn);
			}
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
			return ResourceHelper.getResource(dbConn, parentSID, resrcName, os);
		}
		finally {
			releaseConnection(dbConn);
		}
    }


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
			throw new RuntimeException(AmbryRsrc.getIC().buildMessage(AmbryRsrc.WebbaseGetUninitializedRoot, m_dbname, null));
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
							permissions.setValue("None", true);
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
					permissions.setValue("None", true);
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
		return sb.toString();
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
					dbConn = null;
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
				throw new DBXFailedInitialization(AmbryRsrc.getIC().buildMessage(AmbryRsrc.NoLogicalPlatformSourceFound, s, null));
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
		try {
			ContentHelper ch = ContentHelper.init(dbConn, objectID, size, data);
			return ch.insertContents(dbConn);
		} finally {
			releaseConnection(dbConn);
		}
	}

	public boolean insertContents(int objectID, java.io.InputStream data) throws SQLException, IOException {
		AgConnection dbConn = getConnection();
		try {
			ContentHelper ch = ContentHelper.init(dbConn, objectID, data);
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

    /**
     * A null Integer throws NullPointerException on unboxing, before any database work.
     */
    public final boolean insertContents(Integer resrcSID, InputStream in) throws SQLException, IOException {
        return insertContents(resrcSID.intValue(), in);
    }

    // add a new resource to the DB.
    public int insertResource(String resrcName, int parentSID, UUID uuid, InputStream attrInput)
            throws SQLException, IOException, DBNotSupportedException, InstantiationException, IllegalAccessException,
            MalformedMetaDataException {
        // get table meta data
        int retval;

        MetaData metaTable = m_dbSchema.getTable("AgResources");

        // get database connection
        AgConnection dbConn = getConnection();
        try {
            int sid = ResourceHelper.insertResource(dbConn, resrcName, parentSID, uuid, attrInput, metaTable);
            retval = sid;
            // Counted only when the insert returned without throwing.
            m_stats.inc(AgoWebbaseStats.RES_CREATE);
        } finally {
            releaseConnection(dbConn);
        }
        // return the new SID
        return retval;
    }

    // add a new resource to the DB.
    public final int insertResource(String resrcName, Integer parentSID, UUID uuid, InputStream attrInput)
            throws SQLException, IOException, DBNotSupportedException, InstantiationException, IllegalAccessException,
            MalformedMetaDataException {
        return insertResource(resrcName, parentSID.intValue(), uuid, attrInput);
    }

    // effects: returns true if this webbase is shadowed, i.e. has separate system
    // and user dbs
    public final boolean isShadowed() {
        return m_shadowed;
    }

    // requires:
    // effects: formats an error message and calls the other logerror method
    public void logErrorMsg(Date time, AgoRsrcMgr rc, int index, String param1, String param2) {
        final String msg = rc.buildMessage(index, param1, param2);
        logErrorMsg(time, msg, null);
    }

    // requires:
    // effects: delegates log request
    public void logErrorMsg(Date time, String msg) {
        logErrorMsg(time, msg, null);
    }

    // requires:
    // effects: records a message into the AgErrorLog system table.
    // The session may be null.
    public void logErrorMsg(Date time, String msg, AgiSession sess) {
        // Only the webmaster instance writes. Every other webbase forwards the call, so all error
        // rows land in the webmaster's AgErrorLog, and the this != amb check ends the forwarding
        // at the webmaster.
        final AmbryWebbase amb = AgWebbaseMgr.getWebbaseMgr().getWebmaster();
        if (this != amb) {
            // delegate to Webmaster for dbName
            amb.logErrorMsg(time, msg, sess);
            return;
        }

        AgConnection dbConn = null;
        try {
            dbConn = getConnection();

            // A null session writes null user and host. Any exception here, including from the
            // session cast, is swallowed below so logging never fails the caller.
            ErrorLogHelper.insert(dbConn, createTimeStamp(time), (sess == null ? null : ((AgiAdmSession)sess).getUserName()), (sess == null ? null : ((AgiAdmSession)sess).getHost()), msg, getTableMeta("AgErrorLog")); //$NON-NLS-1$

        } catch (Exception ex) {
            // logging failures are ignored
        } finally {
            // dbConn is still null when getConnection threw, and then there is nothing to release.
            if (dbConn != null) {
                releaseConnection(dbConn);
            }
        }
    }

    // requires:
    // effects: creates a formatted message from the ex argument and string arg,
    // and delegates to the second logexception method
    public void logExceptionMsg(Date time, Throwable ex, AgoRsrcMgr rc, int index, String param1, String param2) {
        final String msg = rc.buildMessage(index, param1, param2);
        logExceptionMsg(time, ex, msg);
    }

    // requires:
    // effects: delegates to the session-aware logexception method without a session
    public void logExceptionMsg(Date time, Throwable ex, String msg) {
        logExceptionMsg(time, ex, msg, null);
    }

    public void logExceptionMsg(Date time, Throwable ex, String msg, AgiSession sess) {
        // The message comes first and the stack trace follows. A null exception logs only the
        // message.
        ByteBufferOutputStream bbo = new ByteBufferOutputStream();
        PrintStream ps = new PrintStream(bbo);
        ps.println(msg);
        if (ex != null) {
            ex.printStackTrace(ps);
        }

        logErrorMsg(time, bbo.toString(), sess);
    }

    // requires:
    // effects: delegates request to the webmaster, which records the message into AgLog
    public boolean logMsg(Timestamp timeStamp, String msg) {
        final AmbryWebbase amb = AgWebbaseMgr.getWebbaseMgr().getWebmaster();
        if (this != amb) {
            return amb.logMsg(timeStamp, msg);
        }

        boolean retCode = false;
        AgConnection dbConn = null;
        try {
            dbConn = getConnection();

            retCode = LogHelper.insert(dbConn, timeStamp, msg, getTableMeta("AgLog")); //$NON-NLS-1$
        } catch (Exception ex) {
            // logging failures are ignored
        } finally {
            if (dbConn != null) {
                releaseConnection(dbConn);
            }
        }
        return retCode;
    }

    // effects: log a formatted message.
    public boolean logMsg(Timestamp timeStamp, String user, int timezone, String host, String ipAddr, String request,
            String url, String version, int httpStatus, int bytes, String msg) {

        // This overload does not forward to the webmaster. It writes to this webbase's own AgLog.
        boolean retCode = false;
        AgConnection dbConn = null;
        try {
            dbConn = getConnection();
            retCode = LogHelper.insert(dbConn, timeStamp, user, timezone, host, ipAddr, request, url, version,
                    httpStatus, bytes, msg, getTableMeta("AgLog")); //$NON-NLS-1$
        } catch (Exception ex) {
            // logging failures are ignored
        } finally {
            if (dbConn != null) {
                releaseConnection(dbConn);
            }
        }
        return retCode;
    }

    // requires:
    // effects: formats a trace message and calls the other logTraceMsg method
    public void logTraceMsg(AgoRsrcMgr rc, int index, String param1, String param2) {
        final String msg = rc.buildMessage(index, param1, param2);
        logTraceMsg(msg);
    }

    // requires:
    // effects: delegates trace request
    public void logTraceMsg(String msg) {
        final AmbryWebbase amb = AgWebbaseMgr.getWebbaseMgr().getWebmaster();
        if (this != amb) {
            amb.logTraceMsg(msg);
            return;
        }

        AgConnection dbConn = null;
        try {
            dbConn = getConnection();
            TraceLogHelper.insert(dbConn, msg, getTableMeta("AgTraceLog")); //$NON-NLS-1$
        } catch (Exception ex) {
            // logging failures are ignored
        } finally {
            if (dbConn != null) {
                releaseConnection(dbConn);
            }
        }
        return;
    }

    // requires:
    // effects: searches for a Resource which matches the resrcName provided
    // and returns its SID.
    public int lookupResourceSID(String resrcName) throws SQLException {
        int retval = 0;

        AgConnection dbConn = getConnection();
        try {
            retval = ResourceHelper.lookupResourceSID(dbConn, resrcName);
        } finally {
            releaseConnection(dbConn);
        }
        return retval;
    }

    // requires: nothing.
    // effects: looks for a Resource matching the input name under the input parent
    // and returns its SID.
    public int lookupResourceSID(String resrcName, int parentSID) throws SQLException {
        int retval = 0;
        AgConnection dbConn = getConnection();
        try {
            retval = ResourceHelper.lookupResourceSID(dbConn, resrcName, parentSID);
        } finally {
            releaseConnection(dbConn);
        }
        return retval;
    }

    public final int lookupResourceSID(String resrcName, Integer parentSID) throws SQLException {
        return lookupResourceSID(resrcName, parentSID.intValue());
    }

    private static void mergeCachedSchema(AgConnection dbConn, MetaData schema, Vector removedTables)
            throws SQLException, IOException {
        // retrieve the cached dbSchema data
        MetaData cachedSchema = null;

        String type = null;
        String table = null;

        cachedSchema = InfoHelper.getSchema(dbConn, dbConn.getDBEnv().getDBName());

        if (cachedSchema == null) {
            return;
        }

        // create a hash table of the remmoved tables
        Hashtable removedHash = null;
        if (removedTables != null && removedTables.size() > 0) {
            removedHash = new Hashtable(removedTables.size());
            Enumeration removedEnum = removedTables.elements();
            String removedTableName = null;
            while (removedEnum.hasMoreElements()) {
                removedTableName = (String)removedEnum.nextElement();
                // Key and value are the same name, so Hashtable.contains, which searches values,
                // works here as a name lookup.
                removedHash.put(removedTableName, removedTableName);
            }
        }

        // now iterate the cachedSchema finding each of its children and matching
        // them up with those obtained from the database. If no match is found,
        // we need to detach the cached one and remove the corresponding Resouce entry

        MetaData m = cachedSchema.getFirstChild();
        // The next sibling is read before the victim is detached, so removing the current node
        // never cuts the walk short.
        while (m != null) {
            MetaData victim = m;
            m = m.getNextMetaData();
            type = victim.getType();
            table = victim.getNameProperty();
            // A cached TABLE or VIEW entry is dropped when the live schema has no child of the
            // same type and name (case-insensitive), or when its name was passed in removedTables;
            // its entry under SilverStream/Meta/Entities is deleted with it. Other entry types are
            // kept, but for a cached INDEX that the live schema holds: syncDBMeta would append it
            // beside that one.
            if (("TABLE".equalsIgnoreCase(type) || "VIEW".equalsIgnoreCase(type)) && //$NON-NLS-1 //$NON-NLS-2
                    (schema.findChildIgnoreCase(type, "Name", table) == null || //$NON-NLS-1
                            removedHash != null && removedHash.contains(table))) {
                victim.remove();
                removeResourceEntry(dbConn, table);
            } else if (DBMDUtil.isIndexMeta(victim) && schema.findChildIgnoreCase(type, "Name", table) != null) {
                victim.remove();
            }
        }
        // Runs after the stale entries are removed, so the sync only sees tables and views that
        // still exist.
        MDUtil.syncDBMeta(cachedSchema, schema);
    }

    private static void mergeTableListInfo(MetaData dbschema, MetaData dbTablesInfo, Vector invalidTables,
            Vector agTables) {
        // If either schema is null, nothing is merged.
        if ((dbschema == null) || (dbTablesInfo == null)) {
            return;
        }
        String[] namePatterns = dbTablesInfo.getStringArrayValue("TableNamePattern"); //$NON-NLS-1$
        if (namePatterns != null) {
            dbschema.setProperty("TableNamePattern", namePatterns); //$NON-NLS-1$
        }
        String[] tableList = dbTablesInfo.getStringArrayValue("TableNameList"); //$NON-NLS-1$
        if (tableList != null) {
            // create a hash table from the Resources which exist but could not be populated

            if (invalidTables != null && invalidTables.size() > 0) {
                String invalidTable = null;
                Hashtable tempTable = new Hashtable(invalidTables.size());
                Enumeration tabEnum = invalidTables.elements();
                while (tabEnum.hasMoreElements()) {
                    invalidTable = (String)tabEnum.nextElement();
                    // Key and value are the same name so that contains() below, which searches
                    // values, matches by table name.
                    tempTable.put(invalidTable, invalidTable);
                }

                // build the new table list containing only those tables which are valid
                int i;
                int j = 0;
                String tableName;
                for (i = 0; i < tableList.length; i++) {
                    if (tempTable.contains(tableList[i]) == false) {
                        j++;
                    }
                }
                String[] newTableList = new String[j];
                j = 0;
                for (i = 0; i < tableList.length; i++) {
                    tableName = tableList[i];
                    if (tempTable.contains(tableName) == false) {
                        newTableList[j++] = tableName;
                    }
                }
                dbschema.setProperty("TableNameList", newTableList); //$NON-NLS-1$

            } else {
                dbschema.setProperty("TableNameList", tableList); //$NON-NLS-1$
            }
        }
        // System tables are stored only when at least one of the two properties was copied.
        if ((namePatterns != null) || (tableList != null)) {
            storeAgSysTables(dbschema, agTables);
        }
    }

    public synchronized void pingDBConnections() {
        ((AgDataSource)m_dbConns).pingConnections();
        // The data pool is pinged only for a shadowed webbase whose data pool exists.
        if (m_shadowed && ((AgDataSource)m_dataConns) != null)
            ((AgDataSource)m_dataConns).pingConnections();
    }

    public void refreshSchema() throws SQLException, IOException {
        synchronized (m_dbSchema) {
            // Holding the m_dbSchema lock keeps saveWebbaseSchema, which takes the same lock, from
            // writing a half-replaced schema.
            AgConnection dbConn = getConnection();
            try {
                MetaData freshSchema = InfoHelper.getSchema(dbConn, m_sysDBName);
                dbEnv env = dbConn.getDBEnv();
                String ldskey = env.getLogicalDataSourceKey();
                AgiDBPlatform platform = AgDBMSPlatformMgr.getDBPlatformMgr().getPlatform(ldskey);
                // The exclusion filter comes from the platform registered under this connection's
                // logical data source key. Object holders are rebuilt from the filtered schema, so
                // the holder map matches what setSchema kept.
                m_dbSchema.setSchema(freshSchema, platform.getExclusionFilter());
                reinitObjectHolders(m_dbSchema.getSchema());
            } finally {
                releaseConnection(dbConn);
            }
        }
    }

    private void reinitObjectHolders(MetaData schema) {
        ObjectHolder list = null;
        String tableName = null;
        String dbName = getDBName();
        // cache the origianl hashtable so we can skip additional lookups
        synchronized (m_listeners) {
            // A new table is built and then swapped in, so holders for tables and views no longer
            // in the schema are dropped. Holders for those still present are reused as the same
            // objects.
            Hashtable oldListeners = m_listeners;
            Hashtable newListeners = new Hashtable();
            // reset the hashtable with new listener objects for each table/view in the new dbschema. If
            // a table or view is removed from the schema, no object holder will be created for it and it
            // will effectively be removed from the hashtable
            for (MetaData m = schema.getFirstChild(); m != null; m = m.getNextMetaData()) {
                if ("TABLE".equals(m.getType()) || "VIEW".equals(m.getType())) {
                    tableName = (String)m.getProperty("Name");
                    list = null;
                    if (oldListeners != null) {
                        list = (ObjectHolder)oldListeners.get(tableName);
                    }
                    // Keys are always stored in lower case. The exact-case lookup above still
                    // finds holders stored under the old name form.
                    tableName = tableName.toLowerCase();
                    if (oldListeners != null && list == null) {
                        list = (ObjectHolder)oldListeners.get(tableName);
                    }
                    if (list == null) {
                        if ("VIEW".equals(m.getType()))
                            list = new ObjectHolder("View " + tableName + " in " + "Database " + dbName);
                        else
                            list = new ObjectHolder("Table " + tableName + " in " + "Database " + dbName);
                    }
                    newListeners.put(tableName, list);
                }
            }
            m_listeners = newListeners;
        }
    }

    public void releaseConnection(AgConnection conn) {

        // ignore request if connection is in a failed state to
        // avoid putting it back in the pool
        if (conn.cannotRelease())
            return;

        // log if in debug driver manager mode
        if (Debug.isDriverManagerLogOn())
            DriverManager.println("** release sys excl " + conn + " [" + conn.getConnection()); //$NON-NLS-1$//$NON-NLS-2$

        // release to connection pool
        m_dbConns.releaseConnection(conn);
    }

    /**
     * The release path must match how the connection was obtained: shared per session when the db
     * supports shared connections, otherwise straight to the pool.
     */
    public final void releaseConnectionForSession(AgConnection connection, Object session) {

        // ignore request if connection is in a failed state to
        // avoid putting it back in the pool
        if (connection.cannotRelease())
            return;

        // if db supports shared connections, release shared
        // session connection
        if (m_db_supports_shared_connections) {
            releaseSessionConnection(connection, m_dbSessConns, m_dbConns, session);
        }
        // otherwise release to connection pool
        else {
            m_dbConns.releaseConnection(connection);
        }
    }

    public void releaseDataConn(AgConnection conn) {

        // ignore request if connection is in a failed state to
        // avoid putting it back in the pool
        if (conn.cannotRelease())
            return;

        // log if in debug driver manager mode
        if (Debug.isDriverManagerLogOn())
            DriverManager.println("** release usr excl " + conn + " [" + conn.getConnection()); //$NON-NLS-1$//$NON-NLS-2$

        // release to connection pool
        m_dataConns.releaseConnection(conn);
    }

    public final void releaseDataConnForSession(AgConnection connection, Object session) {

        // ignore request if connection is in a failed state to
        // avoid putting it back in the pool
        if (connection.cannotRelease())
            return;

        // if user db supports shared connections, then
        // release shared session connection
        if (m_user_db_supports_shared_connections)
            releaseSessionConnection(connection, m_dataSessConns, m_dataConns, session);

        // otherwise release to connection pool
        else
            m_dataConns.releaseConnection(connection);
    }

    /**
     * The map lookup and refcount change happen under the sessionConns lock, but the return to the
     * pool happens after the lock is released.
     */
    public void releaseSessionConnection(AgConnection conn, Hashtable sessionConns, AgiConnectionSet connSet,
            Object session) {

        // ignore request if connection is in a failed state to
        // avoid putting it back in the pool
        if (conn.cannotRelease())
            return;

        // log if in debug driver manager mode
        if (Debug.isDriverManagerLogOn())
            DriverManager.println("** release shared " + conn + " [" + conn.getConnection()); //$NON-NLS-1$//$NON-NLS-2$

        // after common error checking, release shared connection
        synchronized (sessionConns) {

            // get the shared connection
            final AmbrySharedConnection shConn = (AmbrySharedConnection)sessionConns.get(session);

            // if there is no current shared entry, or if it is not pointing
            // to the connection being released it is an error
            if (shConn == null || shConn.connection != conn) {
                throw new RuntimeException(
                        AmbryRsrc.getIC().buildMessage(AmbryRsrc.WebbaseFreeUnusedConn, conn.toString(),
                                session.toString()));
            }

            // if connection is still shared then don't release to
            // connection pool
            if (--shConn.refCount > 0) {
                return;
            }

            // otherwise remove its entry in the hashtable of sessions
            // with shared connections
            sessionConns.remove(session);
        }

        // finally release the connection to the connection pool
        connSet.releaseConnection(conn);
    }

    public void removeInfoEntry(String name) throws SQLException, IOException {
        AgConnection dbConn = null;
        try {
            dbConn = getConnection();
            // first cleanup any FullText Search Tables if necessary
            try {
                // Full-text cleanup that fails to initialize or connect is ignored, so the info
                // entry is still deleted.
                AmbryWebbase wbase = AgWebbaseMgr.lookup(name);
                FullTextIndexer.removeWebbaseTables(wbase, name);
            } catch (DBXFailedInitialization ex) {
            } catch (DBXFailedToConnect ex) {
            }
            InfoHelper.deleteInfoEntry(dbConn, name);
        } finally {
            if (dbConn != null) {
                releaseConnection(dbConn);
            }
        }
    }

    private void removeObjectHolder(String tableName) {
        tableName = tableName.toLowerCase();
        // drop the holder registered for this table
        m_listeners.remove(tableName);
    }

    private static void removeResourceEntry(AgConnection dbConn, String table) throws SQLException, IOException {
        // get the /SilverStream/Meta/Entities resource sid
        int entitiesSID = -1;
        int pid = -1;

        if (entitiesSID == -1) {
            // get the parent (SilverStream/Meta) id and then the Entities id
            pid = ResourceHelper.lookupQualifiedResourceSID(dbConn, "SilverStream/Meta"); //$NON-NLS-1$
            if (pid == -1) {
                return;
            }
            entitiesSID = ResourceHelper.lookupResourceSID(dbConn, "Entities", pid); //$NON-NLS-1$
            if (entitiesSID == -1) {
                return;
            }
        }
        ResourceHelper.deleteResource(dbConn, table, entitiesSID);
    }

    public boolean removeSecurityRights(int resrcSID, ResourceAccessRights rar)
            throws SQLException, IOException, AgoException, DBNotSupportedException, InstantiationException,
            IllegalAccessException, MalformedMetaDataException {
        // All five security indices (0 to 4) are deleted in one transaction, stopping at the first
        // false. The transaction commits only if every step returned true and no exception
        // occurred. Exceptions are logged and turned into a false return instead of being thrown.
        AgConnection dbConn = getConnection();
        boolean bOK = true;
        try {
            dbConn.startTransaction();
            getTableMeta("AgAccessRights");
            int i = 0;
            for (; i < 5 && bOK; i++) {
                bOK = ResourceHelper.deleteResourceSecurity(dbConn, resrcSID, rar, i);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            bOK = false;
            logExceptionMsg(new Date(), e, "removeSecurityRights");
        } catch (Exception e) {
            e.printStackTrace();
            bOK = false;
            logExceptionMsg(new Date(), e, "removeSecurityRights");
        } finally {
            if (dbConn != null) {
                if (bOK)
                    dbConn.commitTransaction();
                else
                    dbConn.abortTransaction();
                releaseConnection(dbConn);
            }
        }
        return bOK;
    }

    public boolean renameResource(int resrcID, int parentID, String newResrcName) throws SQLException, AgoException {
        boolean doAbort = false;
        boolean status = false;
        AgConnection dbConn = getConnection();
        try {
            dbConn.startTransaction();
            // doAbort is set only after the transaction has started, so a failed start is not
            // aborted, and it is cleared once the commit succeeds. Exceptions propagate to the
            // caller. A normal return is always true.
            doAbort = true;
            ResourceHelper.renameResource(dbConn, resrcID, parentID, newResrcName);
            dbConn.commitTransaction();
            doAbort = false;
            status = true;
        } finally {
            if (doAbort) {
                dbConn.abortTransaction();
            }
            releaseConnection(dbConn);
        }
        return status;
    }

    // requires:
    // modifies:
    // effects: resumes the given global transaction, if any
    // returns: nothing
    // throws: nothing; failures are printed.
    private void resumeCurrentTransaction(Transaction trans) {
        // Failures to resume are printed and never thrown. A null transaction is a no-op.
        try {
            if (trans != null) {
                TransactionManager mgr = AgTransactionManager.getTransactionManager();
                mgr.resume(trans);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public int retrieveRootSID() throws SQLException {
        AgConnection dbConn = getConnection();
        try {
            // The root SID is also cached in m_defaultObject as a side effect.
            m_defaultObject = ResourceHelper.getRootSID(dbConn);
        } finally {
            releaseConnection(dbConn);
        }
        return m_defaultObject;
    }

    public boolean saveWebbaseSchema() throws SQLException, IOException {
        AgConnection dbConn = getConnection();
        try {
            return saveWebbaseSchema(dbConn);
        } finally {
            releaseConnection(dbConn);
        }
    }

    public boolean saveWebbaseSchema(AgConnection dbConn) throws SQLException, IOException {
        synchronized (m_dbSchema) {
            if (dbConn.useSybHelpers()) {
                return InfoHelper.updateSchema(dbConn, getSysDBName(), getDBSchema());
            } else {
                return InfoHelper.updateSchema(dbConn, getSysDBName(), getDBSchema());
            }
        }
    }

    private void setConnDebug(int debugLevel) {
        if (m_dbConns != null) {
            m_dbConns.setDebug(g_SQLDebug > 1 || g_DBConnDebug > 0);
        }
        // When both fields point to the same pool, it is configured only once. Debug is on when
        // SQL debug is above 1 or connection debug is above 0.
        if (m_dataConns != null && m_dataConns != m_dbConns) {
            m_dataConns.setDebug(g_SQLDebug > 1 || g_DBConnDebug > 0);
        }
    }

    public static void setConnectionConfigs(int MinConns, int MaxConns, PropertiesHelper propsHelper) {
        // Pool sizes change only when MinConns is positive. Otherwise the current values, 2 and 2
        // by default, are kept. The properties helper is always replaced.
        if (MaxConns < MinConns && MinConns > 0) {
            g_minDBConnectionCount = MinConns;
            g_maxDBConnectionCount = MinConns;
        } else if (MinConns > 0) {
            g_minDBConnectionCount = MinConns;
            g_maxDBConnectionCount = MaxConns;
        }
        g_propsHelper = propsHelper;
    }

    /**
     * The static level is set first, then each webbase the manager knows by db name reapplies its
     * pool debug flags.
     */
    public static void setDBConnDebug(int debugLevel) {
        g_DBConnDebug = debugLevel;
        AgWebbaseMgr wbMgr = AgWebbaseMgr.getWebbaseMgr();
        Enumeration dbns = wbMgr.getDBNames();
        while (dbns.hasMoreElements()) {
            String dbn = (String)dbns.nextElement();
            AmbryWebbase wb = wbMgr.getWebbase(dbn);
            wb.setConnDebug(debugLevel);
        }
    }

    public void setEJB2Container(AgiEJB2Container ejb2Container) {
        m_ejb2Container = ejb2Container;
    }

    public void setEJBContainer(AgiEJBContainer ejbContainer) {
        m_ejbContainer = ejbContainer;
    }

    public static final void setResultMaxRows(int maxRows) {
        g_resultMaxRows = maxRows;
    }

    public static final void setResultTM(AgTimerManager tm) {
        g_resultTM = tm;
    }

    public static final void setResultTimeout(int timeout) {
        g_resultTimeout = timeout;
    }

  public void setRootResource(Object ro) {
    m_rootResource = ro;
  }
  public static void setSQLDebug(int sqldbug) {
    g_SQLDebug = sqldbug;
  }

  /**
   * Applies each "Expression" child of metaIn to the resource's stored access rights inside one
   * transaction. Only access types whose mask bit is set in iAllowed are touched. On success the
   * resulting rights are copied into newRAR. Returns false, and rolls back, when a write fails or
   * anything throws.
   */
  public boolean setSecurityMeta(int resrcSID, MetaData metaIn, ResourceAccessRights newRAR, int iAllowed) 
    throws SQLException {

    ResourceHelper rh = null;
    ResourceAccessRights rar = null;
    AgConnection dbConn = getConnection();
    MetaData metaTable = getTableMeta("AgAccessRights");
    boolean bOK = true;
    
    try {
      dbConn.startTransaction();

      rh = ResourceHelper.getResource(dbConn, resrcSID);
      if (rh != null) {
        rar = rh.getResourceAccessRights();
      }
    
      AmbryAccessChecker ac = new AmbryAccessChecker(this, this.getUser());
      
      // With no stored rights yet, every allowed expression is collected first and inserted with a
      // single call. The "None" flag is not consulted on this path.
      if (rar == null) {
        // first time security is set for this resource
        rar = new ResourceAccessRights();
        for (MetaData m =  metaIn.getTypedMetaData("Expression",false); m != null; m = m.getNextMetaData()) {
          int iType = SecurityHelper.translateAccessType(m.getStringValue("Name"));
          int iTypeBM = SecurityHelper.translateIndexToMask(iType);
          String expression = m.getStringValue("Expression");
          if ((iTypeBM & iAllowed) != 0) { 
            // new
            byte[] exprBytes = null;
            // Expression data is only carried for the type whose mask is 8, and only when
            // dependencies are listed. Each int is narrowed to a byte, so values outside -128..127
            // wrap; for example, 200 becomes -56.
            if (iTypeBM == 8 && m.getStringArrayValue("ExpressionDependencies") != null) {
              int[] exprInts = m.getIntArrayValue("ExpressionData");
              exprBytes = new byte[exprInts.length];
              for (int i=0; i < exprInts.length; i++) {
                exprBytes[i] = (byte) exprInts[i];
              }
            }
            rar.setExpression(expression, exprBytes, ac, iType);
          }
        }
        bOK = ResourceHelper.insertResourceSecurity(dbConn,resrcSID,rar,metaTable);
      }
      else { 
          // updating old
          for (MetaData m =  metaIn.getTypedMetaData("Expression",false); m != null && bOK; m = m.getNextMetaData()) {
            int iType = SecurityHelper.translateAccessType(m.getStringValue("Name"));
            int iTypeBM = SecurityHelper.translateIndexToMask(iType);
            String expression = m.getStringValue("Expression");
            // A "None" flag of true deletes this type's stored expression instead of setting it.
            // The loop condition tests bOK, so the first failed write ends the loop.
            boolean bDelete = m.getBooleanValue("None",false);
            if ((iTypeBM & iAllowed) != 0) { 
              if (!bDelete) {
                byte[] exprBytes = null;
                if (iTypeBM == 8 && m.getStringArrayValue("ExpressionDependencies") != null) {
                  int[] exprInts = m.getIntArrayValue("ExpressionData");
                  exprBytes = new byte[exprInts.length];
                  for (int i=0; i < exprInts.length; i++) {
                    exprBytes[i] = (byte) exprInts[i];
                  }
                }
                rar.setExpression(expression, exprBytes, ac, iType);
                // An access ID above zero means a row already exists for this type, so it is
                // updated. Otherwise a row is inserted for this type only.
                if (rar.getAccessID(iType) > 0) {
                  bOK = ResourceHelper.updateResourceSecurity(dbConn, resrcSID, rar, iType);
                }
                else {
                  bOK = ResourceHelper.insertResourceSecurity(dbConn, resrcSID, rar, metaTable, iType);
                }
              }
              else {
                // delete
                rar.setExpression(expression,null,ac, iType);
                bOK  = ResourceHelper.deleteResourceSecurity(dbConn, resrcSID, rar, iType);
              }
            } 
          } 
        }
      
      // newRAR is filled only when every write succeeded, so it never holds rights that were
      // rolled back.
      if (bOK) {
        rar.copy(newRAR);
      }
    }
    
    catch (SQLException e) {
      bOK = false;
      e.printStackTrace();
      logExceptionMsg(new Date(),e,"setSecurityMeta");
    }
    catch (Exception e) {
      bOK = false;
      e.printStackTrace();
      logExceptionMsg(new Date(),e,"setSecurityMeta");
    }
    finally {
      // Commit versus abort depends on bOK alone, so a helper that returns false without throwing
      // also rolls back. Exceptions are logged, not rethrown, so the caller only ever sees false.
      if (dbConn != null) {
        if (bOK) {
          dbConn.commitTransaction();
        }
        else {
          dbConn.abortTransaction();
        }
        releaseConnection(dbConn);
      }
    }
    return bOK;
  }


  /**
   * Replaces the stored rights for every access type allowed by iAllowed with those in mRAR, in
   * one transaction. newRAR is filled only on success.
   */
  public boolean setSecurityRAR(int resrcSID, ResourceAccessRights mRAR, ResourceAccessRights newRAR, int iAllowed) 
    throws SQLException {

    ResourceHelper rh = null;
    ResourceAccessRights rar = null;
    AgConnection dbConn = getConnection();
    MetaData metaTable = getTableMeta("AgAccessRights");
    boolean bOK = true;
    
    try {
      dbConn.startTransaction();

      rh = ResourceHelper.getResource(dbConn, resrcSID);
      if (rh != null) {
        rar = rh.getResourceAccessRights();
      }
        
      if (rar != null) {
        // security already exists for this resource
        for (int i = 0,j; i < 5 && bOK; i++) {
          int iTypeBM = SecurityHelper.translateIndexToMask(i);
          if ((iTypeBM & iAllowed) != 0) {     
            // delete prior security
            j = rar.getAccessID(i);
            if (j > 0) {
              bOK  = ResourceAccessRights.deleteResourceSecurity(dbConn,rar.getAccessID(i));
            }
          }
        }
      }
      else {
        // first ever mods for this resource
        rar = new ResourceAccessRights();
      }
      if (bOK) {        
        // mRAR is applied only after all prior rows are gone, so the insert below does not meet
        // the old ones.
        mRAR.copy(rar);     
        bOK = ResourceHelper.insertResourceSecurity(dbConn,resrcSID,rar,metaTable);
        if (bOK) {
          rar.copy(newRAR);     
        }
      }
    }
    
    catch (SQLException e) {
      bOK = false;
      e.printStackTrace();
      logExceptionMsg(new Date(),e,"setSecurityMeta");
    }
    catch (Exception e) {
      bOK = false;
      e.printStackTrace();
      logExceptionMsg(new Date(),e,"setSecurityMeta");
    }
    finally {
      if (dbConn != null) {
        if (bOK) {
          dbConn.commitTransaction();
        }
        else {
          dbConn.abortTransaction();
        }
        releaseConnection(dbConn);
      }
    }
    return bOK;
  }


  /**
   * Inserts rar without reading or deleting existing rows. bOK starts false, so any exception
   * aborts the transaction.
   */
  public boolean setSecurityRights(int resrcSID, ResourceAccessRights rar) 
    throws SQLException, IOException, AgoException, DBNotSupportedException,
           InstantiationException, IllegalAccessException, MalformedMetaDataException {
    AgConnection dbConn = getConnection();
    MetaData permissions=null;
    boolean bOK = false;
    
    try {
      dbConn.startTransaction();
      MetaData metaTable = getTableMeta("AgAccessRights");
      bOK = ResourceHelper.insertResourceSecurity(dbConn,resrcSID,rar,metaTable);
    }
    catch (SQLException e) {
      logExceptionMsg(new Date(),e,"setSecurityRights");
    }
    catch (Exception e) {
      logExceptionMsg(new Date(),e,"setSecurityRights");
    }
    finally {
      if (dbConn != null) {
        if (bOK) {
          dbConn.commitTransaction();
        }
        else {
          dbConn.abortTransaction();
        }
        releaseConnection(dbConn);
      }
    }
    return bOK;
  }

  public boolean setTableSecurityMeta(int resrcSID, MetaData metaIn, ResourceAccessRights newRAR, int iAllowed)
    throws SQLException {
    boolean bRet = setSecurityMeta(resrcSID, metaIn, newRAR, iAllowed);
    if (bRet) {
      // The change count is raised only after a successful write and under the m_dbSchema lock,
      // the same lock the schema sync uses when it raises it.
      synchronized (m_dbSchema) {
        m_dbSchemaChangeCount++;
      }
    }
    return bRet;
  }

  public boolean setTableSecurityRAR(int resrcSID, ResourceAccessRights mRAR, ResourceAccessRights newRAR,
                                     int iAllowed) throws SQLException {
    boolean bRet = setSecurityRAR(resrcSID, mRAR, newRAR, iAllowed);
    if (bRet) {
      synchronized (m_dbSchema) {
        m_dbSchemaChangeCount++;
      }
    }
    return bRet;
  }

  private static void showVector(String title, Vector value) {
    if (getSQLDebug() > 0 && value != null) {
      System.out.println(new StringBuffer("com.syrorio.srv.ambry.AmbryWebbase:").append(title).toString());
      for (int looper = 0; looper < value.size(); looper++) {
        Object v = value.get(looper);
        System.out.println(v.toString());
      }
    }
  }

  /**
   * Order matters. The webbase is removed from the manager first so it is no longer handed out,
   * and then its connections are closed. The embedded Cloudscape shutdown needs m_dbEnv, so it
   * runs before the fields are cleared. Stats are marked unavailable before their references are
   * dropped.
   */
  public synchronized void shutdown() {
    AgWebbaseMgr.getWebbaseMgr().removeWebbase(m_dbname);

    // reset the stored database properties through the webmaster connection
    AmbryWebbase webmaster = AgWebbaseMgr.getWebbaseMgr().getWebmaster();
    AgConnection dbConn = null;
    try {
      dbConn = webmaster.getConnection();
      if (dbConn != null) {
        String dbName = getDBName();
        String sdbName = getSysDBName();
        // When the data and system names match, ignoring case, only the one name is passed to the
        // reset.
        if (dbName.equalsIgnoreCase(sdbName)) {
          sdbName = null;
        }
        PropertiesHelper.resetDBProperties(dbConn, dbName, sdbName);
      }
    } catch (SQLException | IOException e) {
    } finally {
      if (dbConn != null) {
        webmaster.releaseConnection(dbConn);
      }
    }

    closeAllConnections();
    String ldsKey = m_dbEnv.getLogicalDataSourceKey();
    if (ldsKey.equals("CloudscapeEmbeddedDriver")) {
      CloudscapeHelper.shutdown(m_dbEnv);
    }
    ObjectHolder.removeDatabaseFromAllHolders(m_dbname);
    m_dbEnv = null;
    m_dbConns = null;
    m_dbSessConns = null;
    m_dataEnv = null;
    m_dataConns = null;
    m_dataSessConns = null;
    m_uuid = null;
    m_rar = null;
    m_dbSchema = null;
    m_rootResource = null;
    m_dbPlatform = null;
    m_dbVersion = null;
    m_info = null;
    m_dataInfo = null;
    m_stats.markOwnerObjectUnavailable();
    m_stats = null;
    m_triggerStats.markOwnerObjectUnavailable();
    m_triggerStats = null;
  }

  /**
   * Copies the Vector into a String[] in the same order and stores it as "AgSysTableNameList". Any
   * element that is not a String throws ClassCastException.
   */
  private static void storeAgSysTables(MetaData schema, Vector agTables) {
    String[] agTabList = new String[agTables.size()];
    Enumeration agTabEnum = agTables.elements();
    int i = 0;
    while (agTabEnum.hasMoreElements()) {
      agTabList[i++] = (String) agTabEnum.nextElement();
    }
    schema.setProperty("AgSysTableNameList", agTabList);
  }

  /**
   * Returns the current transaction after suspending it, or null when none is active. The caller
   * owns resuming it. Failures are printed and not thrown.
   */
  private Transaction suspendCurrentTransaction() {
    Transaction ret = null;
    try {
      TransactionManager mgr = AgTransactionManager.getTransactionManager();
      ret = mgr.getTransaction();
      if (ret != null) {
        mgr.suspend();
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return ret;
  }

  /**
   * Reads the schema from both databases when shadowed, otherwise from the one. Object holders are
   * then rebuilt from the freshly stored schema.
   */
  public MetaData syncDBSchema() throws SQLException, IOException {
    MetaData ret = isShadowed() ? syncDualDBSchema() : syncStdDBSchema();
    reinitObjectHolders(m_dbSchema.getSchema());
    return ret;
  }

  private MetaData syncDualDBSchema() throws SQLException, IOException {
    MetaData newSchema = null;
    MetaData dataSchema = null;
    AgConnection sysConn = null;
    AgConnection dataConn = null;
    // The whole sync holds the m_dbSchema lock, so the new schema and the change count are
    // replaced together. This happens under the same lock that the table security setters use.
    synchronized (m_dbSchema) {
      try {
        MetaData cachedSchema = getDBSchema();
        sysConn = getConnection();
        newSchema = PvDBMeta.getDatabaseSchema(sysConn, true);
        dataConn = getDataConn();
        try {
          dataSchema = PvDBMeta.getDatabaseSchema(dataConn, cachedSchema, null, true);
        } finally {
          if (dataConn != null) {
            // The data connection is released as soon as its schema has been read. It is then
            // nulled so it is never released twice.
            releaseDataConn(dataConn);
            dataConn = null;
          }
        }
        // merge the data database tables into the system schema
        MDUtil.appendChildren(dataSchema, newSchema);
        cleanupTableResources(sysConn, newSchema);
        MDUtil.syncDBMeta(cachedSchema, newSchema);
        dbEnv env = sysConn.getDBEnv();
        String ldskey = env.getLogicalDataSourceKey();
        AgiDBPlatform platform = AgDBMSPlatformMgr.getDBPlatformMgr().getPlatform(ldskey);
        // The exclusion filter comes from the platform registered for this connection's logical
        // data source key.
        m_dbSchema.setSchema(newSchema, platform.getExclusionFilter());
        m_dbSchemaChangeCount++;
        saveWebbaseSchema(sysConn);
      } finally {
        if (sysConn != null) {
          releaseConnection(sysConn);
        }
      }
    }
    return newSchema;
  }

  private MetaData syncStdDBSchema() throws SQLException, IOException {
    MetaData newSchema = null;
    MetaData cachedSchema = null;
    AgConnection dbConn = null;
    synchronized (m_dbSchema) {
      try {
        dbConn = getConnection();
        cachedSchema = getDBSchema();
        newSchema = PvDBMeta.getDatabaseSchema(dbConn, cachedSchema, null, false);
        cleanupTableResources(dbConn, newSchema);
        MDUtil.syncDBMeta(getDBSchema(), newSchema);
        dbEnv env = dbConn.getDBEnv();
        String ldskey = env.getLogicalDataSourceKey();
        AgiDBPlatform platform = AgDBMSPlatformMgr.getDBPlatformMgr().getPlatform(ldskey);
        m_dbSchema.setSchema(newSchema, platform.getExclusionFilter());
        m_dbSchemaChangeCount++;
        saveWebbaseSchema(dbConn);
      } finally {
        if (dbConn != null) {
          releaseConnection(dbConn);
        }
      }
    }
    return newSchema;
  }

  /** Update the value of an existing attribute resource with the data from the supplied
   * Input stream.
   */
  public boolean updateAttribute(int resrcSID, InputStream in) throws SQLException, IOException {
    AgConnection dbConn = getConnection();
    try {
      return( ResourceHelper.updateAttribute(dbConn, resrcSID, in));
    } finally {
      releaseConnection(dbConn); // Release the connection
    }
  }
  /**
   * The Integer overloads unbox their arguments, so a null SID throws NullPointerException.
   */
  public final boolean updateAttribute(Integer resrcSID, InputStream in) throws SQLException, IOException {
    return updateAttribute(resrcSID.intValue(), in);
  }

  /** Update an existing content/attribute resource with contentLength bytes of data from the supplied
   * Input stream.
   * @param resrcSID The SID of the resource to update
   * @param in An input stream with the new data.
   */
  public boolean updateContents(int resrcSID, int contentLength, InputStream in) throws SQLException, IOException {
    AgConnection dbConn = getConnection();

    try {
      ContentHelper ch = ContentHelper.init(dbConn,resrcSID,contentLength,in);
      return ch.updateContents(dbConn);
    } 
    finally {
      releaseConnection(dbConn); // Release the connection
    }
  }

  /** Update the existing content/attribute resource with the data from the supplied
   * Input stream.
   * @param resrcSID The SID of the resource to update
   * @param in An input stream with the new data.
   */
  public boolean updateContents(int resrcSID, InputStream in) throws SQLException, IOException {

    AgConnection dbConn = getConnection();

    try {
      ContentHelper ch = ContentHelper.init(dbConn,resrcSID,in);
      return ch.updateContents(dbConn);
    } 
    finally {
      releaseConnection(dbConn); // Release the connection
    }
  }

  /** Update the existing content/attribute resource with the data from the supplied
   * Input stream.
   * @param resrcSID The SID of the resource to update
   * @param in An input stream with the new data.
   */
  public final boolean updateContents(Integer resrcSID, int contentLength, InputStream in) throws SQLException, IOException {
    return updateContents(resrcSID.intValue(), contentLength, in);
  }
  
  public final boolean updateContents(Integer resrcSID, InputStream in) throws SQLException, IOException {
    return updateContents(resrcSID.intValue(), in);
  }
  
  /** 
   * @return boolean updateDefaultObjectSID Method to update the default object SID of this database.
   * @param rootSID maps to the SID of the resource/object to default to.
   */
  public boolean updateDefaultObjectSID(Integer rootSID) {
    AgConnection dbConn = null;
    try {
      dbConn = getConnection();
      return InfoHelper.updateDefaultObjectSID(dbConn, rootSID, getDBEnv().getDBName() );
    } catch (SQLException se) {
      AgConnection.SQLXPrint("updateDefaultObjectSID", se);
      return false;
    } finally {
      if (dbConn != null) {
        releaseConnection(dbConn); // Release the connection
      }
    }
  }

  public static void updateEnvEntry(AgConnection dbConn, String dbname, dbEnv env) 
      throws SQLException, IOException, JDBCDriverNotFound {

    if (!dbConn.useSybHelpers() ) {
      InfoHelper.updateInfo(dbConn, dbname,
          env.getJdbcURL(), env.getJdbcURLAttributes(),
          env.getLogicalDataSourceKey(), env.getDBDriver(),
          env.getUser(), env.getPasswd() );
    } else {
      InfoHelper.updateInfo(dbConn, dbname,
                            env.getJdbcURL(), env.getJdbcURLAttributes(),
                            env.getLogicalDataSourceKey(), env.getDBDriver(),
                            env.getUser(), env.getPasswd() );
    }

  }

  public void updateEnvEntry(String dbname, dbEnv env) throws SQLException, IOException, JDBCDriverNotFound {

    AgConnection dbConn = getConnection();
    try {
      updateEnvEntry(dbConn, dbname, env);

    } finally {
      releaseConnection(dbConn); // Release the connection
    }

  }

  /** Update the PID of a resource; effectively moves a resource to a new
   * resource folder.
   * @param resrcSID The unique ID of the resource to move.
   * @param newParentSID The PID of the new parent folder.
   * @return boolean
   */
  public boolean updateResourcePID(int resrcSID, int newParentSID) throws SQLException {
    AgConnection dbConn = getConnection();

    try {
      return ResourceHelper.updateResourcePID(dbConn, resrcSID, newParentSID);
    } finally {
      releaseConnection(dbConn);
    }
  }
  public final boolean updateResourcePID(Integer resrcSID, Integer newParentSID) throws SQLException {
    return updateResourcePID(resrcSID.intValue(),newParentSID.intValue());
  }

  /**
   * When action is true, appends tableName and vTableName (if any) to "TableNameList". When false,
   * removes both from it, ignoring case. For example, ["A","B"] plus "C" with view "V" gives
   * ["A","B","C","V"], and removing "a" gives ["B"]. Nothing is done when the schema has neither a
   * name list nor name patterns.
   */
  private void updateTableListInfo(AmbryDBSchema dbSchema,MetaData tableSchema,MetaData vTableSchema,boolean action) throws AmbryTableException {
    String nameList[] = dbSchema.getSchema().getStringArrayValue("TableNameList");
    String namePatterns[] = dbSchema.getSchema().getStringArrayValue("TableNamePattern");
    if (nameList == null && namePatterns == null)
      return;

    String tableName = tableSchema.getNameProperty();
    String vTableName = null;
    // This is the number of new slots: 1 for the table, plus 1 when a view table is given.
    int count = 1;

    if (vTableSchema != null) {
      vTableName = vTableSchema.getNameProperty();
      count++;
    }

    String[] updatedNameList = null;
    if (action) {
      int i = 0;
      if (nameList != null) {
        updatedNameList = new String[nameList.length+count];
        for (i=0;i<nameList.length;i++) {
          updatedNameList[i] = nameList[i];
        }
      }
      else {
        // Only patterns exist, so the list starts with just the new names.
        updatedNameList = new String[count];
      }
      // Here i equals nameList.length after the copy, or 0 when there was no list.
      updatedNameList[i++] = tableName;
      if (vTableName != null)
        updatedNameList[i] = vTableName;
    }
    else {
      // remove the table name from the new array
      java.util.Vector newNameList = new java.util.Vector();
      String aTableName = null;

      // Removal with no existing list leaves updatedNameList null, so the property is left
      // unchanged.
      if (nameList != null) {
        int i;
        for (i=0;i<nameList.length;i++) {
          aTableName = nameList[i];
          if (!aTableName.equalsIgnoreCase(tableName) && 
              (vTableName == null || !aTableName.equalsIgnoreCase(vTableName)))
                newNameList.addElement(aTableName);
        }

        updatedNameList = new String[newNameList.size()];
        java.util.Enumeration newEnum = newNameList.elements();

        i = 0;
        while (newEnum.hasMoreElements()) {
          updatedNameList[i] = (String) newEnum.nextElement();
          i++;
        }
      }
    }

    // update the name list
    if (updatedNameList != null)
      dbSchema.getSchema().setProperty("TableNameList",updatedNameList);

    return;
  }
}
