package com.syrorio.orb.sun.sun;

import com.syrorio.orb.AgBaseOrbInit;

import java.util.Properties;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.InitialContext;

/**
 * ORB initializer that launches an external naming-service process and polls it over IIOP. It
 * returns true only after a lookup succeeds.
 */
public class AgoOrbInit extends AgBaseOrbInit
{
// -------------------------------------------------------------
// inner class constants
// -------------------------------------------------------------

// names of some important properties
// the actual properties come from the orb initialization properties file

/** the name of the property for the command line of NameServer */
public static final String 	PROP_NAMESERVER     		= "AgOrbInit.nameServer";

/** the name of the property telling whether the NameServer is started */
public static final String 	PROP_STARTNAMESERVER 		= "AgOrbInit.startnameServer";

// -------------------------------------------------------------
// inner class data members
// -------------------------------------------------------------

private Process	g_tnameserv;

// -------------------------------------------------------------
// impl of abstract methods
// -------------------------------------------------------------

public boolean initialize(Properties props)
{
	// This stays false unless a lookup answers, including when the launch is disabled by property.
	boolean ok = false;
	Runtime theRuntime = Runtime.getRuntime();
    	try
	{
		// possibly automatic launch of the name server
	 	String nameServer = null;
	 	String startnameserver = props.getProperty (PROP_STARTNAMESERVER, "true");
	 	if (startnameserver.equalsIgnoreCase ("true"))
	 	{
		 	nameServer = props.getProperty (PROP_NAMESERVER);
		 	String nameServicePort = "54890";
			String jListenPort = props.getProperty ("com.syrorio.srv.nameServicePort");
			if (jListenPort != null && jListenPort.length() > 0)
				nameServicePort = jListenPort;
			// Runtime.exec splits this string on whitespace. The configured command therefore must
			// not contain spaces inside one argument.
			String execCmd = nameServer + " -ORBInitialPort " + nameServicePort;
			// The process is kept so that shutdown can destroy it.
			g_tnameserv = theRuntime.exec (execCmd);
			
			// wait until the naming service answers a lookup
			String testNS = "iiop://localhost";
			// The probe URL carries the same port the name server was started on, including the
			// default port.
			testNS = testNS + ":" + nameServicePort;
			// There are at most 5 attempts. Each of the first 4 CommunicationExceptions sleeps 250
			// ms, so the wait is about 1 s in total. Any other exception stops polling at once
			// with ok still false.
			boolean bTest = true;
			int nTries = 0;
			while (bTest)
			{
				try
				{
					Context ctx = new InitialContext();
					try
					{
						ctx.lookup(testNS);
					}
					finally
					{
						try
						{
							ctx.close();
						}
						catch (javax.naming.NamingException ce)
						{
						}
					}
					bTest = false;
					ok = true;
				}
				catch (javax.naming.CommunicationException e)
				{
					// naming service not reachable yet, retry a few times
					if (++nTries > 4)
						bTest = false;
					else
						Thread.sleep(250);
				}
				catch (Exception e)
				{
					bTest = false;
				}
			}
	 	}
	}
	catch (Exception x)
	{
		// This also receives an InterruptedException from the sleep inside the retry loop. ok then
		// stays false.
		System.out.println("Error initializing ORB: " + x);
	}
	
	// Base initialization runs even when the launch or the probe failed.
	super.initialize(props);
	
	return ok;
}
	
/**
 * Destroys the launched process and blocks until it exits. The field is cleared even after an
 * interrupt, so a second call does nothing.
 */
public void shutdown() 
{
    if (g_tnameserv != null)
    {
        System.out.println("destroy tnameserv process");
        g_tnameserv.destroy();
        System.out.println("wait for tnameserv process to terminate");
        try
        {
            g_tnameserv.waitFor();
        }
        catch (InterruptedException x)
        {
            System.out.println("InterruptedException thrown:" + x.getMessage());
        }
        System.out.println("tnameserv process terminated");
        g_tnameserv = null;
    }
}

}
