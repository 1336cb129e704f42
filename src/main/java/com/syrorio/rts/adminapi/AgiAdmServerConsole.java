package com.syrorio.rts.adminapi;

/**
 * The output of a server, redirected to the client. The system property
 * com.syrorio.rts.adminapi.AgiAdmServerConsole.LocalPort chooses the local port
 * that the server connects back to (0 or unset: any free port).
 */
public interface AgiAdmServerConsole
{
	/**
	 * Returns the thread that copies the server's output; it ends when the server closes the connection.
	 */
	public Thread getThread();
}
