/*
 * Holds an IN list's constants as an array, prints them comma-separated through ExprConstant's
 * formatting, and stores them as a count followed by each value, which readFields reads back in
 * the same order.
 */
package com.syrorio.rts.expreval;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A list of constants of one type in an IN list, sorted for binary search: doubles (5260),
 * strings (5280), integers (5300), longs (5320), decimals (5340).
 */
public class ExprListArray extends TreeExpression
{
	private Object[] m_values;

	public ExprListArray(int nodeType, int nativeType, Object[] sortedValues)
	{
		super(nodeType, nativeType);
		// The array is kept as given, so its sort order comes from the caller.
		m_values = sortedValues;
	}

	public Object[] getValue()
	{
		return m_values;
	}

	void toSyntax(StringBuffer sb)
	{
		for (int i = 0; i < m_values.length; i++) {
			if (i > 0)
				sb.append(", ");
			// A throwaway ExprConstant with type 0 lends its text form to each value.
			new ExprConstant(0, 0, m_values[i]).toSyntax(sb);
		}
	}

	void writeFields(DataOutputStream out) throws IOException
	{
		out.writeInt(m_values.length);
		for (int i = 0; i < m_values.length; i++)
			ExprConstant.writeValue(out, m_values[i]);
	}

	static ExprListArray readFields(DataInputStream in, int type, int nativeType) throws IOException
	{
		Object[] values = new Object[in.readInt()];
		for (int i = 0; i < values.length; i++)
			values[i] = ExprConstant.readValue(in);
		return new ExprListArray(type, nativeType, values);
	}
}
