package com.syrorio.rts.expreval;

import com.syrorio.rt.util.DataCursor;

import java.sql.Timestamp;

/**
 * Evaluates expressions that return timestamps.
 */
public final class ResultDateTime extends ResultBase
{
	private ResultDateTime(GetData getData, DataCursor dc)
	{
		super(getData, dc);
	}

	public static ResultDateTime init(GetData getData, DataCursor dc)
	{
		return new ResultDateTime(getData, dc);
	}

	/**
	 * Returns the value; null for a null value.
	 */
	public Timestamp evaluateExpression(TreeExpression expr) throws Exception
	{
		Object v = value(expr);
		return (v == null || v instanceof Timestamp) ? (Timestamp)v : new Timestamp(((java.util.Date)v).getTime());
	}
}
