package com.syrorio.srv.api;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

/**
 * This interface adds the ability to perform additional lifecycle
 * operations on sesion objects.
 */
public abstract interface AgiWarServletContext
  extends ServletContext
{

	/**
	 * This method is used to clean up the saved copy of a session.
	 *
	 * @param paramHttpSession   the session whose saved copy is cleaned up
	 */
	public void cleanupSavedSession(HttpSession paramHttpSession);

	/**
	 * This method return whether or not the application is marked as recoverable
	 */
	public boolean isRecoverableApplication();

	/**
	 * This method is used to passivate a session and save it for recovery.
	 *
	 * @param paramHttpSession   the session to passivate and save
	 */
	public void passivateAndSaveSession(HttpSession paramHttpSession);

	/**
	 * This method is used to try to restore a saved session for the given server session.
	 *
	 * @param paramAgiSession    the server session
	 *
	 * @return the restored session
	 */
	public HttpSession tryRestoreSession(AgiSession paramAgiSession);
}
