package com.syrorio.srv.ambry;

import com.syrorio.db.api.AgiDBPlatform;
import com.syrorio.db.api.DBNotSupportedException;
import com.syrorio.db.util.AgDBMSPlatformMgr;
import com.syrorio.rt.util.MalformedMetaDataException;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.UUID;
import com.syrorio.rt.util.VectorMisc;
import com.syrorio.rts.rtsutil.DBMDUtil;
import com.syrorio.rts.rtsutil.DBMisc;
import com.syrorio.srv.dbutil.AgInfo;
import com.syrorio.srv.dbutil.InfoHelper;
import com.syrorio.srv.dbutil.JDBCDriverNotFound;
import com.syrorio.srv.dbutil.MalformedDBEnvException;
import com.syrorio.srv.dbutil.PvDBMeta;
import com.syrorio.srv.dbutil.PvDatabase;
import com.syrorio.srv.dbutil.ResourceHelper;
import com.syrorio.srv.dbutil.SybInfoHelper;
import com.syrorio.srv.dbutil.dbEnv;
import com.syrorio.srv.sql.AgConnection;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class AmbryWebbase extends BaseObject {

  // minimal default number of connection pool connections
  static int g_minDBConnectionCount = 2;
  /**
   * Default maximum pool size, used when a caller passes zero or less.
   */
  static int g_maxDBConnectionCount = 2;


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
    dbEnv env = dbEnv.create(dbKey, user, passwd, jdbcDriver, jdbcURL, driver, urlAttr);
    return env;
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
        throw new DBXFailedInitialization(null, AmbryRsrc.getIC(), 8, dbConn.getDBEnv().getDBName(), null);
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

      AgInfo[] info = createInfoEntry(dbConn, dbConn.getDBEnv(), dataConn.getDBEnv(), desc, dbschema, minConn, maxConn);
      return info;
    }
    catch(DBNotSupportedException e) {
      throw new DBXFailedInitialization(e, AmbryRsrc.getIC(),
              9, dbConn.getDBEnv().getDBName(), null);
    }
    catch(InstantiationException e) {
      throw new DBXFailedInitialization(e, AmbryRsrc.getIC(),
              9, dbConn.getDBEnv().getDBName(), null);
    }
    catch(IllegalAccessException e) {
      throw new DBXFailedInitialization(e, AmbryRsrc.getIC(),
              9, dbConn.getDBEnv().getDBName(), null);
    }
    catch(MalformedMetaDataException e) {
      throw new DBXFailedInitialization(e, AmbryRsrc.getIC(),
              9, dbConn.getDBEnv().getDBName(), null);
    }
    catch(JDBCDriverNotFound e) {
      throw new DBXFailedInitialization(e, AmbryRsrc.getIC(),
              9, dbConn.getDBEnv().getDBName(), null);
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
                10, null, null);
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

      AgInfo[] info = createInfoEntry(dbConn, env, dataEnv, dbDesc, dbschema, minConn, maxConn);
      return info;
    }
    catch(JDBCDriverNotFound e) {
      throw new DBXFailedToConnect(e, AmbryRsrc.getIC(),
              9, dbConn.getDBEnv().getDBName(), null);
    }
    catch(AmbryException e) {
      throw new DBXFailedToConnect(e, AmbryRsrc.getIC(),
              9, dbConn.getDBEnv().getDBName(), null);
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
        throw new DBXFailedInitialization(null, AmbryRsrc.getIC(), 8,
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

      AgInfo[] info = createInfoEntry(dbConn, dbConn.getDBEnv(), null, desc,
                                      dbschema.clone(platform.getExclusionFilter()), minConn, maxConn);
      return info;
    }
    catch(DBNotSupportedException e) {
      throw new DBXFailedInitialization(e, AmbryRsrc.getIC(),
              9, dbConn.getDBEnv().getDBName(), null);
    }
    catch(InstantiationException e) {
      throw new DBXFailedInitialization(e, AmbryRsrc.getIC(),
              9, dbConn.getDBEnv().getDBName(), null);
    }
    catch(IllegalAccessException e) {
      throw new DBXFailedInitialization(e, AmbryRsrc.getIC(),
              9, dbConn.getDBEnv().getDBName(), null);
    }
    catch(MalformedMetaDataException e) {
      throw new DBXFailedInitialization(e, AmbryRsrc.getIC(),
              9, dbConn.getDBEnv().getDBName(), null);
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
                10, null, null);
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

      AgInfo[] info = createInfoEntry(dbConn, env, null, desc, dbschema, minConn, maxConn);
      return info;
    }
    catch(JDBCDriverNotFound e) {
      // Code 11 here, where the dual database variant uses 9.
      throw new DBXFailedToConnect(e, AmbryRsrc.getIC(),
              11, dbConn.getDBEnv().getDBName(), null);
    }
    catch(AmbryException e) {
      throw new DBXFailedToConnect(e, AmbryRsrc.getIC(),
              11, dbConn.getDBEnv().getDBName(), null);
    }
  }

}
