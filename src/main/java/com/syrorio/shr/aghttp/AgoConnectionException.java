/*
 * Carries a connection failure as an unchecked exception with its parent throwable, which both
 * getExceptionParent and getCause return.
 */
package com.syrorio.shr.aghttp;

import com.syrorio.rt.util.AgiParentedException;

import java.util.Locale;

/**
 * A connection failure met where no IOException can be thrown.
 */
public class AgoConnectionException extends RuntimeException implements AgiParentedException
{
	private Throwable m_parent;

	public AgoConnectionException(Throwable parent, String message)
	{
		// A null message falls back to the parent's message, and to null when the parent is null
		// too.
		super((message != null) ? message : (parent != null ? parent.getMessage() : null));
		m_parent = parent;
	}

	public Throwable getExceptionParent()
	{
		return m_parent;
	}

	public Throwable getCause()
	{
		return m_parent;
	}

	public String getMessage(Locale locale)
	{
		return getMessage();
	}
}
