/*
 * Implements the CTS porting deployment interface by handing each request to a deployer class or
 * to a command-line command aimed at one host. init must be called first: it stores the log
 * writer, reads the root property, starts the runtime and creates the message display. The deploy,
 * check and undeploy calls, and getAppClientArgs, first resolve a host and its web base through
 * setupHost, which overwrites the shared m_host and m_webbase fields that the later helpers read.
 * deploy picks an EJB, WAR or EAR deployer from the archive name's last three characters, and all
 * deployers get one lazily created temp directory. main drives deploy from the command line for
 * ear files, each followed by its runtime files.
 */
package com.syrorio.srvtools.ctsdeploy;

import com.syrorio.des.cmd.AgoCommandLineProcessor;
import com.syrorio.des.impl.misc.JarHelper;
import com.syrorio.rt.util.AgRuntime;
import com.syrorio.rt.util.AgiMessageDisplay;
import com.syrorio.rt.util.AgoApplicationException;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rts.rtsutil.Host;
import com.syrorio.rts.rtsutil.WebBase;
import com.syrorio.srvtools.deploy.AgoDeploymentException;
import com.sun.cts.porting.CTSDeploymentException;
import com.sun.cts.porting.CTSDeploymentInterface;
import com.sun.cts.porting.DeploymentInfo;
import com.sun.cts.porting.DeploymentInfo.AppClient;
import com.sun.cts.porting.DeploymentInfo.EJBJar;
import com.sun.cts.porting.DeploymentInfo.Ejb;
import com.sun.cts.porting.DeploymentInfo.EjbReference;
import com.sun.cts.porting.DeploymentInfo.WebResource;
import com.sun.cts.util.CTSPropertyManager;
import com.sun.cts.util.PropertyNotSetException;

import java.io.File;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class CTSDeployment implements CTSDeploymentInterface
{
    /**
     * Set by init; the deploy error paths print to it, so init has to run before any deploy call.
     */
    private PrintWriter         m_log;
    /**
     * Host and web base from the most recent setupHost call; each public operation that takes a
     * host replaces them before using them.
     */
    private Host                m_host;
    private WebBase             m_webbase;
    /**
     * Value of the com.syrorio.cts.root property, or "." when it is unset; passed on as -SS_ROOT.
     */
    private String              m_root;
    private AgiMessageDisplay   m_display;

    /**
     * Created on first need and then reused for every deployer this instance builds.
     */
    private File m_tempDir;

    /**
     * Returns the name unchanged, so each entry in the interop table maps a JNDI name to itself.
     */
    private String convertJNDIName( String  riJNDIName )
    {
        return riJNDIName;
    }

    /**
      * create a temporary directory, if necessary
      */
    private File createTempDir()
    {
        // Only the first call creates the directory; later calls return the cached File.
        if ( m_tempDir == null )
        {
            // create a temporary subdirectory within %TEMP%
            String temppath = System.getProperty( "TEMP", System.getenv( "TEMP" ) );
            if ( temppath == null )
            {
                // Thrown unchecked, so callers of deploy see it outside the CTSDeploymentException
                // contract.
                throw new RuntimeException( "The TEMP environment variable must be set." );
            }

            // this value should be unique, so that our temporary directory will be
            // unique to this VM
            String date = Long.toString( System.currentTimeMillis() );

            // The name is the prefix plus the current milliseconds, e.g. TEMP=/tmp at 12345 ms
            // gives /tmp/CTSDeploy12345; the result of mkdirs is not checked.
            m_tempDir = new File( temppath, "CTSDeploy" + date );
            m_tempDir.mkdirs();
        }

        return( m_tempDir );
    }

    /**
     * deploy an ejb jar, a war or an ear file
     **/
    public String deploy( DeploymentInfo  riInfo) throws CTSDeploymentException
    {
        // setupHost throws AgoApplicationException if the host lookup fails, before any deployer
        // is built.
        String hostname = riInfo.getProperty( "deployment_host" );
        this.setupHost( hostname );

        String sApp = riInfo.getEarFile();

        // Compares the last three characters case-insensitively, so "Foo.JAR" takes this branch;
        // anything other than jar or war, including rar, falls to the EAR branch, and a name
        // shorter than three characters makes substring throw.
        if ( sApp.substring( sApp.length()-3 ).equalsIgnoreCase( "jar" ) )
        {
            try {
                CTSEJBDeployer deployer = new CTSEJBDeployer( m_webbase, m_display );
                // Each deployer gets the shared temp directory and the log writer before init and
                // deploy.
                deployer.setTempDir( this.createTempDir() );

                deployer.setLogWriter( m_log );
                deployer.init( riInfo );

                deployer.deploy();
            } catch( AgoDeploymentException ex ) {
                m_log.println( "Caught exception " + ex.getMessage() );
                ex.printStackTrace( m_log );

		    // The trace goes to standard output as well as the log.
		    ex.printStackTrace(System.out);

                // Only the message text of the cause is carried into the new exception.
                throw new CTSDeploymentException( "Exception " + ex.getMessage() + " occurred while deploying EJB '" + sApp + "'" );
            }
        } else if ( sApp.substring( sApp.length()-3 ).equalsIgnoreCase( "war" ) )
        {
            try {
                CTSWARDeployer deployer = new CTSWARDeployer( m_webbase, m_display );
                deployer.setTempDir( this.createTempDir() );

                deployer.setLogWriter( m_log );
                deployer.init( riInfo );

                deployer.deploy();
            } catch( AgoDeploymentException ex ) {
                m_log.println( "Caught exception " + ex.getMessage() );
                ex.printStackTrace( m_log );

		    ex.printStackTrace(System.out);

                throw new CTSDeploymentException( "Exception " + ex.getMessage() + " occurred while deploying WAR '" + sApp + "'" );
            }
        } else
        {
            try {
                // No display is passed; the EAR deployer's constructor makes its own
                // PvCommandLineDisplay.
                CTSEARDeployer deployer = new CTSEARDeployer( m_webbase );
                deployer.setTempDir( this.createTempDir() );

                deployer.setLogWriter( m_log );
                // The element argument is ignored by the EAR deployer, which builds its plan from
                // the ear's META-INF/application.xml instead.
                deployer.init( riInfo, null );

                deployer.deploy();
            } catch( AgoDeploymentException ex ) {
                m_log.println( "Caught exception " + ex.getMessage() );
                ex.printStackTrace( m_log );

		    ex.printStackTrace(System.out);

                throw new CTSDeploymentException( "Exception " + ex.getMessage() + " occurred while deploying ear file '" + sApp + "'" );
            } catch( Exception ex ) {
                m_log.println( "Caught exception " + ex.getMessage() );
                ex.printStackTrace( m_log );

		    ex.printStackTrace(System.out);

                throw new CTSDeploymentException( "Exception " + ex.getMessage() + " occurred while deploying ear file '" + sApp + "'" );
            }
        }

        // Always null; the deployers' results are not passed back.
        return( null );
    }

    /**
     * deploy a connector file
     */
    public void deployConnector( Properties  p ) throws CTSDeploymentException
    {
        String  hostname    = p.getProperty( "deployment_host" );
        // Used here only in the error message.
        String  rarFileName = p.getProperty( "rar_file" );

        this.setupHost( hostname );

        try
        {
               CTSRARDeployer   deployer = new CTSRARDeployer( m_webbase, m_display );

            deployer.setTempDir( this.createTempDir() );
            deployer.setLogWriter( m_log );
            deployer.init( p );
            deployer.deploy();
        } catch( AgoDeploymentException ex )
        {
            m_log.println( "Caught exception " + ex.getMessage() );
            ex.printStackTrace( m_log );

		ex.printStackTrace(System.out);

            throw new CTSDeploymentException( "Exception " + ex.getMessage() +
                                              " occurred while deploying rar file '" + rarFileName + "'" );
        }
    } // deployConnector


    /**
      * return the arguments to be passed to the app client run by the harness program
      * these should include the name of the app client
      * and any arguments to be passed to the main class
      **/
    public String getAppClientArgs( Properties  p )
    {
        // Inserted between the root argument and the host name in the returned string.
        String j2eeFlag = "-SS_J2EE";

        // get the property
        try
        {
            CTSPropertyManager  ctsprops = CTSPropertyManager.getCTSPropertyManager();

            // The host comes from the CTS property manager's deployment_host.1, not from the
            // properties passed in.
            String hostname = ctsprops.getProperty( "deployment_host.1" );

            this.setupHost( hostname );
        } catch( PropertyNotSetException ex )
        {
            System.out.println ("deployment_host.1 property not set in test props!" );
            ex.printStackTrace();

            // A missing host property becomes an unchecked exception rather than a null host.
            throw new AgoApplicationException( ex, "No deployment host when getting app client args!" );
        }

        String  executeArgs = p.getProperty( "executeArgs" );

        if ( executeArgs == null )
        {
            executeArgs = "";
        }

        // With root "/cts", host "h1", web base "wb", client_name "c" and no executeArgs, this
        // gives "-SS_ROOT=/cts -SS_J2EE h1 wb c " with a trailing space; a missing client_name
        // appears as "null".
        String  hostname = "-SS_ROOT=" + m_root +
                " " + j2eeFlag +
                " " + m_host.getName() +
                " " + m_webbase.getName() +
                " " + p.getProperty( "client_name" ) +
                " " + executeArgs;

        return( hostname );
    }


    /**
      * return the arguments to be passed to the runtime initialization
      * setting the SS_ROOT location for reading of config files, etc. in static initializers
      **/
    private String[] getArgs()
    {
        // The only argument given to AgRuntime.initForCTS, so m_root must already be set.
        String[] args = {"-SS_ROOT=" + m_root};

        return( args );
    }


    /**
     * Reads m_webbase, so setupHost must have run first.
     */
    private URL getDeployedURL( String  appName )
        throws MalformedURLException
    {
        URL     serverURL = AgoURLHelper.getServerURL( m_webbase.getURL() );
        String  webroot   = m_webbase.getName();

        // Dots become underscores, e.g. "app.ear" is looked up as "app_ear", the same name the
        // undeploy command uses.
        URL destURL = JarHelper.getJarMetaLocation( serverURL, webroot, appName.replace( '.', '_' ) );

        return( destURL );
    }


    /**
     * Strips directories and the last extension: "/a/b/x.ear" gives "x", and a name with no dot is
     * returned as is.
     */
    private String getEarContextName(String earName)
    {
        File earFile = new File(earName);
        String baseName = earFile.getName();
        int idx = baseName.lastIndexOf(".");
        if (idx != -1) {
            return baseName.substring(0, idx); 
        }
        else return baseName;
    }

    /**
      * from a set of deployment infos
      * return a hashtable containing in each entry
      * key: jndi name of an ejb reference
      * value: converted jndi name to represent the ejb ref
      **/
    public Hashtable    getInteropJNDINames( DeploymentInfo[]  riInfo )
    {
        // A null array yields an empty table rather than null.
        Hashtable   h = new Hashtable();

        if ( riInfo == null )
        {
            return( h );
        }

        int infoCount = riInfo.length;

        // Each info contributes the EJB references of its EJB jars, web resources and app clients,
        // all into the same table.
        for ( int i = 0; i < infoCount; i++ )
        {
            // look at the ejb resources in each ejbjar
            Vector  ejbJarResources = riInfo[i].getEjbJars();

            if ( ejbJarResources != null )
            {
                int ejbJarCount = ejbJarResources.size();

                for ( int j = 0; j < ejbJarCount; j++ )
                {
                    EJBJar  ejbJarResource = (EJBJar) ejbJarResources.elementAt( j );

                    Vector  ejbResources = ejbJarResource.getEjbResources();

                    if ( ejbResources != null )
                    {
                        int ejbResourceCount = ejbResources.size();

                        for ( int k = 0; k < ejbResourceCount; k++ )
                        {
                            Ejb ejb = (Ejb) ejbResources.elementAt( k );

                            // Each Ejb carries its own vector of references, which may be null.
                            processEJBVector( ejb.ejbs, h );
                        } // for each ejb
                    } // if there is vector
                } // for each ejb jar
            }

            // look at the web resources in each deployment info
            Vector  webResources = riInfo[i].getWebResources();

            if ( webResources != null )
            {
                int webResourceCount = webResources.size();

                for ( int j = 0; j < webResourceCount; j++ )
                {
                    WebResource webResource = (WebResource) webResources.elementAt( j );

                    processEJBVector( webResource.ejbs, h );
                } // for each web resource
            }

            // look at the appclient resources in each deployment info
            Vector  appClientResources = riInfo[i].getAppClientResources();

            if ( appClientResources != null )
            {
                int appClientCount = appClientResources.size();

                for ( int j = 0; j < appClientCount; j++ )
                {
                    AppClient appClientResource = (AppClient) appClientResources.elementAt( j );

                    processEJBVector( appClientResource.ejbs, h );
                } // for each app client resource
            }

        }

        return( h );
    }


    private String[] getUndeployCommandLine( File  earFile )
    {
        // For "/x/app.ear" on host h1 with web base wb this builds {"Undeploy", "h1", "wb",
        // "app_ear"}.
        String  earName = earFile.getName().replace( '.', '_' );
        String[] commandLine = { "Undeploy",
                                m_host.getName(),
                                m_webbase.getName(),
                                earName  };

        return( commandLine );
    }

    /**
     * initialization methods
     **/
    public void init( PrintWriter out )
    {
        m_log = out;

        CTSPropertyManager  p = CTSPropertyManager.getCTSPropertyManager();

        // get the com.syrorio.cts.root property
        String root = ".";

        try
        {
            // If the property is unset the "." default stays.
            root = p.getProperty( "com.syrorio.cts.root" );
        } catch( PropertyNotSetException ex )
        {
            // default, so ignore
        }

        m_root = root;

        // start a server
        AgRuntime.initForCTS( this.getArgs() );

        // set up the display
        m_display = new PvCommandLineDisplay();
    }


    /**
     * is the connector already deployed?
     **/
    public boolean isConnectorDeployed( Properties p )
        throws CTSDeploymentException
    {
        String  rarFileName = p.getProperty( "rar_file" );

        String  hostname = p.getProperty( "deployment_host" );

        this.setupHost( hostname );

        try
        {
            File    rarFile  = new File( rarFileName );
            // Only the file name part of the path is used to build the deployed URL.
            URL     destURL = getDeployedURL( rarFile.getName() );

            return( AgoURLHelper.exists( destURL ) );
        } catch( Exception ex ) {
            ex.printStackTrace();

            // Any failure, including a malformed URL, is reported as a CTSDeploymentException with
            // the stack trace printed.
            throw new CTSDeploymentException( "Exception occurred on rar file '" +
                                                rarFileName + "' checking deployment" );
        }
    }

    /**
     * is the app already deployed?
     **/
    public boolean isDeployed( Properties p )
        throws CTSDeploymentException
    {
        String  sApp = p.getProperty( "ear_file" );

        String  hostname = p.getProperty( "deployment_host" );

        this.setupHost( hostname );

        try
        {
            File    earFile  = new File( sApp );
            // The ear's file name, not its full path, decides the URL that is checked.
            URL     destURL = getDeployedURL( earFile.getName() );

            return( AgoURLHelper.exists( destURL ) );
        } catch( Exception ex ) {
            ex.printStackTrace();

            throw new CTSDeploymentException( "Exception occurred on ear file '" +
                                                sApp + "' checking deployment" );
        }
    }

  public static void main( String args[] )
  {
	try
	{
	    if( args.length < 1 )
	    {
		System.out.println( "SSSW CTS Deployer: Syntax: java CTSDeployment <ear-file> <runtime-file.xml>*" );

		System.exit( 1 );
	    }

        // Index of the ear file currently being handled in args.
        int         earidx = 0;
        CTSDeployment   deployment = new CTSDeployment();

        PrintWriter pw = new PrintWriter( System.out, true );

        deployment.init( pw );

        // Uses the JVM system properties as the client properties, and needs deployment_host.1 in
        // the CTS properties.
        System.out.println( "Client args are " + deployment.getAppClientArgs( System.getProperties() ) );

        while ( earidx < args.length )
        {
            String earFile = args[earidx];

            int runtimecount = 0;

            // look for more runtime files
            for ( int i = earidx + 1; (i < args.length && !args[i].endsWith( ".ear" )); i++ )
            {
                runtimecount++;
            }

            // An ear with no runtime file ends the program with status 1.
            if ( runtimecount == 0 )
            {
                System.out.println( "Must have at least one runtime file per ear" );
                System.exit( 1 );
            }

            String[]  runtimeFiles = new String[runtimecount];
            System.arraycopy(args, earidx+1, runtimeFiles, 0, runtimecount);

            // Skips the ear and its runtime files, so for the example above earidx moves from 0 to
            // 3.
            earidx += runtimecount + 1;

            DeploymentInfo info = null;

            try
            {
                System.out.println("Make DeploymentInfo for ear '" + earFile + "'" );
                info = new DeploymentInfo( earFile, runtimeFiles );

            } catch(java.io.IOException e)
            {
                e.printStackTrace();

                System.exit( 1 );
            } catch(DeploymentInfo.ParseException e) 
            {
                e.printStackTrace();

                System.exit( 1 );
            }

            System.out.println( "Deploy ear '" + earFile + "'" );

            // deploy returns null, so the printed message ends in "null".
            String  runtimeInfo = deployment.deploy( info );

            String message    = "Application: \t" + earFile + "\n" +
                                "\n" + runtimeInfo;

            System.out.println( message );
        }

        // Reached only after every ear in args has been deployed.
        System.exit( 0 );
	} catch( Exception ex )
	{
	    ex.printStackTrace();
	    System.exit( 1 );
	}
  } // main


    private void processEJBVector( Vector           ejbReferences,
                                    Hashtable       theTable )
    {
        // Resources without references are skipped.
        if ( ejbReferences == null )
        {
            return;
        }

        int ejbReferenceCount = ejbReferences.size();

        for ( int i = 0; i < ejbReferenceCount; i++ )
        {
            EjbReference ejbReference = (EjbReference) ejbReferences.elementAt( i );

            String jndiName = ejbReference.jndi;

            // Duplicate names simply overwrite with the same value; a null jndi field makes
            // Hashtable.put throw NullPointerException.
            theTable.put( jndiName,
                          convertJNDIName( jndiName ) );
        } // for each ejb reference
    }


    /**
     * lookup the Host and WebBase
     */
    private void setupHost( String  hostname )
    {
        try {
            // The web base used by all later operations is the one the host returns from
            // getSilvermaster.
            m_host = Host.fromName( hostname );
            m_webbase = m_host.getSilvermaster();
        } catch( AgoException ex ) {
            // The checked lookup exception is wrapped as unchecked, so callers get no
            // CTSDeploymentException here.
            throw new AgoApplicationException( ex, "Error connecting to host " + hostname );
        }
    }

    /**
      * undeployment
      **/
    public void undeploy( Properties  p ) throws CTSDeploymentException
    {
        String sApp = p.getProperty( "ear_file" );

        String  hostname = p.getProperty( "deployment_host" );

        this.setupHost( hostname );

        try
        {
            File earFile = new File( sApp );
            // setupHost has just set the host and web base this command line reads.
            String[] delCommandLine = getUndeployCommandLine( earFile );

            AgoCommandLineProcessor.processCommandStandAlone( delCommandLine );

            // Printed whenever the command returns without throwing.
            System.out.println( "EAR " + sApp + " was deleted" );
        } catch( Exception ex ) {
            ex.printStackTrace();

            throw new CTSDeploymentException( "Exception occurred while undeploying ear file '" +
                                                sApp + "'" );
        }
    }

    /**
      * undeploy connector
      **/
    public void undeployConnector( Properties  p ) throws CTSDeploymentException
    {
        String  rarFileName = p.getProperty( "rar_file" );

        String  hostname = p.getProperty( "deployment_host" );

        this.setupHost( hostname );

        try
        {
            File rarFile = new File( rarFileName );
            // The RAR is removed with the same Undeploy command as an ear, named with its dots
            // replaced by underscores.
            String[] delCommandLine = getUndeployCommandLine( rarFile );

            AgoCommandLineProcessor.processCommandStandAlone( delCommandLine );

            System.out.println( "RAR " + rarFileName + " was deleted" );
        } catch( Exception ex )
        {
            ex.printStackTrace();

            throw new CTSDeploymentException( "Exception occurred while undeploying RAR file '" +
                                                rarFileName + "'" );
        }
    }

}
