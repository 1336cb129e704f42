package com.syrorio.des.impl.cmd;

import com.syrorio.des.cmd.AgoArgument;
import com.syrorio.des.cmd.AgoProcessor;
import com.syrorio.des.cmd.AgoUsageException;
import com.syrorio.rt.application.AgaApplication;

import java.io.PrintStream;

/**
 * This class is the AGO command processor for the AGO ImportPage command.
 * The ImportPage command runs the Java Page Importer.
 * 
 * @see com.syrorio.des.cmd.AgoProcessor
 */
class PvPageImporterWrapper extends AgoProcessor {
	
	private static final AgoArgument[] g_args =
	{
		new AgoArgument( 0,		AgoArgument.TYPE_SERVER ),	// deployment server
		new AgoArgument( 1,		AgoArgument.TYPE_STRING ),	// database
		new AgoArgument( 2,		AgoArgument.TYPE_STRING ),	// HTML file
		new AgoArgument( "e",	AgoArgument.TYPE_STRING ),
		new AgoArgument( "o" ),
		new AgoArgument( "?" )
    };

	/**
	 * The method gets the list of arguments.
	 * 
	 * @return
	 * 		the array of <a href="AgoArgument">AgoArgument</a> which describes
	 * 		the arguments for this command.
	 */
	public AgoArgument[] getArguments() {
		return g_args;
	}

	/**
	 * This method returns the help content for this command.
	 * @return help content for this command.
	 */
	public String getCommandDescription() {
		return AgPageImporterRSrc.getIC().getString( AgPageImporterRSrc.IMPORT_PAGE_DESCRIPTION );
	}

	/**
	 * This method execute the ImportPage command to invoke Java Page Importer.
	 *  
	 * @return 
	 * 		integer which indicates the status of the command. 
	 * 		A non zero value indicates failure.  
	 * @exception Exception
	 */
	public int go( AgoArgument[] args) throws Exception {
	    super.setArguments( args);

		String server = (String) getArgumentData( 0);
		String database = (String) getArgumentData( 1);
		String htmlFileName = (String) getArgumentData( 2);
    	if ( server == null || database == null || htmlFileName == null)
    	{
    		throw new AgoUsageException( AgPageImporterRSrc.getIC(), AgPageImporterRSrc.ERR_WRONG_NUMBER_OF_ARGS );
    	}
    	
		// Two passes are used: the first counts slots so cmdArgs is sized exactly, and the second
		// fills it. A switch and its value become separate entries. For example, -e with value x
		// adds {"-e", "x"}, while a positional argument adds only its value.
		int count = 0;
        for (int ndx = 0; ndx < args.length; ++ndx) 
	    {
        	if (args[ndx].sw != null) {
        		++count;
        	}
        	if (args[ndx].paramData != null) {
        		++count;
        	}
        }
       	String[] cmdArgs = new String[ count];
	    int cmdArgsNdx = 0;
		for (int ndx = 0; ndx < args.length; ++ndx) 
	    {
        	if (args[ndx].sw != null) {
        		cmdArgs[cmdArgsNdx++] = "-" + args[ndx].sw;
        	}
        	if (args[ndx].paramData != null) {
        		cmdArgs[cmdArgsNdx++] = (String) args[ndx].paramData;
	        }
	    }

	    AgPageImporter.main( cmdArgs);
	        
	    AgaApplication importerApp = AgaApplication.app();
	        
	    // Wait up to 3 seconds for the running subprograms to show up.
	    long limit = System.currentTimeMillis() + 3000;
	    while ( System.currentTimeMillis() < limit  &&
	            !importerApp.hasRunningSubprograms()) {
	        Thread.sleep( 100);
	    }

	    // It can take awhile to write results, so check at 100 millisecond intervals...
	    do
	    {
	        Thread.sleep( 100);
	    }
	    while ( importerApp.hasRunningSubprograms());
	    // Returns 0 whatever the importer's outcome.
	    return 0;
	}
	
	/**
	 * This method is to print the usage of the command.
	 */
	public void printUsage( PrintStream out) {
	    out.println( AgPageImporterRSrc.getIC().buildMessage( AgPageImporterRSrc.STR_USAGE, "ImportPage", null));
	}

}
