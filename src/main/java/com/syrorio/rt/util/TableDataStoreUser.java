package com.syrorio.rt.util;

import java.util.Vector;

/**
 * An object whose rows live in a TableDataStore: it sets the store up over a data source and
 * names the store, its database and its child users.
 */
public interface TableDataStoreUser
{
	void initTableDataStore(TableDataStoreUser user, AgiDataSource ds, String fullSchema) throws AgoException;

	boolean usingTableDataStore();

	void tableDataStoreQuery(String wherePart, String orderbyPart)
		throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException;

	TableDataStore getTableDataStore();

	String getTableDataStoreName();

	String getTableDataStoreDatabase();

	/** The child users (TableDataStoreUser) whose stores hang below this one's rows, or null. */
	Vector getTableDataStoreChildren();

	/** Lets the user put an exception of the store in its own terms, such as property names. */
	void fixupTableDataStoreException(Exception e);
}
