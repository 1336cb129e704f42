/*
 * Forwards every move and read of a wrapper cursor to the wrapped source store. sub() makes a
 * working copy of the wrapper cursor's inner cursor, or a fresh source cursor at the root, and
 * each move is tried on that copy. moved() stores the copy in the wrapper cursor only when the
 * move succeeds, and stores null when it landed on the source's root. Reads need no such commit
 * and use the copy directly.
 */
package com.syrorio.rt.util;

/**
 * A DataStore that shows another one. The object of a cursor on the wrapper is a cursor on the
 * wrapped store (null at the root level), so each call is handed to the wrapped store through that
 * sub-cursor, and subclasses can step in between.
 */
public class DataStoreWrapper extends DataStore
{
	private DataStore m_source;

	public DataStoreWrapper(DataStore source)
	{
		m_source = source;
	}

	public DataStore getSource()
	{
		return m_source;
	}

	/** The cursor on the wrapped store, or a new one at its root. */
	private DataCursor sub(DataCursor cursor)
	{
		// The object must be a DataCursor or null, or the cast throws ClassCastException. Copying
		// keeps a failed move from disturbing the cursor that the wrapper holds.
		DataCursor sub = (DataCursor)cursor.getObject();
		return sub != null ? sub.copyCursor() : m_source.getCursor();
	}

	private boolean moved(DataCursor cursor, DataCursor sub, boolean ok)
	{
		// Storing null for the source's root keeps the rule that a null object means the root
		// level, so isRoot on the wrapper still holds there. setObject also fires the wrapper
		// cursor's change events.
		if (ok)
			cursor.setObject(sub.isRoot(m_source) ? null : sub);
		return ok;
	}

	public boolean gotoFirst(DataCursor cursor) throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException
	{
		DataCursor sub = sub(cursor);
		return moved(cursor, sub, sub.gotoFirst());
	}

	public boolean gotoLast(DataCursor cursor) throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException
	{
		DataCursor sub = sub(cursor);
		return moved(cursor, sub, sub.gotoLast());
	}

	public boolean gotoNext(DataCursor cursor) throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException
	{
		DataCursor sub = sub(cursor);
		return moved(cursor, sub, sub.gotoNext());
	}

	public boolean gotoPrev(DataCursor cursor) throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException
	{
		DataCursor sub = sub(cursor);
		return moved(cursor, sub, sub.gotoPrevious());
	}

	public boolean gotoChild(DataCursor cursor) throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException
	{
		DataCursor sub = sub(cursor);
		return moved(cursor, sub, sub.gotoChild());
	}

	public boolean gotoParent(DataCursor cursor)
	{
		// At the root there is no inner cursor to move, so the DataStore default handles it.
		if (cursor.getObject() == null)
			return super.gotoParent(cursor);
		DataCursor sub = sub(cursor);
		return moved(cursor, sub, sub.gotoParent());
	}

	public boolean findNext(DataCursor cursor, String propValue, boolean bPlus)
	{
		DataCursor sub = sub(cursor);
		return moved(cursor, sub, sub.getStore().findNext(sub, propValue, bPlus));
	}

	public boolean allowsChildren(DataCursor cursor)
	{
		return sub(cursor).allowsChildren();
	}

	public int getChildEntryCount(DataCursor cursor)
	{
		return sub(cursor).getChildEntryCount();
	}

	public int getEntryNumber(DataCursor cursor)
	{
		return sub(cursor).getEntryNumber();
	}

	public int getDisplayEntryNumber(DataCursor cursor)
	{
		DataCursor sub = sub(cursor);
		return sub.getStore().getDisplayEntryNumber(sub);
	}

	public void setDisplayEntryNumber(DataCursor cursor, int number)
	{
		DataCursor sub = sub(cursor);
		sub.getStore().setDisplayEntryNumber(sub, number);
	}

	public Object getProperty(DataCursor cursor, String name)
	{
		// At the root level there is no current row, so reads give null and writes give false
		// without asking the source.
		return cursor.getObject() == null ? null : sub(cursor).getProperty(name);
	}

	public Object getProperty(DataCursor cursor, int ordinal)
	{
		return cursor.getObject() == null ? null : sub(cursor).getProperty(ordinal);
	}

	public boolean setProperty(DataCursor cursor, String name, Object value)
	{
		return cursor.getObject() != null && sub(cursor).setProperty(name, value);
	}

	public boolean setProperty(DataCursor cursor, int ordinal, Object value)
	{
		return cursor.getObject() != null && sub(cursor).setProperty(ordinal, value);
	}
}
