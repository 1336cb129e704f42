/*
 * Supplies the context handed to message-driven beans. Calls that need a client or a home (caller
 * principal, role checks and home lookups) always raise an illegal-state error through EJBUtil.
 * Transaction access depends on how the bean info marks the bean. Rollback-only queries and flags
 * are allowed only for container-managed beans, and getUserTransaction only for bean-managed ones.
 */
package com.syrorio.srv.ejb2.message;

import com.syrorio.srv.ambry.AmbryThread;
import com.syrorio.srv.ejb2.base.AgoEJBContext;
import com.syrorio.srv.ejb2.base.EJB2Rsrc;
import com.syrorio.srv.ejb2.util.EJBUtil;
import com.syrorio.srv.trans.AgTransactionManager;

import java.security.Principal;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.MessageDrivenContext;
import javax.transaction.UserTransaction;

public class AgoMessageContext extends AgoEJBContext implements MessageDrivenContext {
	public AgoMessageContext(AgoMessageBeanInfo bi) {
		super(bi);
	}

	@Override
	protected void destroyBean() {
	}

	@Override
	public Principal getCallerPrincipal() throws IllegalStateException {
		EJBUtil.throwIllegalStateException(EJB2Rsrc.ERR_ILLEGAL_OP_IN_CONTEXT, "getCallerPrincipal", null);
		// The compiler requires a return value because it cannot see that the helper throws.
		return null;
	}

	@Override
	public EJBHome getEJBHome() throws IllegalStateException {
		EJBUtil.throwIllegalStateException(EJB2Rsrc.ERR_ILLEGAL_OP_IN_CONTEXT, "getEJBHome", null);
		return null;
	}

	@Override
	public EJBLocalHome getEJBLocalHome() throws IllegalStateException {
		EJBUtil.throwIllegalStateException(EJB2Rsrc.ERR_ILLEGAL_OP_IN_CONTEXT, "getEJBLocalHome", null);
		return null;
	}

	@Override
	public boolean getRollbackOnly() {
		// The rollback-only flag belongs to container-managed transactions, so bean-managed beans
		// are rejected before the call reaches the superclass.
		if (m_info.isBeanManagedTransaction()) {
			EJBUtil.throwIllegalStateException(EJB2Rsrc.ERR_BMT_NO_ROLLBACKONLY);
		}
		return super.getRollbackOnly();
	}

	@Override
	public synchronized UserTransaction getUserTransaction() throws IllegalStateException {
		// This check is the reverse of the rollback-only one. The UserTransaction comes from
		// AgTransactionManager's static accessor, and the method synchronizes on this context.
		if (!m_info.isBeanManagedTransaction()) {
			EJBUtil.throwIllegalStateException(EJB2Rsrc.ERR_USER_TRANS_NOT_ALLOWED);
		}
		return AgTransactionManager.getUserTransaction();
	}

	@Override
	public boolean isCallerInRole(String str) {
		EJBUtil.throwIllegalStateException(EJB2Rsrc.ERR_ILLEGAL_OP_IN_CONTEXT, "isCallerInRole", null);
		return false;
	}

	protected void log(String err) {
		// Writes to the error log of the server that owns the current thread's session.
		AmbryThread.getCurrentSession().getAgiServer().errlog(err);
	}

	@Override
	public void setRollbackOnly() {
		if (m_info.isBeanManagedTransaction()) {
			EJBUtil.throwIllegalStateException(EJB2Rsrc.ERR_BMT_NO_ROLLBACKONLY);
		}
		super.setRollbackOnly();
	}
}
