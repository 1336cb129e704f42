package com.syrorio.orb.sun.rmi;

import com.syrorio.orb.AgBaseOrbInit;

import java.rmi.registry.LocateRegistry;
import java.util.Properties;

/**
 * ORB initializer for the RMI platform. It can create an RMI registry in this JVM before the base
 * initialization runs.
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
	try
	{
		// possibly automatic launch of the registry
	 	String nameServer = null;
	 	// The registry is created unless this property is set to something other than "true" (case
	 	// is ignored). An absent property counts as "true".
	 	String startnameserver = props.getProperty (PROP_STARTNAMESERVER, "true");
	 	if (startnameserver.equalsIgnoreCase ("true"))
	 	{
		 	nameServer = props.getProperty (PROP_NAMESERVER);
		 	// This default port is used when com.syrorio.srv.nameServicePort is absent or empty.
		 	String nameServicePort = "54890";
			String jListenPort = props.getProperty ("com.syrorio.srv.nameServicePort");
			if (jListenPort != null && jListenPort.length() > 0)
				nameServicePort = jListenPort;
			// A non-numeric port throws NumberFormatException. Like a failure from createRegistry
			// (for example, a port already bound), it lands in the catch below and is discarded.
			int nameport = Integer.parseInt (nameServicePort);
			LocateRegistry.createRegistry (nameport);
	 	}
	}
	catch (Exception x)
	{
	}
	
	// This runs whether or not the registry was created, and true is returned in every case.
	super.initialize(props);
	
	return true;
}
	
public void shutdown() 
{
}

}
