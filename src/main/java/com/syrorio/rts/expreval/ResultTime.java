package com.syrorio.rts.expreval;

import com.syrorio.rt.util.DataCursor;

import java.sql.Time;

/**
 * Evaluates expressions that return times of day.
 */
public final class ResultTime extends ResultBase
{
	private ResultTime(GetData getData, DataCursor dc)
	{
		super(getData, dc);
	}

	public static ResultTime init(GetData getData, DataCursor dc)
	{
		return new ResultTime(getData, dc);
	}

	/**
	 * Returns the value; null for a null value.
	 */
	public Time evaluateExpression(TreeExpression expr) throws Exception
	{
		Object v = value(expr);
		return (v == null || v instanceof Time) ? (Time)v : new Time(((java.util.Date)v).getTime());
	}
}
