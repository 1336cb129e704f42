/*
 * Keeps one source's AgiPrivateListener objects and delivers private events to them at once, in
 * registration order. It reports whether the single shared event was consumed by the time all
 * listeners had run. Two static helpers instead hand events to one PvEventPoster that every
 * instance shares, aimed either at a producer or at a command filter.
 */
package com.syrorio.rt.event;

import com.syrorio.rt.util.AgiCommandFilter;

import java.util.Vector;

public class AgoPrivateSupport
{
	private transient Object m_source;
	/**
	 * Created on the first add, so an instance that never had listeners fires nothing and returns
	 * false.
	 */
	private transient Vector m_listeners;
	/**
	 * Static, so it is shared by all instances and created on the first post.
	 */
	private static transient PvEventPoster m_poster;

	// === Constructor ===
	public AgoPrivateSupport (Object source) {
		m_source = source;
	}

	// === Listener Support Methods ===
	public void addPrivateListener (AgiPrivateListener listener)
	{
		if (m_listeners == null)
			m_listeners = new Vector();
		// The contains check keeps a listener from being registered twice, so it is never called
		// twice per event.
		if (m_listeners.contains(listener) == false)
			m_listeners.addElement(listener);
	}

	public void removePrivateListener (AgiPrivateListener listener)
	{
		if (m_listeners != null)
			m_listeners.removeElement(listener);
	}

	// === Event Firing Methods === 
	public boolean firePrivateEvent (int eventType, Object eventData)
	{
		if (m_listeners == null)
			return false;

		// The count is read once, before any listener runs.
		int cnt = m_listeners.size();
		if (cnt > 0) {
			AgoEvent evt = new AgoEvent(m_source, eventType, eventData);
			for (int i = 0; i < cnt; i++)
				((AgiPrivateListener)m_listeners.elementAt(i)).privateEvent(evt);
			// Every listener sees the same event, so this reflects what the listeners did to it.
			return evt.wasConsumed();
		}
		return false;
	}

	// === Static Methods ===
	public static void postPrivateEvent (AgiPrivateEventProducer targetProducer, int eventType, Object eventData)
	{
		if (m_poster == null)
			m_poster = new PvEventPoster();
		// Posts to a producer with no command filter; postMenuCommand below does the reverse.
		m_poster.postEvent(targetProducer, null, eventType, eventData); 
	}

	public static void postMenuCommand (AgiCommandFilter cmdFilter, int eventType, Object eventData)
	{
		if (m_poster == null)
			m_poster = new PvEventPoster();
		m_poster.postEvent(null, cmdFilter, eventType, eventData); 
	}
	
	// === Utility Methods ===
	public void copyListenersTo (AgoPrivateSupport other)
	{
		if (m_listeners == null)
			return;
		int numListeners = m_listeners.size();
		if (numListeners > 0)
			for (int i = 0; i < numListeners; i++)
				other.addPrivateListener((AgiPrivateListener)m_listeners.elementAt(i));
	}

}
