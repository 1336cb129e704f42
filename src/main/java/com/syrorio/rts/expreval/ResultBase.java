package com.syrorio.rts.expreval;

import com.syrorio.rt.util.DataCursor;

/**
 * The data that a Result* evaluator reads its expression's value from.
 */
abstract class ResultBase
{
	private GetData m_getData;
	private DataCursor m_dc;

	ResultBase(GetData getData, DataCursor dc)
	{
		m_getData = getData;
		m_dc = dc;
	}

	Object value(TreeExpression expr) throws Exception
	{
		return expr.value(m_getData, m_dc);
	}
}
