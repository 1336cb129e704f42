/*
 * Deletes a database webbase from a server. go requires both arguments and connects to the server
 * URL. removeDatabase then resolves server/database/ to a WebBase and asks its host to delete it.
 */
package com.syrorio.des.impl.cmd;

import com.syrorio.des.cmd.AgoArgument;
import com.syrorio.des.cmd.AgoProcessor;
import com.syrorio.des.cmd.AgoUsageException;
import com.syrorio.rt.util.AgRuntime;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rts.rtsutil.Host;
import com.syrorio.rts.rtsutil.WebBase;

import java.io.PrintStream;
import java.net.URL;

class PvRemoveDatabase extends AgoProcessor
{
	private AgoRsrcMgr m_ic = Resources.getIC();

	public PvRemoveDatabase()
	{
	}

	public AgoArgument[] getArguments()
	{
		AgoArgument[] args =
		{
			new AgoArgument(0, AgoArgument.TYPE_SERVER),
			new AgoArgument(1, AgoArgument.TYPE_STRING),
			new AgoArgument("?")
		};

		return args;
	}

	public String getCommandDescription()
	{
		return (m_ic.getString(Resources.REMOVE_DATABASE_DESCRIPTION));
	}

	public int go(AgoArgument[] args) throws Exception
	{
		super.setArguments(args);

		String server = (String) getArgumentData(0);
		String database;

		if (server == null)
		{
			throw new AgoUsageException(m_ic.getString(Resources.ERR_NO_SERVER));
		}

		database = (String) getArgumentData(1);

		if (database == null)
		{
			throw new AgoUsageException(m_ic.getString(Resources.ERR_NO_DATABASE));
		}

		// The server URL is used exactly as given here, while removeDatabase appends the slashes
		// itself.
		URL serverURL = new URL(server);

		AgRuntime.connect(serverURL);

		return removeDatabase(server, database);
	}

	public void printUsage(PrintStream p)
	{
		p.println(m_ic.buildMessage(Resources.REMOVE_DATABASE_USAGE, "RemoveDatabase", null));
	}

	private int removeDatabase(String server, String database) throws Exception
	{
		URL webbaseURL = new URL(server + "/" +
									database + "/");
		
		WebBase webbase = WebBase.fromURL(webbaseURL);
		// When fromURL finds no webbase, nothing is deleted, yet the method still returns 0, the
		// same as a successful delete.
		if(webbase != null) {
			Host host = webbase.getHost();
			host.deleteWebbase(webbase);
		}
		return 0;
	}
}
