package com.syrorio.shr.util;

import com.syrorio.rt.toolkit.AgToolkit;
import com.syrorio.rt.toolkit.AgiRegKey;

import java.io.File;

// <P>Helper methodes for using environment variables in strings</p>
public class EnvVarHelper
{
	private static final boolean g_debug = false;

	/**
	 * Text before the first comma is the name. With a comma, it is a registry key (slashes turned
	 * into backslashes) and the rest is the value name, so "A/B,V" reads value "V" of key "A\B".
	 * Without one, it is an environment variable read into at most 4096 characters. Any exception
	 * yields null.
	 */
	private static String evalEnvVar( String str )
	{
		int nChars = str.length();
		StringBuffer buf = new StringBuffer( nChars );
		int pos = 0;
		boolean gotComma = false;
		while( pos < nChars )
		{
			int c = str.charAt( pos++ );
			if( c == ',' )
			{
				gotComma = true;
				break;
			}
			buf.append( (char)c );
		}
		String name = buf.toString();
		String subName = null;
		if( gotComma )
		{
			subName = str.substring( pos, nChars );
		}
		String result = null;
		try
		{
			if( gotComma )
			{
				// Just read a registry key
				name = name.replace( '/', '\\' );
				AgiRegKey reg = AgToolkit.getToolkit().openRegKey( name, 2, 1 );
				result = reg.getStringValue( subName );
			}
			else
			{
				// Now check -- is it an Environment Variable?
				buf.delete( 0, buf.length() );
				if( AgToolkit.getToolkit().getEnvironmentVariable( name, buf, 4096 ) )
					result = buf.toString();
			}
		}
		catch( Exception e )
		{
			result = null;
		}
		return result;
	}

	/**
	 * Tries to get the value of an environment variable.
	 * If no environment variables was found with the name <code>varName</code>,
	 * null is returned.  If it was found, its value is returned.
	 */
	public static String getEnvVar( String varName )
	{
		// Format of varName:  "${envvar1|envvar2}"

		int len = varName.length();
		// The shortest accepted form is "${x}", four characters.
		if( len < 4 )
			return null;
		if( varName.charAt( 0 ) != '$' || varName.charAt( 1 ) != '{' )
			return null;
		int endCurly = getEnvVarEnd( varName, 2 ) - 1;
		if( endCurly < 0 || varName.charAt( endCurly ) != '}' )
			return null; // *** skip varName if has no closing '}'
		int pos = 2;  // skip "${"
		int ch;
		int startPart = pos; // part includes the next variable name
		// An escaped character stops "|" from splitting, but the backslash stays in the name
		// passed to evalEnvVar.
		while( pos < endCurly )
		{
			ch = varName.charAt( pos++ );
			if( ch == '\\' )
			{
				// Skip escaped character (such as "\|")
				if( pos < endCurly )
					ch = varName.charAt( pos++ );
			}
			else if( ch == '|' )
			{
				// pos points past the '|' char, so pos - 1 excludes it
				String s = varName.substring( startPart, pos - 1 );
				String result = evalEnvVar( s );
				if( result != null )
					// Return the first non-null variable found
					return result;
				startPart = pos; // skip '|' char
			}
		}
		// The last alternative is tried after the loop, so "${A|B}" tries A and then B.
		String s = varName.substring( startPart, pos );
		return evalEnvVar( s );
	}

	/**
	 * Returns the index just past the closing '}', or the string length if there is none.
	 */
	private static int getEnvVarEnd( String str, int pos )
	{
		char ch;
		int len = str.length();
		while( pos < len )
		{
			ch = str.charAt( pos++ );
			if( ch == '\\' )
			{
				// Skip escaped character (such as "\}")
				if( pos + 1 < len )
					ch = str.charAt( pos++ );
			}
			else if( ch == '}' )
			{
				break;
			}
		}
		return pos;
	}

	/**
	 * Retrives the environment variable value(s) in <code>str</code>'s
	 * value.  Any other data is left in place.
	 * If an environment variable value is null, it is removed entirely.
	 * The environment variables should have the format ${..variable..}.
	 */
	public static String getEvaluatedEnvString( String str )
	{
		StringBuffer result = new StringBuffer();
		StringBuffer value = new StringBuffer();

		int pos = 0;
		int len = str.length();
        char openC = '$';
		while( pos < len )
		{
			char c = str.charAt( pos );
			if( c == openC )
			{
				// A "$" not followed by "{" is copied literally. Text inside ${...} gets no ';' or
				// '/' translation.
				if( pos + 1 < len && str.charAt( pos + 1 ) == '{' )
				{
					int posEnd = getEnvVarEnd( str, pos + 2 );
					String s = str.substring( pos, posEnd );
					String var = getEnvVar( s );
					if( var != null )
						result.append( var );
					// An unresolved variable is dropped entirely.
					pos = posEnd;										
					continue;
				}
			}
			else if( c == ';' )
			{
				// Outside variables, "a/b;c" becomes "a\b;c" on Windows and "a/b:c" on Unix.
				// Substituted values are appended unchanged.
				c = File.pathSeparatorChar;
			}
			else if( c == '/' )
			{
				c = File.separatorChar;
			}
			result.append( c );
			pos++;
		}
		return result.toString();
	}
}
