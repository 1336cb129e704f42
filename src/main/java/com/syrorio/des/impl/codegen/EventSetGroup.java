package com.syrorio.des.impl.codegen;

import com.syrorio.rt.util.MetaData;

import java.util.Vector;

/**
 * One event set (listener interface) that generated code handles: its short name, the method
 * that adds a listener of it, and all its events, each of which the generated listener implements.
 * The internal set is named AgoCodeGenerator.INTERNAL_SET_NAME.
 */
public class EventSetGroup {
	private final String m_name;
	private final String m_addListenerMethod;
	private final Vector m_events = new Vector();

	/**
	 * @param name the set's name
	 * @param events the "Events" description that the set's events come from
	 */
	EventSetGroup(String name, MetaData events) {
		m_name = name;
		m_addListenerMethod = events.getStringValue(name, null);
		for (MetaData e = events.getFirstChild(); e != null; e = e.getNextMetaData()) {
			if (name.equals(getSetName(e)))
				m_events.addElement(e);
		}
	}

	/** The event set of an event description; events without one belong to the internal set. */
	static String getSetName(MetaData event) {
		return event.getStringValue("EventSet", AgoCodeGenerator.INTERNAL_SET_NAME);
	}

	public String getName() {
		return m_name;
	}

	public String getAddListenerMethod() {
		return m_addListenerMethod;
	}

	public MetaData[] getEvents() {
		MetaData[] events = new MetaData[m_events.size()];
		m_events.copyInto(events);
		return events;
	}
}
