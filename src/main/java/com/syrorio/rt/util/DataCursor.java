package com.syrorio.rt.util;

import com.syrorio.rt.event.AgiRowCursorListener;
import com.syrorio.rt.event.AgoRowCursorSupport;

/**
 * A position in a DataStore: the store and the store's object for the current entry (null is the
 * store's root level). Every move and every read or write is handed to the store with this cursor.
 * The NT ("no throw") moves return false where the store throws.
 */
public class DataCursor implements AgiRowCursor
{
	private DataStore m_store;
	private Object m_object;
	private AgoRowCursorSupport m_rcsupport;

	public DataCursor(DataStore store)
	{
		this(store, null);
	}

	public DataCursor(DataStore store, Object object)
	{
		m_store = store;
		m_object = object;
	}

	public DataStore getStore() { return m_store; }

	public Object getObject() { return m_object; }

	public void setObject(Object object)
	{
		setLocation(m_store, object);
	}

	public void setLocation(DataStore store, Object object)
	{
		if (m_rcsupport != null)
			m_rcsupport.fireCursorPreChange();
		m_store = store;
		m_object = object;
		if (m_rcsupport != null)
			m_rcsupport.fireCursorChanged();
	}

	/** Moves this cursor to where the other one stands. */
	public void gotoCursor(DataCursor other)
	{
		setLocation(other.m_store, other.m_object);
	}

	public void setLocation(DataCursor other)
	{
		gotoCursor(other);
	}

	/** A new cursor at the same place; the store copies an object that is itself a cursor. */
	public DataCursor copyCursor()
	{
		DataCursor dc = new DataCursor(m_store, m_object);
		if (m_store != null)
			m_store.copyObject(dc);
		return dc;
	}

	public AgiRowCursor copy()
	{
		return copyCursor();
	}

	/** True when this cursor stands at the root level of the given store. */
	public boolean isRoot(DataStore store)
	{
		return m_store == store && m_object == null;
	}

	public boolean equals(Object other)
	{
		if (!(other instanceof DataCursor))
			return false;
		// An object that is itself a cursor (a wrapper store's row) is compared by place.
		DataCursor dc = (DataCursor)other;
		return dc.m_store == m_store && (dc.m_object == m_object
			|| (m_object instanceof DataCursor && m_object.equals(dc.m_object)));
	}

	public int hashCode()
	{
		return System.identityHashCode(m_store)
			^ (m_object instanceof DataCursor ? m_object.hashCode() : System.identityHashCode(m_object));
	}

	// Navigation
	public boolean gotoFirst() throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException
	{
		return m_store.gotoFirst(this);
	}

	public boolean gotoLast() throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException
	{
		return m_store.gotoLast(this);
	}

	public boolean gotoNext() throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException
	{
		return m_store.gotoNext(this);
	}

	public boolean gotoPrevious() throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException
	{
		return m_store.gotoPrev(this);
	}

	public boolean gotoChild() throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException
	{
		return m_store.gotoChild(this);
	}

	public boolean gotoParent()
	{
		return m_store.gotoParent(this);
	}

	public boolean gotoRoot()
	{
		return m_store.gotoRoot(this);
	}

	public boolean gotoFirstNT()
	{
		try { return gotoFirst(); } catch (AgoException e) { return false; }
	}

	public boolean gotoNextNT()
	{
		try { return gotoNext(); } catch (AgoException e) { return false; }
	}

	public boolean gotoChildNT()
	{
		try { return gotoChild(); } catch (AgoException e) { return false; }
	}

	public boolean allowsChildren()
	{
		return m_store.allowsChildren(this);
	}

	public boolean hasChildren()
	{
		return copyCursor().gotoChildNT();
	}

	public int getChildEntryCount()
	{
		return m_store.getChildEntryCount(this);
	}

	public int getEntryNumber()
	{
		return m_store.getEntryNumber(this);
	}

	// Properties of the current entry
	public Object getProperty(String name)
	{
		return m_store.getProperty(this, name);
	}

	public Object getProperty(int index)
	{
		return m_store.getProperty(this, index);
	}

	public boolean setProperty(String name, Object value)
	{
		return m_store.setProperty(this, name, value);
	}

	public boolean setProperty(int index, Object value)
	{
		return m_store.setProperty(this, index, value);
	}

	public int getPropertyCount()
	{
		return m_store.getColumnCount(this);
	}

	public int getPropertyIndex(String name)
	{
		return m_store.getOrdinalFromName(name, this);
	}

	public String getPropertyName(int index)
	{
		return m_store.getNameFromOrdinal(index, this);
	}

	// Editing; a failure of the store comes as an AgoApplicationException
	public void insertAfter()
	{
		try { m_store.insertAfter(this); } catch (AgoException e) { throw new AgoApplicationException(e, e.getMessage()); }
	}

	public void insertBefore()
	{
		try { m_store.insertBefore(this); } catch (AgoException e) { throw new AgoApplicationException(e, e.getMessage()); }
	}

	public void appendChild()
	{
		try { m_store.appendChild(this); } catch (AgoException e) { throw new AgoApplicationException(e, e.getMessage()); }
	}

	public void delete()
	{
		try { m_store.delete(this); } catch (AgoException e) { throw new AgoApplicationException(e, e.getMessage()); }
	}

	public void setChildDataStore(DataStore child) throws AgoException
	{
		m_store.setChildDataStore(this, child);
	}

	public AgiRowSetEventProducer getRowSetEventProducer()
	{
		return m_store;
	}

	public void makePrimaryVersion()
	{
	}

	public void addAgiRowCursorListener(AgiRowCursorListener listener)
	{
		if (m_rcsupport == null)
			m_rcsupport = new AgoRowCursorSupport(this);
		m_rcsupport.addRowCursorListener(listener);
	}

	public void removeAgiRowCursorListener(AgiRowCursorListener listener)
	{
		if (m_rcsupport != null)
			m_rcsupport.removeRowCursorListener(listener);
	}

	public String toString()
	{
		return "DataCursor[" + m_store + ", " + m_object + "]";
	}
}
