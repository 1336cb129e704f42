package com.syrorio.des.cmd;

import com.syrorio.rt.application.AgaApplication;
import com.syrorio.rt.toolkit.AgToolkit;
import com.syrorio.rt.toolkit.AgiRegKey;
import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgoCmdLine;
import com.syrorio.rt.util.StringMisc;

import java.io.File;

/**
 *  Main class for parsing command lines and dispatching to command processors.
 *  This class is not written to handle command line arguments that have prompted
 *  against the user, since there is a GUI.
 */
public class AgoCommandGuiProcessor extends AgoCommandProcessorBase {
    
    /**
     * Created on the first stand-alone call and reused by every later one, so the registry lookup
     * and AGC initialization run only once per JVM.
     */
    protected static AgoCommandGuiProcessor m_processorForStandAlone = null;

    //--------------------------------------------------------------------------------
    protected String getCommandType() {
        return "SilverGui";
    }

    //--------------------------------------------------------------------------------
    protected int go( AgiProcessorUsage p, String[] cmdlineArgs ) throws Exception
	{	
        // Init the application
		AgaApplication.main(null, cmdlineArgs);
	
        // If we are dispatching, then p is null. However, the command name is still needed.
        // Therefore, we have to look at the first arg.
        if ( p == null ) {
            // Marks cmdlineArgs[0] as the command name, so it is dropped from the arguments handed
            // to the subprogram.
            m_bDispatching = true;

            // Check for no arg and "-?" arg.
            if ( cmdlineArgs.length == 0 || "-?".equals(cmdlineArgs[0]) ) {
                // Unlike the command-line processor, this class ends the JVM instead of returning
                // 999. It exits with 0 on a help request and with 999 on a missing or unknown
                // command.
                printUsage();
                System.exit( 0 );
            }
            
            // Check for any non-switch argument.
            String name = getProcessorName( cmdlineArgs );
            if ( name == null ) {
                printUsage();
                System.exit( 999 );
            }
	  
            // Dispatch on the command, using our reflect class. If the processor
            // is not instantiated, print usage and exit.
            p = createProcessor( cmdlineArgs );
            if ( p == null ) {
                System.out.println( PvrCmdResources.getIC().buildMessage( 2, name, null ) );
                printUsage();
                System.exit( 999 );
            }
        }
        
        //
        // Start the initial subprogram.
        //
        
        // The initial subprogram is given the command line args other than the command name.
        String[] nonSwitchArgs = null;
        // Skips only the command name, and only when dispatching. For example {"Export", "-all",
        // "x"} becomes {"-all", "x"}; switches stay in the array.
        int offset = (m_bDispatching ? 1 : 0);
        int nonSwitchArgCount = cmdlineArgs.length - offset;
        nonSwitchArgs = new String[nonSwitchArgCount];
        for (int i=0; i<nonSwitchArgs.length; i++) {
        nonSwitchArgs[i] = cmdlineArgs[offset];
        offset++;
        }
        //
        // We've done all the pre-processing on the command line. The app should take over at this point.
        //
        AgaApplication.app().startInitialSubprogram(null, p.getClass().getName(), nonSwitchArgs );
        return 0;
    }



    //--------------------------------------------------------------------------------
    public final static void main( AgiProcessorUsage p, String[] cmdlineArgs ) {
        
        boolean doPrintStackTraces = false;

        // Printing stack traces can be ambiguous for users. On the other hand, it can be useful for trouble
        // shooting/debugging. Thus, we need to be able to do it by specifying "-G".
        if ( AgoCommandProcessorBase.hasSwitch( cmdlineArgs, "-G" ) ) 
            doPrintStackTraces = true;
        else {
            // Initialize AGC so we'll get diagnostics in there.
            AGC.setDiagnosticFlags( 2 );
        }

        try {
            AgoCommandGuiProcessor x = new AgoCommandGuiProcessor();
            x.go( p, cmdlineArgs );
        } catch ( Exception ex ) {
            AgaApplication.app();
            AgaApplication.displayError( null, null, ex );
            // Any exception from go() is shown to the user and then ends the JVM with status 1.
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
        System.out.println( PvrCmdResources.getIC().getString(1) );
    }

    //--------------------------------------------------------------------------------
    /**
        Process a command in the current virtual machine. 
    */
    public final static void processCommandStandAlone( String cmdLine ) throws Exception {
        // The status is discarded; call processCommandStandAloneWithStatus to get it.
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
        the first call reads the install path from the registry.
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
            AgToolkit toolkit =	AgToolkit.getToolkit();
            AgiRegKey key = toolkit.openRegKey(
            "Software\\SilverStream Software Inc.\\eXtend\\AppServer\\4.0",
            2,	1);
            // The registry value "Path" is taken as the install directory passed to
            // AGC.initFromApplication.
            File f = new File( key.getStringValue( "Path" ) );

            AGC.initFromApplication( f, null, null, null );
            m_processorForStandAlone = new AgoCommandGuiProcessor();
        }
        // Passing null makes go() dispatch on args[0]. With no args or an unknown command, go()
        // exits the JVM instead of returning 999.
        return( m_processorForStandAlone.go( null, args ) );
    }


}
