/*
 * Builds a protocol compiler for a webbase. getCompiler reads the RMIC child of the remote access
 * settings and loads the class named by its ProtocolCompilerClass value by reflection, using
 * PvEJBProtocolCompiler when that value is empty. It calls init on the new instance and returns
 * it, or returns null if the settings are missing or any reflection step fails. main is a
 * command-line driver: it installs a URL stream handler factory, builds a CompileCache and gets a
 * compiler. It then compiles the class arguments and prints the server class names when compile
 * returns 0.
 */
package com.syrorio.des.impl.ejbpc;

import com.syrorio.des.impl.misc.RemotePreferences;
import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgiURLStreamHandlerFactory;
import com.syrorio.rt.util.AgoCmdLine;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.shr.resourceloader.PvClassLoader;
import com.syrorio.shr.util.CompileCache;

import java.io.PrintWriter;
import java.io.Writer;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class will return an instance of a server specific compiler.
 *
 * */
public class PvEJBProtocolCompilerFactory
{
public static PviEJBProtocolCompiler
getCompiler( CompileCache cc, URL webbaseUrl, PvClassLoader cl, Writer _out )
{
	MetaData remoteMeta = null;
	MetaData md = RemotePreferences.getRemoteAccessSettings( webbaseUrl );
	if ( md != null )
		remoteMeta = md.findChild( "RMIC", null, null );

	// Null here covers two cases: no settings for the webbase, or settings that have no RMIC
	// child.
	if ( remoteMeta == null )
	{
		System.out.println( "PvEJBProtocolCompilerFactory:getCompiler couldn't get RMIC metadata from remote preferences XML file." );
		return null;
	}
	
	String compClassName = remoteMeta.getStringValue( "ProtocolCompilerClass" );
	if ( StringMisc.isEmpty( compClassName ) )
		compClassName = "com.syrorio.des.impl.ejbpc.PvEJBProtocolCompiler";

	try
	{
		// The named class must be loadable and have an accessible no-argument constructor. Any
		// failure, including a failed cast to the interface, is printed and ends in null.
		Class cls = Class.forName( compClassName );
	
		PviEJBProtocolCompiler pc = (PviEJBProtocolCompiler)cls.newInstance();
		pc.init( cc, webbaseUrl, cl, remoteMeta, _out );
		return pc;
	}
	catch (Exception e)
	{
		e.printStackTrace();
	}

	return null;
}


public static void
main( String [] args )
{
	AgoCmdLine cmd = AgoCmdLine.getCmdLine( args, "h", "w" );
	// usage exits with status 1, so a run with -h or with no class arguments stops here.
	if (cmd.hasSwitch('h') || (cmd.getArgCount() < 1))
		usage();
	try
	{
		String className = "com.syrorio.shr.aghttp.AgoURLStreamHandlerFactory";
		AgiURLStreamHandlerFactory shf = (AgiURLStreamHandlerFactory)AGC.createObjectInstanceT(
								className, "com.syrorio.rt.util.AgiURLStreamHandlerFactory" );
		AGC.setURLStreamHandlerFactory( shf );
		AGC.initFromApplication( null, null, args );
		
		String webbaseStr = cmd.getSwitchString( 'w' );
		URL webbase = null;
		CompileCache cc;
		// Without -w, the cache works from the current directory and webbase stays null when it is
		// passed on.
		if (webbaseStr == null)
		{
			cc = new CompileCache( "." ); //only dealing with local classes
		}
		else
		{
			// The trailing slash makes the URL act as a directory base, so relative lookups
			// resolve inside it instead of replacing its last path segment.
			if (!webbaseStr.endsWith("/"))
				webbaseStr += "/";
			webbase = new URL( webbaseStr );
			cc = new CompileCache( webbase, null );
		}

		PrintWriter out = new PrintWriter(System.out);
		PviEJBProtocolCompiler rmic = getCompiler( cc, webbase, null, out );
		out.flush();
		if ( rmic == null )
			return;

		Vector errors = new Vector();
		int rc = rmic.compile( cmd.getArgList(), false, errors );
		out.flush();
		if ( rc == 0 )
		{
			Vector v = rmic.getServerClassNames( null, null );
			Enumeration names = v.elements();
			while( names.hasMoreElements() )
			{
				System.out.println( "\t"+names.nextElement() );
			}
		}
	}
	catch (Exception e)
	{
		e.printStackTrace();
	}
}

private static void
usage()
{
	System.out.println(
		"Usage: jview com.syrorio.des.impl.ejbpc.PvProtocolCompilerFactory [-h] [-w webbase] classes...\n"
		+ "\n"
		+ "If no webbase argument is given then test locally (no upload).\n"
		+ "Switches:\n"
		+ "    -h    prints this help message.\n");
	System.exit( 1 );
}

}
