package com.syrorio.des.cmd;

import com.syrorio.rt.toolkit.AgToolkit;
import com.syrorio.rt.toolkit.AgiRegKey;
import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgRuntime;
import com.syrorio.rt.util.AgiMessageDisplay;
import com.syrorio.rt.util.AgiUserLogin;
import com.syrorio.rt.util.AgoCmdLine;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoUserLoginInfo;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.rts.adminapi.AgiAdmServer;
import com.syrorio.rts.adminclient.AgAdmin;
import com.syrorio.shr.aghttp.AgoHttpURLConnection;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Vector;

/**
    Main class for parsing command lines and dispatching to command processors.
*/
public class AgoCommandLineProcessor extends AgoCommandProcessorBase implements AgiUserLogin {
    /**
     * Set by the -SS_DEV switch (case ignored) in main and read through useDevFlag(). It is
     * static, so it holds for the whole JVM.
     */
    private static boolean m_devmode;

    //--------------------------------------------------------------------------------
    public AgoCommandLineProcessor() {
        super();

    }

    /**
     * Shared by every stand-alone call. Because it persists, m_loggedIn and the stored credentials
     * carry over from one call to the next.
     */
    protected static AgoCommandLineProcessor m_processorForStandAlone = null;

    /**
     * Names of servers already logged in to by this instance. loginUser skips them, so each server
     * is logged in to at most once per instance.
     */
    private ArrayList m_loggedIn;


    // because of the processor redirect, we can't do real username/password
    // we have to keep track of the two to use if they were passed in
    protected String m_username;
    protected String m_password = "";
    protected String m_username2;
    protected String m_password2 = "";

    // keep this around to know if we have one or two servers
    protected int m_serverCount;

    {
        m_loggedIn = new ArrayList();
    }

    //--------------------------------------------------------------------------------
    protected String getCommandType() {
        return "SilverCmd";
    }

    //--------------------------------------------------------------------------------
    protected int go( AgiProcessor p, String[] cmdlineArgs ) throws Exception
    {
        // Passes this object as the AgiUserLogin, so credential requests come back to prompt()
        // below.
        AgRuntime.init(null, cmdlineArgs, this, true);

        // If we are dispatching, then p is null. However, the command name is still needed.
        // Therefore, we have to look at the first arg.
        if ( p == null ) {
            m_bDispatching = true;

            // Check for no arg and "-?" arg.
            if ( cmdlineArgs.length == 0 || "-?".equals(cmdlineArgs[0]) ) {
                printUsage();
                // Returns 999 instead of exiting, so batch and stand-alone callers keep running.
                return( 999 );
            }

            // Check for any non-switch argument.
            String name = getProcessorName( cmdlineArgs );
            if ( name == null ) {
                printUsage();
                return( 999 );
            }

            // Dispatch on the command, using our reflect class. If the processor
            // is not instantiated, print usage and exit.
            if ( name.equalsIgnoreCase( "Execute" ) ) {
                // Execute has no processor of its own and is handled entirely here.
                String batchFileName = getNonSwitchArg( cmdlineArgs, 2 );
                if ( batchFileName == null ) {
                    System.out.println( PvrCmdResources.getIC().getString( 3 ) );
                    printUsage();
                    return( 999 );
                }
                // -i keeps the batch going after a line that fails or throws.
                boolean continueOnError = AgoCommandProcessorBase.hasSwitch( cmdlineArgs, "-i" );

                // Check for user, password, etc
                m_username = AgoCommandProcessorBase.getSwitchString( cmdlineArgs, "-U" );
                m_password = AgoCommandProcessorBase.getSwitchString( cmdlineArgs, "-P" );

                m_username2 = AgoCommandProcessorBase.getSwitchString( cmdlineArgs, "-V" );
                m_password2 = AgoCommandProcessorBase.getSwitchString( cmdlineArgs, "-Q" );

                // The batch runs on this same instance. The -U/-P and -V/-Q values read above
                // therefore stay available to prompt() for each line, unless a line supplies its
                // own.
                return( runBatch( batchFileName, continueOnError ) );
            } else {
                p = createProcessor( cmdlineArgs );
                if ( p == null ) {
                    System.out.println( PvrCmdResources.getIC().buildMessage( 2, name, null ) );
                    printUsage();
                    return( 999 );
                }
            }
        }

        // Each processor gets a new console display and is told it runs under the command-line
        // interface.
        AgiMessageDisplay disp = new PvCommandLineDisplay();
        p.init( true, disp );

        return( processCommand( p, cmdlineArgs ) );
    }

    /**
     * Logs in to every server named by a TYPE_SERVER argument, in argument order, and counts those
     * servers in m_serverCount for prompt(). Throws with message 11 on a name AgAdmin does not
     * know. Servers logged in before the failure stay in m_loggedIn.
     */
    private void loginUser(AgoArgument[] actualArgsArray) throws AgoException {
        AgiAdmServer admServer = null;
        String server;

        // Reset for each command. The count includes servers that were already logged in, because
        // it is incremented before the contains check.
        m_serverCount = 0;
        for (int i=0; i<actualArgsArray.length; i++) {
            if (actualArgsArray[i].paramType == AgoArgument.TYPE_SERVER) {
        server = (String)actualArgsArray[i].paramData; //really a string
        m_serverCount++;
        if (!m_loggedIn.contains(server)) { //haven't already logged in
                admServer = AgAdmin.getServer(server);

                // Do the login
                if (admServer != null)  {
                    admServer.loginUser();
                    // Recorded only after loginUser() returns, so a server whose login threw is
                    // tried again by the next command.
                    m_loggedIn.add(server);
                } else {
                throw new AgoException(PvrCmdResources.getIC().buildMessage(11,server,null)); // unknown server
                }
        }
            }
        }
    }


    //--------------------------------------------------------------------------------
    public final static void main( AgiProcessor p, String[] cmdlineArgs ) {
        boolean doPrintStackTraces = false;

        // Printing stack traces can be ambiguous for users. On the other hand, it can be useful for troubleshooting/debugging. 
        // Thus, we need to be able to do it by specifying "-G".
        if ( AgoCommandProcessorBase.hasSwitch( cmdlineArgs, "-G" ) ) 
            doPrintStackTraces = true;
        else 
            // Initialize AGC so we'll get diagnostics in there.
            AGC.setDiagnosticFlags( 2 );

        if (AgoCommandProcessorBase.hasSwitchIgnoreCase( cmdlineArgs, "-SS_DEV" )) {
            m_devmode = true;
        }
        try {
            AgoCommandLineProcessor x = new AgoCommandLineProcessor();
            int result = x.go( p, cmdlineArgs );
            if (result == 31294) {
                // this must have had a processor redirect.  to run the redirect
                // we replace the command name with the redirected name and run again.

                boolean doubleCheck = false;

                // Only these four names (case ignored) are remapped. For any other command, status
                // 31294 goes straight to System.exit. The rerun uses a new instance, so its
                // m_loggedIn starts empty.
                if ("deployejb".equalsIgnoreCase(cmdlineArgs[0])) {
                    // Overwrites the caller's array in place; the rerun reads the new name from
                    // cmdlineArgs[0].
                    cmdlineArgs[0] = "DeployEJB11";
                    doubleCheck = true;
                } else if ("deployear".equalsIgnoreCase(cmdlineArgs[0])) {
                    cmdlineArgs[0] = "DeployEAR12";
                    doubleCheck = true;
                } else if ("validateear".equalsIgnoreCase(cmdlineArgs[0])) {
                    cmdlineArgs[0] = "ValidateEAR12";
                    doubleCheck = true;
                } else if ("validateejb".equalsIgnoreCase(cmdlineArgs[0])) {
                    cmdlineArgs[0] = "ValidateEJB11";
                    doubleCheck = true;
                }

                if (doubleCheck) {
                    x = new AgoCommandLineProcessor();
                    // A second 31294 is not redirected again; it becomes the exit status.
                    result = x.go( p, cmdlineArgs );
                }
            }

            System.exit( result );
        } catch ( Exception ex ) {
            // A user cancellation prints only message 12, even when -G is given.
            if (AgoHttpURLConnection.userCancelled(ex)) {
                System.out.println( PvrCmdResources.getString( 12 ) );
            } else if ( doPrintStackTraces )
                ex.printStackTrace();
            else {
                // Without -G the user sees the exception message, or the class name followed by
                // message 4. Parsed server error text, and its link when present, are printed
                // after it.
                String msg = AgoException.getExceptionMessage( ex );
                if ( msg != null )
                    System.out.println( msg );
                else
                    System.out.println( ex.getClass().getName() + ": " + PvrCmdResources.getString(4));
                String[] errorTextAndHref = AgoException.getServerErrorHtmlParsed(ex);
                if ( errorTextAndHref != null ) {
                    System.out.println( errorTextAndHref[0] );
                    if ( !StringMisc.isEmpty( errorTextAndHref[1] ) ) {
                    System.out.println( PvrCmdResources.getIC().buildMessage( 5, errorTextAndHref[1], null ) );
                }
            }
            
            }
            System.exit( 1 );
        } catch ( OutOfMemoryError oome ) {
            System.out.println( PvrCmdResources.getString( 13 ) );
            if ( doPrintStackTraces )
                oome.printStackTrace();
            System.exit( 1 );
        }
    }

    //--------------------------------------------------------------------------------
    public final static void main( String[] cmdlineArgs ) {
        main( null, cmdlineArgs );
    }

    /**---------------------------------------------------------------------------
     * Display module (command) type specific usage.
     */
    protected void printExecutableUsage() {
        // Builds seven spaces, one per letter of "Execute", as the second argument of message 0.
        StringBuffer spaces = new StringBuffer();
        for (int i=0; i<"Execute".length(); i++)
            spaces.append( ' ' );
        System.out.println( PvrCmdResources.getIC().buildMessage( PvrCmdResources.CMDLINE_USAGE, "Execute", spaces.toString() ) );  
    }

    //--------------------------------------------------------------------------------
    /**
        Process command arguments. 
    */
    protected int processCommand( AgiProcessor p, String[] cmdlineArgs ) throws Exception {

        // Parse all the arguments. The first pass creates a list of all the legal arguments
        // as well as parameters for those arguments.
        StringBuffer flagSwitches = new StringBuffer( "G" );  // -G - ThrowExceptions
        // G is always a flag and U, P, V and Q always take values, for every command. A processor
        // switch using one of these letters ends up declared twice.
        StringBuffer paramSwitches = new StringBuffer( "UPVQ" ); // order doesn't matter here and there is a slight chance of conflicting here with something else
        AgoArgument[] args = p.getArguments(); 
        for ( int i = 0; i < args.length; i++ ) {
            String sw = args[i].sw;
            if ( sw != null ) {
                // Switch names must be exactly one character, because only charAt(0) is used.
                if ( sw.length() != 1 )
                    throw new IllegalArgumentException( PvrCmdResources.getIC().buildMessage( 6, sw, null ) );

                char c = args[i].sw.charAt(0);
                // An optional-value switch goes into both lists, so it may appear with or without
                // a value. For example, "f" with TYPE_FILE and optional is added to both lists; a
                // TYPE_NONE switch is added to the flags only.
                if ( args[i].paramType == AgoArgument.TYPE_NONE ||
                     args[i].paramOptional )
                    flagSwitches.append( c );
                if ( args[i].paramType != AgoArgument.TYPE_NONE )
                    paramSwitches.append( c );
            }
        }

        // Parse the command line 
        AgoCmdLine cmdline = AgoCmdLine.getCmdLine( cmdlineArgs, flagSwitches.toString(), paramSwitches.toString() );

        // Remember -U/-P and -V/-Q if they were passed in, so they can be
        // used when logging in to the servers.
        if (cmdline.getSwitchString('U') != null) {
            // -P is read only when -U is present. A later command without -U keeps the earlier
            // username and password on this instance.
            m_username = cmdline.getSwitchString('U');
            m_password = cmdline.getSwitchString('P');
        }
        if (cmdline.getSwitchString('V') != null) {
            m_username2 = cmdline.getSwitchString('V');
            m_password2 = cmdline.getSwitchString('Q');
        }


        // Now turn the arguments into typed objects. We know what switches
        // were specified, so we can simply enumerate them looking specifically
        // at the ones that were declared on the command line.
        Vector actualArgs = new Vector();
        String param;
        for ( int i = 0; i < args.length; i++ ) {
            if (args[i].sw != null) {
                char c = args[i].sw.charAt( 0 );
                if ( args[i].paramType != AgoArgument.TYPE_NONE ) {
                    // This should be a parameter argument.
                    param = cmdline.getSwitchString( c );
                    if ( param != null ) {
                        // The converted value is stored into the declared AgoArgument itself. The
                        // objects from getArguments() are reused as actual arguments. An optional
                        // switch given without a value keeps whatever paramData it already had.
                        args[i].paramData = convert( param, args[i].paramType );
                        actualArgs.addElement( args[i] );
                    } else if ( args[i].paramOptional && cmdline.hasSwitch( c ) ) {
                        // optional argument; make sure to include the switch even though it doesn't have data
                        actualArgs.addElement( args[i] );
                    }
                } else {
                    // This should be a flag argument.
                    if ( cmdline.hasSwitch( c ) ) {
                        actualArgs.addElement( args[i] );
                    }
                }
            }
        }

        // Get the rest of the arguments.
        for ( int i = (m_bDispatching ? 1 : 0); i< cmdline.getArgCount(); i++ ) {
            
            // If there is no argument index for this non-flag, assume TYPE_STRING.
            int index = ( m_bDispatching ? i-1 : i );
            // Non-switch positions default to TYPE_STRING. A declared argument with a null sw and
            // a matching index overrides this, and the last match wins. When dispatching, the
            // index skips the command name: in {"Export", "a.xml"}, "a.xml" is index 0.
            int type = AgoArgument.TYPE_STRING;
            for ( int j = 0; j < args.length; j++ ) {
                if ( args[j].sw == null && args[j].index == index )
                    type = args[j].paramType;
            }

            // Use the data field to hold the converted value.
            String s = cmdline.getArgString( i );
            Object data = convert( s, type );

            AgoArgument a = new AgoArgument();
            a.index = (m_bDispatching ? i-1 : i);
            a.paramType = type;
            a.paramData = data;
            actualArgs.addElement( a );
        }
        // Resulting order: switches in getArguments() order, then positional arguments in
        // command-line order.
        AgoArgument[] actualArgsArray = new AgoArgument[actualArgs.size()];
        actualArgs.copyInto( actualArgsArray );

        // Runs after the credentials above are stored and before the processor, so prompt() can
        // use them during login.
        loginUser(actualArgsArray);

        // Call the processor. If the processor throws a usage exception, print it and print usage.
        try {
            return( p.go( actualArgsArray ) );
        } catch ( AgoUsageException ex ) {
            String msg = ex.getMessage();
            if ( !StringMisc.isEmpty( msg ) )
                System.out.println( msg );
            // A usage error is not propagated. The message, a blank line and the processor's usage
            // are printed, and 999 is returned.
            System.out.println( "" );
            p.printUsage( System.out );
            return( 999 );
        }
    }

    //--------------------------------------------------------------------------------
    /**
        Process a command in the current virtual machine. 
    */
    public final static void processCommandStandAlone( String cmdLine ) throws Exception {
        processCommandStandAloneWithStatus( cmdLine );
    }

    /**
        Process a command in the current virtual machine. 
    */
    public final static void processCommandStandAlone( String[] args ) throws Exception {
        processCommandStandAloneWithStatus( args );
    }

    /**
        Process a command line as if it was invoked from the command line. Lines that are
        empty or start with "#" or "/" are skipped.
        @param cmdLine Command line arguments. The first argument should be the name of the 
        command type, e.g. <code>"Export -all"</code> 
        @return 0 if success or skipped, 999 if usage was printed, otherwise the
        status returned by the processor.
    */
    public final static int processCommandStandAloneWithStatus( String cmdLine ) throws Exception {
        int result = 0; 
        cmdLine = cmdLine.trim();
        if ( !StringMisc.isEmpty( cmdLine )  && !cmdLine.startsWith( "#") && !cmdLine.startsWith("/") ) {
            String[] cmdLineArgs = AgoCmdLine.parseCommandLine( cmdLine  );
            result = processCommandStandAloneWithStatus( cmdLineArgs );
        }
        return( result );
    }

    /**
        Process a command line as if it was invoked from the command line, except with
        an array of arguments. The processor is created once and kept in static data;
        the first call initializes the AGC from the application root, or from the
        install path in the registry if no application root is set.
        <P>
        The following statuses are special:
        <BL>
            <LI>000 or 0 - Success!
            <LI>999 - Printed usage or arguments
        </BL>
        @param args Command line arguments. The first argument should be the name of the 
        command type.
        @return 0 if success, 999 if usage was printed, otherwise the status returned
        by the processor.
    */
    public final static int processCommandStandAloneWithStatus( String[] args ) throws Exception {
        if ( m_processorForStandAlone == null ) {
            File f = null;
            // The application root is used only when its path string is longer than three
            // characters. Otherwise the install path is read from the registry.
            if (AGC.getApplicationRoot() != null && AGC.getApplicationRoot().toString().length() > 3) {
                    f = AGC.getApplicationRoot();
            } else {
                AgToolkit toolkit =	AgToolkit.getToolkit();
                AgiRegKey key = toolkit.openRegKey(
                        "Software\\SilverStream Software Inc.\\eXtend\\AppServer\\4.0",
                        2,	1);
                f = new File( key.getStringValue( "Path" ) );
            }
            AGC.initFromApplication( f, null, null, null );
            m_processorForStandAlone = new AgoCommandLineProcessor();
        }
        // Passing null makes go() dispatch on args[0]. Here usage problems return 999 instead of
        // exiting.
        return( m_processorForStandAlone.go( null, args ) );
    }



    /* (non-Javadoc)
     * @see com.syrorio.rt.util.AgiUserLogin#prompt(java.lang.String, java.lang.String, java.lang.String, boolean)
     */
    public AgoUserLoginInfo prompt( String addr, String realm, String username,	boolean forceDialog ) {
        
        //Return null to force a prompt for the credentials; even if a username/password
        //was passed on the command line it is not used in this case.
        if(forceDialog) {
            return null;
        }

        // With exactly two TYPE_SERVER arguments and -V given, every request gets the -V/-Q pair,
        // whatever addr is. Otherwise -U/-P is used, or null when no -U was given.
        if(m_serverCount == 2 && m_username2 != null)
            return( new AgoUserLoginInfo( m_username2, m_password2 ) );

    if(m_username != null)
        return( new AgoUserLoginInfo( m_username, m_password ) );
       else return null;


    }

    private int runBatch( String batchFileName, boolean continueOnError ) throws Exception {

        BufferedReader br = null;
        String line = null;
        try {
         // Each line runs as a separate command, in file order. FileReader reads with the platform
         // default encoding.
         br = new BufferedReader(new FileReader(batchFileName));
         while ( (line = br.readLine()) != null )   {
             // A leading command-type word, matched case-insensitively, is removed as 10
             // characters: its 9 letters plus the separating space.
             try {
                 // Strip off the beginning "SilverCmd " if it exists
                 if ( line.toLowerCase().startsWith("silvercmd" ) )
                     line = line.substring( 10 );
                 int ret = this.processCommand( line );
                 // A nonzero status stops the batch and becomes its result, unless -i was given.
                 // With -i, message 7 reports the status and the line, and the batch goes on.
                 if ( ret != 0 ) {
                     if ( continueOnError ) {
                         System.out.println( PvrCmdResources.getIC().buildMessage( 7, String.valueOf( ret ), line ) );
                     } else
                         return( ret );
                 }
             } catch ( Exception pcex ) {
                 // With -i, an exception's stack trace is printed and the next line runs.
                 if ( continueOnError ) {
                     pcex.printStackTrace();
                 } else 
                     throw pcex;
             }
         }

        } finally {
        if (br != null)
        br.close();
        }
        // Returns 0 when every line finished, or when -i let the failures pass.
        return 0;
    }

    public static boolean useDevFlag() {
        return m_devmode;
    }
}
