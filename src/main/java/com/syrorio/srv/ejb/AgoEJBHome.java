/*
 * Abstract base for EJB home objects served over a CORBA ORB. It loads the bean's classes,
 * registers the home and wires up statistics, then brackets each remote call with checkEJBBegin
 * and checkEJBEnd. checkEJBBegin resolves the caller's identity and binds an EJB session to the
 * thread, checks method access, lets the subclass set up the transaction, and swaps in the bean's
 * environment metadata and class loader. checkEJBEnd undoes these steps using the
 * AgoEJBCompletionAction that checkEJBBegin returned, together with per-thread state held in
 * AmbryThread. The exception handlers turn any throwable into a RemoteException or a CORBA system
 * exception, marking or rolling back the transaction depending on whether the container owns its
 * context.
 */
package com.syrorio.srv.ejb;

import com.syrorio.jbroker.api.security.CSIv2.SecurityCurrent;
import com.syrorio.jbroker.orb.ClassLoaderProvider;
import com.syrorio.orb.util.AgoOrbSingleton;
import com.syrorio.rt.util.AgiStatistics;
import com.syrorio.rt.util.AgoPrincipalName;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.Misc;
import com.syrorio.rts.rtsutil.AgoStatistics;
import com.syrorio.shr.util.AgX509;
import com.syrorio.srv.ambry.AccessRightsViolation;
import com.syrorio.srv.ambry.AmbryThread;
import com.syrorio.srv.api.AgiEJBContainer;
import com.syrorio.srv.api.AgiHttpd;
import com.syrorio.srv.api.AgiLoginContextStack;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.api.AgiTransactionContext;
import com.syrorio.srv.api.AgoEjbHomeStats;
import com.syrorio.srv.api.AgoEjbJarStats;
import com.syrorio.srv.resources.AgUserManager;
import com.syrorio.srv.security.AgLoginContext;
import com.syrorio.srv.security.AgoCsiv2SecurityContext;
import com.syrorio.srv.security.UserHelper;
import com.syrorio.srv.trans.AgTransactionManager;
import com.sun.ejb.portable.EJBMetaDataImpl;
import com.sun.ejb.portable.HomeHandleImpl;

import java.io.ByteArrayInputStream;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.security.Principal;
import java.util.HashMap;

import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;
import javax.ejb.NoSuchEntityException;
import javax.ejb.RemoveException;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpSession;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.TransactionRequiredException;
import javax.transaction.TransactionRolledbackException;

import org.omg.PortableServer.Current;
import org.omg.PortableServer.POA;

/**
 * Subclasses supply transaction setup, home cleanup, home-specific setup and removal by primary
 * key; everything else about call bracketing and exception mapping is shared here.
 */
public abstract class AgoEJBHome implements EJBHome, ClassLoaderProvider
{
    // The EJB container
    protected AgiEJBContainer m_container;

    protected Class m_beanClass;                // the bean class
    protected Class m_objectClass;              // the object implementation class
    /**
     * Stays null when the deployment info gives no primary key class name, or gives an empty one.
     */
    protected Class m_primaryKeyClass;          // the primary key class
    protected Class m_remoteInterfaceClass;     // the remote interface class
    protected Class m_homeInterfaceClass;       // the home interface class

    /**
     * getClassLoader returns this loader, and checkEJBBegin installs it as the thread's context
     * class loader for the duration of a call.
     */
    protected ClassLoader m_beanClassLoader;    // classloader used to load the bean specific classes

    /**
     * Loaded by appending the suffix "POATie" to the class name from the deployment info, for
     * example "FooHome" becomes "FooHomePOATie".
     */
    protected Class m_homePOATieClass;          // the home interface POA tie class
    protected Class m_objectPOATieClass;        // the object interface POA tie class

    protected AgoEJBBeanInfo m_info;            // the deployment descriptor information.

    /**
     * remove(Handle) updates all three statistics objects together, so each must be set by
     * initialize before a handle is removed.
     */
    protected AgoStatistics m_stats;            // Statistics object for ejb home statistics
    protected AgoStatistics m_jarStats;         // Statistics object for owner jar statistics
    protected AgoStatistics m_containerStats;   // Statistics object for owner components container statistics


    /**
     * Created only when a primary key class is loaded; otherwise it stays null.
     */
    protected HashMap m_dataSets;               // Loaded Datasets

    // cached handle
    protected HomeHandleImpl m_handle;

    // cached metadata
    protected EJBMetaData m_metaData;

    /**
     * Neither getter assigns this field; the cached metadata and handle capture whatever it holds
     * at their first call.
     */
    protected EJBHome m_ejbHome;

    protected Current m_current;

    protected POA m_beanPOA;

    protected POA m_homePOA;

    protected String m_beanPOAName;

    /**
     * Shared resource manager that supplies the localized text of every RemoteException built in
     * this class.
     */
    protected static AgoRsrcMgr m_IC = EJBRsrc.getIC();

    /**
     * Does no setup; all state is filled in by initialize.
     */
    protected AgoEJBHome() throws RemoteException {}

    /**
     * Delegates to getClassLoader, so it yields null until initialize has stored a loader.
     */
    public ClassLoader _getContextClassLoader()
    {
        return getClassLoader();
    }

    /**
     * The order matters: the thread's current session and environment metadata are read before
     * checkSecurityBegin, because that call replaces the current session. Both are saved in the
     * action so checkEJBEnd can restore them. The action also records the principal and the old
     * context class loader. If the security or transaction checks throw, no action is returned, so
     * the caller has nothing to unwind with checkEJBEnd.
     */
    protected AgoEJBCompletionAction checkEJBBegin(int methodIndex, int txType) throws RemoteException
    {
        AgiSession curSess = AmbryThread.getCurrentSession();
        MetaData threadEnv = AmbryThread.getJavaCompEnvMeta();

        // Throws RemoteException when the caller lacks access to the method at methodIndex; it
        // also binds the caller's EJB session to the thread as a side effect.
        Principal principal = checkSecurityBegin(methodIndex);
        Thread th = Thread.currentThread();

        AgoEJBCompletionAction  action = new AgoEJBCompletionAction(
            principal, curSess, th.getContextClassLoader());
        action.setOldThreadEnvMeta(threadEnv);

        // The subclass decides from txType which transaction step to record in the action, and
        // checkTransactionEnd later replays that step.
        checkTransactionBegin(action, txType);

        action.setBeanEnvironmentMeta(m_info.getEnvironmentMeta());

        ClassLoader cl = getClassLoader();
        // The thread's loader is replaced only when it differs from the bean loader; checkEJBEnd
        // repeats the same comparison when it restores the loader.
        if(!cl.equals(th.getContextClassLoader()))
        {
            th.setContextClassLoader(cl);
        }

        // checkEJBEnd does nothing unless this flag is set, so an action that did not pass every
        // step above is never unwound.
        action.setContinue();
        return action;
    }

    protected void checkEJBEnd(AgoEJBCompletionAction action) throws RemoteException
    {
        // A null action, or one never marked to continue, is ignored. Otherwise the steps run in
        // this order: the run-as identity is set on the call's session while it is still current,
        // the transaction is ended, the environment metadata is restored, and only then is the
        // thread's session swapped back.
        if (action != null && action.getContinue()) {
            checkSecurityEnd(action.getPrincipal());
            checkTransactionEnd(action);
            action.restoreBeanEnvironmentMeta();

            // Captured before the swap below, because afterwards AmbryThread no longer refers to
            // the per-call session.
            AgiSession delSession = AmbryThread.getCurrentSession();
            AmbryThread.setCurrentSession(action.getRestoreSession(),action.getOldThreadEnvMeta());
            // The per-call session is handed to removeEJBSession only after it has stopped being
            // the thread's current session.
            m_container.getServer().removeEJBSession(delSession);
            ClassLoader cl = getClassLoader();
            ClassLoader ocl;

            ocl = action.getRestoreClassLoader();
            // When the saved loader equals the bean loader, checkEJBBegin never changed it, so
            // there is nothing to restore.
            if(!cl.equals(ocl)) {
                (Thread.currentThread()).setContextClassLoader(ocl);
            }
        }
    }


    protected Principal checkSecurityBegin(int methodIndex) throws RemoteException
    {
        // getRemoteCallersPrincipal may throw RemoteException on its own; that passes through
        // unchanged, and only AccessRightsViolation from the access check is wrapped below.
        Principal principal = null;

        // Check the security roles
        try
        {
            // Get the authenticated (and possibly asserted) identity of the remote caller
            principal = getRemoteCallersPrincipal();

            // Attempt to access the desired method
            m_info.checkAccessToMethod(methodIndex, principal);

            // On success this returns the caller's principal, which checkSecurityEnd applies as
            // the run-as identity.
            return principal;
        }
        catch (AccessRightsViolation ex)
        {
            throw new RemoteException(m_IC.getString(EJBRsrc.ERR_ACCESS_RIGHTS_VIOLATION), ex);

        }
    }

    /**
     * The run-as identity goes to whatever session is current; within checkEJBEnd that is still
     * the per-call session. At most one login context is popped, and an empty stack is left alone.
     */
    protected void checkSecurityEnd(Principal principal)
    {
        if(principal != null) {
            AmbryThread.getCurrentSession().setRunAsIdentity(principal);
        }

        AgiHttpd server = m_container.getServer();
        AgiLoginContextStack ctxtStack = server.getLoginContextStack();
        if (ctxtStack.getCurrentLoginContext() != null) ctxtStack.popCurrentLoginContext();


    }

    /**
     * Implementations must record in the action the transaction step and any saved transaction
     * that checkTransactionEnd and handleSystemExceptions(Throwable, AgoEJBCompletionAction) read
     * back later.
     */
    protected abstract void checkTransactionBegin(AgoEJBCompletionAction action,int txType) throws TransactionRequiredException, RemoteException;


    protected void checkTransactionEnd(AgoEJBCompletionAction action) throws RemoteException,
                                                                             TransactionRequiredException
    {
        // tm stays null until the manager is obtained, and the finally block below reads from it.
        TransactionManager tm = null;

        try
        {
            try
            {
                tm = AgTransactionManager.getTransactionManager();

                switch(action.getTxAction())
                {
                // TX_RESUME and TX_SUSPEND_RESUME take the same step: the transaction saved at
                // begin is reattached to the thread.
                case AgoEJBCompletionAction.TX_RESUME:
                    tm.resume(action.getTransaction());
                    break;

                case AgoEJBCompletionAction.TX_SUSPEND_RESUME:
                    tm.resume(action.getTransaction());
                    break;

                case AgoEJBCompletionAction.TX_COMMIT_RESUME:
                    try
                    {
                        commitTransaction();
                    }
                    finally
                    {
                        // Runs even when the commit throws, so the caller's suspended transaction
                        // is always reattached and the commit's exception still propagates
                        // afterwards.
                        tm.resume(action.getTransaction());
                    }
                    break;

                case AgoEJBCompletionAction.TX_COMMIT:
                    commitTransaction();
                    break;

                default:
                    // Any other step leaves the transaction in place and only pops the container's
                    // transaction context for it, if a transaction is current.
                    Transaction currTrans = tm.getTransaction();
                    if(currTrans != null) {
                        action.popContainerTransactionContext(currTrans, m_container);
                    }
                }
            }
            catch(SystemException x)
            {
                throw new RemoteException(m_IC.getString(EJBRsrc.TRANSACTION_MANAGER_FAILURE), x);
            }
        }
        finally
        {
            try
            {
                // Keeps AmbryThread's view of the transaction in step with the manager after every
                // path through the switch. If this throws, its RemoteException replaces any
                // exception from the try block.
                Transaction currTrans = tm.getTransaction();
                AmbryThread.setCurrentTransaction(currTrans);
            }
            catch(Exception x)
            {
                throw new RemoteException(m_IC.getString(EJBRsrc.TRANSACTION_MANAGER_FAILURE), x);
            }
        }
    }

    /**
     * Commits the thread's current transaction, or rolls it back quietly when it is already marked
     * rollback-only. TransactionRequiredException, a RemoteException subtype, is thrown when there
     * is no transaction, and the debug stack dump happens only when the debug level is above zero.
     */
    void commitTransaction () throws RemoteException
    {
        TransactionManager tm = null;
        Transaction currTrans = null;
        try
        {
            tm = AgTransactionManager.getTransactionManager();

            currTrans = tm.getTransaction();
            if(currTrans == null)
            {
                if (m_container.debugLevel() > 0) {
                    System.out.println("AgoEJBSessionObject: transaction is mandatory and we don't have one, show stack trace, current session= "+AmbryThread.getCurrentSession()+", session level transaction = "+AmbryThread.getCurrentSession().getTransaction());
                    Thread.dumpStack();
                }
                throw new TransactionRequiredException();
            }

            // Fetched before the commit so that its saved exception can be consulted if the commit
            // fails.
            AgiTransactionContext tctx = m_container.getTransactionContext(currTrans);
            if(currTrans.getStatus() == Status.STATUS_MARKED_ROLLBACK)
            {
                tm.rollback();
            }
            else
            {
                try
                {
                    tm.commit();
                }
                catch(Exception x)
                {
                    if(tctx != null)
                    {
                        // A bean failure saved on the transaction context is reported in place of
                        // the commit's own exception, because it carries the cause the caller
                        // cares about.
                        Exception ex = tctx.getSavedException();
                        if(ex != null)
                        {
                            // report the exception wrapped inside an EJBException, if any
                            if (ex instanceof EJBException) {
                                // For example, an EJBException that wraps a SQLException is
                                // reported as the SQLException's stack trace rather than the
                                // wrapper's.
                                Exception xx = ((EJBException)ex).getCausedByException();
                                if (xx !=null) {
                                    throw new RemoteException(Misc.getStackTrace(xx));
                                }
                            }
                            throw new RemoteException(Misc.getStackTrace(ex));
                        }
                    }
                    // Reached when there is no context or no saved exception; the commit exception
                    // becomes the cause under the generic transaction manager message.
                    throw new RemoteException(m_IC.getString(EJBRsrc.TRANSACTION_MANAGER_FAILURE), x);
                }
            }
        }
        catch(SystemException x)
        {
            throw new RemoteException(m_IC.getString(EJBRsrc.TRANSACTION_MANAGER_FAILURE), x);
        }
        catch(IllegalStateException x)
        {
            throw new RemoteException(m_IC.getString(EJBRsrc.TRANSACTION_MANAGER_FAILURE), x);
        }
    }

    protected abstract void doHomeCleanup(HttpSession session);

//
// Exception filtering
//
    protected RemoteException filterExceptions(Throwable ex)
    {
        // Transaction and missing-object failures are thrown as CORBA system exceptions, all with
        // minor code 9998 and COMPLETED_MAYBE; SecurityException and IllegalStateException are
        // rethrown unchanged; anything else is returned as a RemoteException. The transaction
        // checks must come before the RemoteException test, because TransactionRequiredException,
        // TransactionRolledbackException and NoSuchObjectException are themselves RemoteException
        // subtypes.
        if (m_container.debugLevel() > 0) ex.printStackTrace();
        if(ex instanceof TransactionRequiredException)
        {
            throw new org.omg.CORBA.TRANSACTION_REQUIRED(9998, org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE);
        }
        else if(ex instanceof TransactionRolledbackException )
        {
            throw new org.omg.CORBA.TRANSACTION_ROLLEDBACK(Misc.getStackTrace(ex),9998,org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE);
        }
        else if((ex instanceof NoSuchObjectException) ||
           (ex instanceof  NoSuchEntityException))
        {
            throw new org.omg.CORBA.OBJECT_NOT_EXIST(9998,org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE);
        }
        else if(ex instanceof RollbackException)
        {
            throw new org.omg.CORBA.TRANSACTION_ROLLEDBACK(Misc.getStackTrace(ex),9998,org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE);
        }
        else if(ex instanceof java.lang.SecurityException)
        {
            throw (java.lang.SecurityException) ex;
        }
        else if(ex instanceof java.lang.IllegalStateException)
        {
            throw (java.lang.IllegalStateException) ex;
        }
        else if(ex instanceof RemoteException)
        {
            return (RemoteException) ex;
        }
        else
        {
            // At debug level 0 only the message is kept, for example "timeout"; at any other level
            // the full stack trace becomes the message. Either way the original is attached as the
            // cause.
            return new RemoteException(((m_container.debugLevel()==0)?ex.getMessage():Misc.getStackTrace(ex)),ex);
        }
    }

    /**
     * Null until initialize runs.
     */
    public ClassLoader getClassLoader()
    {
        return m_beanClassLoader;
    }

    public AgiEJBContainer getContainer()
    {
        return m_container;
    }

    public EJBMetaData getEJBMetaData()
        throws RemoteException
    {
        // Built once from the home reference and the loaded interface classes; later calls return
        // the same object.
        if(m_metaData == null)
        {
            m_metaData = new EJBMetaDataImpl
                                (m_ejbHome,
                                 m_homeInterfaceClass,
                                 m_remoteInterfaceClass,
                                 m_primaryKeyClass,
                                 m_info.isSessionBean(),
                                 m_info.isStatelessBean());
        }
        return m_metaData;
    }

    public HomeHandle getHomeHandle()
        throws RemoteException
    {
        // Built once from m_ejbHome; later calls return the same handle.
        if (m_handle == null)
            m_handle = new HomeHandleImpl(m_ejbHome);
        return m_handle;
    }

    public AgiStatistics getHomeStatistics()
    {
        return m_stats;
    }

    public AgoEJBBeanInfo getInfo()
    {
        return m_info;
    }

    /**
     * Used for calls with no remote address. When a login context is on the stack, its single
     * principal's name is used to obtain an asserted login context from the user manager. The
     * stack is not popped here; checkSecurityEnd pops it after the call.
     */
    private AgLoginContext getLocalCallersPrincipal(AgUserManager userMgr) throws LoginException
    {
        AgiHttpd server = m_container.getServer();
        AgLoginContext newCtxt=null;
        AgiLoginContextStack ctxtStack = server.getLoginContextStack();
        AgLoginContext ctxt = (AgLoginContext)ctxtStack.getCurrentLoginContext();
        if (ctxt != null)
        {
            Principal result = ctxt.getSinglePrincipal();
            String name = result.getName();
            newCtxt = userMgr.getAssertedLoginContext(name);
         }
        else
        {   // no login context on the stack: use the caller's own login context
            newCtxt = (AgLoginContext) server.getSession().getLoginContext();
        }
        return newCtxt;
    }

    public AgiStatistics getOwnerJarStatistics()
    {
        return m_jarStats;
    }

    public Principal getRemoteCallersPrincipal() throws RemoteException
    {
        AgLoginContext newCtxt = null;
        Principal result = null;

        AgiHttpd server = m_container.getServer();
        AgiLoginContextStack ctxtStack = server.getLoginContextStack();
        AgUserManager userMgr = ((AgoEJBContainer)m_container).getUserManager();
        AgoCsiv2SecurityContext sctxt = AgoCsiv2SecurityContext.getSecurityContextForThread();

        // authenticated login context of the remote caller
        AgLoginContext authContext = sctxt.getAuthenticatedLoginContext();

        // Remove current contexts from the current security context, since they have now
        // been processed.
        sctxt.setAuthenticatedLoginContext(null);

        AgLoginContext assrtContext = sctxt.getAssertedLoginContext();
        sctxt.setAssertedLoginContext(null);

        try
        {
            // the current security context is obtained from the ORB singleton
            AgoOrbSingleton orbS = AgoOrbSingleton.getOrbSingleton();
            byte[][] certChain = null;
            SecurityCurrent secCurrent = orbS.getSecurityCurrent();

            // certChain is assigned only inside the second test, and only when a cipher suite was
            // negotiated, because && short-circuits.
            if (((com.syrorio.jbroker.api.security.SecurityCurrent) secCurrent).getInetAddress() == null) newCtxt = getLocalCallersPrincipal(userMgr);
            else if (((com.syrorio.jbroker.api.security.SecurityCurrent) secCurrent).getNegotiatedCipherSuite() != null
                    && (certChain = ((com.syrorio.jbroker.api.security.SecurityCurrent) secCurrent).getCertificateChain()) != null)
            {
                newCtxt = verifyClientCert(certChain,userMgr);
            }
            else if ((authContext == null) && (assrtContext == null))
            {
                newCtxt = (AgLoginContext) server.getSession().getLoginContext();
            }
            else if (assrtContext !=null)
            {
                newCtxt = assrtContext;
            }
            else newCtxt = authContext;


            // get the appropiate ejb session (or create one for this user)
            // associate with this thread
            AgiSession newSess = getSession(newCtxt);
            // Binds the chosen session to the thread; checkEJBBegin has already saved the previous
            // one, and checkEJBEnd restores it.
            AmbryThread.setCurrentSession(newSess);

            // The returned principal comes from the session, not directly from the chosen login
            // context.
            return  newSess.getPrincipal();
        }
        catch (com.syrorio.jbroker.api.security.SecurityException ex)
        {
            throw new RemoteException(m_IC.getString(EJBRsrc.ERR_ACCESS_RIGHTS_VIOLATION), ex);
        }
        catch (javax.security.auth.login.LoginException ex)
        {
            throw new RemoteException(m_IC.getString(EJBRsrc.ERR_ACCESS_RIGHTS_VIOLATION), ex);
        }
    }

    // get an existing session associated with the loginCtxt or create a new one
    protected AgiSession getSession(AgLoginContext ctxt)
    {
        return m_container.getServer().getEJBSession(ctxt);
    }

    protected RemoteException handleCallbackExceptions(Throwable ex)
    {
        // Any failure while querying the transaction is swallowed, leaving trans null and status
        // STATUS_UNKNOWN, which sends control to the final branch. A transaction that is active
        // and not owned by the container is marked rollback-only and surfaces as a thrown CORBA
        // TRANSACTION_ROLLEDBACK; one that is active and owned by the container is marked and
        // returned as a RemoteException.
        TransactionManager tm = AgTransactionManager.getTransactionManager();
        Transaction trans = null;
        int status = Status.STATUS_UNKNOWN;
        boolean containerTransactionContext = false;

        if (m_container.debugLevel() > 0) ex.printStackTrace();

        try
        {
            trans = tm.getTransaction();
            status = tm.getStatus();

            if(trans != null)
            {
                AgiTransactionContext tctx = m_container.getTransactionContext(trans);
                if (tctx !=  null) {
                     containerTransactionContext = tctx.getContainerTransactionContext();
                }
             }
        }
        catch(Exception e)
        {
        }

        // If a bean throws an exception, set rollback only
        // unless exception was thrown by container
        if(!containerTransactionContext && (trans != null) && (status == Status.STATUS_ACTIVE))
        {
            AmbryThread.getCurrentSession().getAgiServer().errlog("Callback Method Exception: "+ex);
            try{
                trans.setRollbackOnly();
            }
            catch(SystemException x)
            {
                return new RemoteException(m_IC.buildMessage(EJBRsrc.ERR_FAILED_GLOBAL_TRANS_SETROLLBACK,
                    (m_container.debugLevel()==0)?"handleCallbackExceptions":
                        Misc.getStackTrace(ex), m_info.getBeanClassName()), x);
            }
            // Thrown rather than returned, so the caller's own exception handling is bypassed for
            // bean-owned transactions.
            throw new org.omg.CORBA.TRANSACTION_ROLLEDBACK(Misc.getStackTrace(ex),9998,org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE);
        }
        else if(containerTransactionContext && (status == Status.STATUS_ACTIVE))
        {
            // containerTransactionContext can only be true when trans was non-null, so trans is
            // safe to use here even though this branch does not test it.
            AmbryThread.getCurrentSession().getAgiServer().errlog("Callback Method Exception: "+ex);
            try{
                 trans.setRollbackOnly();
             }
             catch(SystemException x)
             {
                return new RemoteException(m_IC.buildMessage(EJBRsrc.ERR_FAILED_GLOBAL_TRANS_SETROLLBACK,
                    (m_container.debugLevel()==0)?"handleCallbackExceptions":
                        Misc.getStackTrace(ex), m_info.getBeanClassName()), x);
             }

            if(ex instanceof RemoteException)
            {
                return (RemoteException) ex;
            } else {
                return new RemoteException(
                   ((m_container.debugLevel()==0)?ex.getMessage():Misc.getStackTrace(ex)),ex);
            }
        }
        else
        {
            // For example, a transaction already in STATUS_MARKED_ROLLBACK, or no transaction at
            // all, lands here and gets only the generic mapping.
            AmbryThread.getCurrentSession().getAgiServer().errlog("Callback Method Exception: "+ex);
            return filterExceptions(ex);
        }
    }


    protected RemoteException handleSystemExceptions(Throwable ex)
    {
        // The branches mirror handleCallbackExceptions with the outcomes swapped. An active
        // transaction not owned by the container is marked rollback-only and returned as a
        // RemoteException. A container-owned transaction that is active or already marked for
        // rollback is rolled back through the manager and then thrown as TRANSACTION_ROLLEDBACK.
        if (m_container.debugLevel() > 0) ex.printStackTrace();

        TransactionManager tm = AgTransactionManager.getTransactionManager();
        Transaction trans = null;
        boolean containerTransactionContext = false;
        int status = Status.STATUS_UNKNOWN;

        try
        {
            trans = tm.getTransaction();
            status = tm.getStatus();
            if(trans != null)
            {
                AgiTransactionContext tctx = m_container.getTransactionContext(trans);
                if (tctx !=  null) {
                     containerTransactionContext = tctx.getContainerTransactionContext();
                }
             }
        }
        catch(Exception e)
        {
        }

        // If a bean throws an exception, set rollback only
        // unless exception was thrown by container
        if(!containerTransactionContext && (trans != null) && (status == Status.STATUS_ACTIVE))
        {
            AmbryThread.getCurrentSession().getAgiServer().errlog("System Exception: "+ex);
            try{
                trans.setRollbackOnly();
            }
            catch(SystemException x)
            {
                return new RemoteException(m_IC.buildMessage(EJBRsrc.ERR_FAILED_GLOBAL_TRANS_SETROLLBACK,
                    (m_container.debugLevel()==0)?"handleSystemExceptions":
                                                  Misc.getStackTrace(ex), m_info.getBeanClassName()), x);
            }

            if(ex instanceof RemoteException)
            {
                return (RemoteException) ex;
            } else {
                // This wrapper keeps only the message text or the stack trace; unlike the other
                // wrapping paths, it attaches no cause.
                return new RemoteException(
                    ((m_container.debugLevel()==0)?ex.getMessage():Misc.getStackTrace(ex)));
            }

        }
        else if(containerTransactionContext && (
            (status == Status.STATUS_ACTIVE ) || (status == Status.STATUS_MARKED_ROLLBACK)))
        {
            AmbryThread.getCurrentSession().getAgiServer().errlog("System Exception: "+ex);
            try{
                // The manager rolls back the thread's current transaction, which leaves no
                // transaction on the thread; the two-argument overload relies on that.
                tm.rollback();
            }
            catch(SystemException x)
            {
                return new RemoteException(m_IC.buildMessage(EJBRsrc.ERR_FAILED_GLOBAL_TRANS_ROLLBACK,
                    (m_container.debugLevel()==0)?"handleSystemExceptions":
                                         Misc.getStackTrace(ex), m_info.getBeanClassName()),
                        x);
            }
            throw new org.omg.CORBA.TRANSACTION_ROLLEDBACK(Misc.getStackTrace(ex),9998,org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE);
        }
        else
        {
            AmbryThread.getCurrentSession().getAgiServer().errlog("System Exception: "+ex);
            return filterExceptions(ex);
        }
    }

    protected RemoteException handleSystemExceptions(Throwable ex,
                                                     AgoEJBCompletionAction action)
    {

        RemoteException result;

        // Without an action there is no transaction step to adjust, so only the generic mapping
        // applies.
        if(action == null)
        {
            return filterExceptions(ex);
        }
        else
        {
            try
            {
                // If this throws a CORBA exception, the finally block still adjusts the action
                // before the exception propagates.
                result = handleSystemExceptions(ex);
            }
            finally
            {
                // Need check to see if we still have a transaction.
                // If we don't have a transaction there is nothing to unwind
                // and we let the transaction start when the caller reinvokes.
                int txAction = action.getTxAction();
                if((txAction == AgoEJBCompletionAction.TX_COMMIT_RESUME) ||
                    (txAction == AgoEJBCompletionAction.TX_COMMIT))
                {
                    TransactionManager tm = AgTransactionManager.getTransactionManager();
                    Transaction trans = null;
                    try
                    {
                        trans = tm.getTransaction();
                    }
                    catch(Exception x)
                    {
                    }
                    // Downgrading the step keeps checkEJBEnd from calling commitTransaction with
                    // no transaction, which would throw TransactionRequiredException.
                    // TX_COMMIT_RESUME becomes TX_RESUME, keeping the saved transaction, and
                    // TX_COMMIT becomes TX_NO_ACTION.
                    if(trans == null)
                    {
                        if(txAction == AgoEJBCompletionAction.TX_COMMIT_RESUME)
                        {
                            // reset the action to resume the old transaction
                            action.setTxAction(
                                AgoEJBCompletionAction.TX_RESUME,
                                action.getTransaction());
                        }
                        else
                        {
                            // No transaction just treat as non-transactional.
                            action.setTxAction(
                                AgoEJBCompletionAction.TX_NO_ACTION);
                        }
                    }
                }
            }
            return result;
        }
    }
    protected abstract void initHomeSpecific() throws RemoteException;

    public void initialize(AgiEJBContainer container, Principal[] principals, String[]roles, MetaData deploymentInfo, ClassLoader cl)
        throws RemoteException
    {
        // Stored before anything else, because AgoEJBBeanInfo and the class loads below depend on
        // them.
        m_container = container;
        m_beanClassLoader = cl;

        String beanClassName = null;

        try
        {   // Get deployment information
            m_info = new AgoEJBBeanInfo(m_container, principals, roles, deploymentInfo);

            // Prints the deployment information to standard output on every initialization.
            m_info.dump(System.out);

            beanClassName = m_info.getBeanClassName();
            // Classes are loaded in this order: bean, object, remote interface, home interface,
            // then both POA ties. The first missing class aborts the rest.
            m_beanClass = m_beanClassLoader.loadClass(beanClassName);

            // load the object implementation class
            String remoteObjectClassName = m_info.getObjectClassName();
            m_objectClass = cl.loadClass(remoteObjectClassName);

            // load the object remote interface class
            String remoteInterfaceClassName = m_info.getRemoteInterfaceName();
            m_remoteInterfaceClass = cl.loadClass(remoteInterfaceClassName);

            // load the home interface class
            String homeInterfaceClassName   = m_info.getHomeInterfaceName();
            m_homeInterfaceClass   = cl.loadClass(homeInterfaceClassName);

            // load the home POA Tie class
            String homeInterfacePOAClassName = new StringBuffer(
                        String.valueOf(m_info.getHomeObjectClassName())).
                            append("POATie").toString();
            m_homePOATieClass = cl.loadClass(homeInterfacePOAClassName);

            // load the object POA Tie class
            String objectInterfacePOAClassName = new StringBuffer(
                        String.valueOf(m_info.getObjectClassName())).
                            append("POATie").toString();
            m_objectPOATieClass = cl.loadClass(objectInterfacePOAClassName);

            // load the primary key class for entity beans
            String beanPKName = m_info.getPrimaryKeyClassName();
            m_primaryKeyClass = null;
            // A null or empty name is treated the same way: no primary key class and no dataset
            // map.
            if(beanPKName != null && beanPKName.length() > 0)
            {
                m_primaryKeyClass = cl.loadClass(beanPKName);
                m_dataSets = new HashMap ();
            }

            String homeName = m_info.getBeanName();
            // The home is registered with the container before its statistics exist, so a failure
            // below leaves it registered with null statistics fields.
            container.addHomeObject(homeName, this);

            // Create statistics object for this home
            String homeInterfaceName = m_info.getHomeInterfaceName();
            m_stats = new AgoStatistics(homeInterfaceName,
                        new StringBuffer("Statistics for EJB Home ").
                            append(homeInterfaceName).toString(),
                        AgoEjbHomeStats.getDescriptor());

            // Get statistics object for the jar file that contains the bean
            String jarFileName = m_info.getJarFileName();
            AgoEJBContainer agoContainer = (AgoEJBContainer)m_container;
            // Both statistics lookups require the container to be an AgoEJBContainer; any other
            // implementation fails with ClassCastException here.
            m_jarStats = (AgoStatistics)agoContainer.getEjbJarStatistics(jarFileName);

            // Get statistics object for parent container.
            m_containerStats = (AgoStatistics)agoContainer.getEjbContainerStatistics();
        }
        catch(ClassNotFoundException ex)
        {
            // The message always names the bean class, whichever class failed to load, and the
            // name is null if the failure happened before it was read.
            throw new RemoteException(m_IC.buildMessage(EJBRsrc.ERR_LOADING_CLASS, beanClassName, null), ex);
        }
        catch(AgoUnrecoverableSystemException ex)
        {
            throw new RemoteException(m_IC.buildMessage(EJBRsrc.ERR_INITIALIZING_HOME_CLASS, beanClassName, null), ex);
        }
    }

    public abstract void remove(Object primaryKey)
        throws RemoteException, RemoveException;

    public void remove(Handle handle)
        throws RemoteException, RemoveException
    {
        // Statistics change only after remove returns normally; if remove throws, no counter is
        // touched.
        EJBObject ejbObject = handle.getEJBObject();
        ejbObject.remove();

        // Update the statistics for bean methods
        m_stats.inc(AgoEjbHomeStats.EJBOBJ_REMOVE);
        m_jarStats.inc(AgoEjbJarStats.EJBOBJ_REMOVE);
        // The container-level counters are indexed with the jar constants from AgoEjbJarStats, the
        // same ones used for the jar.
        m_containerStats.inc(AgoEjbJarStats.EJBOBJ_REMOVE);
        // Update the instances in memory attribute
        m_stats.dec(AgoEjbHomeStats.EJBOBJ_ACTIVE);
        m_jarStats.dec(AgoEjbJarStats.EJBOBJ_ACTIVE);
        m_containerStats.dec(AgoEjbJarStats.EJBOBJ_ACTIVE);
    }

    private AgLoginContext verifyClientCert(byte[][] certChain,AgUserManager userMgr)
                    throws RemoteException
    {
        // Only the first entry of the chain is parsed. Its subject is turned into a name through
        // UserHelper.makeCertName, qualified as "CERT", and the user manager is then asked for a
        // login context using that name and the raw certificate bytes.
        AgLoginContext lc = null;
        ByteArrayInputStream is =
            new ByteArrayInputStream(certChain[0]);

        try
        {
            AgoPrincipalName qualName =
                new AgoPrincipalName(
                    UserHelper.makeCertName(new AgX509(is), true),
                    null, "CERT");

            lc =
                userMgr.getLoginContext(qualName.getQualifiedNameString(),certChain[0]);
        }
        catch(Exception e)
        {
            // Any failure, whether in parsing the certificate or in the user lookup, is reported
            // as an access rights violation, with the original exception attached as the cause.
            throw new RemoteException(m_IC.getString(EJBRsrc.ERR_ACCESS_RIGHTS_VIOLATION), e);
        }
        return lc;
     }



}
