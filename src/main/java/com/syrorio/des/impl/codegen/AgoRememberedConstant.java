package com.syrorio.des.impl.codegen;

/**
 * A constant value that generated code returns under an id, with its type.
 */
public class AgoRememberedConstant {
	private final int m_id;
	private final Object m_value;
	private final String m_type;

	public AgoRememberedConstant(int id, Object value, String type) {
		m_id = id;
		m_value = value;
		m_type = type;
	}

	public int getID() {
		return m_id;
	}

	public Object getValue() {
		return m_value;
	}

	public String getType() {
		return m_type;
	}
}
