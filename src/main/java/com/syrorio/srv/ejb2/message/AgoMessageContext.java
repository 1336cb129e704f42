package com.syrorio.srv.ejb2.message;

import com.syrorio.srv.ambry.AmbryThread;
import com.syrorio.srv.ejb2.base.AgoEJBContext;
import com.syrorio.srv.ejb2.util.EJBUtil;
import com.syrorio.srv.trans.AgTransactionManager;

import java.security.Principal;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.MessageDrivenContext;
import javax.transaction.UserTransaction;

/**
 * Context for message-driven beans, which have no caller or home. Those queries are rejected
 * through EJBUtil.throwIllegalStateException; the values returned afterwards only satisfy the
 * compiler.
 */
public class AgoMessageContext extends AgoEJBContext implements MessageDrivenContext {
	public AgoMessageContext(AgoMessageBeanInfo bi) {
		super(bi);
	}

	/**
	 * Nothing to release for a message bean.
	 */
	@Override
	protected void destroyBean() {
	}

	@Override
	public Principal getCallerPrincipal() throws IllegalStateException {
		EJBUtil.throwIllegalStateException(1, "getCallerPrincipal", null);
		return null;
	}

	@Override
	public EJBHome getEJBHome() throws IllegalStateException {
		EJBUtil.throwIllegalStateException(1, "getEJBHome", null);
		return null;
	}

	@Override
	public EJBLocalHome getEJBLocalHome() throws IllegalStateException {
		EJBUtil.throwIllegalStateException(1, "getEJBLocalHome", null);
		return null;
	}

	/**
	 * The rollback-only flag applies only to container-managed transactions, so bean-managed beans
	 * are rejected.
	 */
	@Override
	public boolean getRollbackOnly() {
		if (m_info.isBeanManagedTransaction()) {
			EJBUtil.throwIllegalStateException(4);
		}
		return super.getRollbackOnly();
	}

	@Override
	public synchronized UserTransaction getUserTransaction() throws IllegalStateException {
		if (!m_info.isBeanManagedTransaction()) {
			EJBUtil.throwIllegalStateException(2);
		}
		return AgTransactionManager.getUserTransaction();
	}

	@Override
	public boolean isCallerInRole(String str) {
		EJBUtil.throwIllegalStateException(1, "isCallerInRole", null);
		return false;
	}

	protected void log(String err) {
		AmbryThread.getCurrentSession().getAgiServer().errlog(err);
	}

	@Override
	public void setRollbackOnly() {
		if (m_info.isBeanManagedTransaction()) {
			EJBUtil.throwIllegalStateException(4);
		}
		super.setRollbackOnly();
	}
}
