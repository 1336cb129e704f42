/*
 * Serves as the synchronization callback for one transaction, working on the context map m_ctxts
 * inherited from AgoEntityContextCache. Before completion it reads the current transaction from
 * the transaction manager and skips all work if it is marked rollback-only; otherwise it flushes
 * every context, marking rollback and throwing EJBException on failure. A per-context flushing
 * flag keeps a context from being flushed again while its own flush is still under way.
 */
package com.syrorio.srv.ejb2.entity;

import com.syrorio.srv.ejb2.api.AgiTransactionContext;
import com.syrorio.srv.ejb2.base.AgoEJB2Container;
import com.syrorio.srv.ejb2.util.EJBUtil;
import com.syrorio.srv.trans.AgTransactionManager;

import javax.ejb.EJBException;
import javax.transaction.Status;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

//////////////////////////////////////////////////////////////////////////////

/**
 * Holds the entity contexts taking part in a JTA transaction. Before
 * completion it flushes them, and after completion it removes the
 * transaction from the container and returns the contexts to their pool.
 */

public final class AgoTransactionContext extends AgoEntityContextCache
										 implements AgiTransactionContext
{
	private			Transaction					m_tran;
	private			AgoEJB2Container				m_container;
	/**
	 * Only stored and reported through the accessors; nothing in this class reads it. It starts
	 * false.
	 */
	private			boolean						m_containerStartedTx;

	public AgoTransactionContext(Transaction tran, AgoEJB2Container container)
	{
		m_tran = tran;
		m_container = container;
	}

	public void afterBegin()
	{
	}

	public void afterCompletion(int status)
	{
		// The completion status is not consulted: committed and rolled-back transactions are
		// handled the same way.
		m_container.removeTransaction(m_tran);

		// Copies the values into an array first, so the loop does not iterate the live map while
		// pooling.
		Object[] contexts = super.m_ctxts.values().toArray();
		AgoEntityContext ctxt = null;
		int size = contexts.length;

		for (int i = 0; i < size; i++)
		{
			ctxt = (AgoEntityContext)contexts[i];

			ctxt.poolContext();
		}
	}

	public void beforeBegin()
	{
	}

	public void beforeCompletion()
	{
		try {
			TransactionManager tm = AgTransactionManager.getTransactionManager();
			Transaction currTrans = tm.getTransaction();
			// The status is taken from the manager's current transaction, not from m_tran. Once
			// rollback is decided, nothing is flushed.
			if (currTrans.getStatus() == Status.STATUS_MARKED_ROLLBACK) {
				return;
			}
			EJBException ex = flushTransactionCache(true);
			if (ex != null)
			{
				// Marked before throwing so a transaction whose flush failed cannot commit.
				m_tran.setRollbackOnly();

				throw ex;
			}
		} catch (Exception x) {
			// EJBException propagates unchanged; any other exception is converted through
			// EJBUtil.throwEJBException.
			if (x instanceof EJBException) {
				throw (EJBException)x;
			}
			EJBUtil.throwEJBException(x.getMessage(), x);
			try {
				m_tran.setRollbackOnly();
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * The first context whose beforeCompletion returns an EJBException stops the loop and that
	 * exception is thrown. A normal return therefore carries null.
	 */
	public EJBException flushTransactionCache(boolean commit)
	{
		EJBException ex = null;
		Object[] contexts = super.m_ctxts.values().toArray();
		AgoEntityContext ctxt = null;
		int size = contexts.length;

		try
		{
			for (int i = 0; i < size; i++)
			{
				ctxt = (AgoEntityContext)contexts[i];

				//
				// Skip a context that is already being flushed further
				// up the call stack.
				//
				if (!ctxt.isFlushing())
				{
					// Cleared in finally so a context whose flush fails is not left marked as
					// flushing.
					ctxt.setFlushing(true);
				
					try
					{
						if ((ex = ctxt.beforeCompletion(commit)) != null)
							throw ex;
					}
					finally
					{
						ctxt.setFlushing(false);
					}
				}
			}

			return(ex);
		}
		catch (EJBException x)
		{
			ex = x;
			throw(ex);
		}
	}

	public boolean isContainerStartedTransaction(){ return(m_containerStartedTx); }
	public void setContainerStartedTransaction(boolean containerStartedTx){ m_containerStartedTx = containerStartedTx; }
}
