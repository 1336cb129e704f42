/*
 * Runs one SQL stage of a chained result and hands back merged rows one at a time. getNextRow
 * drives it: startNextQuery pulls a batch of rows from m_prevResult, binds their column values and
 * executes the statement. buildNewRow then merges each database row with the batch rows, and only
 * merges that pass the where validation are returned. The statement, result set and connection are
 * held across calls and freed on end, error, close or finalize.
 */
package com.syrorio.srv.ambry;

import com.syrorio.db.api.AgiSqlQGenerator;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.dbutil.PvDatabase;
import com.syrorio.srv.security.AgUser;
import com.syrorio.srv.sql.AgConnection;
import com.syrorio.srv.sql.AgUserConnection;
import com.syrorio.srv.sqlgen.SqlUnit;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

public class AmbrySQLResult extends AmbryResult
{
  private AmbryWebbase m_webbase;
  private AgConnection m_dbConn;
  private PreparedStatement m_dbstmt;
  private ResultSet m_rs;
  private AgiSqlQGenerator m_qgen;

  /**
   * True while m_rs sits on a row whose merges with the batch are still in progress; false sends
   * the next loop pass to startNextQuery for a new batch.
   */
  private boolean m_startedQuery = false;

  /**
   * Holds the optimized select built for a batch, reused when a later batch fills a whole chunk.
   */
  private String m_optimizedQueryString;
  /**
   * Index of the next batch row to merge with the current database row, copied back from m_fields
   * after each merge.
   */
  private int m_partialResultCursor;

  private AmbryResultRow m_fields;

  /**
   * Borrows a connection only to pick the query generator and returns it in finally; a
   * SQLException is logged rather than thrown, which leaves m_qgen null.
   */
  AmbrySQLResult( AmbryWebbase webbase, AgiSession ap, SqlUnit sqlUnit, AmbryRowInfo selectRowInfo, AmbryRowInfo clientRowInfo, AmbryResult prevResult, int bufferRows )
  {
    super( prevResult, ap, sqlUnit, selectRowInfo, clientRowInfo, bufferRows );

    Debug.startFunc( "AmbryResult::AmbryResult" );

    m_webbase = webbase;

    AgConnection dbConn = null;
    try
    {
      dbConn = m_webbase.getDataConnForSession( m_ap );
      m_qgen = PvDatabase.getQueryGenerator( dbConn );
    }
    catch ( SQLException e )
    {
      m_webbase.logExceptionMsg( new Date(), e, "AmbrySQLResult.<init>" );
    }
    finally
    {
      if ( dbConn != null )
      {
        m_webbase.releaseDataConnForSession( dbConn, m_ap );
      }
    }

    Debug.endFunc( "AmbryResult::AmbryResult" );
  }

  /**
   * Wraps the current m_rs row once, then merges it with batch rows from m_partialResultCursor on;
   * a null result tells getNextRow that this database row is used up.
   */
  private AmbryResultRow buildNewRow() throws AmbryException, DBXSQLException
  {
    if ( m_fields == null )
    {
      m_fields = new AmbrySQLResultRow( (AgUser) m_ap.getPrincipal(), m_resultSetRowInfo, m_rs, m_dbConn, m_qgen );

      m_fields.convertRowDataTypes( m_resultSetRowInfo );
    }

    AmbryResultRow thisPartialResultRow = m_fields.mergeToResultRow( m_curPartialRows, m_sqlUnit.getColIds(), m_sqlUnit.getColBound(), m_sqlUnit.getColBinds(), m_partialResultCursor );

    m_partialResultCursor = m_fields.getPartialResultCursor();

    return thisPartialResultRow;
  }

  public void close()
  {
    releaseDBObjectsIgnoreExceptions( true );

    super.close();
  }

  private static void dbp( String str )
  {
    if ( AmbryWebbase.getSQLDebug() > 0 )
      System.out.println( str );
  }

  /**
   * Releasing again after close does no harm, since every released field is set to null and
   * checked before use.
   */
  public void finalize() throws Throwable
  {
    super.finalize();

    releaseDBObjectsIgnoreExceptions( true );
  }

  /**
   * Each pass of the loop either continues merging the current database row, advances m_rs, or
   * fetches the next batch; a merge that fails validation just loops again.
   */
  synchronized AmbryResultRow getNextRow() throws AmbryException
  {
    Debug.startFunc( "AmbryResult::getNextRowInternal" );

    if ( m_endOfRows )
    {
      return null;
    }

    String queryString = m_sqlUnit.getSql();

    AmbryResultRow thisPartialResultRow = null;

    boolean done = false;
    try
    {

      while ( !done )
      {
        // check if this is the first time startNextQuery has been called, if so start a new query 
        // else make sure we are not already done 
        if ( m_startedQuery || startNextQuery( queryString ) )
        { // startNextQuery returns true when there are partial rows to work on

          if ( queryString != null )
          { // resultset is available
            if( m_startedQuery && m_partialResultCursor < m_curPartialRows.length )
            {
              thisPartialResultRow = buildNewRow();
            }
            else
            {
              thisPartialResultRow = null;
            }

            if ( thisPartialResultRow == null )
            {
              // Reset before advancing so that the new database row is wrapped afresh and merged
              // starting from batch row 0.
              m_partialResultCursor = 0;
              m_fields = null;

              if ( m_rs.next() )
              {
                m_startedQuery = true;

                thisPartialResultRow = buildNewRow();
              }
              else
              {
                // Frees the statement and result set but keeps the connection; with m_dbstmt null,
                // the next startNextQuery prepares a fresh statement for the next batch.
                releaseDBObjects( false );
                
                m_startedQuery = false;

                continue;
              }
            }
          }
          else
          { // no resultset to obtain field data, just clone row data from m_curPartialRows[0]
            thisPartialResultRow = (AmbryResultRow) m_curPartialRows[0].clone();
          }

          // Rows that fail the where validation are dropped, and the loop tries the next merge.
          if ( thisPartialResultRow.checkValidationExpressions( m_sqlUnit.getWhere() ) )
          {
            done = true;
            break;
          }
        }
        else
        {
          break; // query failed, or there are no more results.
        }
      }

      // Reached only when startNextQuery found no more input, so the connection is returned as
      // well.
      if ( !done )
      {
        m_endOfRows = true;
        releaseDBObjects( true );
        return null;
      }
    }
    catch ( DBXSQLException sqlX )
    {
      // Every failure path frees the statement, result set and connection before rethrowing; a
      // plain SQLException is wrapped in DBXSQLException.
      dbp( "AmbrySQLResult: sql Exception on query : " + sqlX.getErrorCode() + " : " + sqlX.getMessage() );
      releaseDBObjectsIgnoreExceptions( true );
      throw sqlX;
    }
    catch ( java.sql.SQLException sqlX )
    {
      dbp( "AmbrySQLResult: sql Exception on query : " + sqlX.getErrorCode() + " : " + sqlX.getMessage() );
      releaseDBObjectsIgnoreExceptions( true );
      throw new DBXSQLException( 'S', "0", sqlX );
    }
    catch ( AmbryException e )
    {
      releaseDBObjectsIgnoreExceptions( true );
      throw e;
    }

    Debug.endFunc( "AmbryResult::getNextRowInternal" );
    return thisPartialResultRow;
  }

  /**
   * A failure of setMaxFieldSize is ignored, so the statement still runs with the driver's own
   * limit.
   */
  private void prepareNewStmt( String queryString ) throws SQLException
  {
    m_dbstmt = ( (AgUserConnection) m_dbConn ).prepareStatement( queryString );

    // don't let the driver cap the size of returned column data
    try
    {
      m_dbstmt.setMaxFieldSize( Integer.MAX_VALUE );
    }
    catch ( SQLException e )
    {
      // ignored
    }
  }

  /**
   * Closes the result set, then the statement, setting each to null in finally even if its close
   * fails, so a later call will not close them again. The connection is returned before any error
   * is rethrown; if both closes fail, the statement's exception is the one thrown.
   */
  private synchronized void releaseDBObjects( boolean releaseDbConnection ) throws SQLException
  {
    SQLException sqlError = null;

    try
    {
      if ( m_rs != null )
        m_rs.close();
    }
    catch ( SQLException e )
    {
      dbp( "AmbrySQLResult.releaseDBObjects: caught exception " + e.getMessage() + ",m_rs=" + m_rs + ", m_dbstmt = " + m_dbstmt );
      sqlError = e;
    }
    finally
    {
      m_rs = null;
    }

    try
    {
      if ( m_dbstmt != null )
        m_dbstmt.close();
    }
    catch ( SQLException e )
    {
      dbp( "AmbrySQLResult.releaseDBObjects: caught exception " + e.getMessage() + ",m_rs=" + m_rs + ", m_dbstmt = " + m_dbstmt );
      sqlError = e;
    }
    finally
    {
      m_dbstmt = null;
    }

    if ( releaseDbConnection && m_dbConn != null )
    {
      m_webbase.releaseDataConnForSession( m_dbConn, m_ap );
      m_dbConn = null;
    }

    if ( sqlError != null )
    {
      throw sqlError;
    }
  }

  /**
   * Same release without throwing, for close, finalize and error paths where a new exception would
   * hide the first one.
   */
  private synchronized void releaseDBObjectsIgnoreExceptions( boolean releaseDbConnection )
  {
    try
    {
      if ( m_rs != null )
        m_rs.close();
    }
    catch ( SQLException e )
    {
      dbp( "AmbrySQLResult.releaseDBObjectsIgnoreExceptions: caught exception " + e.getMessage() + ",m_rs=" + m_rs + ", m_dbstmt = " + m_dbstmt );
    }
    finally
    {
      m_rs = null;
    }

    try
    {
      if ( m_dbstmt != null )
        m_dbstmt.close();
    }
    catch ( SQLException e )
    {
      dbp( "AmbrySQLResult.releaseDBObjectsIgnoreExceptions: caught exception " + e.getMessage() + ",m_rs=" + m_rs + ", m_dbstmt = " + m_dbstmt );
    }
    finally
    {
      m_dbstmt = null;
    }

    if ( releaseDbConnection && m_dbConn != null )
    {
      m_webbase.releaseDataConnForSession( m_dbConn, m_ap );
      m_dbConn = null;
    }
  }

  /**
   * Returns false when there is no more input, and true when a batch is ready and, if there is
   * SQL, executed. For example, with 10 slots and a previous result that yields 3 rows then null,
   * rowCount is 3, slots 3 to 9 are cleared and the query binds 3 rows.
   */
  private boolean startNextQuery( String queryString ) throws DBXSQLException, AmbryException
  {
    Debug.startFunc( "AmbryResult::startNextQuery" );

    int rowCount = 0;
    if ( m_prevResult != null )
    {
      while ( rowCount < m_curPartialRows.length )
      {
        m_curPartialRows[rowCount] = m_prevResult.getNextRow();

        if ( m_curPartialRows[rowCount] != null )
        {
          rowCount++;
        }
        else
        {
          // No rows at all: this closes the result set and statement but keeps the connection,
          // which getNextRow returns when it sees false.
          if ( rowCount == 0 )
          { // no more rows

            try
            {
              if ( m_rs != null )
                m_rs.close();
            }
            catch ( SQLException sqlX )
            {
              dbp( "AmbrySQLResult: sql Exception on resultset close : " + sqlX.getErrorCode() + " : " + sqlX.getMessage() );
            }
            finally
            {
              m_rs = null;
            }

            try
            {
              if ( m_dbstmt != null )
              {
                m_dbstmt.close();
              }
              m_dbstmt = null;
              return false;
            }
            catch ( java.sql.SQLException sqlX )
            {
              dbp( "AmbrySQLResult: sql Exception on query : " + sqlX.getErrorCode() + " : " + sqlX.getMessage() );
              throw new DBXSQLException( 'S', "0", sqlX );
            }
          }
          else
          { // partial set
            break;
          }
        }
      }

      for ( int i = rowCount; i < m_curPartialRows.length; i++ )
      {
        m_curPartialRows[i] = null;
      }
    }
    else
    { // first pass

      // With no previous result the stage runs once: the first call seeds one empty row sized to
      // the select columns, and the next call sees it set and returns false.
      if ( m_curPartialRows[0] != null )
      {
        return false;
      }
      else
      {
        m_curPartialRows[0] = new AmbryResultRow( (AgUser) m_ap.getPrincipal(), m_selectRowInfo.size() );
      }
    }

    if ( queryString == null )
    {
      return true;
    }

    try
    {
      if ( m_dbConn == null )
        m_dbConn = m_webbase.getDataConnForSession( m_ap );

      if ( m_dbstmt == null )
      { // create a new stmt
        // With several batch rows, the optimized select is built for that row count and saved for
        // reuse; a single row keeps the plain query.
        if ( m_XdbJoinOptimize && rowCount > 1 )
        {
          m_optimizedQueryString = queryString = m_sqlUnit.getOptimizedSelect( rowCount );
        }

        releaseDBObjects( false );

        prepareNewStmt( queryString );
      }
      else
      { // reuse prepared statement if possible

        if ( m_XdbJoinOptimize )
        {
          // The optimized text depends on the row count, so a short batch needs a newly prepared
          // statement, while a full chunk reuses the saved text and statement.
          if ( rowCount < g_xdbChunkSize )
          { // fewer rows than a full chunk, need to close the old query and prepare a new one
            releaseDBObjects( false );
            if ( rowCount > 1 )
            {
              queryString = m_sqlUnit.getOptimizedSelect( rowCount );
            }

            prepareNewStmt( queryString );
          }
          else
          { // reuse 
            queryString = m_optimizedQueryString;
          }
        }
      }

      dbp( "AmbrySQLResult: database: " + m_webbase.getDBName() + " preparing to execute query:\n" + queryString );

      int[] colBinds = m_sqlUnit.getColBinds();

      // The where clause's values take the first parameters; the binds follow row by row. With
      // no where values and 2 binds, row 1 bind 0 is parameter 3.
      int bindNumb = m_sqlUnit.bindValues( m_dbstmt );
      // Without column binds, only the values set by bindValues are used; strings go through
      // setString and everything else through setObject.
      if ( colBinds != null )
      {
        for ( int k = 0; k < rowCount; k++ )
        {
          for ( int i = 0; i < colBinds.length; i++, bindNumb++ )
          {
            Object obj = m_curPartialRows[k].getData( colBinds[i] );
            if ( obj instanceof String )
            {
              m_dbstmt.setString( bindNumb, (String) obj );
            }
            else
            {
              m_dbstmt.setObject( bindNumb, obj );
            }
          }
        }
      }

      m_rs = m_dbstmt.executeQuery();
    }
    catch ( SQLException ex )
    {
      // The connection is told of the error before it is returned, and everything is released, so
      // the next call starts with a new connection.
      if ( m_dbConn != null )
      {
        ( (AgUserConnection) m_dbConn ).notifyError( ex );
        releaseDBObjectsIgnoreExceptions( true );
      }
      dbp( m_webbase.getDBName() + " sql exception on query: " + ex );
      throw new DBXSQLException( 'S', "0", ex );
    }

    Debug.endFunc( "AmbryResult::startNextQuery" );
    return true;
  }
}
