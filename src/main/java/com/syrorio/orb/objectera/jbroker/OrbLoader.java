package com.syrorio.orb.objectera.jbroker;

import com.syrorio.jbroker.api.bootstrap.InitialReferencesService;
import com.syrorio.jbroker.naming.NamingContextImpl;
import com.syrorio.orb.util.AgoOrbSingleton;

import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.omg.CORBA.ORB;

/**
 * Finds or starts the jBroker naming service, then sets up the ORB singleton. load is
 * synchronized, so concurrent callers run one at a time.
 */
class OrbLoader
{
   /**
    * This field is never reset. After one successful load, later calls never start a second naming
    * service.
    */
   boolean success = false;
    synchronized boolean load( Properties props, int[] cipherSuites, byte[] priKey, byte[][] serverCertChain, byte[][] CACertificates )
    {
    	// If user property setting for starting name service is true then start the name service
        String autoStart = props.getProperty(AgoOrbInit.PROP_STARTNAMESERVER, "true");

        // By default no check is made and the host is localhost.
        String autoCheck = props.getProperty("com.syrorio.srv.checkNameService", "false");
        String hostName  = props.getProperty("com.syrorio.srv.hostName", "localhost");

        // Only "true", in any case, starts anything. Any other value just returns the current
        // success state.
        if(autoStart.equalsIgnoreCase("true")) {
			// This is how we can start up an ORB
			
			String jbrokerListenPort = props.getProperty("com.syrorio.srv.nameServicePort");
			// A missing or empty port falls back to 54890.
			if (jbrokerListenPort == null || jbrokerListenPort.equals("")) {
				jbrokerListenPort = Integer.toString(54890);
			}
			
			String OrbDefaultRef = "iiopboot://localhost:" + jbrokerListenPort;
			String tNameServer = "corbaname:iiop:localhost:" + jbrokerListenPort; // The name service reference
			// This is a JVM-wide system property, so it outlives this call.
			System.setProperty("ORBDefaultInitRef", OrbDefaultRef);
			
			//Set default args for the ORB
			Properties jprops = new Properties();
			
			// We'll need the ORB later
			ORB orb = null;
			int orbSingletonDebug = 0;
				
			try{
				String orbDebug = props.getProperty("com.syrorio.srv.orbDebug");
				String orbDump = System.getProperty("ORBDump");
	
				// Any value of the server property, even "false", turns debug on. Without it, the
				// ORBDebug system property is used as is.
				if (orbDebug == null ) {
					orbDebug = System.getProperty("ORBDebug");
				} else {
					orbDebug = "true";
				}
				 
				if (orbDebug != null ){
				   jprops.put("ORBDebug", orbDebug);
				}
					
				if( orbDump != null ) {
				   jprops.put("ORBDump", orbDump);
				}
				
				// The server property wins over the system property. A non-numeric value leaves
				// the level at 0, so no debug level is set.
				String orbSingletonDebugStr = props.getProperty("ORBSingletonDebug");
				if (orbSingletonDebugStr == null) {
					orbSingletonDebugStr = System.getProperty("ORBSingletonDebug");
				}

				if (orbSingletonDebugStr != null) {
					try {
						orbSingletonDebug = Integer.parseInt(orbSingletonDebugStr);
					} catch (NumberFormatException x) {};
				}
				
			} catch (Throwable t) {
				t.printStackTrace();
			}			
			
			InitialContext ctx = null;
			Context ctxns = null;
	   		// Check if name service is up and running
	   		// try checking if the name service is available
			try{
        		// If the lookup succeeds, the service is marked as running and no new one is
        		// started. A failed lookup is ignored, and a new service is then started.
        		if (autoCheck.equalsIgnoreCase("true")) {	
	        		System.out.println("Checking if the jBroker orb naming service is available");
	
	      				if(ctx == null) {
                    			Hashtable ctxProps = new Hashtable();
                    			// Lets JNDI resolve URL names such as corbaname: through the
                    			// com.syrorio.rt.jndi package prefix.
                    			ctxProps.put("java.naming.factory.url.pkgs","com.syrorio.rt.jndi");
                    			ctx = new InitialContext(ctxProps); 
                    		}
	                	   	ctxns = (Context) ctx.lookup(tNameServer);
	           	    		success = true;  
	           	    		System.out.println("The naming service is already started");
		          } 
		    }
	      	    			
			catch (Exception e) {
				}
			finally {
				if (ctx != null) {
					try { ctx.close(); } catch (Exception e) {}
				}
			}
			
			try {
			   // Try starting the initial naming context
				if (!success) 
				{
					System.out.println("Starting the jBroker orb naming service on port " + jbrokerListenPort + " on host " + hostName);
					jprops.put("ORBHost", hostName);
					jprops.put("ORBPort", jbrokerListenPort);
					// The new ORB gets hostName and the port. The naming context is connected to
					// it and bound as NameService.
					orb = ORB.init( (String[])null, jprops );					
	
					NamingContextImpl impl = new NamingContextImpl( orb );
					orb.connect( impl );
	
					InitialReferencesService irs = (InitialReferencesService) orb.resolve_initial_references("InitialReferencesService");
					irs.bind("NameService", impl, false);
					
					success = true;
					System.out.println("The naming service started successfully ");
				}
				
		     		
		     	// The name service is available, so set up the ORB singleton
		     	if (success) {					
					// Initialize the ORB if it has not been initialized yet
					if (orb == null) {
					   // This runs when the service already existed. That ORB gets the debug
					   // settings but no host or port.
					   orb = ORB.init( (String[])null, jprops );					
					}
	
					AgoOrbSingleton orbSingleton = AgoOrbSingleton.getOrbSingleton( );
					// Initialize the ORB singleton
					if (orbSingletonDebug > 0) orbSingleton.setDebug( orbSingletonDebug );			
					
					// The port must be numeric here. A bad value throws, the catch below reports
					// it, and success stays true.
					orbSingleton.initializeOrb(orb, hostName, Integer.valueOf(jbrokerListenPort).intValue());
					
					// SSL is set up only when the check option is off.
					if (!autoCheck.equalsIgnoreCase("true")) {
					   // Set up SSL for the server
					   orbSingleton.initializeSSLForServer( cipherSuites, priKey, serverCertChain, CACertificates );
					}
		    	}
			}catch (Exception x) { x.printStackTrace(); System.out.println (x.getMessage()); }
        }

        // Let the user know if the naming service is not running
        if (!success) System.out.println("The naming service is not available.");
        
        // True when a running service was found or a new one was started.
        return success;
    }

	/**
	 * shutdown the ORB singleton
	 */
    public void shutdown() {
    	// Get the ORB singleton instance that was created during the server
    	// startup process
    	AgoOrbSingleton orbSingleton = AgoOrbSingleton.getOrbSingleton();
    	
    	// Shut down the underlying ORB
    	orbSingleton.shutdown(true);
	}
}
