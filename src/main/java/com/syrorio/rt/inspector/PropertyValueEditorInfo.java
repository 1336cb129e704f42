package com.syrorio.rt.inspector;

/**
 * Stand-in for the property inspector's request to open the value editor of a property (part
 * of the designer GUI host, which is not in this source tree): the property and its value.
 */
public class PropertyValueEditorInfo {
	private final String m_property;
	private final Object m_value;

	public PropertyValueEditorInfo(String property, Object value) {
		m_property = property;
		m_value = value;
	}

	public String getProperty() {
		return m_property;
	}

	public Object getValue() {
		return m_value;
	}
}
