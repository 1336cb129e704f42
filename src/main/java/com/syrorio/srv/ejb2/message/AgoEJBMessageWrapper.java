/*
 * Adapts JMS delivery to a message-driven bean. There is one wrapper per session, registered as
 * that session's listener. It creates the bean lazily, calling setMessageDrivenContext and
 * ejbCreate, and passes each message to the bean between checkEJBBegin and checkEJBEnd. Any
 * throwable from the bean or from that bracket goes to handleSystemExceptions, and the bean is
 * discarded with ejbRemove, so the next message gets a new instance.
 */
package com.syrorio.srv.ejb2.message;

import com.syrorio.srv.ejb2.base.AgoCompletionAction;
import com.syrorio.srv.ejb2.base.EJB2Rsrc;
import com.syrorio.srv.ejb2.util.EJBUtil;

import java.lang.reflect.Method;

import javax.ejb.EJBException;
import javax.ejb.MessageDrivenBean;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Session;

public final class AgoEJBMessageWrapper implements MessageListener {

	private AgoEJBMessageBase m_base;
	private MessageDrivenBean m_bean;
	private AgoMessageBeanInfo m_info;
	private Session m_sess;
	private int m_txType;

	public AgoEJBMessageWrapper(AgoEJBMessageBase base, Session sess) throws EJBException {
		m_base = base;
		m_sess = sess;
		m_info = (AgoMessageBeanInfo) base.getBeanInfo();
		// The transaction attribute is read once here and used for every message this wrapper
		// handles.
		m_txType = m_info.getTransactionAttribute();
	}

	private void createBeanInstance() throws EJBException {
		try {
			m_bean = (MessageDrivenBean) m_info.getBeanClass().newInstance();
			AgoMessageContext context = new AgoMessageContext(m_info);
		
			m_bean.setMessageDrivenContext(context);
			
			Class c = m_bean.getClass();
			// ejbCreate is looked up as a public no-argument method. If it is missing or throws,
			// the failure is reported as ERR_INSTANTIATING_BEAN_CLASS.
			Method mdbCreate = c.getMethod("ejbCreate", null);
			mdbCreate.invoke(m_bean, null);
		}
		catch (Exception ex) {
			EJBUtil.throwEJBException(EJB2Rsrc.ERR_INSTANTIATING_BEAN_CLASS, m_info.getBeanClassName(), null, ex);
        } // do not catch Throwable
	}

	public void mdbCleanup() {
		if (m_bean!=null) {
			// m_bean is cleared before ejbRemove, so even if ejbRemove throws, the next message
			// creates a new bean.
			MessageDrivenBean bean = m_bean;
			m_bean = null;
			bean.ejbRemove();
		}
	}

	public void onMessage(Message msg) {
		AgoCompletionAction action = null;
		boolean discardBean = false;
		try {
			// Begin runs before the bean is created, so ejbCreate runs under the bean's class
			// loader and within the delivery's transaction.
			action = m_base.checkEJBBegin(m_txType, m_sess);
			if (m_bean == null)
				createBeanInstance();
			action.setBean(m_bean);
			MessageListener ml = (MessageListener) m_bean;
			ml.onMessage(msg);
		}
		catch (Throwable ex) {
			// Throwables are handled and not rethrown, so onMessage returns normally to the
			// session.
			discardBean = true;
			m_base.handleSystemExceptions(ex, action);
		}
		finally {
			try {
				// End always runs, even after a failure, so the transaction action recorded in the
				// action is carried out or cleared.
				m_base.checkEJBEnd(action, m_sess);
			}
			catch (Throwable ex) {
				discardBean = true;
				m_base.handleSystemExceptions(ex, action);
			}
			if (discardBean)
			{
				mdbCleanup();
			}
		}
	}
}
