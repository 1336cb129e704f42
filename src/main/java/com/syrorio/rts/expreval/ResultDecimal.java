package com.syrorio.rts.expreval;

import com.syrorio.rt.util.DataCursor;

import java.math.BigDecimal;

/**
 * Evaluates expressions that return decimals.
 */
public final class ResultDecimal extends ResultBase
{
	private ResultDecimal(GetData getData, DataCursor dc)
	{
		super(getData, dc);
	}

	public static ResultDecimal init(GetData getData, DataCursor dc)
	{
		return new ResultDecimal(getData, dc);
	}

	/**
	 * Returns the value; null for a null value.
	 */
	public BigDecimal evaluateExpression(TreeExpression expr) throws Exception
	{
		Object v = value(expr);
		return (v == null) ? null : TreeExpression.toDecimal(v);
	}
}
