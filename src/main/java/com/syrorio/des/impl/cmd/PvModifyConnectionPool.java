package com.syrorio.des.impl.cmd;

import com.syrorio.des.cmd.AgoArgument;
import com.syrorio.des.cmd.AgoProcessor;
import com.syrorio.des.cmd.AgoUsageException;
import com.syrorio.rt.util.AgRuntime;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rts.adminapi.AgiAdmServer;
import com.syrorio.rts.adminclient.AgAdmin;
import com.syrorio.rts.adminclient.PvAdmConnectionPool;

import java.io.PrintStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class is the AGO command processor for the ModifyCP command, used to
 * modify a Deployment Server's Connection Pool configuration parameters.
 *
 * @see      com.syrorio.des.cmd.AgoProcessor
 *
 */
class PvModifyConnectionPool extends AgoProcessor
{
   /**
    *  Returns an array of the arguments that the ModifyCP command
    * accepts.
    *
    * @return array of arguments
    */
   public AgoArgument[]  getArguments()
   {
      AgoArgument[]  args =
      {
         new AgoArgument( 0, AgoArgument.TYPE_SERVER ),   // server connect string
         new AgoArgument( 1, AgoArgument.TYPE_STRING ),   // connection pool name

         // optional Connection Pool configuration parameter (options) to set
         new AgoArgument( "m", AgoArgument.TYPE_INTEGER ),
         new AgoArgument( "x", AgoArgument.TYPE_INTEGER ),
         new AgoArgument( "t", AgoArgument.TYPE_INTEGER ),
         new AgoArgument( "w", AgoArgument.TYPE_INTEGER ),
         new AgoArgument( "v", AgoArgument.TYPE_INTEGER ),

         new AgoArgument( "?" ),   // only usage
      };

      return args;
   }

   /**
    * Returns command description, for help.
    */
   public String getCommandDescription()
   {
      return Resources.getIC().getString( Resources.HINT_MODIFY_CONNECTION_POOL );
   }

   /**
    *  Runs the ModifyCP command, used to set a connection pool's properties.
    *
    * @param args                 command line arguments
    * @return 0 when the command has run
    * @exception Exception if an unhandled exception occurs.
    */
   public int go( AgoArgument[] args )
      throws Exception
   {
      AgiAdmServer admServer = null;
      super.setArguments( args );

      String server = (String) getArgumentData( 0 );
      if ( server == null )
      {
         throw new AgoUsageException( Resources.getIC(), Resources.ERROR_NO_SERVER ); // no parm
      }

      String poolName = (String) getArgumentData( 1 );
      if ( poolName == null )
      {
         throw new AgoUsageException( Resources.getIC(), Resources.ERROR_NO_POOL_NAME ); // no parm
      }
      // An option that is not given comes back as null, which is what the checks below test for.
      Integer minConn = (Integer) getArgumentData( "m" );
      Integer maxConn = (Integer) getArgumentData( "x" );
      Integer idleTimeout = (Integer) getArgumentData( "t" );
      Integer waitTimeout = (Integer) getArgumentData( "w" );
      Integer logLevel = (Integer) getArgumentData( "v" );

      // Connect to the Deployment Server, and get it
      URL   serverURL = new URL( server + "/" );
      // The URL gets a trailing slash, but getServer is passed the original string without it.
      AgRuntime.connect( serverURL );
      admServer = AgAdmin.getServer( server );
      if ( admServer == null )
      {
         throw new AgoUnrecoverableSystemException( null, Resources.getIC(),
                                                    Resources.ERROR_NULL_SERVER_ADMIN_OBJECT );
      }

      // Only options actually given go into the table, so doSetProperties never receives keys for
      // properties the user left out.
      Hashtable props = new Hashtable();
      if ( minConn != null )
      {
         props.put( "MinConns", minConn );
      }
      if ( maxConn != null )
      {
         props.put( "MaxConns", maxConn );
      }
      if ( idleTimeout != null )
      {
         props.put( "IdleConnTimeout", idleTimeout );
      }
      if ( waitTimeout != null )
      {
         props.put( "ConnWaitTimeout", waitTimeout );
      }
      if ( logLevel != null )
      {
         props.put( "LoggingLevel", logLevel );
      }

      // An empty table means none of -m, -x, -t, -w or -v was given. The command reports it and
      // returns 0 without looking up or changing any pool, though the server connection is already
      // open by this point.
      if ( props.isEmpty() )
      {
         // no properties specified, oops
         m_display.displayStatus( Resources.getIC().buildMessage( Resources.WARNING_NO_PROPERTIES_SPECIFIED,
                                                                  poolName, null ) );
         return 0;
      }

      Enumeration connectionPools =
         admServer.getConnectionPools( 12 );
      PvAdmConnectionPool cp = null;
      boolean poolFound = false;
      while ( connectionPools.hasMoreElements() )
      {
         cp = (PvAdmConnectionPool) connectionPools.nextElement();
         // Pool names match ignoring case. The break means only the first matching pool gets the
         // properties.
         if ( cp.getName().equalsIgnoreCase( poolName ) )
         {
            // apply the properties to the pool
            cp.doSetProperties( props );
            m_display.displayStatus( Resources.getIC().buildMessage( Resources.INFO_CONNECTION_POOL_MODIFIED_OK,
                                                                     cp.getName(), null ) );
            poolFound = true;
            break;
         }
      }
      // An unknown pool name only produces a status message, so the command still returns 0.
      if ( !poolFound )
      {
         // pool not found, oops
         m_display.displayStatus( Resources.getIC().buildMessage( Resources.ERROR_CP_NOT_FOUND,
                                                                  poolName, null ) );
      }

      return 0;   // everything is a-ok
   }

   /**
    *  Prints command usage
    *
    * @param out where to put output
    */
   public void printUsage( PrintStream out )
   {
      out.println( Resources.getIC().buildMessage( Resources.USAGE_MODIFY_CONNECTION_POOL, "ModifyCP", null ) );
   }

}
