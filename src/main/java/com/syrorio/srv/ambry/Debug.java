package com.syrorio.srv.ambry;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.DriverManager;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

//======================================================================
// Class to implement debug printing 
// There are 10 debug levels from 0-9.
// The default for each level is off.
// Use debugLevelOn to decide if a breakout should be printed, like so :
//
//    if( Debug.debugLevelOn( level ))
//       Debug.print("** Connection Object received init parms **");
//
// It is generally more efficient to use the debugLevelOn construct 
// when preparing the message to be printed.
//
//======================================================================
public final class Debug
{
	static boolean m_debugPrint       = false;
	static boolean g_printFunctionBorders = false;

	static String m_driverManagerLog = null;
	private static PrintStream m_driverManagerLogStream = null;
	/**
	 * One flag per level 0-9; all start false.
	 */
	static boolean[] m_debugLevel = new boolean[10];
	   
	/**
	 * Grows by three spaces per startFunc and shrinks by three per endFunc.
	 */
	static StringBuffer g_stackTabs = new StringBuffer("");

	/**
	 * Source of indentation for dump: three blanks per level. A level whose 3*n exceeds this
	 * length, or a negative level, makes substring throw.
	 */
	final static String g_blanks =
	"                                         ";

	/**
	 * See if a a particular level of debugging is turned on.
	 *@param  debuglevel  debug level 0-9
	 *@return true or false
	 *@see    #init
	 *@see    #setDebugLevelOff
	 *@see    #setDebugLevelOn
	 */
	public static boolean debugLevelOn( int debuglevel)
	{
		// An out-of-range level reads as off rather than throwing.
		return(( debuglevel >= 0 && debuglevel < 10) ? m_debugLevel[debuglevel] : false);
	}

	/**
	 * dump a Hashtable object to system stdout
	 *@param  ht  Hashtable to dump
	 */
	public static void dump(Hashtable ht)
	{
		Debug.dump( ht, 1 );
	}


	/**
	 * dump a Hashtable object to system stdout
	 *@param  ht  Hashtable to dump
	 *@param  nIndentLevel  indent level (0 - no indentation)
	 */
	public static void dump(Hashtable ht, int nIndentLevel)
	{
		if( ht == null )
		{
			System.out.println( "++ DumpHashTable : passed in null hashtable reference" );
			return;
		}

		System.out.println( "++ DumpHashTable :" );
		String  sIndent = new String( g_blanks.substring( 0, 3 * nIndentLevel ));

		int k = 1;
		for ( Enumeration e = ht.keys();  e.hasMoreElements(); )
		{
			Object key = e.nextElement();
			Object elem = ht.get(key);

			System.out.print( sIndent + k + "." + '\t' + 
							  key.toString() + '\t');
			// Keys shorter than 8 characters get an extra tab so values line up on the next tab
			// stop.
			if( key.toString().length() < 8 )
			{
				System.out.print( '\t' );
			}

			System.out.println( elem.toString());
			k++;
		}
	}


	/**
	 * dump a Vector object to system stdout
	 *@param  v  Vector to dump
	 */
	public static void dump(Vector v)
	{
		Debug.dump( v, 1 );
	}

	/**
	 * dump a Vector object to system stdout
	 *@param  v  Vector to dump
	 *@param  nIndentLevel  indent level (0 - no indentation)
	 */
	public static void dump(Vector v, int nIndentLevel)
	{
		if( v == null )
		{
			System.out.println( "++ Dump(Vector) : passed in null vector reference" );
			return;
		}

		System.out.println( "++ Dump(Vector) :" );
		String  sIndent = new String( g_blanks.substring( 0, 3 * nIndentLevel ));

		int k = 1;
		for ( Enumeration e = v.elements();  e.hasMoreElements(); )
		{
			String elem = e.nextElement().toString();

			System.out.println( sIndent + k + "." + '\t' +  elem);
			k++;
		}
	}

	/**
	 * Indicate end of a major function
	 */
	public static void endFunc(String funcName)
	{
		int newLen;

		if(g_printFunctionBorders)
		{
			// Clamped at 0 so an unmatched endFunc does not make setLength throw.
			newLen = g_stackTabs.length() - 3;
			if( newLen < 0 )
				newLen = 0;
			g_stackTabs.setLength(newLen);
			// Printed after shrinking, so the end line lines up with its start line.
			System.out.println(g_stackTabs.toString() + "<<-r " + funcName);
		}
	}

	/**
	 *Initialize debug information.<p>
	 *Sets all debug print levels to off.
	 */
	public static void init()
	{
		// Resets only the levels; the print flag, borders and DriverManager log keep their state.
		for ( int k = 0; k < 10; k++ )
			m_debugLevel[k] = false;
	}


	/**
	 * See if DriverManager debugging is turned on.
	 *@return true or false
	 *@see    #setDriverManagerLogOff
	 *@see    #setDriverManagerLogOn
	 */
	public static final boolean isDriverManagerLogOn()
	{
		return( m_driverManagerLog != null );
	}

	/**
	 * Method to print to System.out, using print
	 * when debug is on as set by setDebugPrintOn
	 *@param  msg         msg to print
	 *@see    #setDebugPrintOff
	 *@see    #setDebugPrintOn
	 */
	public static void print(String msg)
	{
		if( m_debugPrint )
			System.out.print(msg);
	}

	/**
	 * Method to print to System.out, using println,
	 * when debug is on as set by setDebugPrintOn
	 *@param  msg         msg to print
	 *@see    #setDebugPrintOff
	 *@see    #setDebugPrintOn
	 */
	public static void println(String msg)
	{
		if( m_debugPrint )
			System.out.println(msg);
	}

	/**
	 * Turn a debug level off
	 *@param  debuglevel  debug level 0-9
	 *@see    #init
	 */
	public static void setDebugLevelOff(int debuglevel)
	{
		if( debuglevel >= 0 && debuglevel < 10 )
			m_debugLevel[debuglevel] = false;
	}

	/**
	 * Turn a debug level on
	 *@param  debuglevel  debug level 0-9
	 *@see    #init
	 */
	public static void setDebugLevelOn(int debuglevel)
	{
		if( debuglevel >= 0 && debuglevel < 10 )
			m_debugLevel[debuglevel] = true;
	}


	/**
	 * Turn debug to System.out off
	 *@see    #setDebugPrintOn
	 */
	public static void setDebugPrintOff()
	{
		m_debugPrint = false;
	}

	/**
	 * Turn debug to System.out on
	 *@see    #setDebugPrintOff
	 */
	public static void setDebugPrintOn()
	{
		m_debugPrint = true;
	}

	/**
	 * Turn off DriverManager debugging
	 *@see    #setDriverManagerLogOn
	 */
	public static void setDriverManagerLogOff()
	{
		m_driverManagerLog = null;
		// A null stream turns off JDBC DriverManager logging.
		DriverManager.setLogStream(null);
		closeDriverManagerLogStream();
	}

	private static void closeDriverManagerLogStream()
	{
		if( m_driverManagerLogStream != null )
		{
			m_driverManagerLogStream.close();
			m_driverManagerLogStream = null;
		}
	}

	/**
	 * Turn on DriverManager debugging
	 *@param  logfile  file to send DriverManager diagnostics
	 *@see    #setDriverManagerLogOff
	 */
	public static void setDriverManagerLogOn(String logfile)
	{
		m_driverManagerLog = logfile;
		try
		{
			// FileOutputStream truncates the file; autoflush true lets entries reach it without a
			// close.
			PrintStream logStream = new PrintStream(
				new FileOutputStream(logfile), true);
			DriverManager.setLogStream(logStream);
			closeDriverManagerLogStream();
			m_driverManagerLogStream = logStream;
		}
		catch (IOException ioX)
		{
			// Reverts so isDriverManagerLogOn reports false; the message shows only when debug
			// print is on.
			m_driverManagerLog = null;
			Debug.println("** Failed to set DriverManger log : ");
			Debug.println("     " + ioX.getMessage());
		}
	}

	 public static void setPrintFunctionBordersOff()
	{
		g_printFunctionBorders = false;
	}

	public static void setPrintFunctionBordersOn()
	{
		g_printFunctionBorders = true;
	}

	/**
	 * Indicate start of a major function
	 */
	public static void startFunc(String funcName)
	{
		if(g_printFunctionBorders)
		{
			// Printed before indenting, so nested calls appear three spaces deeper.
			System.out.println(g_stackTabs.toString() + "s->> " + funcName);
			g_stackTabs.append("   ");
		}
	}
}
