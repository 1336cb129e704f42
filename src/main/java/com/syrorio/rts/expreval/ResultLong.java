package com.syrorio.rts.expreval;

import com.syrorio.rt.util.DataCursor;

/**
 * Evaluates expressions that return longs.
 */
public final class ResultLong extends ResultBase
{
	private ResultLong(GetData getData, DataCursor dc)
	{
		super(getData, dc);
	}

	public static ResultLong init(GetData getData, DataCursor dc)
	{
		return new ResultLong(getData, dc);
	}

	/**
	 * Returns the value; Long.MAX_VALUE stands for a null value.
	 */
	public long evaluateExpression(TreeExpression expr) throws Exception
	{
		Object v = value(expr);
		return (v == null) ? Long.MAX_VALUE : ((Number)v).longValue();
	}
}
