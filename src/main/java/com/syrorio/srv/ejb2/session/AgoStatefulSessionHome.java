package com.syrorio.srv.ejb2.session;

import com.syrorio.rt.util.Assert;
import com.syrorio.rts.adminapi.AgiAdmSession;
import com.syrorio.shr.ejb2.util.AgoEJB2Debug;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AmbryThread;
import com.syrorio.srv.api.AgoEjb2ContainerStats;
import com.syrorio.srv.api.AgoEjb2HomeStats;
import com.syrorio.srv.api.AgoEjb2JarStats;
import com.syrorio.srv.dbutil.SessBeanHelper;
import com.syrorio.srv.ejb2.api.AgiTransactionContext;
import com.syrorio.srv.ejb2.base.AgiLocalComponent;
import com.syrorio.srv.ejb2.base.AgoCompletionAction;
import com.syrorio.srv.ejb2.base.EJB2Rsrc;
import com.syrorio.srv.ejb2.util.EJBUtil;
import com.syrorio.srv.ejbutil.AgoEJBObjectInputStream;
import com.syrorio.srv.sql.AgConnection;
import com.syrorio.srv.trans.AgTransactionManager;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.TransactionRequiredLocalException;
import javax.servlet.http.HttpSession;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

public abstract class AgoStatefulSessionHome extends AgoSessionHome {

	private static final long g_recentUseThreshold = 30 * 1000; // 30 seconds

	/**
	 * Runs only for transactional or bean-managed methods. Each case records on the action what
	 * checkTransactionEnd must undo, so cases here and there must stay in step.
	 */
	protected void checkTransactionBegin(AgoCompletionAction action, int txType) {
		if (!action.isNonTxMethod() || m_info.isBeanManagedTransaction()) {
			TransactionManager tm = AgTransactionManager.getTransactionManager();
			AgiTransactionContext tctx = null;
			try {
				Transaction currTrans = tm.getTransaction();
				AgoStatefulSessionContext ctxt = (AgoStatefulSessionContext)action.getContext();
				if (AgoEJB2Debug.isDebug(m_info.getBeanName(), 2)) 
					dumpTransactionBegin("SessionHome", txType);
				switch (txType) {
				case 1:
					// The suspended transaction is stored with the action so the end step can
					// resume it.
					if (currTrans != null) { 
						action.setTxAction(AgoCompletionAction.TX_RESUME,currTrans);
						tm.suspend();
					} 
					break;
				case 6:
					if (currTrans != null)
						EJBUtil.throwEJBException(EJB2Rsrc.ERR_TX_NOT_ALLOWED, "NEVER", null); // $NON-NLS-1$
					break;
				case 2:
					// The caller's transaction is joined, not suspended; m_beanTrans records the
					// transaction the bean is running under.
					if (currTrans != null) {
						action.pushContainerTransactionContext(currTrans, m_container);
						ctxt.m_beanTrans = currTrans;
					}
					break;
				case 3:
					// A transaction is started only when none is active; an existing one is joined
					// instead.
					if (currTrans == null) {
						tm.begin();
						Transaction newTrans = tm.getTransaction();
						m_container.createTransactionContext(newTrans);
						action.setTxAction(AgoCompletionAction.TX_COMMIT);

						tctx = m_container.getTransactionContext(newTrans);
						// Marks the transaction as started here, unlike one pushed from the
						// caller.
						tctx.setContainerStartedTransaction(true);

						ctxt.m_beanTrans = newTrans;
					} else {
						action.pushContainerTransactionContext(currTrans, m_container);
						ctxt.m_beanTrans = currTrans;
					}
					break;
				case 4:
					// Any caller transaction is suspended first, so the new transaction never
					// nests inside it.
					if (currTrans != null) {
						action.setTxAction(AgoCompletionAction.TX_COMMIT_RESUME, currTrans);
						tm.suspend();
					} else
						action.setTxAction(AgoCompletionAction.TX_COMMIT);

					tm.begin();

					Transaction newTrans = tm.getTransaction();
					m_container.createTransactionContext(newTrans);

					tctx = m_container.getTransactionContext(newTrans);
					tctx.setContainerStartedTransaction(true);

					ctxt.m_beanTrans = newTrans;
					break;
				case 5:
					if (currTrans == null)
						throw new TransactionRequiredLocalException();
					else {
						action.pushContainerTransactionContext(currTrans, m_container);
						ctxt.m_beanTrans = currTrans;
					}

					break;
				case 7:
					if (currTrans != null) {
						action.setTxAction(AgoCompletionAction.TX_SUSPEND_RESUME, currTrans);
						tm.suspend();
					}
					break;
				default:
					break;
				}
			} catch (SystemException x) {
				EJBUtil.throwEJBException(EJB2Rsrc.TRANSACTION_MANAGER_FAILURE, x);
			} catch(NotSupportedException x) {
				EJBUtil.throwEJBException(EJB2Rsrc.TRANSACTION_MANAGER_FAILURE, x);
			}
		}
	}

	/**
	 * Reverses whatever checkTransactionBegin recorded in the action's tx action.
	 */
	public void checkTransactionEnd(AgoCompletionAction action) {
		TransactionManager tm = null;
		if (!action.isNonTxMethod() || m_info.isBeanManagedTransaction()) {
			try {
				tm = AgTransactionManager.getTransactionManager();
				Transaction trans = tm.getTransaction();
				AgoStatefulSessionContext ctxt = (AgoStatefulSessionContext)action.getContext();
				if (AgoEJB2Debug.isDebug(m_info.getBeanName(), 2)) 
					dumpTransactionEnd("Home", action);
				switch (action.getTxAction()) {
				case AgoCompletionAction.TX_COMMIT_RESUME:
					try {
						if (trans == null) 
							throw new TransactionRequiredLocalException();
						// A transaction marked rollback-only is rolled back, since committing it
						// would throw RollbackException.
						if (trans.getStatus() == Status.STATUS_MARKED_ROLLBACK)
							tm.rollback();
						else 
							tm.commit();
						
						ctxt.m_beanTrans = null;
					} finally {
						// Resume the transaction that was suspended at the start
						tm.resume(action.getTransaction());
					} 
					break;
				// Nothing was suspended for this action, so only the new transaction is completed
				// and none is resumed.
				case AgoCompletionAction.TX_COMMIT:
					if (trans == null) 
						throw new TransactionRequiredLocalException();
					else {
						if (trans.getStatus() == Status.STATUS_MARKED_ROLLBACK)
							tm.rollback();
						else
							tm.commit();
					
						ctxt.m_beanTrans = null;
					}
					break;
				case AgoCompletionAction.TX_RESUME:
				case AgoCompletionAction.TX_SUSPEND_RESUME:
					tm.resume(action.getTransaction());
					break;
				default:
					// Pops a context pushed at the start when the caller's transaction was joined.
					if (trans != null)
						action.popContainerTransactionContext(trans,m_container);
					break;
				}
			} catch (SystemException se) {
				EJBUtil.throwEJBException(EJB2Rsrc.TRANSACTION_MANAGER_FAILURE, se);
			} catch(RollbackException rb) {
				EJBUtil.throwEJBException(EJB2Rsrc.TRANSACTION_MANAGER_FAILURE, rb);
			} catch(HeuristicRollbackException hre) {
				EJBUtil.throwEJBException(EJB2Rsrc.TRANSACTION_MANAGER_FAILURE, hre);
			} catch(HeuristicMixedException hme) {
				EJBUtil.throwEJBException(EJB2Rsrc.TRANSACTION_MANAGER_FAILURE,hme);
			} catch(InvalidTransactionException ite) {
				EJBUtil.throwEJBException(EJB2Rsrc.TRANSACTION_MANAGER_FAILURE,ite);
			}
		}
	}

	/**
	 * A null context always deletes the stored row, because it cannot be known whether one was
	 * saved.
	 */
	private void cleanupStatefulSessionContext(AgoStatefulSessionKey key, AgoStatefulSessionContext ctxt)
		throws EJBException {
		boolean removeFromTable = true;

		if (ctxt != null) {
			//
			// If the context for this bean was saved to the
			// database, then we need to remove it, otherwise the entry
			// in the table has already been cleaned up and we don't
			// have to do it again.
			//
			removeFromTable = ctxt.wasSaved();
		}

		if (removeFromTable) {
			AgConnection conn = null;

			try {
				conn = AgWebbaseMgr.getWebbaseMgr().getWebmaster().getConnection();
				//
				// Get rid of old object from the database
				//
				SessBeanHelper.deleteObject(conn, key.toString());
			} catch(Exception ex) {
				// Database failures become container callback exceptions; the connection is
				// released either way.
				throw m_container.handleCallbackExceptions(ex, ctxt);
			} finally {
				if (conn != null) 
					AgWebbaseMgr.getWebbaseMgr().getWebmaster().releaseConnection(conn);
			}
		}
	}

	protected SessionBean createBean(AgoCompletionAction action) {
		SessionBean bean = createBeanInternal();

		action.setBean(bean);
		return bean;
	}

	protected void doHomeCleanup(HttpSession sess) {
		String sessionID = sess.getId();
		AgoSessionBeanInfo info = (AgoSessionBeanInfo)m_info;

		HashMap contexts = info.getContexts();
		AgoSessionContext ctxt;
		AgoStatefulSessionKey sessKey;
		// The iterator removes entries while holding the contexts lock, so other threads never see
		// a half-cleaned map.
		synchronized (contexts) {
			Iterator keys = info.iterateContexts();
			while (keys.hasNext()) {
				sessKey = (AgoStatefulSessionKey)keys.next();
				ctxt = info.getContext(sessKey);
				// Only contexts created under this HTTP session, as recorded by putContext, are
				// cleaned up.
				if (sessionID.equals(ctxt.m_sessionID)) {
					cleanupStatefulSessionContext(sessKey, (AgoStatefulSessionContext)ctxt);
					keys.remove();
					m_stats.inc(AgoEjb2HomeStats.EJBOBJ_REMOVE);
					m_info.incJarStats(AgoEjb2JarStats.EJBOBJ_REMOVE);
					m_info.incContainerStats(AgoEjb2ContainerStats.EJBOBJ_REMOVE);
					// Decrease the current active count.
					m_stats.dec(AgoEjb2HomeStats.EJBOBJ_ACTIVE);
					m_info.decJarStats(AgoEjb2JarStats.EJBOBJ_ACTIVE);
					m_info.decContainerStats(AgoEjb2ContainerStats.EJBOBJ_ACTIVE);
				}
			}
		}
	}

	/**
	 * Reuses the component of a live context, then a registered one, and only then creates and
	 * registers a new one. A key therefore keeps mapping to a single component.
	 */
	public AgiLocalComponent findLocalComponent(Object okey, String className) 
	{
		AgoStatefulSessionKey key = (AgoStatefulSessionKey)okey;
		AgoSessionBeanInfo info = (AgoSessionBeanInfo)m_info;

		Assert.isNonNull(info.getEJBLocalHome(),
			"Attempted to create local component for bean that doesn't have a local interface during deserialization"); // $NON-NLS-1$

		AgoLocalStatefulSessionComponent comp = null;

		AgoSessionContext ctxt = info.getContext(key);
		if (ctxt != null) 
			comp = (AgoLocalStatefulSessionComponent)ctxt.getEJBLocalObject();
		else 
			comp = info.getLocalStatefulSessionComponent(key);

		if (comp == null) {
			comp = (AgoLocalStatefulSessionComponent) createLocalSessionComponent();
			comp.setKey(key);
			info.putLocalStatefulSessionComponent(key,comp);
		}

		return comp;

	}

	protected AgoSessionContext getContext(AgoStatefulSessionKey  key) {

		AgoSessionBeanInfo info = (AgoSessionBeanInfo)m_info;

		AgoSessionContext ctxt = info.getContext(key);
		// Only load if the bean is recoverable or beans have been passivated
		if (ctxt == null && (info.isRecoverableBean() || info.hasPassivated()))
			ctxt = tryToLoadStatefulContext(key);
		return ctxt;
	}

	protected void putContext(AgoStatefulSessionKey key, AgoSessionContext ctxt) {

		AgoSessionBeanInfo info = (AgoSessionBeanInfo)m_info;

		info.putContext(key, ctxt);
		// Assumes the current session is an AgiAdmSession; doHomeCleanup later matches contexts by
		// this ID.
		ctxt.m_sessionID = ((AgiAdmSession)AmbryThread.getCurrentSession()).getID();
	}

	protected void removeContext(AgoStatefulSessionKey  key) {
		AgoSessionBeanInfo info = (AgoSessionBeanInfo)m_info;
		AgoStatefulSessionContext ctxt = (AgoStatefulSessionContext)info.removeContext(key);
		cleanupStatefulSessionContext(key,ctxt);
	}

	//
	// When a session bean is passivated, we need to save off our reference to it.
	// That way if someone tries to use it again, we can reload it for them.
	//
	private void saveEJBLocalReference(AgoStatefulSessionKey key, AgoStatefulSessionContext ctxt) 
	{
		if (m_info.getEJBLocalHome() != null)
		{
			// Save EJBLocalObject references
			AgoSessionBeanInfo info = (AgoSessionBeanInfo)m_info;
			// Keeps the component reachable after the context is dropped, so findLocalComponent
			// can hand it back.
			AgoLocalStatefulSessionComponent comp = (AgoLocalStatefulSessionComponent)ctxt.getEJBLocalObject();
			info.putLocalStatefulSessionComponent(key, comp);
		}
	}

	//
	// Remove stateful session beans that have timed out
	//
	public void timeoutStatefulSessionBeans(long sinceTime)
		throws Exception {

		AgoSessionBeanInfo info = (AgoSessionBeanInfo)m_info;

		// Timeout beans
		int tmo = info.getSessionBeanTimeout();

		// A non-positive timeout means beans are never timed out
		if (tmo <= 0)
			return;

		// Seconds to milliseconds, e.g. 1800 becomes 1,800,000.
		long timeout = tmo * 1000;
		long now = System.currentTimeMillis();

		// Loop over beans and check if they have expired
		Thread th = Thread.currentThread();
		ClassLoader ocl = th.getContextClassLoader();
		ClassLoader cl = this.getClassLoader();

		AgoStatefulSessionContext ctxt = null;
		AgoStatefulSessionKey key;
		SessionBean bean;
		// A snapshot of the keys lets the map change while the loop runs without breaking
		// iteration.
		Object[] keys = info.getContexts().keySet().toArray();
		int size = keys.length;

		for(int i = 0; i < size; i++)
		{
			key = (AgoStatefulSessionKey)keys[i];
			ctxt = info.locateTimeoutContext(key,now,timeout);
			if (ctxt != null) {
				ctxt.checkIfValid();
				bean = ((AgoSessionContext)ctxt).getBean();
				try {
					// call the bean's callback method
					th.setContextClassLoader(cl);
					bean.ejbRemove();
				} catch(Exception ex) {
					AgoEJB2Debug.traceException(ex);
					m_container.getServer().log(ex);
				} finally {
					// Restore the context class loader
					th.setContextClassLoader(ocl);
					// Cleanup and statistics happen even when ejbRemove throws, so a failing bean
					// is still removed.
					cleanupStatefulSessionContext(key,ctxt);
					m_stats.inc(AgoEjb2HomeStats.EJBOBJ_REMOVE);
					m_info.incJarStats(AgoEjb2JarStats.EJBOBJ_REMOVE);
					m_info.incContainerStats(AgoEjb2ContainerStats.EJBOBJ_REMOVE);
					// Decrease the current active count.
					m_stats.dec(AgoEjb2HomeStats.EJBOBJ_ACTIVE);
					m_info.decJarStats(AgoEjb2JarStats.EJBOBJ_ACTIVE);
					m_info.decContainerStats(AgoEjb2ContainerStats.EJBOBJ_ACTIVE);
				}
			}
		}
	}

	//
	// This passivates session beans that have not been used recently
	//
	public void tryPassivateSessionBeans(boolean allBeans, boolean reclaim)
		throws EJBException {
		AgoSessionBeanInfo info = (AgoSessionBeanInfo)m_info;
		AgConnection conn = null;
		long now = System.currentTimeMillis();

		AgoStatefulSessionContext ctxt = null;
		boolean res;
		//
		// Hold the contexts lock so that no other threads are working
		// on the contexts while we are passivating beans.
		//
		HashMap contexts = info.getContexts();
		synchronized(contexts) {
			Iterator iter = info.iterateContexts();
			try {
				AgoStatefulSessionKey key;
				while (iter.hasNext())
				{
					key = (AgoStatefulSessionKey)iter.next();
					// Fetch the context for passivation
					ctxt = (AgoStatefulSessionContext)info.getPassivationContext(key);
					// Unless all beans are requested, beans used within the last 30 seconds are skipped.
					if (allBeans || !ctxt.isRecentlyUsed(now,g_recentUseThreshold)) {

						// One connection is opened lazily, only once a bean needs passivating, and
						// shared by the rest of the loop.
						if (conn == null)
							conn = AgWebbaseMgr.getWebbaseMgr().getWebmaster().getConnection();
						res = ctxt.tryToPassivate(conn, key.toByteArray());

						// Bean is passivated and dead
						if (res && reclaim) {
							// Save local sfsb references
							saveEJBLocalReference(key,ctxt);
							// Reset the invocation context
							ctxt.activateInvocationContext();
							// Activating and then deactivating resets the invocation context
							// before the context is dropped.
							ctxt.deactivateInvocationContext(true);
							iter.remove();
							//
							// Mark that stateful session beans have been passivated
							//
							info.setHasPassivated();

							// Increase the passivation count only when the bean is really
							// passivated.
							m_stats.inc(AgoEjb2HomeStats.EJBOBJ_PASSIVATE);
							m_info.incJarStats(AgoEjb2JarStats.EJBOBJ_PASSIVATE);
							m_info.incContainerStats(AgoEjb2ContainerStats.EJBOBJ_PASSIVATE);
						}
					}
				}
			} catch(SQLException ex) {
				throw m_container.handleCallbackExceptions(ex, ctxt);
			} finally {
				if (conn != null)
					AgWebbaseMgr.getWebbaseMgr().getWebmaster().releaseConnection(conn);
			}
		}
	}

	//
	// This looks in the database for the specified stateful bean, and if it 
	// finds it, loads it, and unless the bean is recoverable removes it from the database.
	//
	private AgoSessionContext tryToLoadStatefulContext(AgoStatefulSessionKey key)
		throws EJBException {

		AgConnection conn = null;
		String id;
		SessBeanHelper sbh;
		AgoEJBObjectInputStream in;
		AgoStatefulSessionContext ctxt = null;
		AgoSessionBeanInfo info = (AgoSessionBeanInfo)m_info;

		try {
			// Is this bean already loaded? 
			AgoSessionContext context = info.checkContext(key);
			// The finally block still runs uncheckContext on this early return.
			if (context != null)
				// return with tran context in place
				return context;

			conn = AgWebbaseMgr.getWebbaseMgr().getWebmaster().getConnection();

			id = key.toString();

			//
			// Load up our bean from the session table, if it is still there
			// 
			sbh = SessBeanHelper.getSessBeanHelper(conn,id);

			if (sbh != null) {
				in = new AgoEJBObjectInputStream(sbh.getValue(),getClassLoader(),m_container.getServer());
				ctxt = (AgoStatefulSessionContext)in.readObject();
				in.close();

				if (ctxt != null) {
					boolean doDelete = true;
					if (info.isRecoverableBean()) {
						// Recoverable beans keep their stored copy
						doDelete = false;

					}

					//
					// finishRestore runs before the entry is deleted, so the bean
					// stays in the session table if restoring it fails.
					//
					ctxt.finishRestore(this,doDelete);

					info.putContext(key,ctxt);
					// The stored row and the saved local component are discarded together once the
					// bean is live again.
					if (doDelete) {
						SessBeanHelper.deleteObject(conn,id);
						info.removeLocalStatefulSessionComponent(key);
					}
					// else leave behind stateful session component
					// in case there is still a reference to one of those
				}
			}
		} catch(Exception ex) {
			throw m_container.handleCallbackExceptions(ex, ctxt);
		} finally {
			// balance checkContext and uncheckContext
			info.uncheckContext(key);
			if (conn != null)
				AgWebbaseMgr.getWebbaseMgr().getWebmaster().releaseConnection(conn);
		}
		// return with tran context in place
		return ctxt;
	}
}
