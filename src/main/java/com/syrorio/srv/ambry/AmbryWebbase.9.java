package com.syrorio.srv.ambry;

import com.syrorio.db.api.AgiDBPlatform;
import com.syrorio.db.api.DBNotSupportedException;
import com.syrorio.db.util.AgDBMSPlatformMgr;
import com.syrorio.rt.util.AgiStatistics;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.MalformedMetaDataException;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.UUID;
import com.syrorio.rts.rtsutil.SecurityHelper;
import com.syrorio.srv.busobj.ObjectHolder;
import com.syrorio.srv.dbutil.AgInfo;
import com.syrorio.srv.dbutil.ContentHelper;
import com.syrorio.srv.dbutil.InfoHelper;
import com.syrorio.srv.dbutil.JDBCDriverNotFound;
import com.syrorio.srv.dbutil.PvDBMeta;
import com.syrorio.srv.dbutil.ResourceAccessRights;
import com.syrorio.srv.dbutil.ResourceHelper;
import com.syrorio.srv.dbutil.dbEnv;
import com.syrorio.srv.sql.AgConnection;
import com.syrorio.srv.sql.Informix.Cloudscape.CloudscapeHelper;
import com.syrorio.srv.trans.AgTransactionManager;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

public class AmbryWebbase extends BaseObject {

  dbEnv m_dbEnv;
  AgiConnectionSet m_dbConns;
  Hashtable m_dbSessConns;
  dbEnv m_dataEnv;
  AgiConnectionSet m_dataConns;
  Hashtable m_dataSessConns;
  private String m_dbname;
  UUID m_uuid;
  ResourceAccessRights m_rar;
  AmbryDBSchema m_dbSchema;
  int m_dbSchemaChangeCount;
  Object m_rootResource;
  String m_dbPlatform;
  String m_dbVersion;
  AgInfo m_info;
  AgInfo m_dataInfo;
  AgiStatistics m_stats;
  AgiStatistics m_triggerStats;

  public void setRootResource(Object ro) {
    m_rootResource = ro;
  }

  
  static int g_SQLDebug = 0;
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
              int[] exprInts = (int[]) m.getIntArrayValue("ExpressionData");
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
                  int[] exprInts = (int[]) m.getIntArrayValue("ExpressionData");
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
      releaseConnection(dbConn); // Release the connection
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
    String nameList[] = (String[]) dbSchema.getSchema().getStringArrayValue("TableNameList");
    String namePatterns[] = (String[]) dbSchema.getSchema().getStringArrayValue("TableNamePattern");
    if (nameList == null && namePatterns == null)
      return;

    String tableName = (String)tableSchema.getNameProperty();
    String vTableName = null;
    // This is the number of new slots: 1 for the table, plus 1 when a view table is given.
    int count = 1;

    if (vTableSchema != null) {
      vTableName = (String)vTableSchema.getNameProperty();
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
                newNameList.addElement((Object)aTableName);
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
