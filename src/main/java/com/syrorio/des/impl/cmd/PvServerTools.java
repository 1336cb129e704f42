/*
 * Runs a server tool named by the second argument. shutdown stops the server through its admin
 * object. isrunning prints whether the server is up and returns 0 or 1. Tool names are compared
 * case-sensitively, and any other name is a usage error.
 */
package com.syrorio.des.impl.cmd;

import com.syrorio.des.cmd.AgoArgument;
import com.syrorio.des.cmd.AgoProcessor;
import com.syrorio.des.cmd.AgoUsageException;
import com.syrorio.rt.util.AgRuntime;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.AgrServerSession;
import com.syrorio.rts.adminapi.AgiAdmServer;
import com.syrorio.rts.adminclient.AgAdmin;
import com.syrorio.shr.aghttp.AgoHttpURLConnection;

import java.io.PrintStream;
import java.net.URL;

class PvServerTools extends AgoProcessor
{
	private AgoRsrcMgr m_ic = Resources.getIC();

	private boolean m_deactivate;

	private boolean m_restart;

	public PvServerTools()
	{
	}

	public AgoArgument[] getArguments()
	{
		AgoArgument[] args =
		{
			new AgoArgument(0, AgoArgument.TYPE_SERVER),		// server-url, String
			new AgoArgument(1, AgoArgument.TYPE_STRING),		// state, String
			new AgoArgument("d"),		// deactivate server
			new AgoArgument("r"),		// restart server from cmd line
			new AgoArgument("?")
		};

		return args;
	}

	public String getCommandDescription()
	{
		return (m_ic.getString(Resources.SERVER_TOOLS_DESCRIPTION));
	}

	public int go(AgoArgument[] args) throws Exception
	{
		super.setArguments(args);

		String server;
		String state;

		server = (String) getArgumentData(0);

		if (server == null)
		{
			throw new AgoUsageException(m_ic.getString(Resources.ERR_NO_SERVER));
		}

		state = (String) getArgumentData(1);

		if (state == null)
		{
			throw new AgoUsageException(m_ic.getString(Resources.ERR_NO_TOOL));
		}

		m_deactivate = hasSwitch("d");
		m_restart = hasSwitch("r");

		AgrServerSession sess = null;

		try
		{
			URL serverURL = new URL(server);

			sess = AgRuntime.connect(serverURL);
		}
		catch (Exception e)
		{
			// A failed connect is tolerated only for isrunning when the user cancelled it. In that
			// case sess stays null, and only the shutdown branch uses sess.
			if (!state.equals("isrunning") || !AgoHttpURLConnection.userCancelled(e))
			{
				throw e;
			}
		}

		AgiAdmServer server_obj = AgAdmin.getServer(server);

		if (state.equals("shutdown") && server_obj != null)
		{
			// -d deactivates and -r restarts; both are passed to shutdown. After a deactivating
			// shutdown the session is closed as well.
			server_obj.shutdown(m_deactivate, m_restart, null);

			if (m_deactivate)
			{
				sess.close();
			}

			return 0;
		}

		if (state.equals("isrunning"))
		{
			try
			{
				// Any exception from isAlive is swallowed and treated as the server being down,
				// which gives exit code 1.
				if (server_obj != null && server_obj.isAlive(true))
				{
					System.out.println("Server " + server + " is running");

					return 0;
				}
			}
			catch (Exception e)
			{
			}

			System.out.println("Server " + server + " is down");
			return 1;
		}
		else
		{
			throw new AgoUsageException(m_ic.buildMessage(Resources.ERR_UNKNOWN_TOOL, state, null));
		}
	}

	public void printUsage(PrintStream p)
	{
		p.println(m_ic.buildMessage(Resources.SERVER_TOOLS_USAGE, "ServerState", null));
	}
}
