/*
 * Connects to a server, asks its admin object for the default URL of the server or of one
 * database, and displays either that URL or a message that none is set. The framework is expected
 * to call go() with the parsed arguments, which are read by the positions declared in
 * getArguments().
 */
package com.syrorio.des.impl.cmd;

import com.syrorio.des.cmd.AgoArgument;
import com.syrorio.des.cmd.AgoProcessor;
import com.syrorio.des.cmd.AgoUsageException;
import com.syrorio.rt.util.AgRuntime;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rts.adminapi.AgiAdmServer;
import com.syrorio.rts.adminclient.AgAdmin;

import java.io.PrintStream;
import java.net.URL;

class PvGetDefaultUrl extends AgoProcessor
{
	private AgoRsrcMgr m_ic;

	/*******************************************************************************************************************
	** Create a new instance of this object.
	*/
	public PvGetDefaultUrl()
	{
		m_ic=Resources.getIC();
	}

	/*******************************************************************************************************************
	** Return the valid arguments for this command.
	**
	** @return AgoArgument[] 
	*/
	public AgoArgument[] getArguments() 
	{
		// Position 0 is the server and position 1 an optional database name; "?" is a switch.
		AgoArgument[] args={	new AgoArgument(0, AgoArgument.TYPE_SERVER),
								new AgoArgument(1, AgoArgument.TYPE_STRING),
								new AgoArgument("?")};
		return args;
	}

	/*******************************************************************************************************************
	** Returns the description for this command
	**
	** @return java.lang.String 
	*/
	public String getCommandDescription() 
	{
		return Resources.getIC().getString(Resources.HINT_GET_DEFAULT_URL);
	}

	/*******************************************************************************************************************
	** The method that performs the action.
	**
	** @param args AgoArgument[]
	** @return int 
	*/
	public int go(AgoArgument[] args) throws Exception
	{
		AgiAdmServer admServer=null;
		
		super.setArguments(args);
		// Grab the inbound server
		String server=(String)getArgumentData(0);
		if (server == null) {
			throw new AgoUsageException(Resources.getIC(), Resources.ERROR_NO_SERVER);
		}
		// May be null; it is passed to getDefaultUrl unchanged, and below it only chooses between
		// the server and database forms of the no-default message.
		String dbName=(String)getArgumentData(1);
		
		URL serverURL=new URL(server + "/");
		AgRuntime.connect(serverURL);

		admServer=AgAdmin.getServer(server);
		// A missing admin object is raised as a system failure rather than a usage error.
		if (admServer == null) {
			throw new AgoUnrecoverableSystemException(null, Resources.getIC(), Resources.ERROR_NULL_SERVER_ADMIN_OBJECT);
		}

		String defaultUrl=admServer.getDefaultUrl(dbName);
		if (defaultUrl == null) {
			if (dbName == null) {
				m_display.displayStatus(Resources.getString(Resources.INFO_NO_DEFAULT_URL_SERVER));
			}
			else {
				m_display.displayStatus(Resources.getIC().buildMessage(Resources.INFO_NO_DEFAULT_URL_DATABASE, dbName, null));
			}
		}
		else {
			m_display.displayStatus(defaultUrl);
		}
		
		// Returns 0 whether or not a default URL exists; failures reach the caller only as
		// exceptions.
		return 0;
	}

	/*******************************************************************************************************************
	** Print usage information to a stream.
	**
	** @param out java.io.PrintStream
	*/
	public void printUsage(PrintStream out) 
	{
		// The command name "GetDefaultURL" is substituted into the usage text.
		out.println(Resources.getIC().buildMessage(Resources.USAGE_GET_DEFAULT_URL, "GetDefaultURL", null));
	}
}
