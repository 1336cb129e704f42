/*
 * Wraps a DataCursor so that callers can move and edit it while two groups of listeners follow
 * along. Row set listeners live in one AgoRowSetSupport, which setCursor and setRowSetSupport
 * install into the cursor's store; cursor listeners live in an AgoRowCursorSupport that is made on
 * the first add. Each goto method fires a pre-change event, delegates the move, and fires a
 * changed event only when the move succeeds. Edits fire only the changed event.
 */
package com.syrorio.rt.util;

import com.syrorio.rt.event.AgiRowCursorListener;
import com.syrorio.rt.event.AgiRowSetListener;
import com.syrorio.rt.event.AgoRowCursorSupport;
import com.syrorio.rt.event.AgoRowSetSupport;

/**
 * A row cursor over a DataStore through a DataCursor. Its row set listeners are kept in a row
 * set support that it hands to the store of each cursor it is given, so the store's row events
 * reach them; its cursor listeners hear each move.
 */
public class AgoRowCursor implements AgiRowCursor, AgiRowSetEventProducer
{
	/**
	 * Null until setCursor is called; with no cursor, reads give null, 0 or -1 and moves give
	 * false, but the editing methods need a cursor to have been set first.
	 */
	private transient DataCursor m_cursor;
	/**
	 * Made on first need by getRowSetSupport and installed into each store that setCursor reaches.
	 */
	private transient AgoRowSetSupport m_rowSetSupport;
	/**
	 * Stays null until the first cursor listener is added, so neither cursor event fires anything
	 * before then.
	 */
	private transient AgoRowCursorSupport m_rcSupport;

	public void setCursor(DataCursor cursor)
	{
		m_cursor = cursor;
		// Hands the store the row set support, creating it first if needed, so row events of the
		// new store reach this object's listeners.
		if (cursor != null)
			cursor.getStore().setRowSetSupport(getRowSetSupport());
		// Fires for a null cursor too, so listeners hear that the cursor was replaced or cleared.
		cursorChanged();
	}

	public DataCursor getCursor()
	{
		return m_cursor;
	}

	public void setRowSetSupport(AgoRowSetSupport rowSetSupport)
	{
		m_rowSetSupport = rowSetSupport;
		// Pushes only to the current store; a later setCursor passes this same support on through
		// getRowSetSupport.
		if (m_cursor != null)
			m_cursor.getStore().setRowSetSupport(rowSetSupport);
	}

	protected AgoRowSetSupport getRowSetSupport()
	{
		if (m_rowSetSupport == null)
			m_rowSetSupport = new AgoRowSetSupport(this);
		return m_rowSetSupport;
	}

	public void addAgiRowSetListener(AgiRowSetListener listener)
	{
		getRowSetSupport().addRowSetListener(listener);
	}

	public void removeAgiRowSetListener(AgiRowSetListener listener)
	{
		getRowSetSupport().removeRowSetListener(listener);
	}

	public AgiRowSetEventProducer getRowSetEventProducer()
	{
		return this;
	}

	public void addAgiRowCursorListener(AgiRowCursorListener listener)
	{
		if (m_rcSupport == null)
			m_rcSupport = new AgoRowCursorSupport(this);
		m_rcSupport.addRowCursorListener(listener);
	}

	public void removeAgiRowCursorListener(AgiRowCursorListener listener)
	{
		if (m_rcSupport != null)
			m_rcSupport.removeRowCursorListener(listener);
	}

	/** Tells the cursor listeners that the cursor moved. */
	public void cursorChanged()
	{
		if (m_rcSupport != null)
			m_rcSupport.fireCursorChanged();
	}

	private void cursorPreChange()
	{
		if (m_rcSupport != null)
			m_rcSupport.fireCursorPreChange();
	}

	/**
	 * When for example m_cursor.gotoNext() returns false, listeners get the pre-change event from
	 * gotoNext but no changed event, and the false is passed back to the caller.
	 */
	private boolean moved(boolean ok)
	{
		if (ok)
			cursorChanged();
		return ok;
	}

	public AgiRowCursor copy()
	{
		AgoRowCursor rc = new AgoRowCursor();
		// The copy gets its own DataCursor from copyCursor but no cursor listeners, since
		// m_rcSupport is not carried over.
		rc.m_cursor = m_cursor == null ? null : m_cursor.copyCursor();
		// Shared rather than copied, so row set listeners added through either object go into one
		// support; if it was still null, each object later makes its own.
		rc.m_rowSetSupport = m_rowSetSupport;
		return rc;
	}

	// Navigation

	public boolean gotoFirst() throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException
	{
		if (m_cursor == null)
			return false;
		// The pre-change event comes before the move, while the cursor still stands on the old
		// row.
		cursorPreChange();
		return moved(m_cursor.gotoFirst());
	}

	public boolean gotoLast() throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException
	{
		if (m_cursor == null)
			return false;
		cursorPreChange();
		return moved(m_cursor.gotoLast());
	}

	public boolean gotoNext() throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException
	{
		if (m_cursor == null)
			return false;
		cursorPreChange();
		return moved(m_cursor.gotoNext());
	}

	public boolean gotoPrevious() throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException
	{
		if (m_cursor == null)
			return false;
		cursorPreChange();
		return moved(m_cursor.gotoPrevious());
	}

	public boolean gotoParent() throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException
	{
		if (m_cursor == null)
			return false;
		cursorPreChange();
		return moved(m_cursor.gotoParent());
	}

	public boolean gotoChild() throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException
	{
		if (m_cursor == null)
			return false;
		cursorPreChange();
		return moved(m_cursor.gotoChild());
	}

	public boolean gotoRoot() throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException
	{
		if (m_cursor == null)
			return false;
		cursorPreChange();
		return moved(m_cursor.gotoRoot());
	}

	public boolean allowsChildren()
	{
		return m_cursor != null && m_cursor.allowsChildren();
	}

	public boolean hasChildren()
	{
		return m_cursor != null && m_cursor.hasChildren();
	}

	// Properties of the current row

	public Object getProperty(int index)
	{
		return m_cursor == null ? null : m_cursor.getProperty(index);
	}

	public Object getProperty(String name)
	{
		return m_cursor == null ? null : m_cursor.getProperty(name);
	}

	public boolean setProperty(int index, Object value)
	{
		return m_cursor != null && m_cursor.setProperty(index, value);
	}

	public boolean setProperty(String name, Object value)
	{
		return m_cursor != null && m_cursor.setProperty(name, value);
	}

	public int getPropertyCount()
	{
		return m_cursor == null ? 0 : m_cursor.getPropertyCount();
	}

	public int getPropertyIndex(String name)
	{
		return m_cursor == null ? -1 : m_cursor.getPropertyIndex(name);
	}

	public String getPropertyName(int index)
	{
		return m_cursor == null ? null : m_cursor.getPropertyName(index);
	}

	// Editing

	public void insertAfter()
	{
		m_cursor.insertAfter();
		cursorChanged();
	}

	public void insertBefore()
	{
		m_cursor.insertBefore();
		cursorChanged();
	}

	public void appendChild()
	{
		m_cursor.appendChild();
		cursorChanged();
	}

	public void delete()
	{
		m_cursor.delete();
		cursorChanged();
	}

	public void makePrimaryVersion()
	{
	}
}
