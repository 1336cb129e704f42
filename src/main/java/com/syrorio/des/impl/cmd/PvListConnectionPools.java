package com.syrorio.des.impl.cmd;

import com.syrorio.des.cmd.AgoArgument;
import com.syrorio.des.cmd.AgoProcessor;
import com.syrorio.des.cmd.AgoUsageException;
import com.syrorio.rt.util.AgRuntime;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rts.adminapi.AgiAdmConnectionPool;
import com.syrorio.rts.adminapi.AgiAdmServer;
import com.syrorio.rts.adminclient.AgAdmin;

import java.io.PrintStream;
import java.net.URL;
import java.util.Enumeration;

/**
 * Implementation of the command to list Connection Pools on the given Server.
 * 
 */
class PvListConnectionPools extends AgoProcessor {

	/**
	 * ctor.
	 */
	public PvListConnectionPools() {
	}

  /**
   * Returns an array of arguments.  Each argument describes something that can legally appear on the command line.
   *
   * @return	an array of command line arguments.
   *
   * @see	AgoArgument
   */
  public AgoArgument[]	getArguments ()
  {
    AgoArgument[]	args =
				  {
					new AgoArgument (0,	AgoArgument.TYPE_SERVER),
					new AgoArgument ("?")
				  };
    return	args;
  }

  /**
   * Returns the description for this command.
   *
   * @return	a description.
   *
   * @see	com.syrorio.des.impl.cmd.Resources
   */
  public String	getCommandDescription() 
  {
    return Resources.getIC().getString(Resources.HINT_LIST_CONNECTION_POOLS);
  }

  /**
   * This method does all the work.
   */
  public int go (AgoArgument[] args) throws Exception 
  {
    AgiAdmServer	admServer = null;
    String		server;

    super.setArguments(args);
    server = (String)getArgumentData(0);
    if (server == null)
    {
      // The server URL is the only required argument.
      throw new AgoUsageException (Resources.getIC(), Resources.ERROR_NO_SERVER);
    }
   
    // The trailing "/" forms the base URL passed to AgRuntime.connect. The connection is made
    // before AgAdmin.getServer is called.
    URL serverURL = new URL (server + "/");
    AgRuntime.connect(serverURL);
    admServer = AgAdmin.getServer (server);

    // A server that cannot be resolved is reported as an unrecoverable error rather than a usage
    // error.
    if (admServer == null)
    {
		throw new AgoUnrecoverableSystemException (null, Resources.getIC(), Resources.ERROR_NULL_SERVER_ADMIN_OBJECT);
    }

	m_display.displayStatus(Resources.getString(Resources.INFO_LIST_POOL_JDBC));
	// Two lists are printed, one for each getConnectionPools argument (4, then 8). Each has its
	// own header and the same placeholder when empty.
	Enumeration poolEnum = admServer.getConnectionPools (4);
	// The outer test exists only so the placeholder is shown when the enumeration is empty.
	if (poolEnum.hasMoreElements())
	{
		for (; poolEnum.hasMoreElements();)
		{
			AgiAdmConnectionPool ccon = (AgiAdmConnectionPool)poolEnum.nextElement();
			String name = ccon.getName();
			m_display.displayStatus (name);
		}
	}
	else
	{
		m_display.displayStatus(Resources.getString(Resources.INFO_NO_CONNECTION_POOLS));
	}

	m_display.displayStatus(Resources.getString(Resources.INFO_LIST_POOL_CONNECTOR));
	poolEnum = admServer.getConnectionPools (8);
	if (poolEnum.hasMoreElements())
	{
		for (; poolEnum.hasMoreElements();)
		{
			AgiAdmConnectionPool ccon = (AgiAdmConnectionPool)poolEnum.nextElement();
			String name = ccon.getName();
			m_display.displayStatus (name);
		}
	}
	else
	{
		m_display.displayStatus(Resources.getString(Resources.INFO_NO_CONNECTION_POOLS));
	}

    return	0;
  }
  /**
   * Prints usage.
   *
   * @param	out destination for the usage (e.g., System.out)
   *		 
   * @see	java.io.PrintStream
   */
  public void printUsage (PrintStream out)
  {
        out.println(Resources.getIC().buildMessage (Resources.USAGE_LIST_CONNECTION_POOLS, "ListCP", null));
  }
}
