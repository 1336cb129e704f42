/*
 * Publishes a row by copying its version-table data into the base table. checkStatement must run
 * before prepareAndExecuteUpdate: it selects the full version row using the keys of the converted
 * client row, and fails with a concurrency exception when no row matches. prepareAndExecuteUpdate
 * drops the version columns to build a base row. It then looks for an existing base row with the
 * same keys and hands the write to an insert or update statement. The parent's SQL generation,
 * binding and executeUpdate hooks do nothing here.
 */
package com.syrorio.srv.ambry;

import com.syrorio.db.api.AgiSqlQGenerator;
import com.syrorio.rt.util.AgiDataRow;
import com.syrorio.rt.util.AgiDataRowFactory;
import com.syrorio.rt.util.AgiDataSource;
import com.syrorio.rt.util.AgiTransactionHandle;
import com.syrorio.rt.util.AgoApiException;
import com.syrorio.rt.util.AgoDataConcurrencyException;
import com.syrorio.rt.util.AgoEditBuffer;
import com.syrorio.rt.util.AgoSystemDatabaseException;
import com.syrorio.rts.rtsutil.SQLInfo;
import com.syrorio.srv.busobj.TableListenerSet;
import com.syrorio.srv.busobj.TransactionAbortedException;
import com.syrorio.srv.security.AgUser;
import com.syrorio.srv.sql.AgConnection;
import com.syrorio.srv.sql.AgUserConnection;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

class AmbryPublishStatement extends AmbryModifyStatement
{
   /**
    * Set by checkStatement to the complete version row; read by prepareAndExecuteUpdate.
    */
   private AmbryUpdateRow   m_fullVerRow = null;

   final static String g_select = "SELECT ";
   final static String g_from = " FROM ";

    
   /**
    * AmbryPublishStatement constructor
    * @param operation The API command code for the operation to be performed 
   **/
   public AmbryPublishStatement(
     char                 operation
              ,AgiDataSource  dataSource
              ,AgUser             user
              ,AgiDataRowFactory factory
              ,AmbryDataSet         dataSet
              ,AgConnection      dbConn
              ,AgiDataRow         row
              ,Hashtable       cache
              ,AgiSqlQGenerator    qgen
   ) throws AgoApiException
   {
      // The client row is converted to the modify-row layout, using the data set's modify and
      // client row infos, before the parent constructor stores it.
      super(operation, dataSource, user, factory, dataSet, dbConn, 
                convertClientToModifyRow(row
                          ,user
                          ,dataSet
                          ,dataSet.getModifyRowInfo()
                          ,dataSet.getClientRowInfo()
                       )
             , cache, qgen);
   }


   public void analyseUpdate(TableListenerSet tls)
   {
      // Only the base table is registered with the listener set.
      tls.addTable( m_dataSet.getBaseRowInfo().getTableName());
   }


   public void bindNewValues()
      throws DBXSQLException
            ,DBXUpdateFailed
   {
   }


   public void checkStatement()
      throws AgoApiException
   {
      super.checkStatement();

      m_fullVerRow = selectVersionRowValue();
   }
   
   
   /*
      This is used to convert from the new version row to the base row 
      to be inserted into the basedata file
   */
   private AmbryUpdateRow convertVersionToBaseRow( AmbryUpdateRow verRow, AmbryWebbaseRowInfo versionRowInfo, AmbryWebbaseRowInfo baseRowInfo )
   {
      int      newRowSize = baseRowInfo.size();
      Object   newRow[] = new Object[newRowSize];
      // Marks which base positions carry data, so columns the version row lacks stay unset instead
      // of holding null values.
      boolean   validElements[] = new boolean[newRowSize];
      int      basePos = 0;
      
      // basePos advances only for non-version columns, so the base layout must follow the version
      // column order with the version columns removed. For example, version columns [ID, VER,
      // NAME], where VER is a version column, map ID to base position 0 and NAME to position 1.
      for(int pos=0;pos<versionRowInfo.size();pos++)
      {
         AmbryColumnInfo   ci = versionRowInfo.elementAt(pos);
         String         colname = ci.getColumnName();
         
         if(SQLInfo.isVersionColumn(colname))
            continue;
            
         // basePos still advances when the version row has no value here, which leaves that base
         // slot invalid rather than shifting later values down.
         if(verRow.hasElementAt(pos))
         {
            newRow[basePos] = verRow.getData(pos);
            validElements[basePos] = true;
         }
         
         basePos++;
      }
      
      return new AmbryUpdateRow(m_user,baseRowInfo,verRow.getRowKey(),validElements,newRow);
   }


   public AmbryUpdateRow executeUpdate()
      throws IOException
            ,DBXSQLException
            ,DBXUpdateFailed
   {
      return null;   
   }
   
   
   public void generateSQL()
      throws AmbryException
   {
   }
   
   
   public int getTableListenerMethod()
   {
      return 0;
   }
   

   public AgiDataRow prepareAndExecuteUpdate( AgiTransactionHandle transactionHandle )
      throws AgoApiException
   {      
      AmbryWebbaseRowInfo   baseRowInfo = m_dataSet.getBaseRowInfo();
      // Depends on m_fullVerRow having been set by checkStatement; the modify row info serves as
      // the version layout.
      AmbryUpdateRow      newBaseRow = convertVersionToBaseRow(m_fullVerRow, getModifyRowInfo(), baseRowInfo);
      // Selects by the new base row's keys; null means no base row exists yet.
      AmbryUpdateRow      oldBaseRow = selectBaseRowValue(baseRowInfo, newBaseRow);
      AmbryModifyStatement   baseStmt = null;
      
      // With no existing base row an insert is built; otherwise an update gets both the old and
      // the new row. Both statements receive the base row info, no factory, and the flag value 3.
      if(oldBaseRow == null)
         baseStmt = new AmbryInsertStatement('I', m_dataSource, m_user, null, m_dataSet, m_dbConn, newBaseRow, m_cache, m_qgen, baseRowInfo, 3);
      else
         baseStmt = new AmbryUpdateStatement('U', m_dataSource, m_user, null, m_dataSet, m_dbConn, oldBaseRow, newBaseRow, m_cache, m_qgen, baseRowInfo, 3);

      // The write runs inside the caller's transaction, and this method returns null instead of a
      // row.
      baseStmt.prepareAndExecuteUpdate(transactionHandle);
      return null;
   }


   protected void runAgents( TableListenerSet tls )
      throws TransactionAbortedException
   {
      // no agents to run
   }


   private AmbryUpdateRow selectBaseRowValue( AmbryWebbaseRowInfo baseRowInfo, AmbryUpdateRow baseRow )
      throws AgoApiException
   {
      // Passes 8, which selectCurrentRowValue ORs into its bind flags.
      return selectCurrentRowValue(baseRowInfo, baseRow,  8);
   }

   
   private AmbryUpdateRow selectCurrentRowValue( 
      AmbryWebbaseRowInfo   rowInfo, 
      AmbryUpdateRow      row,
      int               flags
   )
      throws AgoApiException
   {
      AgoEditBuffer         queryBuffer = new AgoEditBuffer(AmbryPublishStatement.g_select);
      PreparedStatement   stmt = null;
      ResultSet         rs = null;
      AmbryUpdateRow      retRow = null;
      String            rowKey = row.getRowKey();
      // For example, flags 8 gives 13 and flags 0 gives 5. The same value goes to both
      // generateWhereClause and bindDataValues, so each placeholder lines up with its bound value.
      int               bindflags = 5 | flags;
         
      // Empty before the first column and ", " afterwards, so the list reads "SELECT A, B".
      String            op = "";
         
      /*
         Select all the columns of the rowInfo object
      */
         
      for(int pos=0;pos<rowInfo.size();pos++)
      {
         AmbryColumnInfo   ci = rowInfo.elementAt(pos);
         
         queryBuffer.append(op + ci.getDBColumnName());
         op = ", ";
      }

      queryBuffer.append(AmbryPublishStatement.g_from);
      queryBuffer.append(rowInfo.getDBTableName());
         
      queryBuffer.append(" WHERE ");

      generateWhereClause(queryBuffer,rowInfo,row,bindflags);
         
      
      try
      {
         try
         {
            // The statement comes from the cache and is returned to it in the finally block; the
            // result set is closed first.
            stmt = prepareStatementWithCache(queryBuffer.toString(),m_cache);
      
         
            bindDataValues(stmt, 1, rowInfo, row, bindflags, null);
                                 
            if(m_debug)
               vdbp(new StringBuffer("AmbryPublishStatement: exec select for current values: [").append(rowKey).append("]:\n").append(queryBuffer.toString()).toString());
            
            
            rs = stmt.executeQuery();
               
            // Only the first matching row is used. With no match, retRow stays null and the caller
            // decides what that means.
            if(rs.next())
            {
               AmbrySQLResultRow   rr = new AmbrySQLResultRow(m_user, rowInfo, rs, m_dbConn);
               
               // Column values are converted to the rowInfo types before the update row is built;
               // a failure here arrives as DBXQueryFailed.
               rr.convertRowDataTypes(rowInfo);
                  
               retRow = new AmbryUpdateRow(rr, rowInfo, rowKey);
            }
            else
            {
               if(m_debug)
                  vdbp(new StringBuffer("AmbryPublishStatement: Select failed: [").append(rowKey).append("]").toString());
            }
         }
         finally 
         {
            if (rs != null)
               rs.close();
            if (stmt != null)
               releaseStatementWithCache(stmt, m_cache);
         }
      }
      catch (java.sql.SQLException sqlX) 
      {
         if(m_debug)
            vdbp(new StringBuffer("AmbryPublishStatement: sql Exception on select: [").append(rowKey).append("] ").append(sqlX.getErrorCode()).append(" : ").append(sqlX.getMessage()).toString());

         // The connection is told of the SQL error before it is wrapped with the operation code,
         // the row key and the SQL error code.
         if(m_dbConn != null)
         {
            ((AgUserConnection)m_dbConn).notifyError(sqlX);
         }

         AgoSystemDatabaseException ex = new AgoSystemDatabaseException(sqlX, AmbryRsrc.getIC(), AmbryRsrc.UpdateStatementGetCurValueEx, null, null);
         ex.setCommandCode(m_operation);
         ex.setRowKey(rowKey);
         ex.setErrorCode(sqlX.getErrorCode());
            
         throw ex;
      }
      catch (DBXQueryFailed dx )
      {
         if(m_debug)
            vdbp(new StringBuffer("AmbryPublishStatement: Exception converting row data types for row ").append(rowKey).append(": ").append(dx).toString());

         AgoSystemDatabaseException   ex = new AgoSystemDatabaseException(dx, AmbryRsrc.getIC(), AmbryRsrc.UpdateStatementGetCurValueEx, null, null);
         ex.setCommandCode(m_operation);
         ex.setRowKey(rowKey);

         throw ex;
      }
      catch (DBXUpdateFailed dx )
      {
         // If translateUpdateFailedException returns without throwing, execution falls through and
         // returns retRow.
         translateUpdateFailedException(dx);       
      }
      return retRow;
   }
   
   
   private AmbryUpdateRow selectVersionRowValue()
      throws AgoApiException
   {
      //           row info                row w/primary keys set    Flags
      AmbryUpdateRow   verRow = selectCurrentRowValue(getModifyRowInfo(), m_row,  0);
      
      // When no version row matches the keys, a data concurrency exception is thrown carrying the
      // row key and the operation code.
      if(verRow == null)
      {
         AgoDataConcurrencyException exC = new AgoDataConcurrencyException(null, AmbryRsrc.getIC(), AmbryRsrc.UpdateStatementNoMatchingRow, null, null);
			exC.setRowKey(m_row.getRowKey());
			exC.setCommandCode(m_operation);
			throw exC;
      }
      
      return verRow;
   }
}
