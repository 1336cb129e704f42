package com.syrorio.srv.api;

import java.util.Enumeration;

/**
 * getDatabase takes one of the names that getDBNames enumerates.
 */
public abstract interface AgiDatabaseMgr
{
	/**
	 *  Gets an enumeration of the names of all databases that are known by this server.
	 */
	public Enumeration getDBNames();

	/**
	 *  Gets a specified database.
	 */
	public AgiDatabase getDatabase(String ppsDbName);

	/**
	 *  Gets an enumeration of all databases that are known by this server.
	 */
	public Enumeration getDatabases();

}
