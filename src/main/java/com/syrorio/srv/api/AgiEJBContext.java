package com.syrorio.srv.api;

import java.security.Principal;

import javax.ejb.EJBContext;

/**
 * AgiEJBContext extends javax.ejb.EJBContext with methods that are specific
 * to the server.
 */
public interface AgiEJBContext
extends EJBContext
{
	/**
	 *  Gets the principle associated with the invoker of the enterprise bean.
	 */
	public Principal getCallerPrincipal();

	/**
	 *  Gets the database context.
	 */
	public AgiDatabase	getDatabase();

	/**
	 * Gets the server context.
	 */
	public AgiServer	getServer();

	/**
	 * Gets the session context.
	 */
	public AgiSession	getSession();
}
