package com.syrorio.rt.event;

import java.util.EventObject;

/**
 * An event with a type and an argument. A listener may consume it, which the firing code reads
 * back with wasConsumed.
 */
public class AgoEvent extends EventObject
{
	private int m_type;
	private Object m_argument;
	private boolean m_consumed;

	public AgoEvent(Object source, Object argument)
	{
		this(source, 0, argument);
	}

	public AgoEvent(Object source, int type, Object argument)
	{
		super(source);
		m_type = type;
		m_argument = argument;
	}

	public int getType() { return m_type; }

	public Object getArgument() { return m_argument; }

	public void consume() { m_consumed = true; }

	public boolean wasConsumed() { return m_consumed; }
}
