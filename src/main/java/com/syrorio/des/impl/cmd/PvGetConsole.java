package com.syrorio.des.impl.cmd;

import com.syrorio.des.cmd.AgoArgument;
import com.syrorio.des.cmd.AgoProcessor;
import com.syrorio.des.cmd.AgoUsageException;
import com.syrorio.rt.util.AgRuntime;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rts.adminapi.AgiAdmServer;
import com.syrorio.rts.adminapi.AgiAdmServerConsole;
import com.syrorio.rts.adminclient.AgAdmin;

import java.io.PrintStream;
import java.net.URL;

/**
 * This command opens the console of the given server and waits
 * until the console's thread ends.
 *
 */
class PvGetConsole extends AgoProcessor {
	
	public static final int ARG_SERVER = 0;
	
	public static final String FLAG_PORT = "p";
	
	public static final String FLAG_USAGE 	= "?";
	
	public PvGetConsole() {}

	public AgoArgument[] getArguments() {
		AgoArgument [] args = {
 			new AgoArgument( FLAG_USAGE ),                                              // -?
 			new AgoArgument( FLAG_PORT, AgoArgument.TYPE_INTEGER ),                                            // -p
			new AgoArgument( ARG_SERVER, AgoArgument.TYPE_SERVER ) 
		};
		return args;
	}

	public String getCommandDescription() {
		return Resources.getIC().getString( Resources.HINT_GET_CONSOLE );
	}

	/**
	 * Responsible for doing all of the work defined by the
	 * command. The server console is written to standard output.
	 * @param args The flags supplied on the command line
	 * @return The return code to be used by the calling program.
	 * @throws com.syrorio.des.cmd.AgoUsageException
	 * @throws Exception
	 */
	public int go( AgoArgument [] args ) throws Exception {
		super.setArguments( args );


		// First, validate the command line.
		String server = (String)this.getArgumentData( ARG_SERVER );
		if ( server == null ) {
			throw new AgoUsageException( Resources.getIC(), Resources.ERROR_NO_SERVER );
		}
		
		// The local port property is set before the server and its console are obtained.
		if ( hasSwitch(FLAG_PORT) )	{
			// -p is parsed as an Integer, so toString gives the decimal port.
			Integer port = (Integer)this.getArgumentData( FLAG_PORT );
			System.setProperty( "com.syrorio.rts.adminapi.AgiAdmServerConsole.LocalPort", port.toString() );
		}
		
		AgiAdmServer admServer = AgAdmin.getServer(server);
		// An unknown server stops the command before any connection is made.
		if ( admServer == null )
		{
			throw new AgoUnrecoverableSystemException( null, Resources.getIC(), Resources.ERROR_NULL_SERVER_ADMIN_OBJECT );
		}
		
		URL url = new URL( server + '/' );
		AgRuntime.connect(url);

		// Get the server console and its thread.
		AgiAdmServerConsole cons = admServer.getServerConsole( System.out );
		// The console writes to System.out until its thread ends.
		Thread workerThread = cons.getThread();

		// Join the thread, blocks until the thread exits.
		try { workerThread.join(); } catch (InterruptedException ix) { }

		return(0);
	}

	public void printUsage( PrintStream out ) {
		out.println( Resources.getIC().buildMessage( Resources.USAGE_GET_CONSOLE, "GetConsole", null ));
	}

}
