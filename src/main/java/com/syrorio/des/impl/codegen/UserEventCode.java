package com.syrorio.des.impl.codegen;

import com.syrorio.rt.util.MetaData;

/**
 * The user's code for one event of one control (the producer). Handlers of the same listener
 * method of a producer are chained through m_next.
 */
public class UserEventCode {
	public String m_producer;
	public MetaData m_producermeta;
	public String m_eventname;
	public MetaData m_eventdescmeta;
	public String m_code;
	/** The listener interface's set, or null for the internal set. */
	public EventSetGroup m_eventset;
	/** The subcode that selects this handler within its event, and the expression that reads it; null when none. */
	public String m_subcode;
	public String m_getsubcode;
	public UserEventCode m_next;

	UserEventCode(String producer, MetaData producermeta, MetaData eventdescmeta, String code, EventSetGroup eventset) {
		m_producer = producer;
		m_producermeta = producermeta;
		m_eventdescmeta = eventdescmeta;
		m_eventname = eventdescmeta.getStringValue("Msg", null);
		m_code = code;
		m_eventset = eventset;
		m_subcode = eventdescmeta.getStringValue("SubCode", null);
		m_getsubcode = eventdescmeta.getStringValue("GetSubCode", null);
	}

	/** The name of the listener method that the event arrives through. */
	String getMethod() {
		return m_eventdescmeta.getStringValue("Method", m_eventname);
	}

	/**
	 * The arguments that pass an event's parameters on: their names, comma separated.
	 */
	public static String getActualArgs(MetaData event) {
		StringBuffer args = new StringBuffer();
		for (MetaData p = event.getFirstChild(); p != null; p = p.getNextMetaData()) {
			String name = p.getStringValue("VarName", null);
			if (name != null && ("Parameter".equals(p.getType()) || p.getType() == null || p.getType().length() == 0)) {
				if (args.length() > 0)
					args.append(", ");
				args.append(name);
			}
		}
		return args.toString();
	}
}
