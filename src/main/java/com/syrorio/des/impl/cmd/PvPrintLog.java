package com.syrorio.des.impl.cmd;

import com.syrorio.des.cmd.AgoArgument;
import com.syrorio.des.cmd.AgoProcessor;
import com.syrorio.des.cmd.AgoUsageException;
import com.syrorio.rt.util.AgRuntime;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rts.adminapi.AgiAdmServer;
import com.syrorio.rts.adminclient.AgAdmin;
import com.syrorio.rts.rtsutil.AgLogHelper;

import java.io.PrintStream;
import java.net.URL;
import java.util.Enumeration;

/**
 * This class is the AGO command processor for the PrintLog command, used to
 * print RTS log records.
 *
 * @see      com.syrorio.des.cmd.AgoProcessor
 *
 */
class PvPrintLog extends AgoProcessor
{
   // supported argument flags
   private static final String FLAG_ERROR_LOG = "E";
   private static final String FLAG_HTTP_LOG  = "H";
   private static final String FLAG_TRACE_LOG = "T";
   private static final String FLAG_USAGE     = "?";

   // supported arguments
   private static final int ARG_SERVER       = 0;

   private AgoRsrcMgr m_ic = Resources.getIC();
   private AgiAdmServer  m_admServer;
   private static final int  DISPLAY_COLUMN_WIDTH = 10;  // log printout spacing

   /**
    * Creates a new PrintLog command processor object.
    */
   public PvPrintLog()
   {
   }


   /**
    *  Returns an array of the arguments that the PrintLog command accepts.
    *
    * @return     array of arguments
    */
   public AgoArgument[]  getArguments()
   {
      AgoArgument[]  args =
      {
         new AgoArgument( ARG_SERVER, AgoArgument.TYPE_SERVER ),

         // log selection flags
         new AgoArgument( FLAG_ERROR_LOG ),
         new AgoArgument( FLAG_HTTP_LOG ),
         new AgoArgument( FLAG_TRACE_LOG ),

         new AgoArgument( FLAG_USAGE ),   // only usage
      };

      return args;
   }

   /**
    * Returns command description, for help.
    */
   public String getCommandDescription()
   {
      return Resources.getIC().getString( Resources.HINT_GET_LOG );
   }

   /**
    *  Runs the PrintLog command
    *
    * @param args                 command line arguments
    * @return 0 when the command has run
    * @exception Exception if an unhandled exception occurs.
    */
   public int go( AgoArgument[] args )
      throws Exception
   {
      super.setArguments( args );

      String server = (String) getArgumentData( ARG_SERVER );
      if ( server == null )
      {
         throw new AgoUsageException( Resources.getIC(), Resources.ERROR_NO_SERVER ); // no parm
      }

      // if no log file options are supplied (such as -E), display usage
      if ( !hasSwitch( FLAG_HTTP_LOG ) &&
           !hasSwitch( FLAG_ERROR_LOG ) &&
           !hasSwitch( FLAG_TRACE_LOG ) )
      {
         throw new AgoUsageException( Resources.getIC(), Resources.ERROR_LOG_TYPE_UNDEFINED );
      }

      // Connect to the Deployment Server, and get it
      URL   serverURL = new URL( server + "/" );
      AgRuntime.connect( serverURL );
      m_admServer = AgAdmin.getServer( server );
      if ( m_admServer == null )
      {
         throw new AgoUnrecoverableSystemException( null, Resources.getIC(),
                                                    Resources.ERROR_NULL_SERVER_ADMIN_OBJECT );
      }
      // print the specified log files
      if ( hasSwitch( FLAG_HTTP_LOG ) )
      {
         printLogRecords( AgLogHelper.LOG_TABLE_HTTP );
      }
      if ( hasSwitch( FLAG_ERROR_LOG ) )
      {
         printLogRecords( AgLogHelper.LOG_TABLE_ERROR );
      }
      if ( hasSwitch( FLAG_TRACE_LOG ) )
      {
         printLogRecords( AgLogHelper.LOG_TABLE_TRACE );
      }

      // done!
      m_display.displayStatus( m_ic.getString( Resources.INFO_OPERATION_OK ) );

      return 0;   // everything is a-ok
   }

   /**
    * Prints every record of one log table to System.out, labelled with the helper's column names.
    * It relies on m_admServer having been set by go.
    */
   void printLogRecords( String logTable )
      throws AgoUnrecoverableSystemException, AgoSecurityException
   {
      AgLogHelper logHelper = null;
      // The helper is assigned inside the condition. An unknown table name, like a null one, is an
      // unrecoverable error.
      if ( logTable == null || (( logHelper = AgLogHelper.getLogHelper( logTable ) ) == null ) )
      {
         // null log table, problem
         throw new AgoUnrecoverableSystemException( null, Resources.getIC(), Resources.ERROR_INVALID_LOG_TABLE );
      }

      // retrieve the log records from the specified log file
      Enumeration logRecords = m_admServer.getLog( logTable );
      // A null enumeration is treated as an empty log. The method returns without printing the
      // record count.
      if ( logRecords == null )
      {
         // report the empty log
         m_display.displayStatus( Resources.getIC().buildMessage( Resources.INFO_NO_LOG_RECORDS_FOUND,
                                                                   logHelper.getTableName(), null ) );
         return;
      }

      // get the names of the columns in this log table
      int size = logHelper.getSize();
      // Column names are fetched once per table and reused for every record.
      String[] names = new String[size];
      for ( int ii = 0; ii < size; ii++)
      {
         names[ii] = logHelper.getName( ii );
      }

      // print each log record
      int recordsFound = 0;
      while ( logRecords.hasMoreElements() )
      {
         // The pre-increment numbers records from 1, so recordsFound equals the number printed.
         System.out.println( logTable + " record " + ++recordsFound );

         Object[] oa = (Object[]) logRecords.nextElement();

         // Each record array is read up to the helper's column count, and null values print as
         // NULL.
         for ( int ii = 0; ii < size; ii++ )
         {
            String s = (oa[ii] == null) ? "NULL" : oa[ii].toString();
            System.out.println( "    " + names[ii] + "=" + s );
         }
      }

      // done
      m_display.displayMessage( m_ic.buildMessage( Resources.INFO_LOG_PRINTED_OK,
                                                   logHelper.getTableName(),
                                                   Integer.toString( recordsFound ) ) );
   }

   /**
    * Prints command usage
    *
    * @param out where to put output
    */
   public void printUsage( PrintStream out )
   {
      out.println( Resources.getIC().buildMessage( Resources.USAGE_GET_LOG,
                                                   "PrintLog",
                                                   null ) );
   }

}
