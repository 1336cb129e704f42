/*
 * Connects to a server and clears any combination of its HTTP, error and trace logs through the
 * server admin interface. go validates the server argument and requires at least one of the E, H
 * and T switches before connecting, then clears each selected log in the fixed order HTTP, error,
 * trace, reports each, and finishes with a general success message.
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
import com.syrorio.rts.rtsutil.AgLogHelper;

import java.io.PrintStream;
import java.net.URL;

class PvClearLog extends AgoProcessor
{
	//===============================================================
	// Constants
	//===============================================================

	// Named Arguments
	private static final String FLAG_ERROR_LOG = "E";
	/**
	 * Several of these switches can be given together; each selects one log table to clear.
	 */
	private static final String FLAG_HTTP_LOG  = "H";
	private static final String FLAG_TRACE_LOG = "T";
	private static final String FLAG_USAGE     = "?";

	// Arguments
	private static final int ARG_SERVER = 0;

	//===============================================================
	// Variables
	//===============================================================

	private AgoRsrcMgr m_ic;

	//===============================================================
	// Construction & Initialization
	//===============================================================

	/**
	 * Constructor
	 * 
	 */
	public PvClearLog() 
	{
		// Message source used by go to build the status lines.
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
				new AgoArgument(ARG_SERVER, AgoArgument.TYPE_SERVER),

				// Command switches
				new AgoArgument(FLAG_ERROR_LOG),
				new AgoArgument(FLAG_HTTP_LOG),
				new AgoArgument(FLAG_TRACE_LOG),
				new AgoArgument(FLAG_USAGE)
			};

		return args;
	}

	public String getCommandDescription()
	{
		return Resources.getIC().getString(Resources.HINT_CLEAR_LOG);
	}

	/**
	 * @return int The return value, always 0, in case I ever return
	 * something other than 0.
	 */
	public int go(AgoArgument[] args) throws Exception
	{
		super.setArguments(args);
	
		// A missing server is a usage error raised before any connection attempt.
		String server = (String)getArgumentData(ARG_SERVER);
		if (server == null)
			throw new AgoUsageException(Resources.getIC(), Resources.ERROR_NO_SERVER);

		// Did they tell us WHICH log to clear ?
		if (!hasSwitch(FLAG_HTTP_LOG) && !hasSwitch(FLAG_ERROR_LOG) && 
			!hasSwitch(FLAG_TRACE_LOG))
			throw new AgoUsageException(Resources.getIC(), Resources.ERROR_LOG_TYPE_UNDEFINED);

		// Connect to the server
		URL serverURL = new URL(server + "/");
		// Connects only after both usage checks pass, so a bad command line never reaches the
		// server.
		AgRuntime.connect(serverURL);

		// Get a handle on the server admin
		AgiAdmServer admServer = AgAdmin.getServer(server);
		// A null admin handle is treated as unrecoverable, not as a usage error.
		if (admServer == null) 
			throw new AgoUnrecoverableSystemException(null,
				Resources.getIC(), Resources.ERROR_NULL_SERVER_ADMIN_OBJECT);

		// The logs are cleared one by one; if a clearLog call throws, later logs stay untouched
		// and the final success message is not shown.
		if (hasSwitch(FLAG_HTTP_LOG))
		{
			admServer.clearLog(AgLogHelper.LOG_TABLE_HTTP);
			m_display.displayStatus(
				m_ic.buildMessage(Resources.INFO_LOG_CLEARED_OK, 
				AgLogHelper.LOG_TABLE_HTTP, null));
		}

		if (hasSwitch(FLAG_ERROR_LOG))
		{
			admServer.clearLog(AgLogHelper.LOG_TABLE_ERROR);
			m_display.displayStatus(
				m_ic.buildMessage(Resources.INFO_LOG_CLEARED_OK, 
				AgLogHelper.LOG_TABLE_ERROR, null));
		}
		
		if (hasSwitch(FLAG_TRACE_LOG))
		{
			admServer.clearLog(AgLogHelper.LOG_TABLE_TRACE);
			m_display.displayStatus(
				m_ic.buildMessage(Resources.INFO_LOG_CLEARED_OK, 
				AgLogHelper.LOG_TABLE_TRACE, null));
		}

		// Shown once after all selected logs are cleared, in addition to the per-log messages.
		m_display.displayStatus(
				m_ic.getString(Resources.INFO_OPERATION_OK));

		return 0;
	}
	
	/**
	 * Prints usage information
	 */
	public void printUsage(PrintStream out)
	{
		out.println(Resources.getIC().buildMessage(
			Resources.USAGE_CLEAR_LOG, "ClearLog", null));
	}
}
