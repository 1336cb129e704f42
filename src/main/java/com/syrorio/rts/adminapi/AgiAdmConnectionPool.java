/*
 * Declares the admin view of a connection pool element: its JNDI name and server URL, string keys
 * for its type and tuning properties, and shutdown, restart and status calls that may fail with
 * system or security exceptions.
 */
package com.syrorio.rts.adminapi;

import java.net.URL;

/**
 * Iago connection pool administration object interface.
 * 
 */
public interface AgiAdmConnectionPool extends AgiAdmElement
{

	/**
	 * Values of the type property of this object.
	 */
	public static final String SILVERSTREAM_DATABASE_CP = "SilverStreamDatabase";

	public static final String FLOATING_CP = "FloatingConnectionPool";

	public static final String CONNECTOR_CP = "ConnectorConnectionPool";

	/**
	 * Properties related to this object.
	 */
	public static final String IS_XA = "IsXA";

	/**
	 * Pool property keys are plain names with no package prefix; MinConns and MaxConns are the
	 * same strings as the database element's connection count keys.
	 */
	public static final String MIN_CONN = "MinConns";

	public static final String MAX_CONN = "MaxConns";

	public static final String IDLE_CONN_TIMEOUT = "IdleConnTimeout";

	public static final String CONN_WAIT_TIMEOUT = "ConnWaitTimeout";

	public static final String LOGGING_LEVEL = "LoggingLevel";

	public static final String XA_POOLING = "XAPooling";

	public String getJNDIName();

	public URL getServerURL();

	public boolean isShutDown()
		throws com.syrorio.rt.util.AgoUnrecoverableSystemException,
			   com.syrorio.rt.util.AgoSecurityException;

	public void restart()
		throws com.syrorio.rt.util.AgoUnrecoverableSystemException,
			   com.syrorio.rt.util.AgoSecurityException;

	public void shutDown()
		throws com.syrorio.rt.util.AgoUnrecoverableSystemException,
			   com.syrorio.rt.util.AgoSecurityException;
}
