package com.syrorio.srv.ambry;

import com.syrorio.rt.util.AgiStatistics;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.Assert;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rts.rtsutil.AgoStatistics;
import com.syrorio.srv.api.AgiLoginContextStack;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.api.AgoThreadStats;
import com.syrorio.srv.trans.AgTransactionManager;

import java.security.Principal;
import java.util.Hashtable;
import java.util.Locale;

import javax.security.auth.login.LoginContext;
import javax.transaction.InvalidTransactionException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

/**
 * An extension of java.lang.Thread
 */
public class AmbryThread
    extends Thread
{
    /**
     * Sessions for threads that are not AmbryThreads, keyed by Thread. An entry is removed only by
     * resetCurrentSession or by setting the default session.
     */
    private static Hashtable            g_threadSessions = new Hashtable();
    private volatile String		    m_status;
    private volatile AgiSession		    m_session;
    private volatile AgiStatistics	    m_stats;
    private static ThreadLocal tl_JavaCompEnv = new ThreadLocal();
    /**
     * Must be set through setLoginContextStack before any session push or pop, or the assertion
     * fails.
     */
    private static AgiLoginContextStack g_loginContextStack = null;

    /**
     * Constructs a thread to run the specified Runnable object and having
     * the specified name.
     */
    public AmbryThread(Runnable target, String name) {
        super(target, name);
	init();
    }
    
    /**
     * Constructs a thread whose runnable method does nothing and having
     * the specified name.
     */
    public AmbryThread(String name) {
        super(name);
	init();
    }
    
    /**
     * Constructs a thread to run the specified Runnable object and having
     * the specified name in the specified thread group.
     */
    public AmbryThread(
	ThreadGroup group, Runnable target, String name) {

        super(group, target, name);
	init();
    }
    
    /**
     * Constructs a thread whose runnable method does nothing and having
     * the specified name in the specified group.
     */
    public AmbryThread(ThreadGroup group, String name) {
        super(group, name);
	init();
    }

    public AgiStatistics getAgiStatistics() {
	return m_stats;
    }
    
    /**
     * Gets the elapsed busy time in milliseconds.
     */
    public long getBusyElapsedMillis() {
        return m_stats.getValue(AgoThreadStats.BUSY_CUM_TIME);
    }

    /**
     * Reads the session of the calling thread, not necessarily this thread's own session.
     */
    public Locale getCurrentLocale() {
	AgiSession session = getCurrentSession();
	return session.getLocale();
    }

    /**
     * @return the principal of the current session.
     */
    public static Principal getCurrentPrincipal() {
        AgiSession session = getCurrentSession();
        return session.getPrincipal();
    }
    
    /**
     * Lookup order: the AmbryThread's own session, then the map entry for a plain thread, then the
     * default session.
     */
    public static AgiSession getCurrentSession() {
	Thread cur = Thread.currentThread();
	if (cur instanceof AmbryThread) {
	    return ((AmbryThread)cur).getSession();
	}
	AgiSession sess = (AgiSession)g_threadSessions.get(cur);
	if (sess == null) {
	    sess = AgWebbaseMgr.getSession();
	}
	return sess;
    }

    /**
     * Get a MetaData object which maps comp/env names into data sources.
     *
     * @returns a MetaData object
     */
    public static MetaData getJavaCompEnvMeta() {
	return (MetaData)tl_JavaCompEnv.get();
    }
    
    public AgiSession getSession() {
	return m_session;
    }
    
    /**
     * Gets the time the thread started.
     */
    public long getStartTimeMillis() {
        return m_stats.getValue(AgoThreadStats.CREATE_TIME);
    }
    
    public String getStatus() {
	return m_status;
    }

    /**
     * Private initialiser method, called by all constructors.
     */
    private void init() {
	m_status = null;
	// Every new thread starts with the default session.
	m_session = AgWebbaseMgr.getSession();
	m_stats = new AgoStatistics(
	    "Ambry Thread",
	    "Statistics for an ambry thread",
	    AgoThreadStats.getDescriptor());
	m_stats.set(AgoThreadStats.CREATE_TIME, System.currentTimeMillis());
    }

    /**
     * Mark this thread as busy.
     * Update statistics and add a record to the ambry thread log.
     *
     * @param status    the status message to be recorded in the log
     */
    public void markBusy(String status) {
        long now = System.currentTimeMillis();
        m_status = status;
	// Mark busy for the first time
        if (m_stats.getValue(AgoThreadStats.BUSY_START_TIME) == 0) {
            m_stats.set(AgoThreadStats.BUSY_START_TIME, now);
        }
        AmbryThreadLog.addEntry(this, status, now);
    }
    
    /**
     * Mark this thread as idle.
     * Update statistics and add a record to the ambry thread log.
     *
     * @param status    the status message to be recorded in the log
     */
    public void markIdle(String status) {
        long now = System.currentTimeMillis();
        m_status = status;
        // update threads stats
        long busyStartTime = m_stats.getValue(AgoThreadStats.BUSY_START_TIME);
        // An idle mark with no prior busy mark adds nothing. Busy at 1000 and idle at 1500 adds
        // 500 to BUSY_CUM_TIME.
        if (busyStartTime != 0) {
            m_stats.inc(AgoThreadStats.BUSY_CUM_TIME, now - busyStartTime);
        }
	// Reset start time to zero
        m_stats.reset(AgoThreadStats.BUSY_START_TIME);
        // log entry
        AmbryThreadLog.addEntry(this, status, now);
    }

    /**
     * Pops only when the session has a login context, mirroring the push, so pushes and pops stay
     * paired.
     */
    private static void popSessionLoginContext(AgiSession session) {
	Assert.isNonNull(g_loginContextStack,
	    "Attempt to pop login context before stack inited!");
	LoginContext ctxt = session.getLoginContext();
	if (ctxt != null) {
	    g_loginContextStack.popCurrentLoginContext();
	}
    }
    
    private static void pushSessionLoginContext(AgiSession session) {
	Assert.isNonNull(g_loginContextStack,
	    "Attempt to push login context before stack inited!");
	LoginContext ctxt = session.getLoginContext();
	if (ctxt != null) {
	    g_loginContextStack.pushCurrentLoginContext(ctxt);
	}
    }
    
    /**
     * For an AmbryThread this only restores the default session. For a plain thread it drops the
     * map entry and pops the context pushed when that session was set.
     */
    public static void resetCurrentSession() {
	Thread cur = Thread.currentThread();
	if (cur instanceof AmbryThread) {
	    ((AmbryThread)cur).m_session = AgWebbaseMgr.getSession();
	} else {
	    AgiSession sess = (AgiSession)g_threadSessions.remove(cur);
	    if (sess != null) {
		popSessionLoginContext(sess);
	    }
	}
    }

    /**
     * Pops the login context of the session being replaced, not of the new one.
     */
    public void resetSession() {
	AgiSession oldSession = m_session;
	m_session = AgWebbaseMgr.getSession();
	popSessionLoginContext(oldSession);
    }

    public static void setCurrentSession(AgiSession sess) {
	setCurrentSession(sess, null);
    }

    public static void setCurrentSession(AgiSession sess, MetaData meta) {
	Thread cur = Thread.currentThread();
	if (cur instanceof AmbryThread) {
	    ((AmbryThread)cur).setSession(sess, true);
	} else {
	    // The meta argument is stored only in this branch, when a plain thread returns to the
	    // default session. An AmbryThread ignores it.
	    if (sess != AgWebbaseMgr.getSession()) {
		g_threadSessions.put(cur, sess);
		pushSessionLoginContext(sess);
	    } else {
		AgiSession oldSess = (AgiSession)g_threadSessions.remove(cur);
		setJavaCompEnvMeta(meta);
		if (oldSess != null) {
		    popSessionLoginContext(oldSess);
		}
	    }
	}
    }

    /**
    * Sets the transaction associated with the current thread.
    *
    * @param trans  The transaction associated with this current thread.
    * @exception    AgoUnrecoverableSystemException
    */
    public static void setCurrentTransaction(Transaction trans)
	throws AgoUnrecoverableSystemException {
	// Nothing changes when trans is already current. A null trans only suspends the current
	// transaction, leaving the thread with none. Checked transaction errors are rewrapped as
	// unrecoverable.
	try {
	    // get the transaction currently associated with this thread
	    Transaction currentTrans = null;
	    currentTrans = AgTransactionManager.getTransactionManager().getTransaction();
	    // suspend transaction if there is another transaction in use
	    if (currentTrans != trans) {
	        if( currentTrans != null ) {
	            AgTransactionManager.getTransactionManager().suspend();
	        }
	        if( trans != null ) {
	            // associate given transaction with this thread
	            AgTransactionManager.getTransactionManager().resume(trans);
	        }
	    }
	} catch (InvalidTransactionException e) {
	    throw new AgoUnrecoverableSystemException(e, e.getMessage());
	} catch (SystemException e) {
	    throw new AgoUnrecoverableSystemException(e, e.getMessage());
	}
    } 

    /**
     * Set a meta which maps JavaCompEnvs to java alias/db name pairs.
     *
     * @param meta is a metadata object mapping javacompenv to javalias/dask pairs
     */
    public static void setJavaCompEnvMeta(MetaData meta) {
	tl_JavaCompEnv.set(meta);
    }

    public static void setLoginContextStack(AgiLoginContextStack ctxt) {
	g_loginContextStack = ctxt;
    }

    /**
     * Set the runAs identity of the current session.
     *
     * @param    runAsIdentity identity for which CURRENT runs.
     * @return   Previous identity for which CURRENT runs.
     */
    public static Principal setRunAsIdentity(Principal runAsIdentity) {
        AgiSession session = getCurrentSession();
        Principal oldIdentity = session.getRunAsIdentity();
        session.setRunAsIdentity(runAsIdentity);
        return oldIdentity;
    }

    public void setSession(AgiSession session, boolean setSessionId) {
	Assert.isNonNull(session,
	    "Null session passed to AmbryThread.setSession");
	m_session = session;
	// A pushed context is expected to be popped later through resetSession.
	if (setSessionId) {
	    pushSessionLoginContext(m_session);
	}
    }
}
