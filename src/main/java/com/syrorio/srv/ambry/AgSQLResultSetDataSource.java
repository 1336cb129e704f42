/*
 * Adapts a JDBC ResultSet to AgiDataSource. The constructor reads the result set's metadata into
 * an AmbryRowInfo that serves as the band descriptor, and it also picks a SQL query generator.
 * getNextRows reads forward in batches and builds rows through the factory set by
 * setDataRowFactory. Once rows run out it calls close, which closes the result set and statement
 * and returns any connection to the database object. Re-querying and new queries are refused, and
 * updates work only after an update factory is set.
 */
package com.syrorio.srv.ambry;

import com.syrorio.db.api.AgiDBPlatform;
import com.syrorio.db.api.AgiSqlQGenerator;
import com.syrorio.rt.util.AgiBandDescriptor;
import com.syrorio.rt.util.AgiDataRow;
import com.syrorio.rt.util.AgiDataRowFactory;
import com.syrorio.rt.util.AgiDataSource;
import com.syrorio.rt.util.AgiDataUpdateRequest;
import com.syrorio.rt.util.AgiDataUpdateRequestFactory;
import com.syrorio.rt.util.AgoApiException;
import com.syrorio.rt.util.AgoEndOfRowsException;
import com.syrorio.rt.util.AgoSystemDatabaseException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.DataRowArrayEnumeration;
import com.syrorio.rt.util.Misc;
import com.syrorio.srv.api.AgiDatabase;
import com.syrorio.srv.security.AgUser;
import com.syrorio.srv.sql.AgConnection;
import com.syrorio.srv.sql.AgSqlQGenerator;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.HashMap;

public class AgSQLResultSetDataSource implements AgiDataSource {

  private AgiDatabase m_webbase;
  private Connection m_connection;
  private Statement m_statement;
  private ResultSet m_resultSet;
  private AgiDataRowFactory m_rowFactory;
  private AgiDataUpdateRequestFactory m_updateFactory;
  private AmbryRowInfo m_rowInfo;
  private AgiSqlQGenerator m_qgen;
  /**
   * Batch array reused across calls and reallocated only when a larger count is requested.
   */
  private AgiDataRow[] m_rows;
  /**
   * Set once getTableName throws, so later columns skip that call and use "Unknown".
   */
  private boolean m_tableNameIsNotImplemented;

  public AgSQLResultSetDataSource(AgiDatabase webbase, Connection connection, Statement statement, ResultSet resultSet)
                   throws AgoSystemDatabaseException {
    m_webbase             = webbase;
    m_connection          = connection;
    m_statement           = statement;
    m_resultSet           = resultSet;
    m_updateFactory       = null;
    m_qgen                = null;

    m_rowInfo = new AmbryRowInfo();

    // An AgConnection supplies its platform's generator, or the default when the platform is null.
    // A missing connection gets the default generator. A non-null connection of any other class
    // leaves m_qgen null.
    try {
      if(m_connection != null) {
        if(m_connection instanceof AgConnection) {
          AgiDBPlatform platform = ((AgConnection)m_connection).getDBMSPlatform();
          if(platform != null) {
            m_qgen = platform.getQGenerator();
          } else {
            m_qgen = new AgSqlQGenerator();
          }
        }
      } else {
        m_qgen = new AgSqlQGenerator();
      }
      ResultSetMetaData metaData = resultSet.getMetaData();
      int columnCount = metaData.getColumnCount();
      HashMap names = new HashMap();
      // One suffix counter is shared by all duplicates. Example: if "T.id" and then "T.name" each
      // appear twice, the repeats get remote names "id_1" and "name_2".
      int count = 1;
      for (int i = 0; i < columnCount; i++) {
        String tableName = null;
        if(!m_tableNameIsNotImplemented) {
          try {
            tableName = metaData.getTableName(i + 1);
          } catch(Exception e) {
            m_tableNameIsNotImplemented = true;
          }
        }
        if(tableName == null) {
          tableName = "Unknown";
        }
        String columnName = metaData.getColumnName(i + 1);
        if(columnName == null) {
          columnName = "Column" + Integer.toString(i + 1);
        }
        String qualName = tableName + "." + columnName;
        if(names.containsKey(qualName)) {
          columnName += "_" + count++;
        } else {
          names.put(qualName, Misc.ZERO);
        }
        // The ordinal passed is zero-based, while every JDBC metadata call uses position i + 1.
        m_rowInfo.addColumn("AgSqlResultSetDataSource", // inputDataSource
                            tableName,                  // remote table name
                            columnName,                 // remote column name
                            null,                       // local table name
                            qualName,                   // local column name
                            null,                       // same as remote
                            i,                          // ordinal position
                            metaData.getColumnType(i + 1),
                            metaData.getPrecision(i + 1),
                            false,                      // inputPrimaryKeyFlag
                            false,                      // inputSystemManagedFlag
                            false,
                            metaData.isReadOnly(i + 1),
                            metaData.isNullable(i + 1) == ResultSetMetaData.columnNoNulls,
                            metaData.isAutoIncrement(i + 1),
                            null,                       // remotePlatformQuoteStart
                            null);                      // remotePlatformQuoteEnd
      }
    } catch (SQLException sqlX) {
      throw getDBX(sqlX, 141);
    }
  }

  /**
   * Without a connection, getNextRows reads raw column objects and close has no connection to
   * release.
   */
  public AgSQLResultSetDataSource(ResultSet resultSet)
                   throws AgoSystemDatabaseException {
    this(null, null, null, resultSet);
  }

  public void checkException() throws AgoApiException {
  }

  /**
   * Fields are nulled after closing, so repeated calls do nothing. An SQLException from closing is
   * ignored.
   */
  public void close() {
    try {
      if(m_resultSet != null) {
        m_resultSet.close();
        m_resultSet = null;
      }
      if(m_statement != null) {
        m_statement.close();
        m_statement = null;
      }
    } catch(SQLException e) {
    }

    // The connection is handed back to m_webbase rather than closed.
    if(m_connection != null) {
      m_webbase.releaseConnection(m_connection);
      m_connection = null;
    }
  }

  public void finalize() throws java.lang.Throwable {
    super.finalize();
    close();
  }

  public AgiBandDescriptor getBandDescriptor() {
    return m_rowInfo;
  }

  /**
   * The wrapped exception carries the driver's error code, command code 'S' and row key "0".
   */
  private static AgoSystemDatabaseException getDBX(SQLException sqlX, int msgID) {
    AgoSystemDatabaseException ex = new AgoSystemDatabaseException(sqlX, AmbryRsrc.getIC(), msgID);
    ex.setErrorCode(sqlX.getErrorCode());
    ex.setCommandCode('S');
    ex.setRowKey("0");
    return ex;
  }

  /**
   * Returns up to count rows. A short batch means the results ran out, and close() has already
   * run. Example: with 25 rows and count 10, calls return 10, 10 and 5 rows, and the next call
   * throws AgoEndOfRowsException because m_resultSet is null. With exactly 20 rows, the third call
   * finds no row at i == 0, closes, and throws the same exception.
   */
  public Enumeration getNextRows(int count) throws AgoEndOfRowsException, AgoApiException {
    if(m_resultSet == null) {
      throw new AgoEndOfRowsException(null);
    }
    if(m_rowFactory == null) {
      throw new AgoUnrecoverableSystemException(null, AmbryRsrc.getIC(), AmbryRsrc.SQLResultSetDataSourceNoRowFactory);
    }
    if((m_rows == null) || (m_rows.length < count)) {
      m_rows = new AgiDataRow[count];
    }
    int i, col = -1;
    Object[] rowData = null;
    // The session user is needed to build each converted row.
    AgUser user = (AgUser)AgWebbaseMgr.getSession().getPrincipal();
    try {
      for(i = 0; i < count; i++) {
        if(m_resultSet.next()) {
          rowData = null;
          // Without a connection, column values are taken as JDBC returns them; otherwise
          // AmbrySQLResultRow converts them using the row info and query generator.
          if(m_connection == null) {
            int colCount = m_rowInfo.size();
            rowData = new Object[colCount];
            for (col = 0; col < colCount; col++) {
              rowData[col] = m_resultSet.getObject(col+1);
            }
          } else {
            AmbrySQLResultRow row = new AmbrySQLResultRow(user, m_rowInfo, m_resultSet, m_qgen);
            row.convertRowDataTypes(m_rowInfo);
            rowData = row.getObjects();
          }
          m_rows[i] = m_rowFactory.createDataRow(null, rowData);
        } else {
          close();
          break;
        }
      }
      if(i == 0) {
        throw new AgoEndOfRowsException(null);
      }
      // The enumeration is limited to i entries, since the reused array may be longer and hold
      // rows from an earlier call.
      return new DataRowArrayEnumeration(m_rows, i);
    } catch (SQLException sqlX) {
      throw getDBX(sqlX, 142);
    } catch(DBXSQLException dX) {
      throw getDBX(dX.getSQLException(), 142);
    } catch(DBXQueryFailed dX) {
      throw new AgoSystemDatabaseException(dX, AmbryRsrc.getIC(), AmbryRsrc.SQLResultSetDataSourceGetRow);
    }
  }

  /**
   * Updates need both an update factory, without which the source is read-only, and a row factory.
   */
  public AgiDataUpdateRequest prepareUpdateRequest() throws AgoApiException {
    if(m_updateFactory == null) {
      throw new AgoUnrecoverableSystemException(null, AmbryRsrc.getIC(), AmbryRsrc.SQLResultSetDataSourceReadonlyDataSource);
    }
    if(m_rowFactory == null) {
      throw new AgoUnrecoverableSystemException(null, AmbryRsrc.getIC(), AmbryRsrc.SQLResultSetDataSourceNoRowFactory);
    }
    return m_updateFactory.prepareUpdateRequest(this, m_rowFactory);
  }

  public void reQuery() throws AgoApiException {
    throw new AgoUnrecoverableSystemException(null, AmbryRsrc.getIC(), AmbryRsrc.SQLResultSetDataSourceUnsupportedOp);
  }

  /**
   * Refuses only once the results are closed; while they are open it does nothing.
   */
  public void reQueryIfClosed() throws AgoApiException {
    if(m_resultSet == null) {
      throw new AgoUnrecoverableSystemException(null, AmbryRsrc.getIC(), AmbryRsrc.SQLResultSetDataSourceUnsupportedOp);
    }
  }

  public boolean readOnly() throws AgoApiException {
    return (m_updateFactory == null);
  }

  public void setDataRowFactory(AgiDataRowFactory rowFactory) {
    m_rowFactory = rowFactory;
  }

  public void setDataUpdateRequestFactory(AgiDataUpdateRequestFactory factory) {
    m_updateFactory = factory;
  }

  public void startNewQuery(String queryString, String orderBy, int fetchAheadCount) throws AgoApiException {
    throw new AgoUnrecoverableSystemException(null, AmbryRsrc.getIC(), AmbryRsrc.SQLResultSetDataSourceUnsupportedOp);
  }
}
