package com.syrorio.des.impl.cmd;

import com.syrorio.des.cmd.AgoArgument;
import com.syrorio.des.cmd.AgoProcessor;
import com.syrorio.des.cmd.AgoUsageException;
import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgRuntime;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.AgoURLConnectionEx;

import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;

/** 
 * This command creates the folders of a package, one level at a time,
 * on the server.
 */
class PvCreatePackage extends AgoProcessor {
	/** Used to format messages */
	private AgoRsrcMgr m_ic = Resources.getIC();

	/**
	 * Any of these characters anywhere in the name rejects it. '.' is not listed because it
	 * separates the package levels.
	 */
	private static String s_invalidPkgNameChars = "`~!@#%^&*()+={}[]|\\:;\"'<>,?/ \t";

	public PvCreatePackage() {
		super();
	}

	private int create( URL resource, String contentType ) throws Exception {
		AgoURLConnectionEx uc = (AgoURLConnectionEx)resource.openConnection();
		uc.setOutputMethod( "PUT" );
		uc.setContentType( contentType );

		OutputStream out = null;
		try {
			out = uc.getOutputStream();
			// A one-byte body is written before connect(), so each PUT is sent with content.
			out.write( '*' );
			
			uc.connect();
			// The raw HTTP status is returned; callers judge it with resultIsOK.
			return uc.getStatus();
		} finally {
			if ( out != null ) {
				out.close( );
			}
		}
	}

	/**
	 * Creates one package level in two places: under the invoked agents path, then under the class
	 * path. Returns false at the first non-2xx status, so the class path folder is not attempted
	 * if the first PUT fails.
	 */
	private boolean createOnePackage( String serverURL, String dataBase, String pkg ) 
		throws Exception
	{
		// For example, "a.b" becomes "a/b".
		String path = pkg.replace( '.', '/' );

		URL dir = new URL( serverURL + '/' + dataBase + '/' + AGC.getInvokedAgentsPath() + path + "/" );
		
		int rez = create( dir, "text/x-silver-package;resource-class=com.syrorio.srv.resources.AgDirectoryResource" );
		if ( !resultIsOK( rez ) ) {
			return false;
		}

		dir = new URL( serverURL + '/' + dataBase + '/' + AGC.getClassPath() + '/' + path + "/" );
		rez = create( dir, "text/x-silver-dir;resource-class=com.syrorio.srv.resources.AgDirectoryResource" );
		if ( !resultIsOK( rez ) ) {
			return false;
		}
		return true;
	}

	/**
	 * Creates every prefix of the name in order, parents first. For "a.b.c" that is "a", then
	 * "a.b", then "a.b.c". The first failure throws, and levels created before it remain. On
	 * success the result is always 0.
	 */
	private int createPackage( String serverURL, String dataBase, String pkg ) throws Exception {
		int i = -1;
		do {
			// When no dot remains, i becomes -1 and the whole name is used for the last pass.
			i = pkg.indexOf( '.', i + 1 );
			String thispkg = pkg;
			if ( i >= 0 ) {
				thispkg = pkg.substring( 0, i );
			}
			if ( ! createOnePackage( serverURL, dataBase, thispkg )) {
				throw new AgoUsageException( m_ic.buildMessage( Resources.ERR_PACKAGE_CREATE_FAILED, thispkg, null ));
			}
			if ( i < 0 ) {
				break;
			}
		} while ( true );
		
		return 0;
	}

	/**
	 * These are the arguments allowed by this command.
	 */
	public AgoArgument[] getArguments() {
		AgoArgument [] args = {
			new AgoArgument( 0, AgoArgument.TYPE_SERVER ),
			new AgoArgument( 1, AgoArgument.TYPE_STRING ),
			new AgoArgument( 2, AgoArgument.TYPE_STRING ),
			new AgoArgument( "?" )
		};

		return args;
	}

	/**
	 * Return the description of this command
	 */
	public String getCommandDescription() {
		return Resources.getIC().getString( Resources.CREATE_PACKAGE_DESCRIPTION );
	}

	/**
	 * Responsible for doing all of the work defined by the
	 * command PvCreatePackage. For every level of the package name a folder is
	 * created below the invoked agents path and below the class path of the
	 * database, each by a PUT. Only a 2xx response is considered a successful create.
	 * @param args The flags supplied on the command line
	 * @return The return code to be used by the calling program.
	 * @throws com.syrorio.des.cmd.AgoUsageException
	 * @throws Exception
	 */
	public int go( AgoArgument [] args ) throws Exception {
		super.setArguments( args );

		// First, validate the command line.
		String serverURL = (String)this.getArgumentData(0);
		if (null == serverURL) {
			throw new AgoUsageException(m_ic.getString(Resources.ERR_NO_SERVER));
		}
		String dataBase = (String)this.getArgumentData(1);
		if (null == dataBase) {
			throw new AgoUsageException(m_ic.getString(Resources.ERR_NO_DATABASE));
		}
		String pkg = (String)this.getArgumentData(2); // required
		if ( pkg == null ) {
			throw new AgoUsageException( m_ic.getString( Resources.ERR_NO_PACKAGE ));
		}

		// Path separators are rejected because only '.' may divide the levels.
		if ( pkg.indexOf( '/' ) >= 0 || pkg.indexOf( '\\' ) >= 0 ) {
			throw new AgoUsageException( m_ic.getString( Resources.ERR_MALFORMED_PACKAGE ));
		}

		// Connect to the server.
		URL url = new URL( serverURL );
		AgRuntime.connect( url );
		// The full name is checked before any folder is created.
		verifyPackageName( pkg );
		return createPackage( serverURL, dataBase, pkg );
	}

	/**
	 * Prints the usage for this command. Each line should end with a carriage return.
	 * @param out The print stream that contains the usage. Do not close the print stream.
	 */
	public void printUsage( PrintStream out ) {
		out.println( Resources.getIC().buildMessage( Resources.CREATE_PACKAGE_USAGE, "CreatePackage", null )); 
	}

	private boolean resultIsOK( int rez ) {
		// For example, 201 / 100 = 2 counts as OK, while 404 / 100 = 4 does not.
		int r = rez / 100;
		return r == 2;
	}

	/** See if the supplied name has invalid characters 
	 * @param pkgName The package name to verify.
	 * @throws AgoUsageException if an invalid character is found in the package name
	 */
	private void verifyPackageName( String pkgName ) throws AgoUsageException {
		int invalCnt = s_invalidPkgNameChars.length();

		for ( int i = 0; i < invalCnt; i++ ) {
			char invalChar = s_invalidPkgNameChars.charAt( i );
			if ( pkgName.indexOf( invalChar ) >= 0 ) {
				String [] info = new String[3];
				info[0] = pkgName;
				info[1] = String.valueOf( invalChar );
				info[2] = s_invalidPkgNameChars;
				throw new AgoUsageException( m_ic.buildMessage( Resources.ERR_INVALID_PACKAGE_CHARACTERS, info ));
			}
		}
	}
}
