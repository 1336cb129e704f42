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

class PvClearDefaultUrl extends AgoProcessor
{
	//===============================================================
	// Variables
	//===============================================================

	private AgoRsrcMgr m_ic;

	public URL m_defaultURL;
	public URL m_baseURL;

	//===============================================================
	// Construction & Initialization
	//===============================================================

	/**
	 * Constructor
	 * 
	 */
	public PvClearDefaultUrl() 
	{
		m_ic = Resources.getIC();
	}

	//===============================================================
	// Overidden methods from parent
	//===============================================================

	/**
	 * @return An array of the arguments (and switches) that this process 
	 * allows on the command line.
	 */
	public AgoArgument[] getArguments()
	{
		AgoArgument[] args = 
			{
				// Command arguments
				new AgoArgument(0, AgoArgument.TYPE_SERVER),
				new AgoArgument(1, AgoArgument.TYPE_STRING),

				// Command switches
				new AgoArgument("?")
			};

		return args;
	}

	public String getCommandDescription()
	{
		return Resources.getIC().getString(Resources.CLEARDEFAULTURL_DESCRIPTION);
	}

	/**
	 * @return int The return value, always 0, in case I ever return
	 * something other than 0.
	 */
	public int go(AgoArgument[] args) throws Exception
	{
		AgiAdmServer admServer = null;
		super.setArguments(args);
	
		String server = (String)getArgumentData(0);
		if (server == null)
			throw new AgoUsageException(Resources.getIC(), Resources.ERROR_NO_SERVER);

		// The database is optional. A null value is passed on to clearDefaultUrl, and message 279
		// is shown instead of 278, which names the database.
		String dbName = (String)getArgumentData(1);

		// Connect to the server
		URL serverURL = new URL(server + "/");
		AgRuntime.connect(serverURL);

		// Get a handle on the server admin
		admServer = AgAdmin.getServer(server);
		// Without an admin handle nothing can be cleared, so this is treated as unrecoverable.
		if (admServer == null) 
			throw new AgoUnrecoverableSystemException(null,
				Resources.getIC(), Resources.ERROR_NULL_SERVER_ADMIN_OBJECT);
		
		admServer.clearDefaultUrl(dbName);
		if (dbName == null)
			m_display.displayStatus(
				m_ic.getString(Resources.INFO_CLEAR_DEFAULT_URL_OK));
		else
			m_display.displayStatus(
				m_ic.buildMessage(Resources.INFO_CLEAR_DEFAULT_URL_OK_DATABASE, 
				dbName, null));

		return 0;
	}
	
	/**
	 * Prints usage information
	 */
	public void printUsage(PrintStream out)
	{
		out.println(Resources.getIC().buildMessage(
			Resources.CLEAR_DEFAULT_URL_USAGE, "ClearDefaultURL", null));
	}
}
