/*
 * Keeps the row-set listeners of one AgiRowSetEventProducer and broadcasts row and data
 * notifications to them. Six notifications share one dispatcher that wraps a payload in an
 * AgoEvent: pre-delete, deleted, pre-insert, inserted, reloaded and async-received. Cell changes
 * go through three rowDataChanged overloads. Each overload fills in whichever of property name or
 * index the caller left out, then builds an AgoPropertyChangeEvent. Listeners are kept in a Vector
 * created on first add, without duplicates, and are called in registration order.
 */
package com.syrorio.rt.event;

import com.syrorio.rt.util.AgiRowCursor;
import com.syrorio.rt.util.AgiRowSetEventProducer;

import java.util.Vector;

public class AgoRowSetSupport
{
	// === Private Data ===
	private static final int DATA_ROW_PRE_DELETE = 0;
	private static final int DATA_ROW_DELETED = 1;
	private static final int DATA_ROW_INSERTED = 2;
	private static final int DATA_ROW_PRE_INSERT = 3;
	private static final int DATA_RELOADED = 4;
	private static final int DATA_RECEIVED_ASYNC = 5;

	private transient AgiRowSetEventProducer m_source;
	private transient Vector m_listeners;

	// === Constructor ===
	public AgoRowSetSupport (AgiRowSetEventProducer source) {
		m_source = source;
	}

	// === Property Methods ===
	public AgiRowSetEventProducer getSource() {
		return m_source;
	}

	// === Listener Notification Support ===
	public void addRowSetListener (AgiRowSetListener listener)
	{
		if (m_listeners == null)
			m_listeners = new Vector();
		// The contains check stops one listener from being registered twice.
		if (m_listeners.contains(listener) == false)
			m_listeners.addElement(listener);
	}

	public void removeRowSetListener (AgiRowSetListener listener)
	{
		if (m_listeners != null)
			m_listeners.removeElement(listener);
	}

	// === Listener Fire Methods ===
	public void fireRowPreDelete (AgiRowCursor source) {
		fireDataSetEvent(DATA_ROW_PRE_DELETE, source);
	}

	public void fireRowDeleted (AgiRowCursor source) {
		fireDataSetEvent(DATA_ROW_DELETED, source);
	}

	/**
	 * Here the payload is the raw row array, not a cursor.
	 */
	public void fireRowPreInsert (Object[] dataRow) {
		fireDataSetEvent(DATA_ROW_PRE_INSERT, dataRow);
	}

	public void fireRowInserted (AgiRowCursor source) {
		fireDataSetEvent(DATA_ROW_INSERTED, source);
	}

	/**
	 * Reload and async-received carry no payload, so the event data is null.
	 */
	public void fireDataReloaded() {
		fireDataSetEvent(DATA_RELOADED, null);
	}

	public void fireDataReceivedAsync() {
		fireDataSetEvent(DATA_RECEIVED_ASYNC, null);
	}

	private void fireDataSetEvent (int type, Object data)
	{
		if (m_listeners == null)
			return;
		int cnt = m_listeners.size();
		if (cnt > 0) {
			// The event source is always the producer given to the constructor. The data is a
			// cursor, the row array or null, depending on which fire method was called.
			AgoEvent evt = new AgoEvent(m_source, data);
			for (int i = 0; i < cnt; i++) {
				AgiRowSetListener listener = (AgiRowSetListener)m_listeners.elementAt(i);
				switch (type) {
				case DATA_ROW_PRE_DELETE:
					listener.rowPreDelete(evt);
					break;
				case DATA_ROW_DELETED:
					listener.rowDeleted(evt);
					break;
				case DATA_ROW_PRE_INSERT:
					listener.rowPreInsert(evt);
					break;
				case DATA_RELOADED:
					listener.dataReloaded(evt);
					break;
				case DATA_RECEIVED_ASYNC:
					listener.dataReceivedAsync(evt);
					break;
				case DATA_ROW_INSERTED:
					listener.rowInserted(evt);
					break;
				}
			}
		}
	}

	/**
	 * Gets the property name from the cursor by index, so source must not be null. For example,
	 * index 2 on a cursor whose property 2 is Qty fires with name Qty and index 2.
	 */
	public void fireRowDataChanged (AgiRowCursor source, int propIndex, Object oldValue, Object newValue)
	{
		fireRowDataChanged(source, source.getPropertyName(propIndex), propIndex, oldValue, newValue);
	}

	/**
	 * This is the reverse of the overload above: the index is looked up from the name on the
	 * cursor, which therefore must not be null.
	 */
	public void fireRowDataChanged (AgiRowCursor source, String propName, Object oldValue, Object newValue)
	{
		fireRowDataChanged(
			source, propName, source.getPropertyIndex(propName), oldValue, newValue);
	}

	/**
	 * Both other overloads end here. The producer, name, old and new values, cursor and index go
	 * into one event that every listener shares.
	 */
	public void fireRowDataChanged (AgiRowCursor source, String propName, int propIndex, Object oldValue, Object newValue)
	{
		if (m_listeners == null)
			return;
		int cnt = m_listeners.size();
		if (cnt > 0) {
			AgoPropertyChangeEvent evt = new AgoPropertyChangeEvent(
				m_source, propName, oldValue, newValue, 1,
				false, source, propIndex);
			for (int i = 0; i < cnt; i++) {
				AgiRowSetListener listener = (AgiRowSetListener)m_listeners.elementAt(i);
				listener.rowDataChanged(evt);
			}
		}
	}

	// === Overridden Methods ===
	public String toString() {
		return "AgoRowSetSupport[Source " + m_source + "]";
	}

}
