package com.syrorio.des.cmd;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgiMessageDisplay;
import com.syrorio.rt.util.AgoException;

///////////////////////////////////////////////////////////////////////////
//
// This class is an implementation of AgiMessageDisplay for the command
// line client.
//
///////////////////////////////////////////////////////////////////////////
class PvCommandLineDisplay implements AgiMessageDisplay {

    ///////////////////////////////////////////////////////////////////////////
    //
	// Print the message and/or exception to the command line.
	//
    ///////////////////////////////////////////////////////////////////////////
	private void display(Throwable e, String message) {
		// Messages go to standard output, and errors, warnings, status and plain messages are
		// printed alike.
		if (message != null) {
			System.out.println(message);
		}
		
		if (e != null) {
			// The stack trace is requested before the exception's message line is printed. With
			// both arguments null, nothing is printed.
			AGC.printStackTrace(e);
			System.out.println(AgoException.getExceptionMessage(e));
		}
		
		return;
	}

    ///////////////////////////////////////////////////////////////////////////
    //
	// Pass error message to command line logger.
	// @param message String to be output as an error message.
	//
    ///////////////////////////////////////////////////////////////////////////
	public void displayError(String message) {
		// The output is the same as displayMessage; errors are not marked or sent to standard
		// error.
		display(null, message);
	}

    ///////////////////////////////////////////////////////////////////////////
    //
	// Pass an exception to command line logger.
	// @param e Exception to be output as an error.
	//
    ///////////////////////////////////////////////////////////////////////////
	public void displayError(Throwable e) {
		// Only the stack trace and the exception's message are printed.
		display(e, null);
	}

    ///////////////////////////////////////////////////////////////////////////
    //
	// Pass an exception + message to command line logger.
	// @param e Exception to be output as an error.
	// @param message String to be output as an error message.
	//
    ///////////////////////////////////////////////////////////////////////////
	public void displayError(Throwable e, String message) {
		display(e, message);
	}

    ///////////////////////////////////////////////////////////////////////////
    //
	// Pass message to command line logger.
	// @param message String to be output as a message during dispatch.
	//
    ///////////////////////////////////////////////////////////////////////////
	public void displayMessage(String message) {
		display(null, message);
	}

    ///////////////////////////////////////////////////////////////////////////
    //
	// Pass status message to command line logger.
	// @param message String to be output as a status message during dispatch.
	//
    ///////////////////////////////////////////////////////////////////////////
	public void displayStatus(String message) {
		display(null, message);
	}

    ///////////////////////////////////////////////////////////////////////////
    //
	// Pass warning message to command line logger.
	// @param message String to be output as a warning message.
	//
    ///////////////////////////////////////////////////////////////////////////
	public void displayWarning(String message) {
		// On the command line a warning looks the same as any other message.
		display(null, message);
	}

    ///////////////////////////////////////////////////////////////////////////
    //
	// Pass an exception to command line logger.
	// @param e Exception to be output as a warning.
	//
    ///////////////////////////////////////////////////////////////////////////
	public void displayWarning(Throwable e) {
		display(e, null);
	}

    ///////////////////////////////////////////////////////////////////////////
    //
	// Pass an exception + message to command line logger.
	// @param e Exception to be output as a warning.
	// @param message String to be output as an warning.
	//
    ///////////////////////////////////////////////////////////////////////////
	public void displayWarning(Throwable e, String message) {
		// The output is the same as displayError with the same arguments.
		display(e, message);
	}
}
