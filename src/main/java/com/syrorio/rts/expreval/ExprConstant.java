/*
 * Holds one fixed value of an expression, returned as is for any row, printed back in expression
 * syntax, and written to or read from a data stream with a one-byte tag before the value.
 * writeValue and readValue must keep the same tag order, since the tag alone decides how the
 * following bytes are read.
 */
package com.syrorio.rts.expreval;

import com.syrorio.rt.util.UUID;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;

/**
 * A constant of an expression: a string (400), a double (410), an integer (430), a long (435),
 * a decimal (440) or null (450). A string keeps the backslash escapes of its text.
 */
public class ExprConstant extends TreeExpression
{
	private Object m_value;

	public ExprConstant(int nodeType, int nativeType, Object value)
	{
		super(nodeType, nativeType);
		m_value = value;
	}

	public Object getValue()
	{
		return m_value;
	}

	/**
	 * The row data and cursor are ignored.
	 */
	Object value(GetData data, com.syrorio.rt.util.DataCursor dc)
	{
		return m_value;
	}

	void toSyntax(StringBuffer sb)
	{
		// Strings are printed between single quotes exactly as stored, escapes included; other
		// values use their text form, so null prints as null.
		if (m_value instanceof String)
			sb.append('\'').append(m_value).append('\'');
		else
			sb.append(m_value);
	}

	void writeFields(DataOutputStream out) throws IOException
	{
		writeValue(out, m_value);
	}

	static void writeValue(DataOutputStream out, Object v) throws IOException
	{
		// Tags: 0 null, 1 string, 2 int, 3 long, 4 double, 5 decimal as its text, 6 any other
		// value as its text.
		if (v == null) {
			out.writeByte(0);
		} else if (v instanceof String) {
			out.writeByte(1);
			out.writeUTF((String)v);
		} else if (v instanceof Integer) {
			out.writeByte(2);
			out.writeInt(((Integer)v).intValue());
		} else if (v instanceof Long) {
			out.writeByte(3);
			out.writeLong(((Long)v).longValue());
		} else if (v instanceof Double) {
			out.writeByte(4);
			out.writeDouble(((Double)v).doubleValue());
		} else if (v instanceof BigDecimal) {
			out.writeByte(5);
			out.writeUTF(v.toString());
		} else {
			out.writeByte(6);
			out.writeUTF(v.toString());
		}
	}

	static Object readValue(DataInputStream in) throws IOException
	{
		// Any tag other than 0 to 5 is read as a UUID from its text, matching tag 6 of writeValue.
		switch (in.readByte()) {
		case 0: return null;
		case 1: return in.readUTF();
		case 2: return Integer.valueOf(in.readInt());
		case 3: return Long.valueOf(in.readLong());
		case 4: return Double.valueOf(in.readDouble());
		case 5: return new BigDecimal(in.readUTF());
		default: return UUID.generateUUIDFromString(in.readUTF());
		}
	}
}
