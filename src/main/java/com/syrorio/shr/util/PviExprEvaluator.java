package com.syrorio.shr.util;

/**
 * Decides each pattern term of an ExprEvaluator expression for the caller's argument.
 */
public interface PviExprEvaluator
{
	boolean eval(String expr, Object arg);
}
