/*
 * The server session that the connection consumer takes from the pool. Each one owns a dedicated
 * message thread and, created lazily, one JMS session on the bean's shared connection, with an
 * AgoEJBMessageWrapper as its listener. start hands the session to the thread. After delivery the
 * thread passes this object to ReturnServerSession to put it back in the pool. doCleanup stops the
 * thread, removes the bean and closes the session.
 */
package com.syrorio.srv.ejb2.message;

import com.syrorio.srv.ejb2.base.EJB2Rsrc;
import com.syrorio.srv.ejb2.util.EJBUtil;

import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.jms.QueueConnection;
import javax.jms.ServerSession;
import javax.jms.Session;
import javax.jms.TopicConnection;
import javax.jms.XAConnection;
import javax.jms.XAQueueConnection;
import javax.jms.XATopicConnection;

public final class AgoJMSServerSession implements ServerSession {

	private boolean m_isTransacted;
	private int m_acknowledgeMode;
	private AgoEJBMessageBase m_base;
	private AgoJMSMessageThread m_thread;
	private AgoJMSServerSessionPool m_jmsSrvSesPool;
	private Session m_session;
	private XAConnection m_connection;

	/**
	 * The fields must be set before the thread is created, because the thread's constructor calls
	 * getSession, which builds the session from m_connection, m_isTransacted and
	 * m_acknowledgeMode.
	 */
	public AgoJMSServerSession(AgoJMSServerSessionPool jmsssp) throws JMSException {
		m_jmsSrvSesPool = jmsssp;

		m_base = jmsssp.getMessageBase();
		m_connection = m_base.getJmsConnection();
		
		AgoMessageBeanInfo info = (AgoMessageBeanInfo) m_base.getBeanInfo();
		m_isTransacted = info.isJMSTransacted();
		m_acknowledgeMode = info.getAcknowledgeMode();

		m_thread = new AgoJMSMessageThread(this);
		m_thread.start();
	}

	/**
	 * Hands the server session back to the pool; null is ignored.
	 */
	public void ReturnServerSession(AgoJMSServerSession ss)
		throws javax.jms.JMSException {

		if ( ss != null ) {
			m_jmsSrvSesPool.putServerSessionToPool(ss);
		}
	}

	/**
	 * The thread is stopped first. Then the listener's bean gets ejbRemove and the session is
	 * closed and cleared.
	 */
	public void doCleanup() throws JMSException {
		m_thread.shutdown();

		if (m_session != null) {
			MessageListener listener = m_session.getMessageListener();
			((AgoEJBMessageWrapper) listener).mdbCleanup();
			m_session.close();
			m_session = null;
		}
	}

	public Session getSession() throws JMSException {
		if ( m_session == null ) {
			// When the bean is JMS-transacted, an XA session is created; otherwise a plain session
			// is created from the XA connection with transacted false and the configured
			// acknowledge mode.
			if (m_connection instanceof XATopicConnection) {
				XATopicConnection tc = (XATopicConnection) m_connection;
				if (m_isTransacted)
					m_session = tc.createXATopicSession();
				else
					m_session = tc.createTopicSession(m_isTransacted, m_acknowledgeMode);
			}
			else if (m_connection instanceof XAQueueConnection) {
				XAQueueConnection qc = (XAQueueConnection) m_connection;
				if (m_isTransacted)
					m_session = qc.createXAQueueSession();
				else
					m_session = qc.createQueueSession(m_isTransacted, m_acknowledgeMode);
			}
			else if (m_connection instanceof TopicConnection) {
				TopicConnection tc = (TopicConnection) m_connection;
				m_session = tc.createTopicSession(m_isTransacted, m_acknowledgeMode);
			}
			else if (m_connection instanceof QueueConnection) {
				QueueConnection qc = (QueueConnection) m_connection;
				m_session = qc.createQueueSession(m_isTransacted, m_acknowledgeMode);
			}
			else {
				EJBUtil.throwEJBException(EJB2Rsrc.ERR_BAD_TYPE, m_connection.toString(), null);
			}
			
			// A new wrapper is made only when the session is first created, so each session keeps
			// one listener and one bean.
			MessageListener listener = new AgoEJBMessageWrapper(m_base, m_session); // retrieved again in doCleanup() to clean up the bean
      		m_session.setMessageListener(listener);
		}

		return m_session;
	}

	/**
	 * The session is run on the worker thread, so start returns without waiting for delivery.
	 */
	public void start() throws javax.jms.JMSException {
		m_thread.runOnce(m_session);
	}
}
