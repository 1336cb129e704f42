/*
 * Connects a message-driven bean to JMS and brackets each delivery for it. setupJMSConnection,
 * which initialize calls, looks up an XA connection factory and a destination, opens an XA queue
 * or topic connection, and attaches a connection consumer that feeds a server session pool built
 * on this object. For each message, checkEJBBegin and checkEJBEnd set up and undo security, the
 * thread's context class loader, the invocation context and the transaction chosen by the
 * transaction type. setBeanInfo must run before initialize, because every later step reads
 * m_mdbInfo. doJMSCleanup closes the consumer, then the pool, then the connection.
 */
package com.syrorio.srv.ejb2.message;

import com.syrorio.rt.util.Misc;
import com.syrorio.shr.ejb2.util.AgoEJB2Debug;
import com.syrorio.srv.daemon.ServerHandler;
import com.syrorio.srv.ejb2.api.AgiTransactionContext;
import com.syrorio.srv.ejb2.base.AgoBeanInfo;
import com.syrorio.srv.ejb2.base.AgoCompletionAction;
import com.syrorio.srv.ejb2.base.AgoEJBBase;
import com.syrorio.srv.ejb2.base.EJB2Rsrc;
import com.syrorio.srv.ejb2.util.EJBUtil;
import com.syrorio.srv.jms.AgJMSConnectionFactory;
import com.syrorio.srv.jms.AgJMSQueueConnectionFactory;
import com.syrorio.srv.jms.AgJMSTopicConnectionFactory;
import com.syrorio.srv.resourcepool.trans.AgXAResourceWrapper;
import com.syrorio.srv.trans.AgTransactionManager;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.XAConnection;
import javax.jms.XAConnectionFactory;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueConnectionFactory;
import javax.jms.XASession;
import javax.jms.XATopicConnection;
import javax.jms.XATopicConnectionFactory;
import javax.naming.InitialContext;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.TransactionRequiredException;
import javax.transaction.xa.XAResource;

public final class AgoEJBMessageBase extends AgoEJBBase {
	private boolean m_debug;
	/**
	 * One XA connection is shared by every server session in the pool, which reads it through
	 * getJmsConnection; its queue or topic type matches isQueueMessage.
	 */
	private XAConnection m_connection;
	/**
	 * Built from the same JNDI name as the connection factory, and handed to each
	 * AgXAResourceWrapper enlisted in a container-started transaction.
	 */
	private AgJMSConnectionFactory m_recoverableCF;
	private ConnectionConsumer m_cnconsumer;
	private ServerSessionPool m_srvsesPool;
	private AgoMessageBeanInfo m_mdbInfo;

	private static final String STR_QUEUE = "queue";
	private static final String STR_TOPIC = "topic";

	/**
	 * The returned action records what checkEJBEnd must undo: the caller's class loader, the bean
	 * environment and the transaction action. Any failure is rethrown through EJBUtil, so on
	 * failure the caller never receives an action.
	 */
	protected AgoCompletionAction checkEJBBegin(int txType, Session sess) {
		Thread th = Thread.currentThread();
		AgoCompletionAction action = new AgoCompletionAction();
		try {
			// Initializing with the current context loader lets checkEJBEnd restore it after the
			// bean runs.
			action.initialize(th.getContextClassLoader());
			action.setBeanEnvironmentMeta(m_mdbInfo.getEnvironmentMeta());
			checkSecurityBegin(action, 0);
			checkTransactionBegin(action, txType, sess);
			ClassLoader cl = getClassLoader();
			if (cl.equals(th.getContextClassLoader()) == false)
				th.setContextClassLoader(cl);
			// setContinue marks that begin completed; without it checkEJBEnd skips the security
			// and transaction end steps but still runs its cleanup.
			action.setContinue();
			action.setInvocationContext(m_icMgr.createInvocationContext(m_mdbInfo.getResourceReferences(), 1));
		
		}
		catch (Exception ex) {
			EJBUtil.throwEJBException(ex);
		}
		return action;
	}

	protected void  checkEJBEnd(AgoCompletionAction action, Session sess) {
		try {
			if ((action != null) && (action.getContinue())) {
				checkSecurityEnd(action);
				checkTransactionEnd(action, sess);
			}
		}
		finally {
			// The finally block runs even when security or transaction end throws, so the
			// environment, class loader and invocation context are reset before the thread takes
			// its next message.
			action.restoreBeanEnvironmentMeta();
			ClassLoader cl = getClassLoader();
			ClassLoader ocl = action.getRestoreClassLoader();
			if (cl.equals(ocl) == false)
				Thread.currentThread().setContextClassLoader(ocl);
			// force cleanup of invocation context
			if (m_icMgr.getActiveInvocationContext() != null)
				m_icMgr.deActivateInvocationContext(true);
		}
	}

	protected void checkTransactionBegin(AgoCompletionAction action, int txType, Session sess) {
		Transaction trans;
		TransactionManager tm = AgTransactionManager.getTransactionManager();
		if(AgoEJB2Debug.isDebug(AgoEJB2Debug.EJB_TRANSACTION)) {
			dumpTransactionBegin("MessageDrivenBean", txType);
		}

		// Type 3 begins a container transaction and 7 is bean-managed; type 1 does nothing; 2, 4,
		// 5, 6 and any other value are rejected with ERR_TX_NOT_ALLOWED.
		switch(txType) {
			case 3:
				boolean begun = false;
	            try
	            {
	                tm.begin();
	                begun = true;
	                trans = tm.getTransaction();
					// Only an XA session's resource is enlisted; a non-XA session is committed or
					// rolled back on its own in checkTransactionEnd.
					if (sess instanceof XASession) {
						XASession xas = (XASession) sess;
						XAResource xares = xas.getXAResource();
						AgXAResourceWrapper xaresWrapper = new AgXAResourceWrapper(xares, m_recoverableCF);
						trans.enlistResource(xaresWrapper);
					}
	                // Registers the transaction with the container and marks it container-started;
	                // the record is removed in checkTransactionEnd.
	                m_container.createTransactionContext(trans);
					AgiTransactionContext txCtx = m_container.getTransactionContext(trans);
					txCtx.setContainerStartedTransaction(true);
	                // TX_COMMIT tells checkTransactionEnd to finish this transaction and to
	                // require that one is still on the thread.
	                action.setTxAction(AgoCompletionAction.TX_COMMIT);
	            }
	            catch(Exception x)
	            {
	                // Roll back only when begin succeeded. A rollback failure is traced, so the
	                // original failure is still the one reported.
	                if (begun) {
	                    try {
	                        tm.rollback();
	                    }
	                    catch (Exception exx) {
	                        AgoEJB2Debug.traceException(exx);
	                    }
	                }
	                EJBUtil.throwEJBException(EJB2Rsrc.TRANSACTION_MANAGER_FAILURE, x);
	            }
				break;
			case 2:
	            EJBUtil.throwEJBException(EJB2Rsrc.ERR_TX_NOT_ALLOWED, "SUPPORTS", null);
				break;
			case 4:
	            EJBUtil.throwEJBException(EJB2Rsrc.ERR_TX_NOT_ALLOWED, "REQUIRES NEW", null);
				break;
			case 5:
	            EJBUtil.throwEJBException(EJB2Rsrc.ERR_TX_NOT_ALLOWED, "MANDATORY", null);
				break;
			case 6:
	            EJBUtil.throwEJBException(EJB2Rsrc.ERR_TX_NOT_ALLOWED, "NEVER", null);
				break;
			case 7:
				action.setTxAction(AgoCompletionAction.TX_BEAN_MANAGED);
				break;
			case 1: // no transaction handling
				return;
			default:
	            EJBUtil.throwEJBException(EJB2Rsrc.ERR_TX_NOT_ALLOWED, "UNKNOWN", null);
				break;
		}
	}

	protected void checkTransactionEnd(AgoCompletionAction action, Session sess) {
		try {
			TransactionManager tm = AgTransactionManager.getTransactionManager();
			Transaction trans = tm.getTransaction();
			if(AgoEJB2Debug.isDebug(AgoEJB2Debug.EJB_TRANSACTION))
				dumpTransactionEnd("MessageDrivenBean", action);

			switch(action.getTxAction()) {
				// A transaction still on the thread means the bean left it open. It is rolled
				// back, together with a non-XA session, and then reported as an exception.
				case AgoCompletionAction.TX_BEAN_MANAGED:
					if (trans != null) {
						logMessage(EJBUtil.buildMessage(EJB2Rsrc.ERR_BEAN_UNCOMMITTED, "Message Driven Beans", null));
						trans.rollback();
						// roll back transaction for Connection Session
						if (sess instanceof XASession == false) sess.rollback();
						EJBUtil.throwEJBException(EJB2Rsrc.ERR_BEAN_UNCOMMITTED, "Message Driven bean " + m_mdbInfo.getBeanName(), null);
					}
					break;
				case AgoCompletionAction.TX_COMMIT:
					if (trans == null)
						throw new TransactionRequiredException();

					// If the bean or handleSystemExceptions marked the transaction rollback-only,
					// the status is STATUS_MARKED_ROLLBACK. Both the transaction and a non-XA
					// session then roll back instead of committing.
					boolean markedRollback = (trans.getStatus() == Status.STATUS_MARKED_ROLLBACK);
					if (markedRollback)
						tm.rollback();
					else
						tm.commit();
					// commit or rollback transaction for Connection session
					if (sess instanceof XASession == false) {
						if (markedRollback) 
							sess.rollback();
						else sess.commit();
					}
					m_container.removeTransaction(trans);
					break;				
				case AgoCompletionAction.TX_NO_ACTION:
					break;
				default:
					// Should never reach here!
					EJBUtil.throwEJBException(EJB2Rsrc.ERR_SYSTEM_EXCEPTION);
					break;
			}
		}
		catch (Exception x) {
			// Every failure here, including the ones thrown inside the switch and
			// TransactionRequiredException, is rewrapped as TRANSACTION_MANAGER_FAILURE.
			EJBUtil.throwEJBException(EJB2Rsrc.TRANSACTION_MANAGER_FAILURE, x);
		}
	}

	/**
	 * The cast is chosen by isQueueMessage, which matches the connection type setupJMSConnection
	 * created.
	 */
	private void closeConnection() throws JMSException {
		if (m_mdbInfo.isQueueMessage()) {
			XAQueueConnection qconn = (XAQueueConnection) m_connection;
			qconn.close();
		} else {
			XATopicConnection tconn = (XATopicConnection) m_connection;
			tconn.close();
		}
	}

	/***
	 * Cleans up the JMS level objects: the connection consumer,
	 * the server session pool and the connection.
	 */
	public void doJMSCleanup() {
		// Each field is nulled even when its close fails, and each failure is only traced. A
		// second call therefore skips everything, and a failed step does not stop the later ones.
		try {
			if(m_cnconsumer!=null)m_cnconsumer.close();
		}
		catch(JMSException ex) {
			AgoEJB2Debug.traceException(ex);
		}
		m_cnconsumer = null;
		try {
			if(m_srvsesPool!=null)((AgoJMSServerSessionPool)m_srvsesPool).doSSCleanup();
		}
		catch(JMSException ex) {
			AgoEJB2Debug.traceException(ex);
		}
		m_srvsesPool = null;
		try {
			if(m_connection!=null)closeConnection();
		}
		catch(JMSException ex) {
			AgoEJB2Debug.traceException(ex);
		}
		m_connection = null;
		return;
	}

	/**
	 * Writes straight to standard output and does not use the server log.
	 */
	public static void dp(String message) {
		System.out.println(message);
	}

	public AgoBeanInfo getBeanInfo() {
		return m_mdbInfo;
	}
	
	protected XAConnection getJmsConnection() {
		return m_connection;
	}

	/**
	 * If the transaction lookup fails, status stays STATUS_UNKNOWN and neither branch below acts.
	 * Bean-managed transactions are only marked rollback-only while active. Container-managed ones
	 * are rolled back at once when active or already marked.
	 */
	private void handleSystemExceptions(Throwable ex) {
		AgoEJB2Debug.traceException(ex);
		TransactionManager tm = AgTransactionManager.getTransactionManager();
		Transaction trans = null;
		int status = Status.STATUS_UNKNOWN;
		try {
			trans = tm.getTransaction();
			status = tm.getStatus();
		}
		catch (Exception exx) {
			AgoEJB2Debug.traceException(exx);
			// no need to propagate since we are handling a system exception
		}

		logMessage(EJBUtil.buildMessage(EJB2Rsrc.ERR_SYSTEM_EXCEPTION_1, ex.toString(), null));

        if (m_mdbInfo.isBeanManagedTransaction()) {
			// set rollback only is for BMT case.  For CMT case, tx rollback
			// is done here or in checkTransactionEnd.
            if ((trans != null) && (status == Status.STATUS_ACTIVE)) {
                try {
					trans.setRollbackOnly();
				} catch (SystemException exx) {
					AgoEJB2Debug.traceException(exx);
					logMessage(ex, 10);
					// do not propagate the exception
				}
            }
		}
		else { // Need to rollback in case of swallowing system exception
			if (status == Status.STATUS_ACTIVE || status == Status.STATUS_MARKED_ROLLBACK) {
				try {
					tm.rollback();
				}
				catch (SystemException exx)	{
					AgoEJB2Debug.traceException(exx);
					logMessage(ex, 10);
					// do not propagate the exception
				}
			}
		}
	}

	/**
	 * A null action means checkEJBBegin failed before returning, so the failure is only logged.
	 */
	protected void handleSystemExceptions(Throwable ex, AgoCompletionAction action) {
		if (action == null) {
			logMessage(EJBUtil.getString(EJB2Rsrc.ERR_SYSTEM_EXCEPTION) + ex);
			return;
		}
		try	{
			handleSystemExceptions(ex);
		}
		finally	{
			// After a container-managed rollback no transaction remains on the thread. Switching
			// to TX_NO_ACTION keeps checkTransactionEnd from throwing
			// TransactionRequiredException.
			if (action.getTxAction() == AgoCompletionAction.TX_COMMIT) {
				TransactionManager tm = AgTransactionManager.getTransactionManager();
				Transaction trans = null;
				try {
					trans = tm.getTransaction();
				}
				catch (Exception exx) {
					AgoEJB2Debug.traceException(exx);
				}
		
				if (trans == null)
					action.setTxAction(AgoCompletionAction.TX_NO_ACTION);
			}
		}
	}

	public void initialize() {
		// Debug output is on when the container's debug level is above zero or global EJB
		// debugging is set. It also selects full stack traces in logMessage(Throwable, int).
		m_debug = ((m_container.debugLevel() > 0) || (AgoEJB2Debug.isDebug()));

        if (m_debug) {
			m_mdbInfo.dump(System.out);
		}

		setupJMSConnection();
	}

	private void logMessage(String msg) {
		((ServerHandler) m_container.getServer()).log(msg);
	}

	/**
	 * Logs the full stack trace when debug is on, and the generic ERR_HANDLE_SYSTEM_EXCEPTIONS
	 * text otherwise, followed by the exception's own string.
	 */
	private void logMessage(Throwable ex, int errorIdx) {
		String hseMsg = EJBUtil.getString(EJB2Rsrc.ERR_HANDLE_SYSTEM_EXCEPTIONS);
		String errMsg = EJBUtil.getString(EJB2Rsrc.ERR_SYSTEM_EXCEPTION) + EJBUtil.buildMessage(errorIdx, (m_debug ? Misc.getStackTrace(ex) : hseMsg), m_mdbInfo.getBeanClassName()) + " : " + ex;
		logMessage(errMsg);
	}

	public void setBeanInfo(AgoBeanInfo info) {
		m_mdbInfo = (AgoMessageBeanInfo) info;
	}

	private void setupJMSConnection() {
		String username = m_mdbInfo.getJMSConnectionUserName();
		String password = m_mdbInfo.getJMSConnectionPassword();
		InitialContext ctx = null;
		try {
			// The container's initial context is used when it has one; otherwise a default
			// InitialContext is created.
			ctx = (InitialContext) m_container.getInitialContext();
			if (ctx == null)
				ctx = new InitialContext();
			
			// get connection factory
			boolean bModel = m_mdbInfo.isQueueMessage();
			String sModel = STR_TOPIC;
			if (bModel)
				sModel = STR_QUEUE;
			String cfName = m_mdbInfo.getConnectionFactoryName();
			XAConnectionFactory cf = (XAConnectionFactory) ctx.lookup(cfName);
			// The recoverable factory is created from the configured model before the factory's
			// actual type is checked below.
			if (bModel)
				m_recoverableCF = new AgJMSQueueConnectionFactory(cfName);
			else
				m_recoverableCF = new AgJMSTopicConnectionFactory(cfName);
			
			// The factory type must match the configured destination model. For example, a topic
			// factory for a queue bean throws ERR_DESTINATION_TYPE_MISMATCH, and a factory of
			// neither type throws ERR_CONNECTION_FACTORY.
			if (cf instanceof XATopicConnectionFactory) {
				if (bModel) {
					String msg = EJBUtil.buildMessage(EJB2Rsrc.ERR_DESTINATION_TYPE_MISMATCH, cf.toString(), sModel);
					EJBUtil.throwEJBException(EJB2Rsrc.ERR_DESTINATION_TYPE_MISMATCH, msg);
				}
				XATopicConnectionFactory TCF = (XATopicConnectionFactory) cf;
				m_connection = TCF.createXATopicConnection(username, password);
			}
			else if (cf instanceof XAQueueConnectionFactory) {
				if (bModel == false) {
					String msg = EJBUtil.buildMessage(EJB2Rsrc.ERR_DESTINATION_TYPE_MISMATCH, cf.toString(), sModel);
					EJBUtil.throwEJBException(EJB2Rsrc.ERR_DESTINATION_TYPE_MISMATCH, msg);
				}
				XAQueueConnectionFactory QCF = (XAQueueConnectionFactory) cf;
				m_connection = QCF.createXAQueueConnection(username, password);
			}
			else {
				String msg = EJBUtil.buildMessage(EJB2Rsrc.ERR_CONNECTION_FACTORY, cf.toString(), null);
				EJBUtil.throwEJBException(EJB2Rsrc.ERR_CONNECTION_FACTORY, msg);
			}
	
			// get destination name
			String destName = m_mdbInfo.getDestinationName();
			Destination dest = (Destination) ctx.lookup(destName);
	
			// create ServerSessionPool instance
			m_srvsesPool = new AgoJMSServerSessionPool(this);
	
			// create connection consumer
			String selector = m_mdbInfo.getMessageSelector();
			// This is passed to the consumer as the most messages it may load into one server
			// session at a time.
			int maxMsgs = m_mdbInfo.getMaxServerSessionMessages();
			if (m_mdbInfo.isQueueMessage()) {
				XAQueueConnection qc = (XAQueueConnection) m_connection;
				m_cnconsumer = ((QueueConnection) qc).createConnectionConsumer((Queue) dest, selector, m_srvsesPool, maxMsgs);
				((Connection) qc).start();
			} else {
				boolean durable = m_mdbInfo.isDurableSubscription();
				XATopicConnection tc = (XATopicConnection) m_connection;
				if (durable)
				{
					String subsName = m_mdbInfo.getSubscriptionName();
					String clientID = m_mdbInfo.getSubscriptionClientID();
					// A client ID is set only when the connection has none and a non-empty one is
					// configured. The durable subscription is then named by subsName under that
					// ID.
					if (((Connection) tc).getClientID() == null) {
						if (clientID!=null && clientID.length()!=0)
							((Connection) tc).setClientID(clientID);
					}
					      
					m_cnconsumer = ((TopicConnection) tc).createDurableConnectionConsumer((Topic) dest, subsName, selector, m_srvsesPool, maxMsgs);
				} else
					m_cnconsumer = ((TopicConnection) tc).createConnectionConsumer((Topic) dest, selector, m_srvsesPool, maxMsgs);
				((Connection) tc).start();
			}
		}
		catch (Exception ex) {
			EJBUtil.throwEJBException(ex);
		}
	}
}
