/*
 * Holds the idle server sessions for one bean. getServerSession takes the oldest idle one or
 * creates a new one, with its own thread, when none are idle. putServerSessionToPool keeps
 * returned sessions up to the configured maximum and cleans up the rest. doSSCleanup drains and
 * cleans every idle session; sessions that are currently out are not tracked.
 */
package com.syrorio.srv.ejb2.message;

import java.util.ArrayList;

import javax.jms.JMSException;
import javax.jms.ServerSession;
import javax.jms.ServerSessionPool;

public final class AgoJMSServerSessionPool implements ServerSessionPool
{
	private final AgoEJBMessageBase m_base;
	private final int m_maxSSPoolSize;

	/**
	 * This list is guarded by the object's monitor in the synchronized methods;
	 * getNumberOfServerSession reads its size without the lock.
	 */
	private ArrayList m_serverSessPool = new ArrayList();

	public AgoJMSServerSessionPool(AgoEJBMessageBase base) {
		m_base = base;
		m_maxSSPoolSize = ((AgoMessageBeanInfo)m_base.getBeanInfo()).getMaxServerSessionPoolSize();
	}

	public synchronized void doSSCleanup() throws JMSException {
		while ( m_serverSessPool.size() > 0 )
		{
			ServerSession svrSess = (ServerSession) m_serverSessPool.remove(0);
			if ( svrSess != null ) dropServerSession(svrSess);
		}
	}

	private void dropServerSession(ServerSession ss) throws JMSException {
		if(ss!=null)((AgoJMSServerSession)ss).doCleanup();
		ss = null;
	}

	public AgoEJBMessageBase getMessageBase() {
		return m_base;
	}

	public int getNumberOfServerSession() {
		return m_serverSessPool.size();
	}

	/**
	 * Sessions are taken from the front and returned at the end, so the idle list is used in
	 * first-in, first-out order.
	 */
	public synchronized ServerSession getServerSession() throws JMSException {
		if ( m_serverSessPool.size() > 0 )
			return (ServerSession) m_serverSessPool.remove(0);
		else
		{
			return new AgoJMSServerSession(this);
		}
	}

	public synchronized void putServerSessionToPool(ServerSession svrSess) throws JMSException
	{
		if ( svrSess != null )
		{
			// For example, with a maximum of 5 and 5 sessions idle, a sixth returned session is
			// dropped: its thread is stopped and its session closed.
			if ( m_serverSessPool.size() < m_maxSSPoolSize )
				m_serverSessPool.add(svrSess);
			else
				dropServerSession(svrSess);
		}
	}
}
