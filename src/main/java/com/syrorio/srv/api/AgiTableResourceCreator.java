package com.syrorio.srv.api;

import com.syrorio.rt.util.MetaData;
import com.syrorio.srv.ambry.AmbryInternalException;

/**
 * The interface to the specialized methods that must be provided by a concrete
 * implementation of the server.  These methods provide a standard mechanism
 * for Ambry and the server to communicate needed server specific functions.
 */
public interface AgiTableResourceCreator
{
	/**
	 * Builds the server-side resource for the named table. It reports failures as
	 * AmbryInternalException.
	 */
	public Object createTableResource(String tableName)
	throws AmbryInternalException;

	/**
	 * Works from attribute metadata instead of a table name. Failures are reported the same way as
	 * createTableResource.
	 */
	public Object createVersionTableResource(MetaData attrMetaData)
	throws AmbryInternalException;
}
