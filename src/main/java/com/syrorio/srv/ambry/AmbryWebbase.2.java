package com.syrorio.srv.ambry;
import com.syrorio.db.api.DBNotSupportedException;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.VectorMisc;
import com.syrorio.srv.api.AgiEJB2Container;
import com.syrorio.srv.api.AgiEJBContainer;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.dbutil.AgInfo;
import com.syrorio.srv.dbutil.JDBCDriverNotFound;
import com.syrorio.srv.dbutil.MalformedDBEnvException;
import com.syrorio.srv.dbutil.PvDBMeta;
import com.syrorio.srv.dbutil.ResourceAccessRights;
import com.syrorio.srv.dbutil.ResourceHelper;
import com.syrorio.srv.dbutil.dbEnv;
import com.syrorio.srv.fulltextsearch.FullTextIndexer;
import com.syrorio.srv.http.ServerSession;
import com.syrorio.srv.security.AgUser;
import com.syrorio.srv.sql.AgConnection;
import com.syrorio.srv.sql.AgConnectionFactory;
import com.syrorio.srv.sql.AgUserConnection;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds a webbase's connection sets. m_dbEnv and m_dbConns are always used; m_dataEnv and
 * m_dataConns are used only when m_shadowed is set, as a separate data database.
 */
public class AmbryWebbase extends BaseObject {

  boolean m_shadowed;

  dbEnv m_dbEnv;
  AgiConnectionSet m_dbConns;
  dbEnv m_dataEnv;
  AgiConnectionSet m_dataConns;

  AmbryDBSchema m_dbSchema;

  private AgiEJBContainer m_ejbContainer;
  private AgiEJB2Container m_ejb2Container;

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
      m_ejbContainer.shutdown();
      m_ejb2Container.shutdown();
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
	  throw new DBXFailedToConnect(x, AmbryRsrc.getIC(), 9, m_dbEnv.getDBName(), null);
	} catch (DBNotSupportedException x) {
	  throw new DBXFailedInitialization(x, AmbryRsrc.getIC(), 9, m_dbEnv.getDBName(), null);
	} catch (InstantiationException x) {
	  throw new DBXFailedInitialization(x, AmbryRsrc.getIC(), 9, m_dbEnv.getDBName(), null);
	} catch (IllegalAccessException x) {
	  throw new DBXFailedInitialization(x, AmbryRsrc.getIC(), 9, m_dbEnv.getDBName(), null);
	} catch (MalformedDBEnvException x) {
	  throw new DBXFailedToConnect(x, AmbryRsrc.getIC(), 9, m_dbEnv.getDBName(), null);
	} catch (AmbryException x) {
	  throw new DBXFailedToConnect(x, AmbryRsrc.getIC(), 9, m_dbEnv.getDBName(), null);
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
    StringBuffer buf = new StringBuffer(AmbryRsrc.getString(14));
    Enumeration e = msgs.elements();
    while (e.hasMoreElements()) {
      buf.append((String)e.nextElement());
      buf.append("\n");
    }
    return buf.toString();
  }

}
