package com.syrorio.rt.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * An AgiMessageDisplay which base all of its methods on a FileWriter.
 * This MessageDisplay class should not be initialized with a FileWriter
 * as this could leave the FileWriter open if the class is not used 
 * properly.
 */
public class
FileMessageDisplay implements AgiMessageDisplay
{

	/**
	 * This stays null until init runs, so init must come before any display or close call.
	 */
	private FileWriter m_fwriter;
	
	/**
	 * close the FileWriter.
	 */
	public void
	close ( )
	{
		// An IOException on close is ignored.
		try
		{
			m_fwriter.close ( );
		}
		catch( IOException ioe )
		{
		}
	}

	/**
	 * write the message and the exception towards the MessageDisplay.
	 *
	 * @param e The exception to write to the FileWriter opened.
	 */
	private void
	display ( Throwable e, String message )
	{
		// The message is written before the exception text, each followed by '\n'. Null arguments
		// are skipped, so two nulls write nothing. Write failures go to standard output instead of
		// being thrown.
		try
		{
			if ( null != message )
			{ 
				m_fwriter.write ( message );
				m_fwriter.write ( '\n' );
			}

			if ( null != e )
			{
				m_fwriter.write ( AgoException.getExceptionMessage ( e ) );
				m_fwriter.write ( '\n' );
			}
	
		}
		catch( IOException ioe ) 
		{
			System.out.println ( "Could not display to file" );
			System.out.println ( ioe.getMessage() );
		}
	}
	

	/**
	 * @see AgiMessageDisplay#displayError
	 */
	public void
	displayError ( String message )
	{
		// Errors, warnings, status lines and plain messages are all written the same way, with no
		// level marker.
		display ( null, message );
	}

	/**
	 * @see AgiMessageDisplay#displayError
	 */
	public void
	displayError ( Throwable e )
	{
		display ( e, null );
	}
	

	/**
	 * @see AgiMessageDisplay#displayError
	 */
	public void
	displayError ( Throwable e, String message )
	{
		display ( e, message );
	}


	/**
	 * @see com.syrorio.rt.util.AgiMessageDisplay#displayMessage
	 */
	public void 
	displayMessage ( String message )
	{
		display ( null, message );
	}
	

	/**
	 * @see com.syrorio.rt.util.AgiMessageDisplay#displayStatus
	 */
	public void
	displayStatus ( String message )
	{
		display ( null, message );
	}


	/**
	 * @see AgiMessageDisplay#displayWarning
	 */
	public void
	displayWarning ( String message )
	{
		display ( null, message );
	}


	/**
	 * @see AgiMessageDisplay#displayWarning
	 */
	public void
	displayWarning ( Throwable e )
	{
		display ( e, null );
	}


	/**
	 * @see AgiMessageDisplay#displayWarning
	 */
	public void
	displayWarning ( Throwable e, String message )
	{
		display ( e, message );
	}

	/**
	 * Initialize the FileMessageDisplay with a file.
	 *
	 * @param f The file over which to create the FileWriter.
	 * @throws IOException
	 */
	public void 
	init ( File f ) throws IOException
	{
		// FileWriter(File) replaces any existing content of the file.
		m_fwriter = new FileWriter ( f );
	}
}
