package com.syrorio.des.impl.cmd;

import com.syrorio.des.cmd.AgoArgument;
import com.syrorio.des.cmd.AgoProcessor;
import com.syrorio.des.cmd.AgoUsageException;
import com.syrorio.rt.util.AgRuntime;
import com.syrorio.rt.util.AgiMessageDisplay;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rts.adminapi.AgiAdmDatabase;
import com.syrorio.rts.adminapi.AgiAdmServer;
import com.syrorio.rts.adminapi.AgoAdmTableListChanges;
import com.syrorio.rts.adminclient.AgAdmin;

import java.io.PrintStream;
import java.net.URL;
import java.util.Enumeration;

/**
 * This class is the AGO command processor for the ModifyTableList command, used
 * to modify a table list for a Database object in the repository
 *
 * @see        com.syrorio.des.cmd.AgoProcessor
 */
class PvModifyTableList extends AgoProcessor
{
   private static final String METATYPE_TABLE_LIST = "TableIncludeList";
   private static final String META_TABLE_NAME_LIST = "TableNameList";
   private static final String META_TABLE_NAME_PATTERNS = "TableNamePatterns";

   private AgoRsrcMgr m_ic = Resources.getIC();

   /**
    * Creates a new ModifyTableList command processor object.
    */
   public PvModifyTableList()
   {
   }

   /**
    * Returns an array of the arguments that the ModifyTableList command
    * accepts.
    *
    * @return     array of arguments
    */
   public AgoArgument[]  getArguments()
   {
      AgoArgument[]  args =
      {
         new AgoArgument( 0, AgoArgument.TYPE_SERVER ),   // deployment server
         new AgoArgument( 1, AgoArgument.TYPE_STRING ),   // database
         new AgoArgument( "f", AgoArgument.TYPE_METADATA ), // table list file
         new AgoArgument( "?" )
      };
      return args;
   }

   /**
    * Returns command description, for help.
    *
    * @return   command description
    */
   public String getCommandDescription()
   {
      return m_ic.getString( Resources.MODIFY_TABLE_LIST_DESCRIPTION );
   }

   /**
    * Modifies a table list attached to a database object in the repository
    *
    * @param args  command line arguments
    *
    * @return      0 if successful, -1 if the table list is invalid
    * @exception   Exception if an unhandled exception occurs.
    */
   public int go( AgoArgument[] args )
          throws Exception
   {
      super.setArguments( args );

      String      serverName = (String) getArgumentData( 0 );

      if ( serverName == null )
      {
         throw new AgoUsageException( m_ic.getString( Resources.ERR_NO_SERVER ) );
      }

      String      databaseName = (String) getArgumentData( 1 );

      if ( databaseName == null )
      {
         throw new AgoUsageException( m_ic.getString( Resources.ERR_NO_DATABASE ) );
      }

      // The table list metadata file is required and must be of the table list type
      MetaData meta = (MetaData) getArgumentData( "f" );
      if ( meta == null )
      {
         throw new AgoUsageException( m_ic.getString( Resources.ERR_MODIFY_TABLE_LIST_NO_INPUT_FILE ) );
      }
      String metaTag = meta.getType();
      // The -f file must carry the TableIncludeList type. Any other type is rejected before any
      // server connection is made.
      if ( !METATYPE_TABLE_LIST.equals( metaTag ) )
      {
         throw new AgoException( m_ic.getString( Resources.ERR_NO_TABLE_LIST ) );
      }

      String[] tableNames = meta.getStringArrayValue( META_TABLE_NAME_LIST );
      String[] tableNamePatterns = meta.getStringArrayValue( META_TABLE_NAME_PATTERNS );
      // A file with neither table names nor patterns only produces a message. Processing goes on,
      // and the empty list is analysed and, if valid, committed.
      if ( (tableNames == null || tableNames.length == 0) &&
             (tableNamePatterns == null || tableNamePatterns.length == 0 ) )
      {
         m_display.displayMessage( m_ic.getString( Resources.STR_ALL_TABLES_USED ) );
      }

      // No slash is appended here. The server is found by the protocol, host and port parsed from
      // the URL. With no explicit port in the string, URL.getPort returns -1.
      URL   serverURL = new URL( serverName );
      AgRuntime.connect( serverURL );

      AgiAdmServer   server = AgAdmin.getServer( serverURL.getProtocol(),
                                                 serverURL.getHost(),
                                                 serverURL.getPort() );
      AgiAdmDatabase database = (AgiAdmDatabase) server.getElement( databaseName,
                                                                    "Database",
                                                                    null );

      AgoAdmTableListChanges analysis = database.analyzeTableListChanges( tableNames, tableNamePatterns, false );
      Enumeration e = analysis.getInvalidTableNames();
      // Invalid table names stop the command with -1 before commitTableListChanges, so nothing is
      // committed.
      if ( e != null && e.hasMoreElements() )
      {
         m_display.displayMessage( m_ic.getString( Resources.STR_INVALID_TABLE_NAMES ) );
         printEnum( e, m_display );
         // Invalid table list, return failure
         return -1;
      }

      // Unresolved patterns, deletions and additions are only listed. None of them stops the
      // commit below.
      e = analysis.getUnresolvedPatterns();
      if ( e != null && e.hasMoreElements() )
      {
         m_display.displayMessage( m_ic.getString( Resources.STR_UNRESOLVED_PATTERNS ) );
         printEnum( e, m_display );
      }      
      e = analysis.getTableNamesDeletions();
      if ( e != null && e.hasMoreElements() )
      {
         m_display.displayMessage( m_ic.getString( Resources.STR_TABLE_NAMES_TO_BE_DELETED ) );
         printEnum( e, m_display );
      }
      e = analysis.getTableNamesAdditions();
      if ( e != null && e.hasMoreElements() )
      {
         m_display.displayMessage( m_ic.getString( Resources.STR_TABLE_NAMES_TO_BE_ADDED ) );
         printEnum( e, m_display );
      }
      e = analysis.getPatternsDeletions();
      if ( e != null && e.hasMoreElements() )
      {
         m_display.displayMessage( m_ic.getString( Resources.STR_PATTERNS_TO_BE_DELETED ) );
         printEnum( e, m_display );
      }     
      e = analysis.getPatternsAdditions();
      if ( e != null && e.hasMoreElements() )
      {
         m_display.displayMessage( m_ic.getString( Resources.STR_PATTERNS_TO_BE_ADDED ) );
         printEnum( e, m_display );
      }
      
      // This runs only when the analysis found no invalid table names. What it commits is what
      // analyzeTableListChanges computed above.
      database.commitTableListChanges();

      m_display.displayMessage( m_ic.buildMessage( Resources.STR_MODIFY_TABLE_LIST_SUCCESS, databaseName, null ) );

      return 0;
   }

   /**
    * Display the elements contained in Enumeration e to the AgiMessageDisplay
    * disp
    */
   private void printEnum( Enumeration e, AgiMessageDisplay disp )
   {
      // This drains the enumeration, so each one can be printed only once. Every element is cast
      // to String and indented four spaces.
      while ( e.hasMoreElements() )
      {
         String element = (String) e.nextElement();
         disp.displayMessage( "    " + element );
      }
   }

   /**
    * Prints command usage
    *
    * @param out   where to put output
    */
   public void printUsage( PrintStream out )
   {
      out.println( m_ic.buildMessage( Resources.MODIFY_TABLE_LIST_USAGE, "ModifyTableList", null ) );
   }

}
