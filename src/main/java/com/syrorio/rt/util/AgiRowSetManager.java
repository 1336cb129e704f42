/*
 * Only the operations are declared, so each implementation decides how a row set is queried,
 * saved, refreshed or cleared. All the calls that reach the data declare security and system
 * failures.
 */
package com.syrorio.rt.util;

/**
 * Runs the queries of a row set and saves, refreshes or clears its rows.
 */
public interface AgiRowSetManager
{
	void setAutomaticQuery(boolean automaticQuery);

	void query(String condition) throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException;

	void query(String whereClause, String orderbyClause)
		throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException;

	boolean haveRowsChanged();

	/**
	 * Saving is the only call declared to fail on invalid, missing or concurrently changed data,
	 * so callers must handle those as well as the system errors.
	 */
	void updateRows() throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException,
		AgoInvalidDataException, AgoMissingDataException, AgoDataConcurrencyException;

	void refreshRows() throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException;

	void clearRows() throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException;
}
