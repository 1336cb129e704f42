package com.syrorio.rts.expreval;

import com.syrorio.rt.util.DataCursor;

/**
 * Evaluates expressions that return integers.
 */
public final class ResultInt extends ResultBase
{
	private ResultInt(GetData getData, DataCursor dc)
	{
		super(getData, dc);
	}

	public static ResultInt init(GetData getData, DataCursor dc)
	{
		return new ResultInt(getData, dc);
	}

	/**
	 * Returns the value; Integer.MAX_VALUE stands for a null value.
	 */
	public int evaluateExpression(TreeExpression expr) throws Exception
	{
		Object v = value(expr);
		return (v == null) ? Integer.MAX_VALUE : ((Number)v).intValue();
	}
}
