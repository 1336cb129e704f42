/*
 * A boolean leaf node that prints as true or false and stores one boolean byte.
 */
package com.syrorio.rts.expreval;

/**
 * The constant true or false (node type 420).
 */
public class ExprConstantBool extends TreeExpression
{
	private boolean m_value;

	public ExprConstantBool(boolean value)
	{
		super(420, NATIVE_BOOLEAN);
		m_value = value;
	}

	public boolean getValue()
	{
		return m_value;
	}

	void toSyntax(StringBuffer sb)
	{
		sb.append(m_value);
	}

	void writeFields(java.io.DataOutputStream out) throws java.io.IOException
	{
		// Reading it back uses the constructor, so type 420 is restored.
		out.writeBoolean(m_value);
	}
}
