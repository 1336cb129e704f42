/*
 * Keeps a lazily created, duplicate-free list of page action listeners for one source object. It
 * notifies them in registration order, passing each the same ActionEvent with an empty command.
 */
package com.syrorio.shr.page;

import com.syrorio.shr.http.AgoServletException;

import java.awt.event.ActionEvent;
import java.util.Vector;

public class PageActionHelper
{
	private transient Vector m_listeners;
	private transient Object m_source;

	public PageActionHelper(Object source)
	{
		m_source = source;
	}

	public void add(AgiPageActionListener listener)
	{
		if (m_listeners == null)
			m_listeners = new Vector();

		if (!m_listeners.contains(listener))
			m_listeners.addElement(listener);
	}

	public void fire() throws AgoServletException
	{
		if (m_listeners == null)
			return;

		int n = m_listeners.size();
		if (n == 0)
			return;

		ActionEvent event = new ActionEvent(m_source, ActionEvent.ACTION_PERFORMED, "");

		for (int i = 0; i < n; i++)
			try
			{
				((AgiPageActionListener)m_listeners.elementAt(i)).pageActionPerformed(event);
			}
			catch (Exception ex)
			{
				// The first listener that throws ends the loop, and its exception is rethrown
				// wrapped, so later listeners are not called.
				throw new AgoPageWrapperException(ex);
			}
	}

	public void remove(AgiPageActionListener listener)
	{
		if (m_listeners == null)
			return;
		m_listeners.removeElement(listener);
	}
}
