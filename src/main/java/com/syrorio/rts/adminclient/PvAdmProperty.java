/*
 * Describes one administrable property by its name, an access kind and a value type code. Kinds
 * and value types draw on the same Misc constants, so READ_ONLY and PROPVAL_TYPE_INTEGER are both
 * Misc.ONE: compare a kind only with kind constants. isValidValueType checks a candidate value
 * against the type code and returns null on a match, or a readable name of the expected type
 * otherwise.
 */
package com.syrorio.rts.adminclient;

import com.syrorio.rt.util.Misc;

import java.io.Serializable;

public class PvAdmProperty
{
	public static final Integer	READ_ONLY = Misc.ONE;
	public static final Integer	WRITE_ONLY = Misc.TWO;
	public static final Integer	READ_WRITE = Misc.THREE;

	public static final Integer	PROPVAL_TYPE_INTEGER = Misc.ONE;
	public static final Integer	PROPVAL_TYPE_BOOLEAN = Misc.TWO;
	public static final Integer	PROPVAL_TYPE_STRING = Misc.THREE;
	public static final Integer	PROPVAL_TYPE_STRING_ARRAY = Misc.FOUR;
	public static final Integer	PROPVAL_TYPE_OBJECT = Misc.FIVE;

	private String	m_propName;
	private Integer	m_kind;
	private Integer	m_valueType;
	private boolean m_bIsReadOnly;

	public		PvAdmProperty(String propName, Integer kind, Integer valueType)
	{ m_propName = propName; m_kind = kind; m_valueType = valueType; }

	public	Integer		getKind() { return m_kind; }
	public	String		getName() { return m_propName; }
	public	Integer		getValueType() { return m_valueType; }

	/**
	 * A null or unlisted type code yields "Unknown".
	 */
	public	String		getValueTypeDescr()
	{
		String descr;
		descr = "Unknown";
		if (PROPVAL_TYPE_INTEGER.equals(m_valueType))
			descr = "Integer";
		else if (PROPVAL_TYPE_BOOLEAN.equals(m_valueType))
			descr = "Boolean";
		else if (PROPVAL_TYPE_STRING.equals(m_valueType))
			descr = "String";
		else if (PROPVAL_TYPE_STRING_ARRAY.equals(m_valueType))
			descr = "String array";
		else if (PROPVAL_TYPE_OBJECT.equals(m_valueType))
			descr = "Serializable object";
		return descr;
	}

	/**
	 * Only READ_ONLY counts here; a READ_WRITE property is not read-only.
	 */
	public	boolean		isReadOnly() { return READ_ONLY.equals(m_kind); }
	public	boolean		isReadWrite() { return READ_WRITE.equals(m_kind); }

		// returns null if value is valid; otherwise it returns a description of the expected
		// value type
	public	String		isValidValueType(Object value)
	{
		String	ret;
		// A null value fails every test because instanceof is false for null. An array passes the
		// string-array test when its component type accepts a String, so both String[] and
		// Object[] pass.
		if ((value instanceof Integer && PROPVAL_TYPE_INTEGER.equals(m_valueType)) ||
			(value instanceof Boolean && PROPVAL_TYPE_BOOLEAN.equals(m_valueType)) ||
			(value instanceof String && PROPVAL_TYPE_STRING.equals(m_valueType)) ||
			(value != null && PROPVAL_TYPE_STRING_ARRAY.equals(m_valueType) &&
			 value.getClass().isArray() &&
			 value.getClass().getComponentType().isInstance(new String(""))))
			ret = null;
		else if (value instanceof Serializable && PROPVAL_TYPE_OBJECT.equals(m_valueType))
			ret = null;
		else
			ret = getValueTypeDescr();
		return ret;
	}

	public	boolean		isWriteOnly() { return WRITE_ONLY.equals(m_kind); }
}
