/*
 * Prints every message, error, warning and status to standard output in the same way, with no
 * difference by severity. Each public method passes its arguments to the private display method,
 * giving null for whichever of the message or throwable it does not take. For a throwable, the
 * stack trace is printed through AGC and then the message text that AgoException extracts from it.
 */
package com.syrorio.srvtools.ctsdeploy;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgiMessageDisplay;
import com.syrorio.rt.util.AgoException;

public class PvCommandLineDisplay implements AgiMessageDisplay {
    /**
     * Either argument may be null and is then skipped. When both are given, the message is printed
     * before the trace.
     */
    private void display(Throwable t, String msg) {
        if( msg != null ) {
            System.out.println(msg);
        }

        if( t != null ) {
            AGC.printStackTrace( t );
            System.out.println( AgoException.getExceptionMessage( t ) );
        }
    }

    public void displayError(String msg) {
        display(null,msg);
    }

    public void displayError(Throwable t) {
        display(t,null);
    }

    public void displayError(Throwable t, String msg) {
        display(t,msg);
    }

    public void displayMessage(String msg) {
        display(null,msg);
    }


    /**
     * Used to display status messages to the output devices, typically,
     * for status reporting or for logging.
     */
    public void displayStatus(String msg) {
        display(null,msg);
    }

    public void displayWarning(String msg) {
        display(null,msg);
    }

    public void displayWarning(Throwable t) {
        display(t,null);

    }

    public void displayWarning(Throwable t, String msg) {
        display(t,msg);
    }
}
