package com.syrorio.shr.util;

import com.syrorio.rt.util.PatternMatcher;

/**
 * Decides a pattern term by matching it against the name held in the ExprEvalArgs argument.
 */
public class StrExprHandler implements PviExprEvaluator
{
	public boolean eval(String expr, Object arg)
	{
		ExprEvalArgs evalArgs = (ExprEvalArgs) arg;
		PatternMatcher matcher = evalArgs.getMatcher(expr);
		return matcher != null && matcher.isMatch(evalArgs.getName());
	}
}
