package com.syrorio.des.impl.ejbintrospect;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgoCmdLine;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.PatternMatcher;
import com.syrorio.rt.util.StreamHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Vector;

import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.ParserFactory;

/**
* An error handler for validating ejb-jar.xml documents with SAX.
*/

public class EJBXMLValidator implements ErrorHandler
{
    private Vector m_errs;
    private AgoException m_error;
	/**
	 * Set by main from the -d switch and read by DTDResolver.
	 */
	private static String m_dtd;
	/**
	 * Static; cleared by init before each parse and set to true by DTDResolver.
	 */
	private static boolean m_resolvedDtd;

/**
* Create a SAX validator.
*/
private EJBXMLValidator( File descFile, Vector errMsgs ) throws AgoException, FileNotFoundException
{
	Reader input = null;
	try
	{
		input = new FileReader( descFile );
		if( !init( input, errMsgs ) )
			throw ( m_error != null ) ? m_error : new AgoException( "Invalid XML deployment descriptor." );
	}
	finally
	{
		// The reader is opened here and closed here, even when init fails. Close failures are
		// ignored.
		try 
		{
			if( input != null )
				input.close();
		}
		catch( IOException e )
		{}
	}
}
/**
* Create a SAX validator.
*/
EJBXMLValidator( Reader input, Vector errMsgs ) throws AgoException
{
	// The caller keeps ownership of input. It is not closed here.
	if( !init( input, errMsgs ) )
		throw ( m_error != null ) ? m_error : new AgoException( "Invalid XML deployment descriptor." );
}
/**
* Creates a new Reader whose contents are the same as the original Reader,
* with the proper <DOCTYPE ...> statement prepended if the XML does not
* already contain one.
*/
private Reader checkForDoctypeInXML( Reader reader ) throws IOException
{
	// Get all of the characters out and check them
	StringWriter writer = new StringWriter();
	StreamHelper.copyOut( reader, writer );
	String str = writer.toString();
	StringBuffer buf = new StringBuffer( str );
	if( !PatternMatcher.isMatch(str, "*<!DOCTYPE *|*<!DOCTYPE\t*", true) )
		buf.insert( 0, "<!DOCTYPE ejb-jar PUBLIC \"-//Sun Microsystems, Inc.//DTD Enterprise JavaBeans 1.1//EN\" \"http://java.sun.com/j2ee/dtds/ejb-jar_1_1.dtd\">" );

	// Return a reader
	return new StringReader( buf.toString() );
}
/**
* @see ErrorHandler
*/
public void error(SAXParseException exception) throws SAXException
{                
    System.out.println("XML Error: " + getExceptionMessage(exception) );
}
/**
* @see ErrorHandler
*/
public void fatalError(SAXParseException exception) throws SAXException
{
    String msg = getExceptionMessage( exception );
	// Keeps the wrapped cause when there is one, otherwise the parse exception. A later fatal
	// error replaces an earlier one.
	Exception ex = ( exception.getException() != null ) ? exception.getException() : exception;
	m_error = new AgoException( ex, msg );
	System.out.println("XML Fatal Error: " + msg );
}
private String getExceptionMessage(SAXParseException exception)
{    
    String publicId = exception.getPublicId();
    String systemId = exception.getSystemId();
    int lineNumber = exception.getLineNumber();
    int columnNumber = exception.getColumnNumber();

    // Each part is added only when known. SAX uses -1 for an unknown line or column. Example:
    // system id ejb-jar.xml, line 12, column 5 appends " Error location: 'ejb-jar.xml' line 12
    // column 5".
    String location = "";
    if(publicId != null) location += " '" + publicId + "'";
    if(systemId != null) location += " '" + systemId + "'";
    if(lineNumber != -1) location += " line " + lineNumber;
    if(columnNumber != -1) location += " column " + columnNumber;

	Exception ex = ( exception.getException() != null ) ? exception.getException() : exception;
    String msg = ex.getMessage();
    if(msg == null) msg = "An XML error occurred: " + ex.getClass().getName() + ".";
    if(location.length() > 0) msg += " Error location:" + location;

	return msg;
}
/**
* Creates the vendor parser to use for validating ejb-jar.xml documents.
*/
private boolean init( Reader input, Vector errMsgs )
{
	try
	{
		// The parser class is named by string. If it is absent from the classpath, the exception
		// lands in the catch below and false is returned.
		Parser parser = ParserFactory.makeParser( "com.ibm.xml.parsers.DOMParser" );
		parser.setErrorHandler( this );
		InputSource source = new InputSource(input);
		// Must be set before parse so the DTD comes from a local file instead of the system id.
		parser.setEntityResolver( new DTDResolver() );
		m_resolvedDtd = false;
		parser.parse( source );
		// Fatal errors only get recorded in the handler. Rethrowing here routes them to the catch.
		if( m_error != null )
			throw m_error;
		// The flag is set only when the resolver saw a system id, so a document without an
		// external DOCTYPE fails here.
		if( !m_resolvedDtd )
		{
			System.out.println("Fatal error: XML missing or invalid <DOCTYPE..> statement." );
			return false;
		}
		return true;
	}
	catch( Exception e )
	{
		e.printStackTrace();
		return false;
	}
}
public static void main( String[] args )
{
    AGC.initFromApplication( null, null, args );

	// Handle command line options
	AgoCmdLine cmdLine = AgoCmdLine.getCmdLine( args, "h", "d" );
	// usage() exits the process, so the code below runs only with exactly one argument.
	if( cmdLine.hasSwitch( 'h' ) || cmdLine.getArgCount() != 1 )
		usage();

	// DTD file option
	m_dtd = cmdLine.getSwitchString( 'd' );
	// A relative name is resolved against the working directory first, then the DTDs folder under
	// the application root.
	if( m_dtd == null )
		m_dtd = "ejb-jar.dtd";

    // Test.
	test( cmdLine.getArgString(0) );
}
/*
* Tests this class.
*/
private static void test( String xmlDescFile )
{
	try
	{
    	File f = new File( xmlDescFile );
    	Vector errs = new Vector();
    	// A descriptor that fails validation is thrown to the catch below, so OK is printed only
    	// for a valid one.
    	new EJBXMLValidator( f, errs );
		System.out.println( "OK." );
	}
	catch( Exception e )
	{
		e.printStackTrace();
	}
}
/*
* Prints usage info.
*/
private static void usage()
{
	System.out.println(	"Usage: jview EJBXMLValidator [-h] [-d dtdFile] xmlFile\n\n" +
						"Switches:\n" +
						"    -h            prints this help message.\n" +
						"    -d dtdFile    specifies the DTD file.  The default is 'ejb-jar.dtd' in\n" +
						"                  the current directory.\n" );
	System.exit( 1 );
}
/**
* @see ErrorHandler
*/
public void warning(SAXParseException exception) throws SAXException
{
    System.out.println("XML Warning: " + getExceptionMessage(exception) );
}
/**
* Resolves the DTD included with the XML.
*/
private class DTDResolver implements EntityResolver
{
	public InputSource resolveEntity( String publicId, String systemId )
	{
       // A null system id returns null, leaving resolution to the parser.
       if( systemId != null )
       {
			Reader reader = null;
			// Set before the lookup, so it is true even when no DTD file is found.
			m_resolvedDtd = true;
			if( m_dtd == null )
				m_dtd = "ejb-jar.dtd";
			try
			{
				reader = new FileReader( new File(m_dtd) );
			}
            catch( FileNotFoundException e )
            {
				try
				{
					reader = new FileReader( new File(AGC.getApplicationRoot() + File.separator + "DTDs" + File.separator + m_dtd ) );

				}
				catch( FileNotFoundException e2 )
				{
					System.out.println("Unable to find dtd file '" + m_dtd + "'" );
					System.out.println("Try using -d switch.");
					// Returning null makes the parser fall back to its own handling of the system
					// id.
					return null;
				}
            }
           return new InputSource( reader );
       }
       return null;
	}
}
}
