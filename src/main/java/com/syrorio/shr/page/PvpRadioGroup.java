package com.syrorio.shr.page;

import java.util.Vector;

/**
 * The radio buttons of a page that share a group name: at most one of them is checked, and the
 * group's value is the checked button's checked value. All of them post under the group's
 * namespace, with the chosen button's namespace as the value.
 */
class PvpRadioGroup {
	private final String m_groupName;
	private final Vector m_buttons = new Vector();
	private String m_namespace;

	PvpRadioGroup(String groupName) {
		m_groupName = groupName;
	}

	String getGroupName() {
		return m_groupName;
	}

	void addButton(AgpButtonRadio button) {
		if (!m_buttons.contains(button))
			m_buttons.addElement(button);
	}

	String getGroupNamespace() {
		return m_namespace;
	}

	/** Starts a request (or a view row): the next button updated names the group again. */
	void beginRequest() {
		m_namespace = null;
	}

	/** The first button updated names the group. */
	void setGroupNamespace(String namespace) {
		if (m_namespace == null)
			m_namespace = namespace;
	}

	/** Checks the button and unchecks the others. */
	void setGroupState(AgpButtonRadio checked) {
		for (int i = 0; i < m_buttons.size(); i++) {
			AgpButtonRadio b = (AgpButtonRadio) m_buttons.elementAt(i);
			b._setState(b == checked);
		}
	}

	/** The checked value of the checked button, or null. */
	Object getGroupValue() {
		for (int i = 0; i < m_buttons.size(); i++) {
			AgpButtonRadio b = (AgpButtonRadio) m_buttons.elementAt(i);
			if (b.getState())
				return b.getCheckedValue();
		}
		return null;
	}

	/** Checks the button whose checked value is the value (none when no button has it). */
	void setGroupValue(Object value) {
		for (int i = 0; i < m_buttons.size(); i++) {
			AgpButtonRadio b = (AgpButtonRadio) m_buttons.elementAt(i);
			b._setState(value != null && value.toString().equals(b.getCheckedValue()));
		}
	}

	/** The posted value names the chosen button by its namespace: that button is checked. */
	AgiPageSubmitProcessor notifyPostValue(String value) {
		for (int i = 0; i < m_buttons.size(); i++) {
			AgpButtonRadio b = (AgpButtonRadio) m_buttons.elementAt(i);
			b._setState(value != null && value.equals(b.m_namespace));
		}
		return null;
	}
}
