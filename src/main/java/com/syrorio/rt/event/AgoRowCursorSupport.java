/*
 * Holds the row-cursor listeners of one source object and broadcasts two notifications to them, a
 * pre-change and a changed. Callers decide when each one is sent. Both go through one private
 * dispatcher, which builds a single AgoPropertyChangeEvent and calls the matching callback on each
 * listener in registration order.
 */
package com.syrorio.rt.event;

import com.syrorio.rt.util.AgiRowCursor;

import java.util.Vector;

public class AgoRowCursorSupport
{
	// === Private Data ===
	private static final int EVT_CURSOR_CHANGED = 1;
	private static final int EVT_CURSOR_PRE = 2;
		
	private transient Object m_source;
	private transient Vector m_rclisteners;

	// === Constructor ===
	public AgoRowCursorSupport (Object source) {
		m_source = source;
	}

	// === Property Methods ===
	public Object getSource() {
		return m_source;
	}

	// === Listener Notification Support ===
	public void addRowCursorListener (AgiRowCursorListener listener)
	{
		if (m_rclisteners == null)
			m_rclisteners = new Vector();
		// Duplicates are skipped, so each listener gets at most one call per notification.
		if (m_rclisteners.contains(listener) == false)
			m_rclisteners.addElement(listener);
	}

	public void removeRowCursorListener (AgiRowCursorListener listener)
	{
		if (m_rclisteners != null)
			m_rclisteners.removeElement(listener);
	}

	// === Listener Fire Methods ===
	public void fireCursorPreChange() {
		// Cursor notifications carry no property: the name, the cursor and both values are null,
		// and the index is -1.
		fireRowCursorEvent(EVT_CURSOR_PRE, null, null, -1, null, null);
	}

	public void fireCursorChanged() {
		fireRowCursorEvent(EVT_CURSOR_CHANGED, null, null, -1, null, null);
	}

	private void fireRowCursorEvent (int type, String propName, AgiRowCursor source, 
		int propIndex, Object oldValue, Object newValue)
	{
		if (m_rclisteners == null)
			return;
		int cnt = m_rclisteners.size();
		// The event is built only when at least one listener exists, and all listeners share that
		// one instance.
		if (cnt > 0) {
			AgoPropertyChangeEvent evt = new AgoPropertyChangeEvent(
				m_source, propName, oldValue, newValue, 1,
				false, source, propIndex);
			for (int i = 0; i < cnt; i++) {
				AgiRowCursorListener listener = (AgiRowCursorListener)m_rclisteners.elementAt(i);
				// A type code that matches neither case calls nothing.
				switch (type) {
				case EVT_CURSOR_CHANGED:
					listener.cursorChanged(evt);
					break;
				case EVT_CURSOR_PRE:
					listener.cursorPreChange(evt);
					break;
				}
			}
		}
	}


}
