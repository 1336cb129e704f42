package com.syrorio.des.impl.codegen;

import com.syrorio.rt.util.MetaData;
import com.syrorio.rts.expreval.TreeExpression;

/**
 * Holds a remembered expression together with its data, meta data
 * and parameters.
 */
public class AgoRememberedExpression {
	private int m_id;
	/**
	 * The array is stored as given, so later changes by the caller show through.
	 */
	private byte[] m_expressionDataBytes;
	private MetaData m_expressionMetaData;
	private String m_stringParam;
	private int m_intParam;
	private String m_expressionComment;
	/**
	 * Not set by the constructor; stays null until setExpression is called.
	 */
	private TreeExpression m_expression;

	/** Create a new AgoRememberedExpression object. */
	public AgoRememberedExpression( int id, byte[] expressionDataBytes,
		MetaData expressionMetaData, String stringParam,
		int intParam, String expressionComment ) {

		m_id = id;
		m_expressionDataBytes = expressionDataBytes;
		m_expressionMetaData = expressionMetaData;
		m_stringParam = stringParam;
		// A value of -2 marks a cursor-side expression, which the form code generator handles
		// separately for values and dependencies.
		m_intParam = intParam;
		m_expressionComment = expressionComment;
	}

	/** Return the id. */
	public int getID() { return m_id; }

	/** Return the expression data bytes array. */
	public byte[] getExpressionDataBytes() { return m_expressionDataBytes; }

	/** Return the expression meta data. */
	public MetaData getExpressionMetaData() { return m_expressionMetaData; }

	/** Return the string param, if any. */
	public String getStringParam() { return m_stringParam; }

	/** Return the int param. */
	public int getIntParam() { return m_intParam; }

	/** Return the source comment, if any */
	public String getExpressionComment() { return m_expressionComment; }

	/** Set the parsed tree version of the expression. */
	public void setExpression( TreeExpression expr ) {
		m_expression = expr;
		}

	/** Return the parsed tree version of the expression. */
	public TreeExpression getExpression() { return m_expression; }
}
