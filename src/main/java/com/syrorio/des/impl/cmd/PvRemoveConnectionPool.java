/*
 * Deletes one named connection pool from an administration server and reports success through the
 * display. go checks both arguments, connects to server/, fetches the admin object, and scans its
 * pools for the first name equal to the argument ignoring case. Only that pool receives delete.
 */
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

class PvRemoveConnectionPool extends AgoProcessor 
{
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
        return Resources.getIC().getString(Resources.HINT_REMOVE_CONNECTION_POOL);
    }

    public int go(AgoArgument[] args) throws Exception
    {
        AgiAdmServer admServer = null;
        String server;
        URL serverURL;

        super.setArguments(args);

        server = (String) getArgumentData(0);
        if (server == null)
        {
			throw new AgoUsageException(Resources.getIC(),  
										Resources.ERROR_NO_SERVER);
		}

        String poolName = (String) getArgumentData(1);
        if (poolName == null)
        {
	        throw new AgoUsageException(Resources.getIC(), 
										Resources.ERROR_NO_POOL_NAME);
        }

        // connect gets the server with a trailing slash, while AgAdmin.getServer gets the argument
        // unchanged.
        serverURL = new URL(server + "/");
        AgRuntime.connect(serverURL);
        admServer = AgAdmin.getServer(server);

        if (admServer == null)
        {
        	throw new AgoUnrecoverableSystemException
        								(null, 
        								 Resources.getIC(), 
        								 Resources.ERROR_NULL_SERVER_ADMIN_OBJECT);
		}

		Enumeration connectionPools = admServer.getConnectionPools(	
										12);

		// Stays null unless a pool matches. The loop stops at the first match, so a later pool
		// with the same name is left alone.
		AgiAdmConnectionPool pool = null;
		while (connectionPools.hasMoreElements())
		{
			AgiAdmConnectionPool cp = (AgiAdmConnectionPool)connectionPools.nextElement();

			if (cp.getName().equalsIgnoreCase(poolName))
			{
				pool = cp;
				break;
			}
		}
		
		// An unknown name is an error rather than a no-op: nothing is deleted and no status is
		// shown.
		if (pool == null) 
		{
			throw new AgoUnrecoverableSystemException
										(null, 
										 Resources.getIC(), 
										 Resources.ERROR_UNKNOWN_POOL_NAME);
		}

		// issue the delete command to the admin server
		pool.delete();

		// The status line appears only after delete returns. An exception from delete propagates
		// and skips it.
		m_display.displayStatus(
			Resources.getIC().buildMessage(Resources.INFO_CONNECTION_POOL_REMOVED_OK,
			                               poolName, null));

        return 0;
    }

    public void printUsage(PrintStream p)
    {
        p.println(Resources.getIC().buildMessage(Resources.USAGE_REMOVE_CONNECTION_POOL, "RemoveCP", null));
    }
}
