package com.syrorio.rts.expreval;

import com.syrorio.rt.util.DataCursor;

import com.syrorio.rt.util.UUID;

/**
 * Evaluates expressions that return UUIDs.
 */
public final class ResultUUID extends ResultBase
{
	private ResultUUID(GetData getData, DataCursor dc)
	{
		super(getData, dc);
	}

	public static ResultUUID init(GetData getData, DataCursor dc)
	{
		return new ResultUUID(getData, dc);
	}

	/**
	 * Returns the value; null for a null value.
	 */
	public UUID evaluateExpression(TreeExpression expr) throws Exception
	{
		Object v = value(expr);
		return (v == null || v instanceof UUID) ? (UUID)v : UUID.generateUUIDFromString(v.toString());
	}
}
