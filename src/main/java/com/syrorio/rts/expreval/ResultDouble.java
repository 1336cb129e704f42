package com.syrorio.rts.expreval;

import com.syrorio.rt.util.DataCursor;

/**
 * Evaluates expressions that return doubles.
 */
public final class ResultDouble extends ResultBase
{
	private ResultDouble(GetData getData, DataCursor dc)
	{
		super(getData, dc);
	}

	public static ResultDouble init(GetData getData, DataCursor dc)
	{
		return new ResultDouble(getData, dc);
	}

	/**
	 * Returns the value; Double.MAX_VALUE stands for a null value.
	 */
	public double evaluateExpression(TreeExpression expr) throws Exception
	{
		Object v = value(expr);
		return (v == null) ? Double.MAX_VALUE : ((Number)v).doubleValue();
	}
}
