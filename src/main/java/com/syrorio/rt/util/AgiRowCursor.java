package com.syrorio.rt.util;

import com.syrorio.rt.event.AgiRowCursorListener;

/**
 * A position in a set of rows, possibly hierarchical: it moves over the rows, reads and writes
 * the properties of the current row by name or index, and edits the row set.
 */
public interface AgiRowCursor
{
	void addAgiRowCursorListener(AgiRowCursorListener listener);

	void removeAgiRowCursorListener(AgiRowCursorListener listener);

	AgiRowCursor copy();

	AgiRowSetEventProducer getRowSetEventProducer();

	boolean gotoFirst() throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException;

	boolean gotoLast() throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException;

	/** Moving on may find more rows than the row set allows (AgoTooManyRowsException). */
	boolean gotoNext() throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException,
		AgoTooManyRowsException;

	boolean gotoPrevious() throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException;

	boolean gotoParent() throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException;

	boolean gotoChild() throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException;

	boolean gotoRoot() throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException;

	boolean allowsChildren();

	boolean hasChildren();

	Object getProperty(int index);

	Object getProperty(String name);

	boolean setProperty(int index, Object value);

	boolean setProperty(String name, Object value);

	int getPropertyCount();

	int getPropertyIndex(String name);

	String getPropertyName(int index);

	/** The editing methods report a failure of the row set as an AgoApplicationException. */
	void insertAfter();

	void insertBefore();

	void appendChild();

	void delete();

	void makePrimaryVersion();
}
