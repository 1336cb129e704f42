package com.syrorio.srv.ambry;

import com.syrorio.rt.util.AGC;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.sqlgen.SqlUnit;

import java.io.PrintStream;

/**
 * This class represents the results of a SQL query and returns one row at a
 * time, pulling rows from a previous result.
 */
public class AmbryResult
{
   /**
    * This is the previous result. A result can still be limited or filtered
    * by a later query, so we need access to the previous one in order
    * to be able to return rows.
    */
   protected AmbryResult      m_prevResult;

   // Associated ApiSession.
   protected AgiSession         m_ap;
   
   // Number of rows to buffer
   protected int            m_bufferRows;
   
   /**
    * This is the row that was last retrieved. When cross-database join
    * optimization is possible, this holds a chunk of rows.
    */
   protected AmbryResultRow[]   m_curPartialRows;

   // End of rows encountered?
   protected boolean         m_endOfRows = false;
   
   protected SqlUnit      m_sqlUnit;
   protected AmbryRowInfo      m_selectRowInfo;    // Contains ALL columns
   protected AmbryRowInfo      m_resultSetRowInfo; // Contains just the columns requested
   protected AmbryRowInfo      m_clientRowInfo; // Contains just the columns that the client needs
   protected boolean         m_XdbJoinOptimize;
   
   /** The "chunk" size for the number of rows to block */
   protected static int   g_xdbChunkSize = 50;
   
   // Max number of rows to return to the client (negative = no limit).
   private int m_maxClientRowCount;
   
   // Current count of client rows returned
   private int m_clientRowCount;

   // This contains the column IDs in the select result that make up the
   //  returned row.
   private int[]  m_clientRowFilter;

   /**
    * The chunk size can come from the ini file and is capped at 100. A non-numeric value leaves
    * the default of 50.
    */
   static
   {
      String chunkString = AGC.getStringFromIni("com.syrorio.srv.ambry.xdbjoin.chunksize");
      try
      {
         if (chunkString != null)
            g_xdbChunkSize = Integer.parseInt(chunkString);
         // Don't exceed 100
         if (g_xdbChunkSize > 100)
            g_xdbChunkSize = 100;
      }
   	catch (NumberFormatException nfe)  {  }
	
	}

   /**
    * AmbryResult constructor
    *
    * @param prevResult previous query result
    */
   AmbryResult( AmbryResult prevResult, AgiSession ap, SqlUnit sqlUnit,
                AmbryRowInfo selectRowInfo, 
                AmbryRowInfo clientRowInfo, 
                int bufferRows )
   {
      Debug.startFunc( "AmbryResult::AmbryResult" );
         
      m_ap = ap;
      m_sqlUnit = sqlUnit;
      m_selectRowInfo = selectRowInfo;
      m_clientRowInfo = clientRowInfo;
      m_prevResult = prevResult;
      m_bufferRows = bufferRows;
      // The client column filter is computed once and applied to every returned row.
      m_clientRowFilter = m_clientRowInfo.getFinalColumnIDs();
      m_clientRowCount = 0;
      m_maxClientRowCount = -1;

      // Get a list of columns which will be returned in the ResultSet, and
      //  filter our select rows into that.
      int[] rsColIds = null;
      // Only a SqlUnit with column IDs narrows the result-set columns and can enable join
      // optimization. Otherwise all select columns are used and m_XdbJoinOptimize stays false.
      if ((sqlUnit != null) && ((rsColIds = sqlUnit.getColIds()) != null))
      {
         m_resultSetRowInfo = m_selectRowInfo.filterColumns(rsColIds);
         
         m_XdbJoinOptimize = sqlUnit.canOptimize();
      }
      else
      {
         m_resultSetRowInfo = m_selectRowInfo;
      }

      // Hold a whole chunk of rows when cross-database join optimization is possible
      if( m_XdbJoinOptimize )
         m_curPartialRows = new AmbryResultRow[g_xdbChunkSize];
      else
         m_curPartialRows = new AmbryResultRow[1];

      Debug.endFunc( "AmbryResult::AmbryResult" );
   }

   /**
    * If we have encountered an exception, throw it.
    * @exception        com.syrorio.srv.ambry.AmbryException
    *                        Usually an exception in another thread.
    */
   public void checkException() throws AmbryException
   {
   }
    
   /**
    * Close the result; shutdown any threads. The result can no longer be used after this.
    */
   public void close()
   {
      AmbryResult prevResult = null;

      // The predecessor is detached under the lock but closed outside it, so this lock is not held
      // while the chain closes. A second close finds m_prevResult null and closes nothing again.
      synchronized( this )
      {
         if (m_prevResult != null)
         {
            prevResult = m_prevResult;
            m_prevResult = null;
         }
         m_endOfRows = true;
      }

      if (prevResult != null)
        prevResult.close();
        
   }


   /**
    * At the client level, the row we get back from the database is a bit
    * different.  It shifts the columns of the rows arround and drop 
    * extra columns.  convertSelectToClientRow converts from the database 
    * version of the row to the client version.
    * @param row AmbryResultRow
    * @return AmbryResultRow converted row.
    */
   protected AmbryResultRow convertSelectToClientRow( AmbryResultRow row ) 
   {
      // This just does the filtering done on creation
      return row.filterRow( m_clientRowFilter );
   }
    

   /**
    * Dump the state of the result object to the stream specified -- 
    * this is mainly for debugging purposes.
    * 
    * @param out the stream where the output should go
    */
   public void dump( PrintStream out )
   {
      out.print( "AmbryResult " + this );

      if( m_endOfRows )
         out.println( " at End of Rows" );
      else
         out.println( "" );

      if( m_prevResult != null )
        m_prevResult.dump( out );
   }


   /**
    * Filter a String[] array into another String[] array
    * @param filter An array of integers indicating which elements of objs
    *               are to be put into result
    */
   private static String[] filterStringArray( String[] objs, int[] filter )
   {
      String[] filteredResult = new String[filter.length];
      for( int i = 0; i < filter.length; i++ )
         filteredResult[i] = objs[filter[i]];
      return filteredResult;
   }


   public String[] getClientColNames()
   {
      return m_clientRowInfo.getColumnNames();
   }


   public int[] getClientColSQLTypes()
   {
      return m_clientRowInfo.getColumnTypes();
   }


   /**
    * Fetch the next row from the result -- caller responsible for 
    *  remembering to call this method again until a null value is returned. 
    *  The array of objects are then delivered to the caller.
    *
    * @return the array of objects that is the next row in the result, null if caller
    *         is done
    */
   public Object[] getNextClientRow() throws AmbryException
   {
      // The limit is checked before fetching, and a negative maximum means no limit. With a
      // maximum of 10, the eleventh call closes the result and throws 145; with 0, the first call
      // does.
      if((m_maxClientRowCount >= 0) && (m_clientRowCount >= m_maxClientRowCount))
      {
         close();
         throw new AmbryTooManyRowsException(null, AmbryRsrc.getIC(), AmbryRsrc.AmbryResultTooManyRows, Integer.toString(m_maxClientRowCount), null);
      }
      else
      {
         // Get a row, then filter it down to the client row
         AmbryResultRow returnRow = getNextRow();

         // End of rows does not count toward the client row limit.
         if( returnRow == null )
            return null;

         returnRow = returnRow.filterRow(m_clientRowFilter);

         // Increment the row count if we really got one
         m_clientRowCount++;

         return returnRow.getObjects();
      }
    }
    
    
   AmbryResultRow getNextRow()
      throws AmbryException
   {
      AmbryResult   prevResult = m_prevResult;

      // Without a previous result there is nothing to read, so this goes straight to end of rows.
      if(prevResult != null)
      {
         // Get the previous row, obtain it filtered to our spec by the 
         //   previous command, complete the row using our local conditional
         //   data if any. 
         while( ( m_curPartialRows[0] = prevResult.getNextRow() ) != null ) 
         {
            //  If we can get the next row, check to see if it matches the 
            //   validation expressions. If we can not get the next row, we're
            //   done. We set to be at end of rows and return null.
            if( m_sqlUnit == null 
               || m_curPartialRows[0].checkValidationExpressions(m_sqlUnit.getWhere()) )
   
               // Return the row that was just created to the caller
               return m_curPartialRows[0];
         }
      }

    
      // previous query had no next row or has now run 
      //  out of rows - we're done 
      m_endOfRows = true;

      return null;
   }


   /**
    * Sets the number of available threads to be used for fetch-ahead buffering.
    */
   public static void setBufferCount(int count)
   {
      AmbryResultBuffer.setBufferCount(count);
   }


   /**
    * Set the maximum number of rows
    */
   public void setMaxClientRowCount(int count)
   {
      m_maxClientRowCount = count;
   }


   /**
    * Start the open or fetch.
    */
   public void startQuery()
   {
      // Do nothing
   }
}
