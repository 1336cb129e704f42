package com.syrorio.des.impl.codegen;

import com.syrorio.rt.util.MetaData;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The user event code of a generated class, by control (producer) and by event set.
 */
public class EventHandlerList {
	private final Vector m_producers = new Vector();
	private final Hashtable m_codeByProducer = new Hashtable();
	private final Vector m_sets = new Vector();

	/**
	 * Registers the user code of an event (eventdesc, a child of the control's "Events"
	 * description) of the control.
	 */
	public void addEventSetHandler(String producer, MetaData producermeta, MetaData eventdesc, String code) {
		String setName = EventSetGroup.getSetName(eventdesc);
		EventSetGroup set = null;
		for (Enumeration e = m_sets.elements(); e.hasMoreElements();) {
			EventSetGroup g = (EventSetGroup) e.nextElement();
			if (g.getName().equals(setName))
				set = g;
		}
		if (set == null) {
			set = new EventSetGroup(setName, (MetaData) eventdesc.getParent());
			m_sets.addElement(set);
		}
		UserEventCode uec = new UserEventCode(producer, producermeta, eventdesc, code,
				AgoCodeGenerator.INTERNAL_SET_NAME.equals(setName) ? null : set);
		Vector codes = (Vector) m_codeByProducer.get(producer);
		if (codes == null) {
			m_producers.addElement(producer);
			m_codeByProducer.put(producer, codes = new Vector());
		}
		for (Enumeration e = codes.elements(); e.hasMoreElements();) {
			UserEventCode head = (UserEventCode) e.nextElement();
			if (head.getMethod().equals(uec.getMethod())) {
				while (head.m_next != null)
					head = head.m_next;
				head.m_next = uec;
				return;
			}
		}
		codes.addElement(uec);
	}

	/** The event sets that have user code, or null when there is none. */
	public EventSetGroup[] getEventSets() {
		if (m_sets.isEmpty())
			return null;
		EventSetGroup[] sets = new EventSetGroup[m_sets.size()];
		m_sets.copyInto(sets);
		return sets;
	}

	/** For each listener event set that the control has user code for, its first handler; or null. */
	public UserEventCode[] getEventSets(String producer) {
		Vector codes = (Vector) m_codeByProducer.get(producer);
		if (codes == null)
			return null;
		Vector firsts = new Vector();
		Vector seen = new Vector();
		for (Enumeration e = codes.elements(); e.hasMoreElements();) {
			UserEventCode uec = (UserEventCode) e.nextElement();
			if (uec.m_eventset != null && !seen.contains(uec.m_eventset)) {
				seen.addElement(uec.m_eventset);
				firsts.addElement(uec);
			}
		}
		UserEventCode[] result = new UserEventCode[firsts.size()];
		firsts.copyInto(result);
		return result;
	}

	/** The controls that have user code, in the order they were registered. */
	public String[] getProducers() {
		String[] producers = new String[m_producers.size()];
		m_producers.copyInto(producers);
		return producers;
	}

	/** The control's handlers, one chain per listener method; or null. */
	public UserEventCode[] getUserEventCode(String producer) {
		Vector codes = (Vector) m_codeByProducer.get(producer);
		if (codes == null)
			return null;
		UserEventCode[] result = new UserEventCode[codes.size()];
		codes.copyInto(result);
		return result;
	}

	/** The chain of the control's handlers of the listener method, or null. */
	public UserEventCode getUserEventCode(String producer, String method) {
		Vector codes = (Vector) m_codeByProducer.get(producer);
		for (int i = 0; codes != null && i < codes.size(); i++) {
			UserEventCode uec = (UserEventCode) codes.elementAt(i);
			if (uec.getMethod().equals(method))
				return uec;
		}
		return null;
	}
}
