/*
 * Looks up one connection pool on an administration server and prints its properties as key=value
 * lines on standard output. go connects to the server, fetches the admin object, and scans the
 * pools for the first name that matches ignoring case. It then prints either all properties (-a)
 * or only the read/write ones.
 */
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

class PvQueryConnectionPool extends AgoProcessor 
{
    public AgoArgument[] getArguments()
    {
        AgoArgument[] args = 
        {
	        new AgoArgument(0, AgoArgument.TYPE_SERVER),
	        new AgoArgument(1, AgoArgument.TYPE_STRING),
    		new AgoArgument("a"),
	    	new AgoArgument("?")
        };

        return args;
    }

    public String getCommandDescription()
    {
        return Resources.getIC().getString(Resources.HINT_QUERY_CONNECTION_POOL);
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

        // Only connect gets the trailing slash; AgAdmin.getServer receives the argument as given.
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

		// The first pool whose name equals poolName ignoring case is used, and later pools are
		// never examined.
		Enumeration connectionPools = admServer.getConnectionPools(	
										12);

		PvAdmConnectionPool cp;
		Hashtable cpPropsHash = null;
		while (connectionPools.hasMoreElements())
		{
			cp = (PvAdmConnectionPool)connectionPools.nextElement();
			if (cp.getName().equalsIgnoreCase(poolName))
			{
				// get the pool properties from the admin server
				cpPropsHash = (hasSwitch("a")?cp.getProperties():
				                              cp.getReadWriteProperties());
				break;
			}
		}
		
		// Null here means either that no pool matched or that the chosen property call returned
		// null. Both cases are reported as pool not found.
		if (cpPropsHash == null)
		{
			throw new AgoUnrecoverableSystemException
										(null, 
										 Resources.getIC(), 
										 Resources.ERROR_CP_NOT_FOUND, 
										 poolName, null);
									 	
		}
		
		// iterate through the keys and print all the key=value
		connectionPools = cpPropsHash.keys();
		// The enumeration variable is reused for the table's keys. Hashtable enumerates keys in no
		// fixed order, so the output order can vary between runs.
		while (connectionPools.hasMoreElements())
		{
			String key = (String)connectionPools.nextElement();
			System.out.println(key + "=" + cpPropsHash.get(key).toString());
		}
		
        // Returns 0 after printing; any failure before this point is thrown.
        return 0;
    }    

    public void printUsage(PrintStream p)
    {
        p.println(Resources.getIC().buildMessage(Resources.USAGE_QUERY_CONNECTION_POOL, "QueryCP", null));
    }
}
