package com.syrorio.srv.ambry;

import com.syrorio.db.api.AgiSqlQGenerator;
import com.syrorio.rt.util.AgConvert;
import com.syrorio.rt.util.AgiDataRow;
import com.syrorio.rt.util.AgiDataRowFactory;
import com.syrorio.rt.util.AgiDataSource;
import com.syrorio.rt.util.AgiTransactionHandle;
import com.syrorio.rt.util.AgoApiException;
import com.syrorio.rt.util.AgoEditBuffer;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoInvalidDataException;
import com.syrorio.rt.util.AgoMissingDataException;
import com.syrorio.rt.util.AgoSystemDatabaseException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rts.exprbuild.ExpressionParser;
import com.syrorio.rts.expreval.TreeExpression;
import com.syrorio.srv.agents.AgentRowDataStore;
import com.syrorio.srv.api.AgiDatabase;
import com.syrorio.srv.api.AgiTable;
import com.syrorio.srv.busobj.AgaRowData;
import com.syrorio.srv.busobj.AgiTableEventProducer;
import com.syrorio.srv.busobj.TableEventProgress;
import com.syrorio.srv.busobj.TableListenerSet;
import com.syrorio.srv.busobj.TransactionAbortedException;
import com.syrorio.srv.dbutil.PvDatabase;
import com.syrorio.srv.security.AgUser;
import com.syrorio.srv.sql.AgConnection;
import com.syrorio.srv.sql.AgUserConnection;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Updates rows in an Ambry table.
 */
class AmbryUpdateStatement extends AmbryModifyStatement
{
    public final static int KIND_BASE     = 1;
    public final static int KIND_PUBLISH  = 3;

    private int m_updateKind;
    private boolean m_skipAutoinc;   // skip autoinc columns in SQL
    private AmbryWebbaseRowInfo m_modifyRowInfo;
    private String m_whereClause;
    // new values to update to
    private AmbryUpdateRow m_newRow;

    // new values to update to plus current values
    private AmbryUpdateRow m_fullNewRow;

    // indicates if blob or clob values are present in the new row
    private boolean m_haveBlobClobValues = false;


    static final String g_select = "SELECT ";
    static final String g_from = " FROM ";
    static final String g_equalsAndQuestion = "=?";

    /**
     * AmbryUpdateStatement Constructor
     *
     * @param operation command code for this command
     * @param dataSource data source for this command
     * @param user user id for this command
     * @param rowFactory row factory associated with the rows in the joinset
     * @param dataSet the data set for this command
     * @param dbConn DB connection
     * @param oldRow old value of row being updated.
     * @param newRow new value of row being updated.
     * @param cache statement cache
     * @param qgen SQL query generator
     *
     * @exception AgoApiException bad DataSet
     */
    public AmbryUpdateStatement(
      char operation,
      AgiDataSource dataSource,
      AgUser user,
      AgiDataRowFactory rowFactory,
      AmbryDataSet dataSet,
      AgConnection dbConn,
      AgiDataRow oldRow,
      AgiDataRow newRow,
      Hashtable cache,
      AgiSqlQGenerator qgen
      )
        throws AgoApiException
    {
        this(operation, dataSource, user,
          rowFactory, dataSet, dbConn,
          AmbryModifyStatement.convertClientToModifyRow(oldRow, user,
              dataSet, dataSet.getModifyRowInfo(), dataSet.getClientRowInfo()),
          AmbryModifyStatement.convertClientToModifyRow(newRow, user,
              dataSet, dataSet.getModifyRowInfo(), dataSet.getClientRowInfo()),
          cache, qgen,
          dataSet.getModifyRowInfo(),
          KIND_BASE);
    }

    /**
     * AmbryUpdateStatement Constructor used mainly for versioning support.
     *
     * @param operation command code for this command
     * @param dataSource data source for this command
     * @param user user id for this command
     * @param rowFactory row factory associated with the rows in the joinset
     * @param dataSet the data set for this command
     * @param dbConn DB connection
     * @param oldRow old value of row being updated.
     * @param newRow new value of row being updated.
     * @param cache statement cache
     * @param qgen SQL query generator
     * @param modifyRowInfo the row info for the modify columns
     * @param updateKind the kind of AmbryUpdateStatement (Base or Publish)
     * @exception AgoApiException on error
     */
    public AmbryUpdateStatement(
      char operation,
      AgiDataSource dataSource,
      AgUser user,
      AgiDataRowFactory rowFactory,
      AmbryDataSet dataSet,
      AgConnection dbConn,
      AmbryUpdateRow oldRow,
      AmbryUpdateRow newRow,
      Hashtable cache,
      AgiSqlQGenerator qgen,
      AmbryWebbaseRowInfo modifyRowInfo,
      int updateKind)
        throws AgoApiException
    {
        super(operation, dataSource, user, rowFactory, dataSet, dbConn, oldRow, cache, qgen);
        m_updateKind = updateKind;
        // Only publish updates skip autoinc columns. They may then carry autoinc values without
        // being rejected in checkStatement, and generateSQL leaves those columns out of the SET
        // list.
        m_skipAutoinc = (updateKind == KIND_PUBLISH);
        m_modifyRowInfo = modifyRowInfo;
        m_newRow = newRow;

        m_whereClause = null;
        m_fullNewRow = null;
    }

    /**
     * Analyze the update and add entries apppropriate for the
     * execution of the command.
     * @param tls table listener set that we will be adding to
     */
    public void analyseUpdate(TableListenerSet tls)
    {
        if (isVersioned())
        {
            AmbryWebbaseRowInfo verRowInfo = m_dataSet.getVersionRowInfo();

            // this is needed for the insert adding the new version
            tls.addTable(verRowInfo.getTableName());
            // A versioned update always inserts into the version table. The base table is a
            // listener target only for automatic versioning, because a manually versioned base
            // update issues no UPDATE.
            if(isAutomaticVersioned())
              tls.addTable( getTable());
        }
        else
            tls.addTable(getTable());
    }

    /**
     * Bind all new values to the data record when we update the row
     * @throws DBXSQLException on error
     * @throws DBXUpdateFailed on error
     */
    protected void bindNewValues() throws DBXSQLException, DBXUpdateFailed
    {
        // Same guard as generateSQL: a manually versioned base update never builds SQL, so nothing
        // is bound.
        if (m_updateKind == KIND_BASE && isManualVersioned())
            return;

        // m_sql is set only when generateSQL found at least one non-blob/clob column to update. A
        // change to blob/clob columns alone binds nothing here.
        if (m_sql != null)
        {
            super.bindNewValues();

            // now bind all new values to the execution
            int bindflags = 0;

            // skip autoinc columns when publishing
            if (m_skipAutoinc)
                bindflags |= 0x10;
            // These flags and the skip of autoinc columns must match the column selection in
            // generateSQL, so that each value lands on its own "=?" placeholder.
            bindflags |= 0x20;

            // m_bindVarIdx is carried forward, so any later binding continues at the next
            // parameter position.
            m_bindVarIdx = bindDataValues(m_stmt, m_bindVarIdx, getModifyRowInfo(), m_newRow, bindflags, null);
        }
    }

    /**
     * Bind the select values unless this is a manually versioned base update.
     * @param fulltextkeys full text index request
     * @throws DBXSQLException on error
     * @throws DBXUpdateFailed on error
     */
    protected void bindSelectValues(AmbryFTIndexRequest fulltextkeys) throws DBXSQLException, DBXUpdateFailed
    {
        if (m_updateKind == KIND_BASE && isManualVersioned())
            return;

        if (m_sql != null)
            super.bindSelectValues(fulltextkeys);
    }

    /**
     * Check against the statement for data constraints.
     *
     * @exception AgoApiException If data integrity violated
     */
    public void checkStatement() throws AgoApiException
    {
        // Publish updates skip all checks, including prepareWhere. generateSQL calls prepareWhere
        // itself when m_whereClause is still null.
        if (m_updateKind == KIND_PUBLISH) // nothing to validate here
            return;

        // prepareWhere must run before any selectCurrentRowValue call, because that query embeds
        // m_whereClause.
        super.checkStatement();

        // generate the where for this transaction
        prepareWhere();

        AmbryUpdateRow curRowValue = null;
        String userKey = m_row.getRowKey();
        AmbryWebbaseRowInfo modifyRowInfo = getModifyRowInfo();

        // Versioned updates always need the full merged row: it is kept as m_fullNewRow for the
        // version insert.
        if (this.isVersioned())
        {
            // we must evaluate all expressions to check integrity, so get current row now this time
            curRowValue = selectCurrentRowValue();
            curRowValue.merge(m_newRow);
        }

        for (Enumeration allColumns = modifyRowInfo.allColumns(); allColumns.hasMoreElements(); )
        {
            AmbryColumnInfo ci = (AmbryColumnInfo)allColumns.nextElement();
            int colIdx = ci.getColumnID();

            // read only and autoinc columns must not receive a new value
            if (m_newRow.hasElementAt(colIdx))
            {
                // Read-only columns are always rejected. Autoinc columns are rejected unless this
                // is a publish update.
                if (ci.isReadOnly() || (ci.isAutoinc() && !m_skipAutoinc))
                {
                    AgoInvalidDataException exI = new AgoInvalidDataException(
                                                          null,
                                                          AmbryRsrc.getIC(),
                                                          AmbryRsrc.UpdateStatementReadOnly,
                                                          getTable() + "." + ci.getColumnName(),
                                                          null);
                    exI.setFieldName(Integer.toString(toClientCol(colIdx)));
                    exI.setRowKey(userKey);
                    exI.setCommandCode(m_operation);
                    throw exI;
                }
            }

            // if the column has an update expression and no value in the new row, evaluate it now
            if (!m_newRow.hasElementAt(colIdx) && ci.getUpdateExpr() != null)
            {
                // determine the value to assign to this column (use curRowValue data)
                if (curRowValue == null)
                {
                    // The current row is read at most once per check and reused for every later
                    // expression.
                    curRowValue = selectCurrentRowValue();
                    curRowValue.merge(m_newRow);
                }
                evaluateUpdateExpression(ci, curRowValue);
            }

            // prevent insertion of null values into required fields.
            if (ci.isRequired() && !ci.isAutoinc() && m_newRow.hasElementAt(colIdx))
            {
                if (m_newRow.getData(colIdx) == null)
                {
                    AgoMissingDataException exI = new AgoMissingDataException(
                                                      null,
                                                      AmbryRsrc.getIC(),
                                                      AmbryRsrc.UpdateStatementRequired,
                                                      getTable() + "." + ci.getColumnName(),
                                                      null
                                                      );
                    exI.setFieldName(Integer.toString(toClientCol(colIdx)));
                    exI.setRowKey(userKey);
                    exI.setCommandCode(m_operation);
                    throw exI;
                }
            }// if
        } // for

        // evaluate all the validation expressions
        int n = 0;
        for (Enumeration allValidations = modifyRowInfo.validationExpressions(); allValidations.hasMoreElements(); )
        {
            // load the current row merged with the new values on first use
            if (curRowValue == null)
            {
                curRowValue = selectCurrentRowValue();
                curRowValue.merge(m_newRow);
            }

            String expr = (String)allValidations.nextElement();

            // evaluate the expression
            if (!evaluateValidationExpression(expr, curRowValue))
            {
                // check for client defined validation Error
                AgoInvalidDataException exI = null;
                String msg = modifyRowInfo.validationMessage(n);
                // A null or empty client message falls back to the resource message, which names
                // the expression.
                if (msg != null && msg.length() != 0)
                {
                    exI = new AgoInvalidDataException(msg);
                }
                else
                {
                    // no validation error from client
                    exI = new AgoInvalidDataException(
                        null,
                        AmbryRsrc.getIC(),
                        AmbryRsrc.UpdateStatementValidationFailed,
                        expr,
                        null);
                }
                exI.setRowKey(userKey);
                exI.setCommandCode(m_operation);
                throw exI;
            }
            n++;
        }

        // For a versioned update curRowValue was always loaded above, so m_fullNewRow is non-null
        // here. Publish updates return early and leave it null, and only base updates read it.
        if (isVersioned()) // keep the merged row for the version insert
            m_fullNewRow = curRowValue;
    }

    /**
     * Evaluate update expression
     */
    private void evaluateUpdateExpression(AmbryColumnInfo ci, AmbryUpdateRow curRow) throws AgoApiException
    {
        int colIdx = ci.getColumnID();
        String rowKey = m_row.getRowKey();

        try
        {
            // evaluate the expression to get a new value
            TreeExpression expr = ExpressionParser.fromString(ci.getUpdateExpr(), getModifyRowInfo(), 0, null);
            // An update expression that does not parse is a system error, not a data error.
            if (expr == null)
                throw new AgoUnrecoverableSystemException(
                    null, AmbryRsrc.getIC(), AmbryRsrc.UpdateStatementUpdateExprParseErr,
                    getTable() + "." + ci.getColumnName(), null);

            // evaluate the expression
            Object insertObj = expr.evaluateExpression(curRow, null);

            // make sure this is value is validated according to rules for column
            insertObj = AgConvert.toType(insertObj, ci.getNamedVariable().getType());

            // set the new value into the new row
            m_newRow.setData(colIdx, insertObj);
            curRow.setData(colIdx, insertObj);
        }
        catch (IOException e)
        {
            throw new AgoUnrecoverableSystemException(
                null, AmbryRsrc.getIC(), AmbryRsrc.UpdateStatementUpdateExprEx,
                getTable() + "." + ci.getColumnName(), null);
        }
        catch (AgoException e)
        {
            throw new AgoUnrecoverableSystemException(null, AmbryRsrc.getIC(), AmbryRsrc.UpdateStatementUpdateExprEx, getTable() + "." + ci.getColumnName(), null);
        }
    }

    private boolean evaluateValidationExpression(String expr, AmbryUpdateRow row) throws AgoApiException
    {
        String userKey = m_row.getRowKey();

        try
        {
            // evaluate the expression to see if this can be updated
            TreeExpression texpr = ExpressionParser.fromString(expr, getModifyRowInfo(), 0,  null);
            if (texpr == null)
            {
                AgoInvalidDataException exI = new AgoInvalidDataException(
                    null,
                    AmbryRsrc.getIC(),
                    AmbryRsrc.UpdateStatementValidExprParseErr,
                    expr,
                    null);
                exI.setRowKey(userKey);
                exI.setCommandCode(m_operation);
                throw exI;
            }
            Boolean success = texpr.evaluateExpressionBool(row, null);
            // A null result is rejected instead of being read as false, so it gets its own error.
            if (success == null)
            {
                AgoInvalidDataException exI = new AgoInvalidDataException(
                    null,
                    AmbryRsrc.getIC(),
                    AmbryRsrc.UpdateStatementValidExprNullField,
                    expr,
                    null);
                exI.setRowKey(m_row.getRowKey());
                exI.setCommandCode(m_operation);
                throw exI;
            }

            return success.booleanValue();
        }
        catch (IOException ex)
        {
            AgoInvalidDataException exI = new AgoInvalidDataException(
                ex,
                AmbryRsrc.getIC(),
                AmbryRsrc.UpdateStatementValidExprEx,
                expr,
                null);
            exI.setRowKey(m_row.getRowKey());
            exI.setCommandCode(m_operation);
            throw exI;
        }
        catch (AgoException ex)
        {
            AgoInvalidDataException exI = new AgoInvalidDataException(
                ex,
                AmbryRsrc.getIC(),
                AmbryRsrc.UpdateStatementValidExprEx,
                expr,
                null);
            exI.setRowKey(m_row.getRowKey());
            exI.setCommandCode(m_operation);
            throw exI;
        }
    }

    /**
     * Execute the update for the row.
     *
     * @return returns the updated row or an exception
     * @exception IOException because of connection error
     * @exception DBXSQLException if error executing SQL
     * @exception DBXUpdateFailed if assertion fails
     */
    protected AmbryUpdateRow executeUpdate()
        throws IOException, DBXSQLException, DBXUpdateFailed
    {
        // The base UPDATE is skipped when no SQL was generated, or for a manually versioned base
        // update. The blob/clob write below still runs independently.
        if (m_sql != null && !(m_updateKind == KIND_BASE && isManualVersioned()))
            super.executeUpdate();

        // if blob/clob values are present, update them separately
        if (m_haveBlobClobValues)
            updateBlobClobValues(m_row, m_newRow);

        // The returned row includes values computed by update expressions during checkStatement.
        return m_newRow;
    }

    protected void generateSQL() throws AmbryException
    {
        // manually versioned base updates issue no update statement
        if (m_updateKind == KIND_BASE && isManualVersioned())
            return;

        try
        {
            AmbryWebbaseRowInfo modifyRowInfo = getModifyRowInfo();

            // determine the column count
            int updateColCount = modifyRowInfo.size();
            for (int pos = 0; pos < modifyRowInfo.size(); ++pos)
            {
                AmbryColumnInfo ci = modifyRowInfo.elementAt(pos);
                // 2004 and 2005 are the java.sql.Types codes for BLOB and CLOB.
                if (ci.getColumnType() == Types.BLOB
                ||  ci.getColumnType() == Types.CLOB)
                {
                    // Blob/clob columns are never in the SET list. Their new values are written
                    // afterwards by updateBlobClobValues.
                    --updateColCount;   // don't account blob/clob columns here
                    if (m_newRow.hasElementAt(pos))
                        m_haveBlobClobValues = true;
                }
                else if (!m_newRow.hasElementAt(pos)
                ||(ci.isAutoinc() && m_skipAutoinc))
                    --updateColCount;
            }

            updateColCount = Math.min(updateColCount, m_newRow.getPresentColumnCount());

            // With nothing to set, m_sql stays unset, and prepareStatement, bindNewValues and
            // executeUpdate skip the UPDATE.
            if (updateColCount > 0)
            {
                String[] colNames = new String[updateColCount];
                String[] colValues = new String[updateColCount];

                // fill the columnNames and values array
                int i = 0;
                for (int pos = 0; pos < modifyRowInfo.size(); ++pos)
                {
                    AmbryColumnInfo ci = modifyRowInfo.elementAt(pos);
                    // These conditions are the same ones the counting loop used. The array slots
                    // and the filled entries must agree.
                    if (m_newRow.hasElementAt(pos)
                    && (!ci.isAutoinc() || !m_skipAutoinc)
                    && (ci.getColumnType() != Types.BLOB)
                    && (ci.getColumnType() != Types.CLOB))
                    {
                        colNames[i] = ci.getDBColumnName();
                        colValues[i++] = g_equalsAndQuestion;
                    }
                }

                // Needed on the publish path, where checkStatement returns before prepareWhere.
                if (m_whereClause == null)
                    prepareWhere(); // run this just in case we haven't done is successfully yet

                m_sql = PvDatabase.generateUpdate(m_dbConn, colNames, colValues, modifyRowInfo.getTableSchema(), m_whereClause);
            }
        }
        catch (Exception e)
        {
            // Every failure while building the SQL is reported as internal corruption, with the
            // cause attached.
            if (m_debug)
                dbp("Exception in sql gen: " + e);

            throw new AmbryInternalCorruption(
                e, AmbryRsrc.getIC(),
                AmbryRsrc.UpdateStatementGenSqlEx, null, null);
        }
    }

    protected AmbryWebbaseRowInfo getModifyRowInfo()
    {
        return m_modifyRowInfo;
    }

    protected int getTableListenerMethod()
    {
        return 4;
    }

    /**
     * Prepare and execute the update; for versioned base updates also
     * insert the new version row.
     *
     * @exception AgoApiException unrecoverable exception
     */
    public AgiDataRow prepareAndExecuteUpdate(AgiTransactionHandle transactionHandle) throws AgoApiException
    {
        // The base update runs first. For a versioned base update the new version row is then
        // inserted under the same transaction handle.
        AgiDataRow returnRow = super.prepareAndExecuteUpdate(transactionHandle);

        if (m_updateKind == KIND_BASE && isVersioned())
        {
            // m_fullNewRow was filled during checkStatement

            try
            {
                AmbryWebbaseRowInfo verRowInfo = m_dataSet.getVersionRowInfo();
                // m_fullNewRow holds the current row merged with the new values, so the version
                // row gets every column, not only the changed ones.
                AmbryUpdateRow verRow = convertBaseToVersionRow(m_fullNewRow, getModifyRowInfo(), verRowInfo);

                // Fills the version and time values into verRow before it is inserted.
                getVersionAndNow(verRow, verRowInfo, null, m_cache);

                AmbryInsertStatement verStmt = new AmbryInsertStatement('I', m_dataSource, m_user, null,
                    m_dataSet, m_dbConn, verRow, m_cache, m_qgen, verRowInfo, 2);
                verStmt.prepareAndExecuteUpdate(transactionHandle);
            }
            catch (DBXUpdateFailed ex)
            {
                // A failed version insert is reported through the same translation as a failed
                // base update.
                translateUpdateFailedException(ex);
            }
        }

        return returnRow;
    }

    protected void prepareStatement() throws DBXSQLException, DBXUpdateFailed
    {
        if (m_updateKind == KIND_BASE && isManualVersioned())
            return;

        if (m_sql != null)
            super.prepareStatement();
    }

    private void prepareWhere()
    {
        // fill the sql where clause
        AgoEditBuffer whereBuf = new AgoEditBuffer();
        generateWhereClause(whereBuf, getModifyRowInfo(), m_row);
        m_whereClause = whereBuf.toString();
    }

    /**
  * Run the agent based on the type of operation.
  * @param tls table listener set to notify
  * @exception TransactionAbortedException thrown if the operation is aborted
  */
    protected void runAgents(TableListenerSet tls)
        throws TransactionAbortedException
    {
        // Without a listener set no agents run.
        if (tls == null)
            return;

        AgentRowDataStore ds1 = new AgentRowDataStore(m_row, getModifyRowInfo().getColumnNames());
        AgaRowData oldData  = new AgaRowData(ds1);

        AgentRowDataStore ds2 = new AgentRowDataStore(m_newRow, getModifyRowInfo().getColumnNames());
        AgaRowData newData = new AgaRowData(ds2);

        String tableName = getTable();
        AgiDatabase db = tls.getDatabase();
        AgiTable agiTable = db.getTable(tableName);
        TableEventProgress progress = tls.getProgess(tableName);

        // Listeners fire only when the listener set holds progress for this table.
        if (progress != null)
          ((AgiTableEventProducer)agiTable).fireModifyTableListeners(progress, oldData, newData);
    }

    /**
     * Select the current values of the row being updated.
     */
    private AmbryUpdateRow selectCurrentRowValue() throws AgoApiException
    {
        // Builds "SELECT c1, c2, ... FROM <table> WHERE <m_whereClause>" over all modify columns.
        // Column order matches getModifyRowInfo, which the result row conversion depends on.
        AgoEditBuffer queryBuffer = new AgoEditBuffer(g_select);
        PreparedStatement stmt = null;
        ResultSet rs = null;
        AmbryUpdateRow retRow = null;
        String rowKey = m_row.getRowKey();

        // build the select list from all modify columns
        String op = "";
        for (int pos = 0; pos < getModifyRowInfo().size(); ++pos)
        {
            AmbryColumnInfo ci = getModifyRowInfo().elementAt(pos);

            queryBuffer.append(op + ci.getDBColumnName());
            op = ", ";
        }
        queryBuffer.append(g_from);
        queryBuffer.append(getModifyRowInfo().getTableName());
        queryBuffer.append(" WHERE ");
        // m_whereClause must already be set by prepareWhere. If it is null, the query text would
        // contain "null".
        queryBuffer.append(m_whereClause);

        try
        {
            try
            {
                stmt = prepareStatementWithCache(queryBuffer.toString(), m_cache);

                // bind the where clause values of the old row
                bindDataValues(stmt, 1, getModifyRowInfo(), m_row, 7, null);

                // debug write the SQL, if desired
                if (m_debug)
                    vdbp("AmbryUpdateStatement: exec select for old values: [" + rowKey + "]:\n" + queryBuffer.toString());

                rs = stmt.executeQuery();
                // Only the first matching row is read. No match means the row no longer exists,
                // and that is reported as a failed update.
                if (rs.next())
                {
                    // convert the data types from the DB returned ones to the internal Agility one
                    AmbrySQLResultRow rr = new AmbrySQLResultRow(m_user, getModifyRowInfo(), rs, m_dbConn);

                    // Database types are converted to internal types before merging, so merged
                    // values and new values have the same types.
                    rr.convertRowDataTypes(getModifyRowInfo());

                    retRow = new AmbryUpdateRow(rr, getModifyRowInfo(), rowKey);
                }
                else
                {
                    if (m_debug)
                        vdbp("AmbryUpdateStatement: Select failed: [" + rowKey + "]");

                    // failed to find the row in the database
                    throw new DBXUpdateFailed(m_operation,
                                              rowKey,
                                              16777219, -1,
                                              AmbryRsrc.getIC(),
                                              AmbryRsrc.UpdateStatementNoMatchingRow,
                                              null, null);
                }
            }
            finally
            {
                // The result set and the cached statement are released even when the conversion or
                // the missing-row path throws.
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    releaseStatementWithCache(stmt, m_cache);
            }
        }
        catch (SQLException sqlX)
        {
            // convert this to an exception for use by the application layer

            if (m_debug)
                vdbp("AmbryUpdateStatement: sql Exception on select: [" + rowKey + "] "+sqlX.getErrorCode()+" : " + sqlX.getMessage());

            // let the connection inspect the error
            if (m_dbConn != null)
                  ((AgUserConnection)m_dbConn).notifyError(sqlX);

            AgoSystemDatabaseException ex = new AgoSystemDatabaseException(
                sqlX,
                AmbryRsrc.getIC(),
                AmbryRsrc.UpdateStatementGetCurValueEx,
                null, null);
            ex.setCommandCode(m_operation);
            ex.setRowKey(rowKey);
            ex.setErrorCode(sqlX.getErrorCode());
            throw ex;
        }
        catch (DBXQueryFailed dx)
        {
            if (m_debug)
                vdbp("AmbryUpdateStatement: Exception converting row data types for row " + rowKey + ": " + dx);

            AgoSystemDatabaseException ex = new AgoSystemDatabaseException(
                dx,
                AmbryRsrc.getIC(),
                AmbryRsrc.UpdateStatementGetCurValueEx,
                null, null);
            ex.setCommandCode(m_operation);
            ex.setRowKey(rowKey);
            throw ex;
        }
        catch (DBXUpdateFailed dx)
        {
            // A missing row is translated into the application-level exception.
            translateUpdateFailedException(dx);

        }

        return retRow;
    }
}
