package com.syrorio.rts.expreval;

import com.syrorio.rt.util.DataCursor;

/**
 * Evaluates expressions that return dates.
 */
public final class ResultDate extends ResultBase
{
	private ResultDate(GetData getData, DataCursor dc)
	{
		super(getData, dc);
	}

	public static ResultDate init(GetData getData, DataCursor dc)
	{
		return new ResultDate(getData, dc);
	}

	/**
	 * Returns the value; null for a null value.
	 */
	public java.sql.Date evaluateExpression(TreeExpression expr) throws Exception
	{
		Object v = value(expr);
		return (v == null || v instanceof java.sql.Date) ? (java.sql.Date)v : new java.sql.Date(((java.util.Date)v).getTime());
	}
}
