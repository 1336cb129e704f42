package com.syrorio.srv.ambry;

import com.syrorio.db.api.AgiDBPlatform;
import com.syrorio.db.api.DBNotSupportedException;
import com.syrorio.db.util.AgDBMSPlatformMgr;
import com.syrorio.rt.util.AgiStatistics;
import com.syrorio.rt.util.MalformedMetaDataException;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.VectorMisc;
import com.syrorio.srv.api.AgoWebbaseStats;
import com.syrorio.srv.dbutil.AgInfo;
import com.syrorio.srv.dbutil.JDBCDriverNotFound;
import com.syrorio.srv.dbutil.PvDatabase;
import com.syrorio.srv.dbutil.dbEnv;
import com.syrorio.srv.sql.AgConnection;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Vector;

/** The AmbryWebbase class, holding the top level of the Webbase hierarchy
  * This class holds the AppServer environment as well as every entity of a Webbase Database
  */
public class AmbryWebbase extends BaseObject {
    // member variables
    AmbryDBSchema m_dbSchema;
    /**
     * Raised once for every schema change, before that change is saved.
     */
    int m_dbSchemaChangeCount;
    AgiStatistics m_stats;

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
                    (null, AmbryRsrc.getIC(), 8,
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
                (x, AmbryRsrc.getIC(), 9, 
                 dbConn.getDBEnv().getDBName(), null);
        } catch (DBNotSupportedException x) {
            throw new DBXFailedInitialization
                (x, AmbryRsrc.getIC(), 
                 9,
                 dbConn.getDBEnv().getDBName(), null);
        } catch (InstantiationException x) {
            throw new DBXFailedInitialization
                (x, AmbryRsrc.getIC(), 9,
                 dbConn.getDBEnv().getDBName(), null);
        } catch (IllegalAccessException x) {
            throw new DBXFailedInitialization
                (x, AmbryRsrc.getIC(), 9,
                 dbConn.getDBEnv().getDBName(), null);
        } catch (MalformedMetaDataException x) {
            throw new DBXFailedInitialization
                (x, AmbryRsrc.getIC(), 9,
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
                        (x, AmbryRsrc.getIC(), 16,
                         tableName, null);
                } catch (Exception x) {
                    throw new AmbryTableException
                        (x, AmbryRsrc.getIC(), 16,
                         tableName, null);
                }
            }
        } catch (SQLException x) {
            throw new AmbryTableException
                (x, AmbryRsrc.getIC(), 
                 17,
                 tableName, null);
        } finally {
            // Runs on every path, including when getDataConn threw and dataConn is still null.
            releaseDataConn(dataConn);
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
	
}
