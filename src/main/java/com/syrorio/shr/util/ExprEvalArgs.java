package com.syrorio.shr.util;

import com.syrorio.rt.util.PatternMatcher;

import java.util.Hashtable;

/**
 * The argument of an ExprEvaluator run over names: the current name and a PatternMatcher per
 * pattern term, made once and reused for every name. The term ".class" stands for "*.class" and
 * ".resource" for every name that is not a class file. With doSimpleEquals the terms match case
 * exactly, otherwise ignoring case.
 */
public class ExprEvalArgs
{
	private ExprEvaluator m_evaluator;
	private boolean m_doSimpleEquals;
	private String m_name;
	private Hashtable m_matchers = new Hashtable();

	public ExprEvalArgs(ExprEvaluator evaluator, boolean doSimpleEquals)
	{
		m_evaluator = evaluator;
		m_doSimpleEquals = doSimpleEquals;
	}

	public void setName(String name)
	{
		m_name = name;
	}

	public String getName()
	{
		return m_name;
	}

	public ExprEvaluator getEvaluator()
	{
		return m_evaluator;
	}

	public PatternMatcher getMatcher(String term)
	{
		PatternMatcher matcher = (PatternMatcher) m_matchers.get(term);
		if (matcher == null)
		{
			String pattern = term;
			if (term.equals(".class"))
				pattern = "*.class";
			else if (term.equals(".resource"))
				pattern = "!*.class";
			matcher = new PatternMatcher(pattern, !m_doSimpleEquals);
			m_matchers.put(term, matcher);
		}
		return matcher;
	}
}
