package com.syrorio.srv.ambry;
import com.syrorio.db.api.DBNotSupportedException;
import com.syrorio.rt.util.AgiStatistics;
import com.syrorio.rt.util.MalformedMetaDataException;
import com.syrorio.rt.util.MetaData;
import com.syrorio.srv.api.AgoWebbaseStats;
import com.syrorio.srv.dbutil.AgInfo;
import com.syrorio.srv.dbutil.ContentHelper;
import com.syrorio.srv.dbutil.InfoHelper;
import com.syrorio.srv.dbutil.JDBCDriverNotFound;
import com.syrorio.srv.dbutil.MalformedDBEnvException;
import com.syrorio.srv.dbutil.PvDBMeta;
import com.syrorio.srv.dbutil.PvDatabase;
import com.syrorio.srv.dbutil.ResourceHelper;
import com.syrorio.srv.dbutil.dbEnv;
import com.syrorio.srv.fulltextsearch.FullTextIndexer;
import com.syrorio.srv.sql.AgConnection;
import com.syrorio.srv.sql.AgConnectionFactory;
import com.syrorio.srv.sql.AgUserConnection;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Vector;

public class AmbryWebbase extends BaseObject {

	AmbryDBSchema m_dbSchema;
	/**
	 * Incremented on every insert, merge and remove, including ones whose save then fails.
	 */
	int m_dbSchemaChangeCount;
	
	// WEBBASE-SPECIFIC STATISTICS
	AgiStatistics m_stats;
	AgiStatistics m_triggerStats;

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
							9, env.getDBName(), null);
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
							9, env.getDBName(), null);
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
							9, env.getDBName(), null);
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
							9, env.getDBName(), null);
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
							9, env.getDBName(), null);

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
							9, env.getDBName(), null);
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
							9, env.getDBName(), null);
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
							9, env.getDBName(), null);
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
					13, env.getDBName(), null);
		} catch (MalformedDBEnvException x) {
			throw new DBXFailedToConnect(x, AmbryRsrc.getIC(),
					13, env.getDBName(), null);
		} catch (InstantiationException x) {
			throw new DBXFailedToConnect(x, AmbryRsrc.getIC(),
					13, env.getDBName(), null);
		} catch (IllegalAccessException x) {
			throw new DBXFailedToConnect(x, AmbryRsrc.getIC(),
					13, env.getDBName(), null);
		} catch (DBNotSupportedException x) {
			throw new DBXFailedToConnect(x, AmbryRsrc.getIC(),
					13, env.getDBName(), null);
		} catch (DBXFailedInitialization x) {
			throw new DBXFailedToConnect(x, AmbryRsrc.getIC(),
					13, env.getDBName(), null);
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
}
