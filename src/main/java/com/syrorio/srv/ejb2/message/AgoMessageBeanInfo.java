/*
 * Reads a message-driven bean's deployment metadata once, in the constructor, into settings that
 * no shown method changes afterwards: destination kind, transaction and acknowledge modes,
 * connection factory and destination names, connection credentials, subscription details and
 * server-session limits. After reading these, the constructor loads the bean class. Missing
 * required names and class-loading failures are reported through EJBUtil.throwEJBException with an
 * EJB2Rsrc message key. The getters expose the stored values, and dump prints a readable summary
 * of them.
 */
package com.syrorio.srv.ejb2.message;

import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.MetaData;
import com.syrorio.srv.ejb2.base.AgoBeanInfo;
import com.syrorio.srv.ejb2.base.AgoEJB2Container;
import com.syrorio.srv.ejb2.base.EJB2Rsrc;
import com.syrorio.srv.ejb2.util.EJBUtil;

import java.io.PrintStream;
import java.util.HashMap;

public class AgoMessageBeanInfo extends AgoBeanInfo {
	/**
	 * Set in the constructor from the inherited bean-managed check and the transaction attribute,
	 * and returned by isJMSTransacted.
	 */
	private final boolean m_isTranscated;
	private final boolean m_isQueue;
	private final boolean m_durable;
	private final int m_txnAttribute;
	private final int m_ackMode;
	private final String m_cfName;
	private final String m_selector;
	private final String m_destName;
	private final String m_clientID;
	private final String m_subName;
	private String m_jmsConnectionUser;
	private String m_jmsConnectionPswd;
	private int m_maxMsgs;
	private int m_poolSize;

	private final static int MAX_SERVER_SESSION_POOL_SIZE = 100;

	public AgoMessageBeanInfo(AgoEJB2Container p_cont, HashMap roleMap, String[] roles, MetaData p_mdi, ClassLoader cl) throws AgoUnrecoverableSystemException {
		super(p_cont, roleMap, roles, p_mdi, cl);
		// An absent key defaults to 0, so the destination is a queue unless the metadata gives
		// some other value. Any nonzero value makes m_isQueue false, and dump then prints the
		// subscription details.
		int destType = p_mdi.getIntValue("EJBMessageDestinationType", 0);
		m_isQueue = (destType == 0);
		// A transaction type of 0 marks bean-managed transactions, and the attribute is then fixed
		// at 7 instead of being read. An absent key yields -1, which counts as container-managed.
		int txType = p_mdi.getIntValue("EJBTransactionType", -1);
		boolean isBeanManagedTransaction = (txType == 0);
		if (isBeanManagedTransaction) {
			m_txnAttribute = 7;
		} else {
			m_txnAttribute = p_mdi.getIntValue("EJBTransactionAttr", 1);
		}
		// The default acknowledge mode of 1 is the value that dump reports as auto-acknowledge.
		m_ackMode = p_mdi.getIntValue("EJBMessageAcknowledgeMode", 1);
		m_destName = p_mdi.getStringValue("EJBMessageDestinationName", null);
		if (m_destName == null)
			EJBUtil.throwEJBException(EJB2Rsrc.ERR_MSG_DESTINATION_NAME);
		m_cfName = p_mdi.getStringValue("EJBJMSConnectionFactoryName", null);
		if (m_cfName == null)
			EJBUtil.throwEJBException(EJB2Rsrc.ERR_JMS_CONNECTION_FACTORY_NAME);
		m_jmsConnectionUser = p_mdi.getStringValue("EJBJMSConnectionUserName", null);
		m_jmsConnectionPswd = p_mdi.getStringValue("EJBJMSConnectionPassword", null);
		m_selector = p_mdi.getStringValue("EJBMessageSelector", null);
		m_clientID = p_mdi.getStringValue("EJBMessageClientId", null);
		m_subName = p_mdi.getStringValue("EJBMessageSubscriptionName", null);
		int durable = p_mdi.getIntValue("EJBMessageDurableSubscription", 0);
		m_durable = (durable == 1);
		// This calls the inherited isBeanManagedTransaction() rather than testing the local flag
		// from the line above. The session is transacted only when that method returns false and
		// the attribute is 3. For example, with EJBTransactionAttr 3 and a container-managed bean,
		// the result is true.
		if (!isBeanManagedTransaction() && m_txnAttribute == 3) {
			m_isTranscated = true;
		} else {
			m_isTranscated = false;
		}
		// Values of zero or below fall back to 1, so a configured 0 or -4 becomes 1.
		m_maxMsgs = p_mdi.getIntValue("EJBJMSMaxServerSessionMessages", 1);
		if (m_maxMsgs <= 0) {
			m_maxMsgs = 1;
		}
		// The pool size is kept between 1 and 100. Values of zero or below become 5, and values
		// above the cap become 100, so 250 is stored as 100.
		m_poolSize = p_mdi.getIntValue("EJBJMSMaxServerSessionPoolSize", 5);
		if (m_poolSize <= 0) {
			m_poolSize = 5;
		}
		if (m_poolSize > MAX_SERVER_SESSION_POOL_SIZE) {
			m_poolSize = MAX_SERVER_SESSION_POOL_SIZE;
		}
		try {
			// m_beanClassName is the inherited field, and the class is loaded through the
			// inherited class loader. A ClassNotFoundException is reported with the class name and
			// the original exception attached as the cause.
			m_beanClass = getClassLoader().loadClass(m_beanClassName);
		} catch (ClassNotFoundException ex) {
			EJBUtil.throwEJBException(EJB2Rsrc.ERR_LOADING_CLASS, m_beanClassName, null, ex);
		}
	}

	@Override
	public void dump(PrintStream out) {
		out.println("Bean deployment info");
		out.println("  JAR file name:    " + getJarFileName());
		out.println("  bean name:        " + getBeanName());
		out.println("  JNDI name:        " + getJNDIName());
		out.println("  bean class:       " + getBeanClassName());
		out.println("  bean managed txn: " + isBeanManagedTransaction());
		out.println("  is queue message: " + isQueueMessage());
		if (!isQueueMessage())
			out.println("  is durable subs:  " + isDurableSubscription());
		out.println("  connectn factory: " + getConnectionFactoryName());
		out.println("  destination:      " + getDestinationName());
		out.println("  auto-acknowledge: " + ((getAcknowledgeMode() == 1) ? "true" : "false"));
		out.println("  is transacted:    " + isJMSTransacted());
		if (getMessageSelector() != null)
			out.println("  message selector: " + getMessageSelector());
		if (!isQueueMessage() && isDurableSubscription()) {
			out.println("  subs client id:   " + getSubscriptionClientID());
			out.println("  subscriptn name:  " + getSubscriptionName());
		}
		out.println("  srv-ses-max-msgs: " + getMaxServerSessionMessages());
		out.println("  srv-ses-poolSize: " + getMaxServerSessionPoolSize());
	}

	public int getAcknowledgeMode() {
		return m_ackMode;
	}

	public String getConnectionFactoryName() {
		return m_cfName;
	}

	public String getDestinationName() {
		return m_destName;
	}

	/**
	 * Returned exactly as read from metadata, and null when the key is absent.
	 */
	public String getJMSConnectionPassword() {
		return m_jmsConnectionPswd;
	}

	public String getJMSConnectionUserName() {
		return m_jmsConnectionUser;
	}

	/**
	 * A message bean has no home, so the JNDI name reported is the destination name.
	 */
	public String getJNDIName() {
		return getDestinationName();
	}

	public int getMaxServerSessionMessages() {
		return m_maxMsgs;
	}

	public int getMaxServerSessionPoolSize() {
		return m_poolSize;
	}

	public String getMessageSelector() {
		return m_selector;
	}

	public String getSubscriptionClientID() {
		return m_clientID;
	}

	public String getSubscriptionName() {
		return m_subName;
	}

	public int getTransactionAttribute() {
		return m_txnAttribute;
	}

	public boolean isDurableSubscription() {
		return m_durable;
	}

	public boolean isJMSTransacted() {
		return m_isTranscated;
	}

	public boolean isQueueMessage() {
		return m_isQueue;
	}
}
