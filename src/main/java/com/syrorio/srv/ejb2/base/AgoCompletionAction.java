/*
 * Per-invocation record that the container fills in while entering a bean call and reads back to
 * undo it afterward. It holds the pending transaction step and transaction, the class loader to
 * restore, the bean and context, the login and runAs flags, and any system exception. initialize()
 * resets only the transaction action and four of the flags. pushContainerTransactionContext saves
 * and clears the transaction context's container-started flag, and popContainerTransactionContext
 * writes it back. setBeanEnvironmentMeta must come before restoreBeanEnvironmentMeta, since the
 * restore installs whatever the set saved.
 */
package com.syrorio.srv.ejb2.base;

import com.syrorio.rt.util.MetaData;
import com.syrorio.srv.ambry.AmbryThread;
import com.syrorio.srv.compctx.AgiInvocationContext;
import com.syrorio.srv.ejb2.api.AgiTransactionContext;

import javax.ejb.EnterpriseBean;
import javax.transaction.Transaction;

/**
 * Holds the state needed to complete a bean invocation.
 */
public class AgoCompletionAction {

	/**
	 * Transaction actions for the invocation.
	 */
	public static final int TX_NO_ACTION 					= 0;

	/**
	 * Codes 1 to 6 are stored through setTxAction; popContainerTransactionContext writes the flag
	 * back only while the code is still TX_NO_ACTION (0).
	 */
	public static final int TX_RESUME 						= 1;
	public static final int TX_SUSPEND_RESUME 				= 2;
	public static final int TX_COMMIT_RESUME	 			= 3;

	public static final int TX_COMMIT						= 4;
	
	// the following are used to handle Bean managed transactions 
	public static final int TX_SUSPEND_RESUME_BEAN_MANAGED	= 5;
	public static final int TX_BEAN_MANAGED					= 6;

	/**
	 * The new container transaction action for the invocation.
	 */
	private int m_txAction;

	/**
	 * The current transaction working on this invocation.
	 */
	private javax.transaction.Transaction m_transaction;

	/**
	 * Subsequent operations may need to change this.
	 */
	private ClassLoader m_restoreClassLoader;

	/**
	 * The calling context.
	 */
	private AgoEJBContext m_ctxt;

	/**
	 * The actual bean instance.
	 */
	private EnterpriseBean m_bean;

	/**
	 * True only after setContinue(); initialize() sets it back to false.
	 */
	private boolean m_continue;

	/**
	 * The login context was pushed
	 */
	private boolean m_loginContextPushed;
	
	/**
	 * The runAs identity was set 
	 */
	private boolean m_runAs;

	/**
	 * Was transaction started by container.
	 */
	private boolean m_isContainerStartedTx;
	
	/**
	 * The thread's previous comp-env metadata, saved by setBeanEnvironmentMeta; until that runs it
	 * is null, and restoreBeanEnvironmentMeta would pass null.
	 */
	private MetaData m_OldBeanEnv;

	/**
	 * Indicates if the InvocationContext should be removed
	 */
	private boolean m_destroy = true;

	private AgiInvocationContext m_invCtxt;
	
	/**
	 * hasSystemException() reports true exactly when this is non-null.
	 */
	private Throwable m_sysException;
	
	/**
	 * Once set by setIsNonTxMethod it stays true; no method here, initialize() included, clears
	 * it.
	 */
	private boolean m_nonTx = false;

	public EnterpriseBean getBean() {
		return m_bean;
	}

	public AgoEJBContext getContext() {
		return m_ctxt;
	}

	public boolean getContinue() {
		return m_continue;
	}
	
	
	public boolean getDestroyInvCtxt(){
		return m_destroy;
	}
	
	public AgiInvocationContext getInvocationContext(){
		return m_invCtxt; 
	}
	
	public boolean getLoginContextPushed() {
		return m_loginContextPushed;
	}

	public ClassLoader getRestoreClassLoader() {
		return m_restoreClassLoader;
	}
	
	public boolean getRunAs() {
		return m_runAs;
	}
	
	public Throwable getSystemException(){
		return m_sysException;
	}

	public javax.transaction.Transaction getTransaction() {
		return m_transaction;
	}

	public int getTxAction() {
		return m_txAction;
	}
	
	public boolean hasSystemException(){ 
		return (m_sysException != null);
	}
	
	/**
	 * Bean, context, transaction, system exception, saved environment, invocation context, destroy
	 * flag and non-tx flag keep their previous values.
	 */
	public void initialize(ClassLoader restoreClassLoader) {
		m_txAction = TX_NO_ACTION;
		m_restoreClassLoader = restoreClassLoader;
		m_continue = false;
		m_isContainerStartedTx = false;
		m_loginContextPushed = false;
		m_runAs = false;
	}
	
	public boolean isNonTxMethod(){
		return m_nonTx;
	}
	
	
	/**
	 * Restores the container-started flag saved by pushContainerTransactionContext; if any
	 * transaction action is pending, it only prints a warning and a stack trace and changes
	 * nothing.
	 */
	public void popContainerTransactionContext(
		javax.transaction.Transaction 	currTrans, 
		AgoEJB2Container 					container)
	{
		if (m_txAction != AgoCompletionAction.TX_NO_ACTION) {
			System.out.println("*** warning: popContainerTransactionContext called in wrong state "+m_txAction);
			Thread.dumpStack();
			return;
		}
		// The container may hold no context for this transaction, and in that case nothing is
		// written back.
		AgiTransactionContext tctx = container.getTransactionContext(currTrans);
		if(null != tctx)
			tctx.setContainerStartedTransaction(m_isContainerStartedTx);
	}
	
	/**
	 * If the container has no context for the transaction yet, one is created and then fetched
	 * again, so tctx is looked up a second time after creation.
	 */
	public void pushContainerTransactionContext(
		javax.transaction.Transaction 	currTrans, 
		AgoEJB2Container 					container)
	{
		AgiTransactionContext tctx = container.getTransactionContext(currTrans);
		if (tctx == null){
			container.createTransactionContext(currTrans);
			tctx = container.getTransactionContext(currTrans);
		}
		// The flag is saved before it is cleared; popContainerTransactionContext later writes this
		// saved value back to the context.
		m_isContainerStartedTx = (tctx).isContainerStartedTransaction();
		(tctx).setContainerStartedTransaction(false);
	}
	
	public void restoreBeanEnvironmentMeta() {
		AmbryThread.setJavaCompEnvMeta(m_OldBeanEnv);
	}

	public void setBean(EnterpriseBean bean) {
		m_bean = bean;
	}
	
	/**
	 * Saves the thread's current comp-env metadata before replacing it, so a later
	 * restoreBeanEnvironmentMeta reinstates the value that was there before this call.
	 */
	public void setBeanEnvironmentMeta(MetaData map) {
		m_OldBeanEnv = AmbryThread.getJavaCompEnvMeta();
		AmbryThread.setJavaCompEnvMeta(map);
	}

	public void setContext(AgoEJBContext ctxt) {
		m_ctxt = ctxt;
	}

	public void setContinue() {
		m_continue = true;
	}

	public void setDestroyInvCtxt(boolean destroy){
		m_destroy = destroy;
	}
	
	public void setInvocationContext(AgiInvocationContext invCtxt){
		m_invCtxt = invCtxt;
	}
	public void setIsNonTxMethod(){
		m_nonTx = true;
	}
	
	public void setLoginContextPushed(boolean loginContextPushed) {
		m_loginContextPushed = loginContextPushed;
	}
	
	public void setRunAs(boolean runAs) {
		m_runAs = runAs;
	}

	public void setSystemException(Throwable t){
		m_sysException = t;
	}
	
	public void setTransaction(javax.transaction.Transaction txn) {
		m_transaction = txn;
	}

	/**
	 * Shorthand that also sets the stored transaction to null.
	 */
	public void setTxAction(int txAction) {
		setTxAction(txAction, null);
	}

	/**
	 * Replaces both values together, overwriting any transaction stored earlier through
	 * setTransaction.
	 */
	public void setTxAction(int txAction, javax.transaction.Transaction txn) {
		m_txAction = txAction;
		m_transaction = txn;
	}
	
	
}
