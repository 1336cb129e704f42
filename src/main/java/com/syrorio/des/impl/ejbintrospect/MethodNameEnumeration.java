package com.syrorio.des.impl.ejbintrospect;

import com.syrorio.rt.util.PatternMatcher;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * The methods of a class (with recurse, also the inherited ones) whose names match a wildcard
 * pattern, in the order the class lists them.
 */
class MethodNameEnumeration implements Enumeration
{
	private final Enumeration m_methods;
	private final PatternMatcher m_pattern;
	private EJBMethod m_next;

	MethodNameEnumeration(EJBClass cl, String pattern, boolean recurse)
	{
		m_methods = recurse ? cl.getMethods() : cl.getDeclaredMethods();
		m_pattern = new PatternMatcher(pattern);
		advance();
	}

	private void advance()
	{
		m_next = null;
		while (m_next == null && m_methods.hasMoreElements())
		{
			EJBMethod method = (EJBMethod)m_methods.nextElement();
			if (m_pattern.isMatch(method.getName()))
				m_next = method;
		}
	}

	public boolean hasMoreElements()
	{
		return m_next != null;
	}

	public Object nextElement()
	{
		if (m_next == null)
			throw new NoSuchElementException();
		EJBMethod method = m_next;
		advance();
		return method;
	}
}
