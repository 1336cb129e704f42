package com.syrorio.rts.expreval;

import com.syrorio.rt.util.DataCursor;

/**
 * Evaluates expressions that return strings.
 */
public final class ResultString extends ResultBase
{
	private ResultString(GetData getData, DataCursor dc)
	{
		super(getData, dc);
	}

	public static ResultString init(GetData getData, DataCursor dc)
	{
		return new ResultString(getData, dc);
	}

	/**
	 * Returns the value as text; null for a null value.
	 */
	public String evaluateExpression(TreeExpression expr) throws Exception
	{
		Object v = value(expr);
		return (v == null) ? null : v.toString();
	}
}
