/*
 * Checks, builds and runs a parameterized INSERT for one row, either the base row or a derived
 * version row. checkStatement rejects values in read-only or autoinc columns, fills unset columns
 * from insert expressions, then enforces required columns and validation rules. generateSQL leaves
 * out autoinc, BLOB, CLOB and unset columns. executeUpdate reads back the autoinc value, either
 * through a separate identity select or, on SQL Server drivers, from a combined callable batch,
 * and then writes BLOB/CLOB columns separately. For a versioned base insert,
 * prepareAndExecuteUpdate afterwards runs a nested KIND_VER insert with the same transaction
 * handle; in manual versioning mode the base-table steps return early.
 */
package com.syrorio.srv.ambry;

import com.syrorio.db.api.AgiSqlQGenerator;
import com.syrorio.rt.util.AgConvert;
import com.syrorio.rt.util.AgiDataRow;
import com.syrorio.rt.util.AgiDataRowFactory;
import com.syrorio.rt.util.AgiDataSource;
import com.syrorio.rt.util.AgiTransactionHandle;
import com.syrorio.rt.util.AgoApiException;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoInvalidDataException;
import com.syrorio.rt.util.AgoMissingDataException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rts.exprbuild.ExpressionParser;
import com.syrorio.rts.expreval.TreeExpression;
import com.syrorio.srv.busobj.TableListenerSet;
import com.syrorio.srv.dbutil.ConvertInfo;
import com.syrorio.srv.dbutil.PvDatabase;
import com.syrorio.srv.security.AgUser;
import com.syrorio.srv.sql.AgConnection;
import com.syrorio.srv.sql.AgUserConnection;

import java.io.IOException;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Enumeration;
import java.util.Hashtable;

class AmbryInsertStatement extends AmbryModifyStatement {
  /*
   * Depending on the version mode, an insert into the base table is followed
   * by an insert into the version table, done by a nested statement of kind KIND_VER.
   */
  public static final int KIND_BASE = 1;
  public static final int KIND_VER = 2;
  /**
   * checkStatement skips all checks for this kind; otherwise it behaves like KIND_VER, with no
   * manual-version skip and no nested version insert.
   */
  public static final int KIND_PUBLISH = 3;
  /**
   * Decides which steps run: only KIND_BASE can skip the table insert under manual versioning or
   * trigger a nested version insert.
   */
  private int m_insertKind;
  private AmbryWebbaseRowInfo m_modifyRowInfo;
  /**
   * First autoinc column of the row info, or null if there is none; null disables every identity
   * read-back path.
   */
  private AmbryColumnInfo m_autoIncCol;
  /**
   * Set by generateSQL only when an autoinc column exists; prepareStatement treats non-null as the
   * signal to prepare an identity query.
   */
  private String m_autoIncSelect;
  /**
   * Cached statement that serves one read-back; getAutoIncValue or close releases it and sets it
   * back to null.
   */
  private PreparedStatement m_autoIncStmt;
  /**
   * Set by generateSQL as soon as the row info has any BLOB or CLOB column, even when the row
   * holds no value for it.
   */
  private boolean m_haveBlobClobValues = false;
  /**
   * Set by prepareStatement; when true, executeUpdate takes executeMSUpdate and the separate
   * identity statement is never prepared.
   */
  private boolean m_useMSHack;

  /**
   * Client-facing entry: converts the client row into modify-row layout using the data set's
   * modify and client row infos, and always builds a KIND_BASE insert.
   */
  public AmbryInsertStatement(char op, AgiDataSource dataSource
                             , AgUser user, AgiDataRowFactory rowFactory
                             , AmbryDataSet dataSet, AgConnection dbConn
                             , AgiDataRow clientRow, Hashtable cache, AgiSqlQGenerator qgen)
      throws AgoApiException {
    this(op, dataSource, user, rowFactory, dataSet, dbConn
        , AmbryModifyStatement.convertClientToModifyRow(clientRow, user, dataSet
                                     , dataSet.getModifyRowInfo(), dataSet.getClientRowInfo())
        , cache, qgen, dataSet.getModifyRowInfo(), KIND_BASE);
  }

  /**
   * Used directly for nested inserts, where the caller supplies an already converted row, its row
   * info and the insert kind.
   */
  public AmbryInsertStatement(char op, AgiDataSource dataSource
                             , AgUser user, AgiDataRowFactory rowFactory
                             , AmbryDataSet dataSet, AgConnection dbConn
                             , AmbryUpdateRow modifyRow, Hashtable cache, AgiSqlQGenerator qgen
                             , AmbryWebbaseRowInfo modifyRowInfo, int insertKind)
      throws AgoApiException {
    super(op, dataSource, user, rowFactory
                            , dataSet, dbConn, modifyRow, cache, qgen);
    m_modifyRowInfo = modifyRowInfo;
    m_insertKind = insertKind;
    // find autoinc column.
    for (int pos = 0; pos < modifyRowInfo.size(); pos++) {
      AmbryColumnInfo ci = modifyRowInfo.elementAt(pos);
      if (ci.isAutoinc()) {
        m_autoIncCol = ci;
        break;
      }
    }
  }

  /**
   * Versioned base inserts register the version table, plus the statement table only in automatic
   * mode; versioned inserts of other kinds register nothing here; unversioned inserts register
   * only the statement table.
   */
  public void analyseUpdate( TableListenerSet tls) {
    if (isVersioned()) {
      if (m_insertKind == KIND_BASE) {
        AmbryWebbaseRowInfo verRowInfo = m_dataSet.getVersionRowInfo();
        tls.addTable( verRowInfo.getTableName());
        if (isAutomaticVersioned()) {
          tls.addTable( getTable());
        }
      }
    }
    else {
      tls.addTable( getTable());
    }
  }

  protected void bindNewValues()
      throws DBXSQLException, DBXUpdateFailed {

    if ((m_insertKind == KIND_BASE) && isManualVersioned()) {
      // there is no insert needed.
      return;
    }

    super.bindNewValues();
    int bindflags = 48;
    // Binding starts at the index the superclass left, so these values follow any placeholders it
    // bound, in the same column order generateSQL used.
    m_bindVarIdx = bindDataValues(m_stmt, m_bindVarIdx, getModifyRowInfo(), m_row, bindflags, null);
  }

  protected void bindSelectValues(AmbryFTIndexRequest fulltextkeys)
      throws DBXSQLException, DBXUpdateFailed {
    // no select values. nothing to do.
  }

  /**
   * Check all modifyable columns for NOT NULL or Readonly constraints,
   * evaluate insert expressions and the validation expressions.
   */
  public void checkStatement() throws AgoApiException {

    // Version rows skip every check, including the superclass ones.
    if (m_insertKind == KIND_VER)
      return;

    if (m_insertKind == KIND_PUBLISH) {
      return;
    }

    super.checkStatement();

    // The row key is attached to each error so the caller can tell which row failed.
    String userKey = m_row.getRowKey();

    /*
     * 1. check not null constraint and read only constraint.
     */
    AmbryWebbaseRowInfo modifyRowInfo = getModifyRowInfo();
    int colIdx = 0;
    for (colIdx = 0; colIdx < modifyRowInfo.size(); colIdx++) {
      AmbryColumnInfo ci = modifyRowInfo.elementAt(colIdx);
      Object colValue = m_row.getData(colIdx);
      // Clients may not supply read-only or autoinc values; the error names the client column
      // index computed by toClientCol.
      if ((ci.isReadOnly() || ci.isAutoinc()) && colValue != null) {
        // read only constraint violated
        AgoInvalidDataException exI = new AgoInvalidDataException(null
                                        , AmbryRsrc.getIC(), AmbryRsrc.InsertStatementReadOnly, (getTable() + "." + ci.getColumnName()), null);
        exI.setFieldName(Integer.toString(toClientCol(colIdx)));
        exI.setRowKey(userKey);
        exI.setCommandCode(m_operation);
        throw exI;
      }

      // evaluate insert statements only if the column was not set.
      if (colValue == null && ci.getInsertExpr() != null) {
        evaluateInsertExpression(ci);
      }

      // The row is read again because the insert expression above may have filled the column;
      // autoinc columns are exempt since the database supplies them.
      if (ci.isRequired() && !ci.isAutoinc() &&
          m_row.getData(colIdx) == null) {
        AgoMissingDataException exI = new AgoMissingDataException(null, AmbryRsrc.getIC(),
                                         AmbryRsrc.InsertStatementRequired, getTable() + "." + ci.getColumnName(), null);
        exI.setFieldName(Integer.toString(toClientCol(colIdx)));
        exI.setRowKey(userKey);
        exI.setCommandCode(m_operation);
        throw exI;
      }

    }

    // validate each ValidateRule

    Enumeration allValidations = modifyRowInfo.validationExpressions();
    // Message index that runs alongside the enumeration, so validation message n belongs to the
    // n-th expression.
    int n = 0;
    while (allValidations.hasMoreElements()) {
      String expr = (String) allValidations.nextElement();
      if (!evaluateValidationExpression(expr)) {
        AgoInvalidDataException exI = null;
        String msg = modifyRowInfo.validationMessage(n);
        // A missing or empty custom message falls back to the resource message, which quotes the
        // expression text.
        if (msg == null || msg.length() == 0) {
          exI = new AgoInvalidDataException(null, AmbryRsrc.getIC(),
                                            AmbryRsrc.InsertStatementValidationFailed, expr, null);
        } else {
          exI = new AgoInvalidDataException(msg);
        }
        exI.setRowKey(userKey);
        exI.setCommandCode(m_operation);
        throw exI;
      }
      n++;
    }

  }

  /**
   * Releases the identity statement if getAutoIncValue did not already do so; any exception during
   * release is ignored.
   */
  public void close() {
    super.close();
    try {
      if (m_autoIncStmt != null) {
        releaseStatementWithCache(m_autoIncStmt, m_cache);
        m_autoIncStmt = null;
      }
    } catch (Exception ex) {}

  }

  /**
   * Parses the expression on each call, evaluates it against the current row, converts the result
   * to the column's variable type and stores it at the column's ID; a parse that yields null or a
   * failure while evaluating becomes AgoUnrecoverableSystemException.
   */
  private void evaluateInsertExpression(AmbryColumnInfo ci) throws AgoApiException {
    int colIdx = ci.getColumnID();
    try {
      TreeExpression expr = ExpressionParser.fromString(ci.getInsertExpr(), getModifyRowInfo(), 0, null);
      if (expr == null) {
        throw new AgoUnrecoverableSystemException(null, AmbryRsrc.getIC(),
            AmbryRsrc.InsertStatementInsertExprParseErr, getTable() + "." + ci.getColumnName(), null);
      }
      Object insertObj = expr.evaluateExpression(m_row, null);
      insertObj = AgConvert.toType(insertObj, ci.getNamedVariable().getType());
      m_row.setData(colIdx, insertObj);
    } catch (IOException e) {
      throw new AgoUnrecoverableSystemException(null, AmbryRsrc.getIC(),
          AmbryRsrc.InsertStatementInsertExprEx, getTable() + "." + ci.getColumnName(), null);
    } catch (AgoException e) {
      throw new AgoUnrecoverableSystemException(null, AmbryRsrc.getIC(),
          AmbryRsrc.InsertStatementInsertExprEx, getTable() + "." + ci.getColumnName(), null);
    }
  }

  /**
   * Returns the boolean result of one validation rule; a parse that yields null, a non-boolean
   * (null) result, or an IO or Ago failure all raise AgoInvalidDataException tagged with row key
   * and operation.
   */
  private boolean evaluateValidationExpression(String expr) throws AgoApiException {
    try {
      TreeExpression texpr = ExpressionParser.fromString(expr, getModifyRowInfo(), 0, null);
      if (texpr == null) {
        AgoInvalidDataException exI = new AgoInvalidDataException(null, AmbryRsrc.getIC(),
                                          AmbryRsrc.InsertStatementValidExprParseErr, expr, null);
        exI.setRowKey(m_row.getRowKey());
        exI.setCommandCode(m_operation);
        throw exI;
      }
      Boolean success = texpr.evaluateExpressionBool(m_row, null);
      if (success == null) {
        // result is not boolean
        AgoInvalidDataException exI = new AgoInvalidDataException(null, AmbryRsrc.getIC(),
                                          AmbryRsrc.InsertStatementValidExprNullField, expr, null);
        exI.setRowKey(m_row.getRowKey());
        exI.setCommandCode(m_operation);
        throw exI;
      } else {
        return success.booleanValue();
      }
    } catch (IOException ex) {
      AgoInvalidDataException exI = new AgoInvalidDataException(ex, AmbryRsrc.getIC(),
                                        AmbryRsrc.InsertStatementValidExprEx, expr, null);
      exI.setRowKey(m_row.getRowKey());
      exI.setCommandCode(m_operation);
      throw exI;
    } catch (AgoException ex) {
      AgoInvalidDataException exI = new AgoInvalidDataException(ex, AmbryRsrc.getIC(),
                                        AmbryRsrc.InsertStatementValidExprEx, expr, null);
      exI.setRowKey(m_row.getRowKey());
      exI.setCommandCode(m_operation);
      throw exI;
    }
  }

  /**
   * Runs the combined insert-plus-identity batch and steps through every result; each result set's
   * first column is written into the autoinc column, so the last one read wins.
   */
  private AmbryUpdateRow executeMSUpdate()
      throws IOException, DBXSQLException, DBXUpdateFailed {
    boolean hasMore;
    ResultSet rs = null;
    try {
      if (m_debug) {
        AmbryModifyStatement.dbp("AmbryInsertStatement: exec " + m_operation
                       + ": [" + m_row.getRowKey() + "]:\n" + m_sql);
      }
      m_stmt.execute();

      m_stmt.getUpdateCount();
      if (m_autoIncCol != null) {
        hasMore = true;
        // The loop stops once getMoreResults returns false; per JDBC, that call also closes the
        // current result set before moving on.
        while (hasMore) {
          rs = m_stmt.getResultSet();
          if (rs != null) {
            rs.next();
            Object newVal = rs.getObject(1);
            m_row.setData(m_autoIncCol.getColumnID(), newVal);
          }
          hasMore = m_stmt.getMoreResults();
        }
      }
    }
    catch (SQLException sqlX) {
      if (m_dbConn != null) {
        ((AgUserConnection)m_dbConn).notifyError(sqlX);
      }
      if (m_debug) {
        AmbryModifyStatement.dbp("AmbryInsertStatement: sql Exception on " + m_operation
          + ": [" + m_row.getRowKey() + "] "
          + sqlX.getErrorCode() + " : " + sqlX.getMessage());
      }
      throw new DBXSQLException(m_operation, m_row.getRowKey(), sqlX);
    } finally {
      if (rs != null) {
        try { rs.close(); } catch (SQLException ex) {}
      }
    }

    // BLOB/CLOB values are written only after the insert, when the row exists in the table.
    if (m_haveBlobClobValues) {
      updateBlobClobValues(m_row, m_row);
    }
    return m_row;
  }

  protected AmbryUpdateRow executeUpdate()
      throws IOException, DBXSQLException, DBXUpdateFailed {

    // Under manual versioning the base table is not written; the row is returned unchanged, and
    // only the version insert follows.
    if ((m_insertKind == KIND_BASE) && isManualVersioned()) {
      // there is no insert needed.
      return m_row;
    }

    if (m_useMSHack) {
      // the autoincremented value is read from the results of the callable statement.
      return executeMSUpdate();
    }

    super.executeUpdate();

    if (m_autoIncCol != null) {

      // after the insert, fetch the autoincremented value into the row.
      // the insert statement is released first, it won't be used anymore.
      releaseStatement();

      // The identity query runs on the same connection right after the insert; it yields null if
      // the query returns no row.
      Object newVal = getAutoIncValue();
      m_row.setData(m_autoIncCol.getColumnID(), newVal);
    }

    // BLOB / CLOB columns are not part of the insert statement and are written separately.
    if (m_haveBlobClobValues) {
      updateBlobClobValues(m_row, m_row);
    }
    return m_row;
  }

  /**
   * Falls back to close so cached statements are released even if the caller never closed this
   * statement.
   */
  public void finalize() throws Throwable {
    super.finalize();
    close();
  }


  protected void generateSQL() throws AmbryException {

    if ((m_insertKind == KIND_BASE) && isManualVersioned()) {
      // there is no insert needed.
      return;
    }

    /*
     * generate INSERT SQL statement.
     *   Autoinc, BLOB, CLOB and unset columns are left out.
     */
    try {
      AmbryWebbaseRowInfo modifyRowInfo = getModifyRowInfo();
      int insertColCount = modifyRowInfo.size();
      // The first pass sizes the arrays; its exclusion test must match the second loop exactly.
      // Example: five columns with one autoinc, one CLOB and one unset column give two slots.
      for (int pos = 0; pos < modifyRowInfo.size(); pos++) {
        AmbryColumnInfo ci = modifyRowInfo.elementAt(pos);
        if ((ci.getColumnType() == Types.BLOB)
            || (ci.getColumnType() == Types.CLOB)
            || (ci.isAutoinc())
            || (!m_row.hasElementAt(pos))) {
          // take 1 out.
          insertColCount--;
          continue;
        }
      }

      String[] colNames = new String[insertColCount];
      String[] colValues = new String[insertColCount];
      int i = 0;
      for (int pos = 0; pos < modifyRowInfo.size(); pos++) {
        AmbryColumnInfo ci = modifyRowInfo.elementAt(pos);
        if ((!ci.isAutoinc())
            && (ci.getColumnType() != Types.BLOB)
            && (ci.getColumnType() != Types.CLOB)
            && (m_row.hasElementAt(pos))) {
          colNames[i] = ci.getDBColumnName();
          colValues[i] = "?";
          i++;
        }
        else if ((ci.getColumnType() == Types.BLOB)
                 || (ci.getColumnType() == Types.CLOB)) {
          // Excluded CLOB/BLOB columns are remembered so executeUpdate writes them after the
          // insert.
          m_haveBlobClobValues = true;
        }
      }

      // Every value is a "?" placeholder; bindNewValues fills them in the same column order.
      m_sql = PvDatabase.generateInsert(m_dbConn, colNames, colValues, modifyRowInfo.getTableSchema());

      if (m_autoIncCol != null) {
        // The identity query text comes from PvDatabase for this connection and schema.
        m_autoIncSelect = PvDatabase.generateSelectAutoIncr(m_dbConn, modifyRowInfo.getTableSchema(), null);
      }
    } catch (Exception e) {
      if (m_debug) {
        AmbryModifyStatement.dbp("Exception in sql gen: " + e);
        e.printStackTrace();
      }
      throw new AmbryInternalCorruption(e, AmbryRsrc.getIC(),
          AmbryRsrc.InsertStatementGenSqlEx, null, null);
    }
  }


  /**
   * Reads column 1 of the identity query's first row and converts it by the autoinc column's JDBC
   * type; NUMERIC and DECIMAL are read with scale 0, REAL and DOUBLE as Float and Double.
   */
  private Object getAutoIncValue() throws DBXSQLException {

    ResultSet res = null;
    try {
      try {
        if (m_debug) {
          AmbryModifyStatement.dbp("AmbryInsertStatement: exec getAutoIncVal: ["
                      + m_row.getRowKey() + "]:\n" + m_autoIncSelect);
        }
        res = m_autoIncStmt.executeQuery();
        if (res.next()) {
          Object newVal = null;
          int columnType = m_autoIncCol.getColumnType();
          switch (columnType) {
          case Types.NUMERIC:
          case Types.DECIMAL:
            newVal = res.getBigDecimal(1, 0);
            break;
          case Types.REAL: {
              float f = res.getFloat(1);
              newVal = new Float(f);
              break;
            }
          case Types.DOUBLE: {
              double d = res.getDouble(1);
              newVal = new Double(d);
              break;
            }
          default:
            newVal = res.getObject(1);
            break;
          }
          // For integer-like and REAL types the value is passed on to the query generator when
          // output conversion is enabled.
          switch (columnType) {
          case Types.BIT:
          case Types.TINYINT:
          case Types.NUMERIC:
          case Types.DECIMAL:
          case Types.INTEGER:
          case Types.SMALLINT:
          case Types.REAL:
            if (m_convertOutputObjects) {
              ConvertInfo cin = new ConvertInfo(columnType, newVal, 0);
              newVal = m_qgen.queryDatabase(4, cin);
            }
            break;
          default:
            break;
          }

          return newVal;

        } else {
          return null;
        }
      } finally {
        if (res != null) {
          res.close();
        }
        releaseStatementWithCache(m_autoIncStmt, m_cache);
        m_autoIncStmt = null;
      }
    } catch (SQLException sqlX) {
      if (m_debug) {
        AmbryModifyStatement.dbp("AmbryInsertStatement: sql Exception: ["
                    + m_row.getRowKey() + "] " + sqlX.getErrorCode()
                    + " : " + sqlX.getMessage());
      }
      if (m_dbConn != null) {
        ((AgUserConnection) m_dbConn).notifyError(sqlX);
      }
      throw new DBXSQLException(m_operation, m_row.getRowKey(), sqlX);
    }
  }

  protected AmbryWebbaseRowInfo getModifyRowInfo() {
    return m_modifyRowInfo;
  }

  /**
   * Insert needs to modify the table listener.
   */
  protected int getTableListenerMethod() {
    return 2;
  }

  /**
   * The full-text request is fetched before the base insert runs; the nested version insert reuses
   * the same handle and therefore the same request.
   */
  public AgiDataRow prepareAndExecuteUpdate( AgiTransactionHandle transactionHandle)
      throws AgoApiException {
    AmbryTransactionHandle hand = (AmbryTransactionHandle) transactionHandle;
    AmbryFTIndexRequest fulltextkeys = hand.getFTIndexRequest();
    AgiDataRow returnRow = super.prepareAndExecuteUpdate(transactionHandle);

    // request full-text indexing of the table.
    if (fulltextkeys != null) {
      // Mirrors the manual-versioning skip: a base insert that wrote nothing to its table forces
      // no index request.
      if ((m_insertKind != KIND_BASE) || !isManualVersioned()) {
        fulltextkeys.addForceIndexRequest(getTable());
      }
    }

    // Only base inserts create a version row, so the nested KIND_VER statement cannot recurse
    // further.
    if (m_insertKind == KIND_BASE) {
      if (isVersioned()) {
        try {
          AmbryWebbaseRowInfo verRowInfo = m_dataSet.getVersionRowInfo();
          AmbryUpdateRow verRow = convertBaseToVersionRow(m_row, m_modifyRowInfo, verRowInfo);
          // The version row is completed by getVersionAndNow, which is given the autoinc column
          // and the statement cache.
          getVersionAndNow(verRow, verRowInfo, m_autoIncCol, m_cache);
          AmbryInsertStatement verStmt = new AmbryInsertStatement(m_operation, m_dataSource
                                         , m_user, null, m_dataSet
                                         , m_dbConn, verRow, m_cache, m_qgen, verRowInfo, KIND_VER);
          // recurse.
          verStmt.prepareAndExecuteUpdate(transactionHandle);
        } catch (DBXUpdateFailed ex) {
          // Failures of the version insert go through translateUpdateFailedException; the base row
          // is returned either way.
          translateUpdateFailedException( ex);
        }
      }
    }
    return returnRow;
  }

  private void prepareMSStatement() throws SQLException {
    // Appends the identity select so the batch returns the new identity as an extra result set,
    // which executeMSUpdate reads.
    String sql = m_sql + "; select @@identity";
    m_stmt = ((AgUserConnection)m_dbConn).prepareCall(sql);
  }

  protected void prepareStatement() throws DBXSQLException, DBXUpdateFailed {

    if ((m_insertKind == KIND_BASE) && isManualVersioned()) {
      // there is no insert needed.
      return;
    }

    try {
      // This path needs an SQL Server connection, an autoinc column and a driver name containing
      // the case-sensitive text "SQLServer".
      if (m_isMSSQLServerDB && m_autoIncSelect != null) {
        DatabaseMetaData dbmd = ((AgUserConnection)m_dbConn).getMetaData();
        String driver = dbmd.getDriverName();
        if (driver.lastIndexOf("SQLServer") != -1) {
          // use a callable statement that also selects the identity value,
          // and iterate over all its results.
          m_useMSHack = true;
          prepareMSStatement();
          return;
        }
      }

      super.prepareStatement();
      if (m_autoIncSelect != null) {
        // The identity query is prepared along with the insert so it is ready right after
        // executeUpdate.
        m_autoIncStmt = prepareStatementWithCache(m_autoIncSelect, m_cache);
      }
    }
    catch (SQLException sqlX) {
      if (m_dbConn != null) {
        ((AgUserConnection)m_dbConn).notifyError(sqlX);
      }
      if (m_debug)
        AmbryModifyStatement.dbp("AmbryInsertStatement: sql Exception on " + m_operation
                    + ": [" + m_row.getRowKey() + "] "
                    + sqlX.getErrorCode() + " : " + sqlX.getMessage());
      throw new DBXSQLException(m_operation, m_row.getRowKey(), sqlX);
    }
  }

}
