package com.syrorio.srv.ejb2.session;

import com.syrorio.rt.util.Assert;
import com.syrorio.rt.util.ByteBufferInputStream;
import com.syrorio.rt.util.ByteBufferOutputStream;
import com.syrorio.rt.util.MetaData;
import com.syrorio.shr.ejb2.util.AgoEJB2Debug;
import com.syrorio.srv.ambry.AmbryThread;
import com.syrorio.srv.api.AgiRecoverableSessBean;
import com.syrorio.srv.compctx.AgiInvocationContext;
import com.syrorio.srv.dbutil.SessBeanHelper;
import com.syrorio.srv.ejb2.base.AgoEJBContext;
import com.syrorio.srv.ejb2.base.AgoHome;
import com.syrorio.srv.ejb2.base.AgoRemoteLocalBeanInfo;
import com.syrorio.srv.ejb2.base.EJB2Rsrc;
import com.syrorio.srv.ejb2.util.EJBUtil;
import com.syrorio.srv.ejbutil.AgoEJBObjectOutputStream;
import com.syrorio.srv.sql.AgConnection;
import com.syrorio.srv.trans.AgTransactionManager;

import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.Connection;

import javax.ejb.EJBException;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.SessionContext;
import javax.ejb.SessionSynchronization;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

/**
 * EJBContext implementation for a stateful session bean.
 */

public class AgoStatefulSessionContext extends AgoSessionContext
    implements SessionContext, SessionSynchronization, Serializable, 
		   AgiRecoverableSessBean {
	
    /**
       Contains the key which the container uses to identify this object.
    */

    private AgoStatefulSessionKey m_key;

    /** 
       Contains the count of method calls that are in the process of doing
       something.
    */

    private int m_callCount;

    /**
       This is used to hold an exception which occurred during 
       afterBegin, afterCompletion or beforeCompletion, so we can throw it
       later on.
    */

    protected Exception m_sessSyncException;

    /**
       Maintains a reference to the SessionSynchronization object that we 
       registered for this transaction.
    */

    protected AgoSessionSynchronization m_sessSync;

    /**
       Stores the transaction in which the bean is invoked.
    */

    protected transient Transaction m_beanTrans;

    /**
       Maintains whether this object is currently registed with the
       transaction manager.
    */

    protected boolean m_registered;

    /**
       This specifies, at a particular point in time, the state of this
       context.  This must be one of: ACTIVE, PASSIVATING, PASSIVE, ACTIVATING
       or LOADED.
    */

    protected int m_state;

    /**
       This is set to true if this context was saved to the recovery
       store at some time, and false otherwise.
    */

    private boolean m_wasSaved;

    /**
       Records the last time that the context was used.  This is changed
       through setLastUsedTime().
    */

    private transient long m_lastUsedTime;

    /**
       This indicates whether or not we're in the process of doing
       something in transaction synchronization. 
    */

    private boolean m_inSync;

    // CONSTANTS USED FOR CONTEXT STATES

    private static final int ACTIVE = 1;

    /**
     * PASSIVATING and ACTIVATING are transitional states. Threads that find the context in either
     * state wait on this object's monitor.
     */
    private static final int PASSIVATING = 2;

    private static final int PASSIVE = 3;

    private static final int ACTIVATING = 4;

    private static final int LOADED = 5;

    /**
       Required for deserialization.
     */

    public AgoStatefulSessionContext() {
    }

    /**
       Creates a context for a newly created stateful session bean.

       @param key The key which the AgoStatefulSessionHome will use
       to identify the EJB.
       @param info The AgoRemoteLocalBeanInfo that describes the bean for which
       we're creating a context.
    */

    public AgoStatefulSessionContext(AgoStatefulSessionKey key, 
            AgoRemoteLocalBeanInfo info) {
	super(info);

	m_key = key;
	// A newly created bean is in memory, so it starts ACTIVE and counts as just used.
	m_state = ACTIVE;
	m_wasSaved = false;
	m_ejbCreated = true; 
	setLastUsedTime();
    }

    /**
       An internal utility which activates the bean if it was previously
       passivated by the container.  Waits while another thread is
       activating or passivating the bean.

       @see AgoSessionContext#checkIfValid()
    */

    private void activateIfNecessary() {
	int oldstate = PASSIVE;
	synchronized (this) {
	    while (m_state == ACTIVATING || m_state == PASSIVATING) {
		try {
		    wait();
		} catch (InterruptedException intx) {
		}
	    }

	    if (m_state == ACTIVE)
		return;

	    oldstate = m_state;
	    m_state = ACTIVATING;
	}

	// Activation runs outside the monitor. Other threads stay blocked in the loop above because
	// the state is ACTIVATING. If this throws, the state is reset to oldstate and ACTIVE is never
	// set, so the next call retries.
	activateSessionBean(oldstate);

	synchronized (this) { m_state = ACTIVE; notifyAll(); }
    }


    protected AgiInvocationContext activateInvocationContext() {

      	// The invocation context is created on first use and made active again on later uses.
      	if (m_invCtxt == null)
	    m_invCtxt = m_icMgr.createInvocationContext(
				    m_info.getResourceReferences(), 
				    m_info.getInstanceType());
    	else
	    m_icMgr.setActiveInvocationContext(m_invCtxt);

	return m_invCtxt;
    }


    private void activateSessionBean(int oldstate) {
	Thread th = Thread.currentThread();
	ClassLoader ocl = th.getContextClassLoader();
	MetaData oldBeanMeta = AmbryThread.getJavaCompEnvMeta();
	MetaData newBeanMeta = m_info.getEnvironmentMeta();

	try {
	    // OUR CURRENT CLASS LOADER MIGHT BE FOR A DIFFERENT SERVLET
	    // OR EJB OR SOMETHING, SO FIX THAT FIRST

	    ClassLoader cl = m_info.getClassLoader();
	    // The loader is switched only when it differs. The finally block restores ocl
	    // unconditionally.
	    if (!cl.equals(ocl))
		th.setContextClassLoader(cl);

	    // THE ENVIRONMENT AND INVOCATION CONTEXT THAT WE'LL USE

	    AmbryThread.setJavaCompEnvMeta(newBeanMeta);
	    activateInvocationContext();

	    m_bean.ejbActivate();
	} catch (Exception ex) {
	    // Restoring the previous state, PASSIVE or LOADED, lets a later call try activation again.
	    synchronized (this) { m_state = oldstate; notifyAll(); }
	    AgoEJB2Debug.traceException(ex);
	    throw m_container.handleCallbackExceptions(ex, this);
	} finally {
	    // Passing false keeps m_invCtxt so that the next activation or passivation reuses it.
	    deactivateInvocationContext(false);

	    th.setContextClassLoader(ocl);
	    AmbryThread.setJavaCompEnvMeta(oldBeanMeta);
	}
    }

    /**
       Called when a transaction begins.  Passes the call on to the bean
       within the bean's class loader and environment.  Any exception is
       remembered in m_sessSyncException.
    */

    public void afterBegin() {
	Thread th = Thread.currentThread();
	ClassLoader oldContextClassLoader = th.getContextClassLoader();
	ClassLoader newContextClassLoader = m_info.getClassLoader();
	MetaData oldBeanMeta = AmbryThread.getJavaCompEnvMeta();
	MetaData newBeanMeta = m_info.getEnvironmentMeta();

	try {
	    if (!newContextClassLoader.equals(oldContextClassLoader))
		th.setContextClassLoader(newContextClassLoader);

	    // THE ENVIRONMENT THAT WE'LL USE

	    AmbryThread.setJavaCompEnvMeta(newBeanMeta);

	    ((SessionSynchronization) m_bean).afterBegin();
	} catch (Exception x) {
	    // Exceptions here are kept rather than thrown, because the transaction manager makes this
	    // call and the bean's caller does not. They are rethrown later from m_sessSyncException.
	    m_sessSyncException = m_container.handleCallbackExceptions(x, this);	
	} finally {
	    if (!newContextClassLoader.equals(oldContextClassLoader))
		th.setContextClassLoader(oldContextClassLoader);

	    AmbryThread.setJavaCompEnvMeta(oldBeanMeta);
	}
    }

    /**
       Called when the transaction has been committed or rolled back.
       We set registered to false, remove the transaction from the
       container and pass the call on to the bean, if there is one.
    */

    public void afterCompletion(boolean committed) {
	// Registration ends whether or not the callbacks below succeed.
	m_registered = false;
	MetaData oldBeanMeta = AmbryThread.getJavaCompEnvMeta();
	MetaData newBeanMeta = m_info.getEnvironmentMeta();

	try {
	    // THE ENVIRONMENT THAT WE'LL USE

	    AmbryThread.setJavaCompEnvMeta(newBeanMeta);

	    m_container.removeTransaction(
		    AgTransactionManager.getTransactionManager().getTransaction());

	    // The bean may already be gone, since destroyBean nulls it.
	    if (m_bean != null)
		((SessionSynchronization) m_bean).afterCompletion(committed);
	} catch (Exception x) {
	    m_sessSyncException = m_container.handleCallbackExceptions(x, this);
	} finally {
	    AmbryThread.setJavaCompEnvMeta(oldBeanMeta);
	}

	// NO MORE IN SYNC FOR SURE

	synchronized (this) {
	    // This is cleared under the monitor because tryToPassivate reads m_inSync there.
	    m_inSync = false;
	}
    }

    /**
       Called at the last stage before a transaction, in which the
       bean is used, is committed.  The bean's class loader and
       environment are set up for the call.
    */

    public void beforeCompletion() {
        // This is set before anything else so that tryToPassivate skips the bean until
        // afterCompletion clears it.
        synchronized (this) { m_inSync = true; }

	TransactionManager tm = AgTransactionManager.getTransactionManager( );

	Thread th = Thread.currentThread( );
	ClassLoader oldContextClassLoader = th.getContextClassLoader( );
	ClassLoader newContextClassLoader = m_info.getClassLoader( );
	MetaData oldBeanMeta = AmbryThread.getJavaCompEnvMeta( );
	MetaData newBeanMeta = m_info.getEnvironmentMeta( );

	try {
	    if ( !newContextClassLoader.equals( oldContextClassLoader ) ) {
		th.setContextClassLoader( newContextClassLoader );
	    }

	    AmbryThread.setJavaCompEnvMeta( newBeanMeta );

	    // ONLY INVOKE THIS IF THE TRANSACTION IS NOT MARKED FOR ROLLBACK

	    Transaction currTrans = tm.getTransaction( );
	    // When the transaction is marked for rollback the bean's beforeCompletion is not called.
	    // The finally block still restores the class loader and environment.
	    if ( currTrans != null && currTrans.getStatus( ) == Status.STATUS_MARKED_ROLLBACK ) {
		return;
	    }

	    ( ( SessionSynchronization ) m_bean ).beforeCompletion( );
	} catch (Exception x) {
	    m_sessSyncException = m_container.handleCallbackExceptions(x, this);
	} finally {
	    if ( !newContextClassLoader.equals( oldContextClassLoader ) ) {
		th.setContextClassLoader( oldContextClassLoader );
	    }

	    AmbryThread.setJavaCompEnvMeta( oldBeanMeta );
	}
    }

    /**
       Called when a call comes into the container, to make sure that no
       other call is currently in progress on this bean.  If one is, an
       EJBException is thrown; otherwise the call count is incremented.

       @see AgoStatefulSessionContext#checkCallerEnd()
    */

    protected synchronized void checkCallerBegin() {
	// Any count above zero means another call holds the bean. Each successful begin must be
	// matched by exactly one checkCallerEnd.
	if (m_callCount > 0)
	    // CONCURRENT CALL, FAIL
    	    EJBUtil.throwEJBException(EJB2Rsrc.ERR_BROKEN_NON_REENTRANT);

	m_callCount++;
    }

    /**
       Decrement the call count, which should go to zero
       if we're calling this method.

       @see AgoStatefulSessionContext#checkCallerBegin()
     */

    protected synchronized void checkCallerEnd() {
	Assert.isTrue(m_callCount > 0, 
		"Call count is " + m_callCount);
	m_callCount--;
    }

    /**
       Invokes checkIfValid() on the superclass, and then activates the
       bean if it was passivated.
     */

    public void checkIfValid() {
        super.checkIfValid();
	activateIfNecessary();
    }

    /**
       Removes the active invocation context from the calling thread.
       @param destroy Indicates whether the invocation context is to be
       destroyed (or saved for reuse).  If this is true, then the
       m_invCtxt member is also nulled.
    */

    protected void deactivateInvocationContext(boolean destroy) {
	AgiInvocationContext invCtxt = m_icMgr.getActiveInvocationContext();
		
	// The context is deactivated only if the thread's active context belongs to this bean, so
	// another bean's context is left alone.
	if (invCtxt != null && invCtxt.equals(m_invCtxt)) {
            m_icMgr.deActivateInvocationContext(destroy);
            if (destroy)
	        m_invCtxt = null;
	}
    }

    /**
       Cleans up this bean.  This removes the context from its home.
    */

    protected void destroyBean() {
	// The bean may have a remote home, a local home or both. The remote home is tried first. If
	// there is neither, the context is left in no home's table.
	AgoStatefulSessionHome home = (AgoStatefulSessionHome)
				getEJBHome();

	if (home == null)
	    home = (AgoStatefulSessionHome) getEJBLocalHome();

	if (home != null)
	    home.removeContext(m_key);
	m_bean = null;
    }

    /**
       Finishes restoring this context after it was read back from the
       recovery log.

       @param home Home that this context came from
       @param doDelete Boolean variable indicating whether the object
	               being finished should be deleted.
    */
    protected void finishRestore(AgoHome home, boolean doDelete) {
	super.finishRestore(home);

        // SET A CERTAIN FEW THINGS MANUALLY

	m_beanTrans = null;

	m_state = LOADED;

	// If the stored record is to be deleted, the next passivation inserts a new row instead of
	// updating.
	m_wasSaved = !doDelete;

	setLastUsedTime();
    }

    /**
       Returns the bean's EJBLocalObject.

       @exception IllegalStateException Thrown if the bean has no
       EJBLocalObject.
    */

    public EJBLocalObject getEJBLocalObject()
			    throws IllegalStateException {
        if (super.m_ejbLocalObject == null)
	    EJBUtil.throwIllegalStateException(
		EJB2Rsrc.ERR_ILLEGAL_OP_IN_CONTEXT, "getEJBLocalObject", null);
	return super.m_ejbLocalObject;
    }

    /**
       If we know that the bean has an EJBObject, then we'll retrieve
       it from the remote home and return it.  If not, an
       IllegalStateException is thrown.
    */

    public EJBObject getEJBObject() throws IllegalStateException {
        if (!super.m_hasEjbObject)
	    EJBUtil.throwIllegalStateException(
		EJB2Rsrc.ERR_ILLEGAL_OP_IN_CONTEXT, "getEJBObject", null);

	AgoRemoteStatefulSessionHome home = 
	    (AgoRemoteStatefulSessionHome) getEJBHome();
	// The exported object is looked up by the same key bytes that getEJBObjectID returns.
	return home.getExportedEJBObject(m_key.toByteArray());
    }

    /**
       Returns the raw byte array of the key.
    */

    public byte[] getEJBObjectID() {
        return m_key.toByteArray();
    }

    /**
       Returns whatever SessionSynchronization object we are using for
       this transaction.
    */

    protected AgoSessionSynchronization getSessionSync() {
        return m_sessSync;
    }

    /**
       Returns true if the bean was used within the threshold number
       of milliseconds before now.

       @return Boolean indicating whether or not this bean was recently
       used.
    */

    protected synchronized boolean isRecentlyUsed(long now, long threshold) {
        // For example, with now=10000, last used=7000 and threshold=5000, the difference is 3000
        // and the result is true. A difference exactly equal to the threshold also counts as
        // recent.
        return (now - m_lastUsedTime) <= threshold;
    }

    /**
       Simply return the value of the m_registered member variable.
       This tells whether this object registered itself with a
       transaction.
    */

    protected boolean isRegistered() {
        return m_registered;
    }

    protected void setInvocationContext(AgiInvocationContext invCtxt) {
	m_invCtxt = invCtxt;
    }

    /**
       Changes the lastUsedTime to the current time.
    */

    synchronized void setLastUsedTime() {
        m_lastUsedTime = System.currentTimeMillis();
    }

    /**
       Sets the value of m_registered, for telling this object that it
       either did or did not register with the transaction manager.
    */

    protected void setRegistered(boolean registered) {
        m_registered = registered;
    }

    /**
       Creates an AgoSessionSynchronization object and remembers it.
    */

    protected void setSessionSync() {
	m_sessSync = new AgoSessionSynchronization(this);
    }

    /**
       Tries to passivate this bean and store it in the recovery log.
       The bean is skipped if a call is in progress, it is in transaction
       synchronization, it has an uncommitted transaction, it is being
       activated or it was loaded from the recovery log.  Otherwise
       ejbPassivate() is called and the context is serialized and
       inserted or updated in the store.  If that fails, the bean is
       activated again.

       @param dbConn A database connection which is used
       for the recovery log storage.
       @param key A key which we can use to identify ourselves in the
       recovery log.

       @return true if the bean is passivated, false if it was skipped.
    */

    public boolean tryToPassivate(Connection dbConn, byte[] key)
				    throws EJBException {

	AgConnection conn = (AgConnection) dbConn;

	synchronized (this) {
	    // IF EITHER IS TRUE, WE SKIP THIS BEAN

	    if (m_callCount == 0 && !m_inSync) {
		try {
		    // OK THEN YOU'RE GREAT, KEEP GOING

		    if (m_beanTrans == null || 
			m_beanTrans.getStatus() == Status.STATUS_COMMITTED)
			;
		    else
			// NOT OK, YOU CAN'T PASSIVATE
			return false;
		} catch (SystemException ex) {
			throw m_container.handleCallbackExceptions(ex, this);
		}
		
		// CHECK FOR OTHERS IN THE PROCESS OF PASS / ACT

		while (m_state == PASSIVATING || m_state == ACTIVATING) {
		    // A bean being activated is about to be used, so this gives up rather than waiting to
		    // passivate it.
		    if (m_state == ACTIVATING)
			return false;

		    try {
			wait();
		    } catch (InterruptedException iex) {
		    }
		}

		// A context restored from the recovery log stays LOADED until activateIfNecessary runs, so
		// it is never written back before the bean has been activated.
		if (m_state == LOADED)
		    return false;

		// It was already written by another pass, so it counts as passivated without storing it
		// again.
		if (m_state == PASSIVE)
		    return true;
		// PASSIVATING is set under the monitor, but the slow work below runs outside it.
		// activateIfNecessary and other passivators wait on this state.
		m_state = PASSIVATING;
	    }
	    else
		return false;
	}

	Thread th = Thread.currentThread( );
	ClassLoader ocl = th.getContextClassLoader( );
	MetaData oldBeanMeta = AmbryThread.getJavaCompEnvMeta( );
	MetaData newBeanMeta = m_info.getEnvironmentMeta( );

	boolean needActivate = false;
	try {
	    ClassLoader cl = m_info.getClassLoader( );
	    if ( !cl.equals( ocl ) ) {
		th.setContextClassLoader( cl );
	    }
	    AmbryThread.setJavaCompEnvMeta( newBeanMeta );

	    activateInvocationContext();

	    m_bean.ejbPassivate();
	    // This is set only after ejbPassivate returns, so a failure inside ejbPassivate itself
	    // does not lead to an ejbActivate call.
	    needActivate = true;

	    ByteBufferOutputStream bout = new ByteBufferOutputStream();
	    ObjectOutputStream oos =
		new AgoEJBObjectOutputStream(bout);

	    oos.writeObject(this);
	    oos.flush();

	    ByteBufferInputStream bin = 
		new ByteBufferInputStream(bout.getBuffer());

	    // The first successful store inserts a row and later ones update it. This depends on
	    // m_wasSaved being set at line 652 and by finishRestore.
	    if (m_wasSaved)
		SessBeanHelper.updateObject(conn, m_key.toString(), bin);
	    else
		SessBeanHelper.insertObject(conn, m_key.toString(), bin);

	    bout.close();

	} catch (Exception ex) {
		AgoEJB2Debug.traceException(ex);

		if (needActivate) {
		  try {
		      m_bean.ejbActivate();
		  } catch (Exception ex2) {
		      AgoEJB2Debug.traceException(ex2);
		  }
		}

		// On failure the bean returns to ACTIVE and every waiter is woken, so the context stays
		// usable in memory.
		synchronized (this) { 
			m_state = ACTIVE; 
			notifyAll();
		}
		throw m_container.handleCallbackExceptions(ex, this);
	} finally { 
		deactivateInvocationContext(false);

		th.setContextClassLoader(ocl);
		AmbryThread.setJavaCompEnvMeta(oldBeanMeta);
	}

	synchronized (this) { 
		m_state = PASSIVE;
		m_wasSaved = true;
		notifyAll();
	}

	return true;
    }

    /**
       Returns the value of the m_wasSaved boolean, which tells you
       if the context was ever saved to the recovery store.  
    */

    public boolean wasSaved() {
	return m_wasSaved;
    }
}
