/*
 * Manages the life of session beans behind one CORBA servant: stateless beans come from an
 * optional pool and share one exported reference, while stateful beans each get a reference with a
 * fresh UUID object id and are kept in a Hashtable under that id. initialize chooses the pool or
 * the map from the bean kind, and initHomeSpecific builds the bean POA with a default servant, so
 * every request reaches the single tie whatever its id. On each call, the current request's object
 * id becomes a Key that finds the stateful helper; if the helper is not in memory, it is read back
 * from the database where passivation stored it. checkTransactionBegin records in the completion
 * action what checkEJBEnd must undo when the call ends, including returning a stateless bean to
 * the pool.
 */
package com.syrorio.srv.ejb;

import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.Misc;
import com.syrorio.rt.util.UUID;
import com.syrorio.rts.adminapi.AgiAdmSession;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AmbryThread;
import com.syrorio.srv.api.AgiEJBContainer;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.api.AgiTransactionContext;
import com.syrorio.srv.api.AgoEjbHomeStats;
import com.syrorio.srv.api.AgoEjbJarStats;
import com.syrorio.srv.dbutil.SessBeanHelper;
import com.syrorio.srv.ejbutil.AgoEJBObjectInputStream;
import com.syrorio.srv.sql.AgConnection;
import com.syrorio.srv.trans.AgTransactionManager;

import java.io.ObjectInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.security.Principal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.ejb.CreateException;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.RemoveException;
import javax.ejb.SessionBean;
import javax.rmi.CORBA.Tie;
import javax.servlet.http.HttpSession;
import javax.transaction.NotSupportedException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.TransactionRequiredException;

import org.omg.CORBA.Policy;
import org.omg.PortableServer.IdAssignmentPolicyValue;
import org.omg.PortableServer.IdUniquenessPolicyValue;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.RequestProcessingPolicyValue;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.ServantRetentionPolicyValue;

// Session Bean Home

public abstract class AgoEJBSessionHome extends AgoEJBHome
{
	// Attributes
	
	// m_sessionBeans is set (non-null) for stateful session beans that store
	// beans in a Hashtable.
	
	protected Hashtable m_sessionBeans;

	// m_statelessBeans is set (non-null) for stateless session beans that
	// cache their free beans.
	
	protected List m_statelessBeans; // stateless session beans
	
	// m_ejbStatelessObject is set (non-null) for stateless session beans that
	// export an exported reference.
	
	protected EJBObject m_ejbStatelessObject;
		
	// m_poolSizeMax is meaningful only for stateless session beans.
	
	protected long m_poolSizeMax;
	
	/**
	 * Single object wrapped by the tie that serves every reference of this home; create returns it
	 * and stateful export attaches each new bean to it.
	 */
	protected AgoEJBSessionObject m_ejbObjectImpl;
	
	/**
	 * Repository id passed to create_reference_with_id, so references made from bare ids carry the
	 * servant's interface type.
	 */
	protected String m_sessionRepId;
	
	protected POA m_sessionPOA;
	
	/**
	 * Window in milliseconds (30 * 1000 = 30000) passed to isRecentlyUsed when passivating beans
	 * that are not forced out.
	 */
	private static final long g_recentUseThreshold = 30 * 1000; // 30 seconds
	
		
	// Constructors
	
	protected AgoEJBSessionHome() throws RemoteException
	{
		super();
	}	
	
	
	// Methods

	// ----------------------------
	// final EJBObject methods
	// ----------------------------

	protected void checkEJBEnd(AgoEJBCompletionAction action)
	throws RemoteException
	{
		// Runs only for an action whose continue flag is set; it ends security and then the
		// transaction before the bean and thread state are handed back.
		if (action != null && action.getContinue()) {
			checkSecurityEnd(action.getPrincipal());
			checkTransactionEnd(action);
		
			if (m_info.isStatelessBean()) {
				// A stateless bean goes to putStatelessBean, which pools it or calls ejbRemove
				// when the pool is full.
				putStatelessBean((SessionBean)action.getBean());
			}
			
			action.restoreBeanEnvironmentMeta();
			
			// The per-call session is read before the caller's session is put back on the thread,
			// so the server can still be told which session to remove.
			AgiSession delSession = AmbryThread.getCurrentSession();
			AmbryThread.setCurrentSession(
					action.getRestoreSession(),
					action.getOldThreadEnvMeta());
			m_container.getServer().removeEJBSession(delSession);

			ClassLoader cl = getClassLoader();

			ClassLoader ocl = action.getRestoreClassLoader();
			// The thread's context loader is reset to the saved one only when it differs from this
			// home's loader.
			if (!cl.equals(ocl)) {
				Thread.currentThread().setContextClassLoader(ocl);
			}
		}
	}
	
	/**
	 * Maps txType to transaction manager calls and records in the action what the end of the call
	 * must do. Example: with txType 4 and caller transaction T, the action gets TX_COMMIT_RESUME
	 * with T, T is suspended, a new transaction begins and its context is flagged as created by
	 * the container.
	 */
	protected void checkTransactionBegin(AgoEJBCompletionAction action, int txType)
	throws TransactionRequiredException, RemoteException
	{
		TransactionManager tm = AgTransactionManager.getTransactionManager();
		Transaction currTrans;
		AgiTransactionContext tctx = null;
		
		try {
			currTrans = tm.getTransaction();

			// A txType outside 1 to 7 matches no case and leaves the thread's transaction
			// untouched.
			switch (txType) {
			case 1:
				// Not supported: suspend any current transaction.
				if (currTrans != null) {
					// The suspended transaction is saved in the action before suspend, so the end
					// of the call can resume it.
					action.setTxAction(
							AgoEJBCompletionAction.TX_RESUME,
							currTrans);
					tm.suspend();
				}
				break;
				
			case 2:
				// Keep the current transaction as is.
				if (currTrans != null) {
					// The caller's transaction is pushed on the action together with this
					// container.
					action.pushContainerTransactionContext(
							currTrans, m_container);
				}
				break;
	
			case 3:
				// Required: use the current transaction or begin a new one.
				if (currTrans == null) {
					// TX_COMMIT tells the end of the call to commit the transaction begun here; a
					// caller's transaction is only pushed and is never committed by this call.
					tm.begin();
					Transaction newTrans = tm.getTransaction();
					m_container.createTransactionContext(newTrans);
					action.setTxAction(AgoEJBCompletionAction.TX_COMMIT);
					tctx = m_container.getTransactionContext(newTrans);
					tctx.setContainerTransactionContext(true);
				}
				else {
					action.pushContainerTransactionContext(
							currTrans, m_container);
				}
				break;
				
			case 4:
				// Requires new: suspend any current transaction and begin a new one.
				if (currTrans != null) {
					action.setTxAction(
							AgoEJBCompletionAction.TX_COMMIT_RESUME,
							currTrans);
					tm.suspend();
				}
				else {
					action.setTxAction(AgoEJBCompletionAction.TX_COMMIT);
				}
				
				// Suspending first matters: a JTA begin on a thread that already has a transaction
				// throws NotSupportedException.
				tm.begin();
				Transaction newTrans = tm.getTransaction();
				m_container.createTransactionContext(newTrans);
				tctx = m_container.getTransactionContext(newTrans);
				tctx.setContainerTransactionContext(true);
				break;
				
			case 5:
				// Mandatory: a current transaction must exist.
				if (currTrans == null) {
					// The stack dump is printed only when the container's debug level is above
					// zero; the exception is thrown either way.
					if (m_container.debugLevel() > 0) {
						System.out.println(
							"AgoEJBSessionObject: transaction is mandatory " +
							"and we don't have one, show stack trace");
						Thread.dumpStack();
					}
					throw new TransactionRequiredException();
				}
				else {
					action.pushContainerTransactionContext(
									currTrans, m_container);
				}
				break;
	
			case 6:
				// If no transaction, we won't create one; but we have a
				// little work here.  Make sure we don't already have a
				// transaction from the client.
				if (currTrans != null) {
					// A caller's transaction is an error here, as the resource key's name says.
					throw new RemoteException(m_IC.getString(EJBRsrc.ERR_TX_NEVER_NOT_ALLOWED));
				}
				break;

			case 7:
				// Suspend the caller's transaction.
				if (currTrans != null) {
					action.setTxAction(AgoEJBCompletionAction.TX_SUSPEND_RESUME, currTrans);
					tm.suspend();
				}
				break;
			}
		}
		catch (SystemException x) {
			// Both transaction manager failures are wrapped in a RemoteException with the same
			// message and the cause attached.
			throw new RemoteException(m_IC.getString(EJBRsrc.TRANSACTION_MANAGER_FAILURE), x);
		}
		catch (NotSupportedException x) {
			throw new RemoteException(m_IC.getString(EJBRsrc.TRANSACTION_MANAGER_FAILURE), x);
		}
	}
	
	// ----------------------------
	// end final EJBObject methods
	// ----------------------------
	
	protected EJBObject create(SessionBean sessionBean)
	throws CreateException, RemoteException
	{
		// Returns the shared implementation object whatever bean is passed.
		return m_ejbObjectImpl;
	}
	
	// Stateless beans come from the pool and are recorded in the action;
	// stateful beans are newly created.
	
	protected SessionBean createBean(
			AgoEJBCompletionAction action, AgoEJBSessionContext ctxt)
	throws RemoteException
	{
		SessionBean bean = null;
		 
		if (m_info.isStatelessBean()) {
			bean = getStatelessBean();
			// Recording the pooled bean in the action is how checkEJBEnd later finds it to return
			// it to the pool.
			action.setBean(bean);
		}
		else {
			// Stateful beans get the caller's context, and ejbCreate is not invoked here, unlike
			// the stateless path.
			bean = createBeanInternal(ctxt);
		}

		return bean;
	}

	private SessionBean createBeanInternal(AgoEJBSessionContext ctxt)
	throws RemoteException
	{
		try {
			// newInstance needs an accessible no-argument constructor; both reflective failures
			// become a RemoteException naming the bean class.
			SessionBean bean = (SessionBean)m_beanClass.newInstance();
			
			try {
				bean.setSessionContext(ctxt);
			}
			catch (Exception x) {
				// Any exception from the bean's setSessionContext is turned into a RemoteException
				// by handleCallbackExceptions.
				throw handleCallbackExceptions(x);
			}

			ctxt.setEJBObject(m_ejbObjectImpl);
			
			return bean;
		}
		catch (InstantiationException ex1) {
			throw new RemoteException(
					m_IC.buildMessage(EJBRsrc.ERR_INSTANTIATING_BEAN_CLASS, m_info.getBeanClassName(), null),
					ex1);
		}
		catch (IllegalAccessException ex2) {
			throw new RemoteException(
					m_IC.buildMessage(EJBRsrc.ERR_INSTANTIATING_BEAN_CLASS, m_info.getBeanClassName(), null),
					ex2);
		}
	}
	
	// Remove the stateful session beans that belong to the given HTTP session.
	
	protected void doHomeCleanup(HttpSession sess)
	{
		// Stateless homes have no map, because initialize creates m_sessionBeans only for stateful
		// beans.
		if (!m_info.isStatelessBean()) {
			String sessionID = sess.getId();
			
			// Locking the map keeps this scan from interleaving with passivation, which holds the
			// same lock.
			synchronized (m_sessionBeans) {
				Key sessKey;
				AgoEJBSessionBean sessBean;
				Enumeration keys = m_sessionBeans.keys();
				
				while (keys.hasMoreElements()) {				
					sessKey = (Key)keys.nextElement();
	
					sessBean = (AgoEJBSessionBean)m_sessionBeans.get(sessKey);
					
					// The ID compared here is the one putStatefulBean copied from the thread's
					// admin session when the bean was exported.
					if (sessionID.equals(sessBean.m_sessionID)) {
						m_sessionBeans.remove(sessKey);
						// Each removal adds one to the removal counts and takes one from the
						// active counts at home, jar and container level.
						m_stats.inc(AgoEjbHomeStats.EJBOBJ_REMOVE);
						m_jarStats.inc(AgoEjbJarStats.EJBOBJ_REMOVE);
						m_containerStats.inc(AgoEjbJarStats.EJBOBJ_REMOVE);
						m_stats.dec(AgoEjbHomeStats.EJBOBJ_ACTIVE);
						m_jarStats.dec(AgoEjbJarStats.EJBOBJ_ACTIVE);
						m_containerStats.dec(AgoEjbJarStats.EJBOBJ_ACTIVE);
					}
				}
			}
		}
	}
	
	protected EJBObject export(EJBObject ejbObj, SessionBean sessionBean,
				AgoEJBSessionContext ctxt)
	throws RemoteException
	{
		// Every stateless create returns the same shared reference.
		if (m_info.isStatelessBean()) {
			return exportStateless(sessionBean);
		}
		
		// Each stateful bean gets its own helper, which becomes the map value stored under the new
		// reference's id.
		AgoEJBSessionBean beanHelper = new AgoEJBSessionBean(this);
		m_ejbObjectImpl.setBean(sessionBean, beanHelper);
		m_stats.inc(AgoEjbHomeStats.EJBOBJ_CREATE);
		m_jarStats.inc(AgoEjbJarStats.EJBOBJ_CREATE);
		m_containerStats.inc(AgoEjbJarStats.EJBOBJ_CREATE);
		m_stats.inc(AgoEjbHomeStats.EJBOBJ_ACTIVE);
		m_jarStats.inc(AgoEjbJarStats.EJBOBJ_ACTIVE);
		m_containerStats.inc(AgoEjbJarStats.EJBOBJ_ACTIVE);
		// The reference is made first, because its object id is the key under which
		// putStatefulBean stores the helper.
		EJBObject ejbObject = exportSessionObject();
		putStatefulBean(beanHelper, ejbObject);
	
		try {
			// The same id is read back from the reference and given to the context.
			byte[] id = m_beanPOA.reference_to_id((org.omg.CORBA.Object)ejbObject);
			ctxt.setEJBObjectID(id);
			return ejbObject;
		}
		catch(Exception ex) {
			ex.printStackTrace();
			throw new RemoteException(ex.getMessage());
		}
	}
	
	
	private EJBObject exportSessionObject()
	throws RemoteException
	{
		EJBObject ejbObject = null;
		
		try {
			byte[] oid = null;
			if (m_info.isStatelessBean()) {
				oid = new byte[1];
				oid[0] = 1; // fixed id shared by all stateless references
			}
			else {
				// UUID bytes make each stateful reference distinct and become the map key when the
				// helper is stored.
				UUID uuid = UUID.generate();
				oid = uuid.toByteArray();
			}
			
			// No servant is activated for the id; the POA sends requests for any id to the default
			// servant.
			ejbObject = (EJBObject)(m_beanPOA.create_reference_with_id(
					oid, m_sessionRepId));

			return ejbObject;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			throw new RemoteException(ex.getMessage());
		}
	}
		
	
	// Exports the single shared reference for stateless beans on first use.
	
	private synchronized EJBObject exportStateless(SessionBean sessionBean)
	throws RemoteException
	{
		// The method is synchronized, so concurrent first calls export once and count one create
		// and one active object.
		if (m_ejbStatelessObject == null) {
			m_ejbStatelessObject = exportSessionObject();
			m_stats.inc(AgoEjbHomeStats.EJBOBJ_CREATE);
			m_jarStats.inc(AgoEjbJarStats.EJBOBJ_CREATE);
			m_containerStats.inc(AgoEjbJarStats.EJBOBJ_CREATE);
			m_stats.inc(AgoEjbHomeStats.EJBOBJ_ACTIVE);
			m_jarStats.inc(AgoEjbJarStats.EJBOBJ_ACTIVE);
			m_containerStats.inc(AgoEjbJarStats.EJBOBJ_ACTIVE);
			
		}
		
		return m_ejbStatelessObject;
	}
	
	public AgoEJBSessionObject getEjbObjectImpl()
	{
		return m_ejbObjectImpl;
	}
	
	/**
	 * Rebuilds a reference from a stored id; stateless homes ignore the id and return the shared
	 * reference.
	 */
	protected EJBObject getExportedEJBObject(byte[] oid)
	throws RemoteException
	{
		try {
			if (m_info.isStatelessBean()) {
				return exportStateless(null);
			}

			return (EJBObject) m_beanPOA.create_reference_with_id(
									oid, m_sessionRepId);
		}
		catch (Exception ex) {
			ex.printStackTrace();
			throw new RemoteException(ex.getMessage());
		}
	}
	
	protected Key getKey()
	throws RemoteException
	{
		try {
			// The object id that m_current reports for the request being served becomes the map
			// key.
			return new Key(m_current.get_object_id());
		}
		catch (Exception ex) {
			ex.printStackTrace();
			throw new RemoteException(ex.getMessage()); 
		}
	}
	
	protected byte[] getObjId()
	throws RemoteException
	{
		try {
			return m_current.get_object_id();
		}
		catch (Exception ex) {
			ex.printStackTrace();
			throw new RemoteException(ex.getMessage());
		}
	}
	
	/**
	 * Returns the in-memory helper, or tries the database; the result is null when neither holds
	 * the bean.
	 */
	protected AgoEJBSessionBean getStatefulBean()
	throws RemoteException
	{
		Key key = getKey();
		
		AgoEJBSessionBean bean = (AgoEJBSessionBean)m_sessionBeans.get(key);
		if (bean == null) {
			// Perhaps this is a passivated bean
			bean = tryToLoadStatefulBean(key);
		}
		return bean;
	}
	
	protected SessionBean getStatelessBean()
	throws RemoteException
	{
		// The pool is used only when its maximum is above zero; remove(0) takes the oldest bean,
		// and an empty list throws IndexOutOfBoundsException, which falls through to making a new
		// bean.
		if (m_poolSizeMax > 0) {
			try {
				return (SessionBean)m_statelessBeans.remove(0);
			}
			catch (IndexOutOfBoundsException ex) {
				// Create a new bean
			}
		}
		
		AgoEJBSessionContext ctxt =
				new AgoEJBSessionContext(m_container, this, true);
		
		// A pooled bean gets its own context, built here, since newContext returns null for
		// stateless beans.
		SessionBean bean = createBeanInternal(ctxt);

		try {
			// The no-argument ejbCreate is found by reflection; a RemoteException thrown by the
			// bean is rethrown as is, and other causes are wrapped by their message.
			Method ejbCreateMethod = m_beanClass.getMethod("ejbCreate", null);
			ejbCreateMethod.invoke(bean, null);
		}
		catch (IllegalAccessException ex1) {
			throw new RemoteException(ex1.getMessage());
		}
		catch (NoSuchMethodException ex2) {
			throw new RemoteException(ex2.getMessage());
		}
		catch (InvocationTargetException ex3) {
			Throwable target = ex3.getTargetException();

			if (target instanceof RemoteException) {
				throw (RemoteException)target;
			}
			else if (target != null) {
				throw new RemoteException(target.getMessage());
			}
			else {
				throw new RemoteException(ex3.getMessage());	
			}
		}
		
		// The context is marked created only after ejbCreate has returned without error.
		ctxt.setEjbCreated();
		return bean;
	}

	protected RemoteException handleSystemExceptions(Throwable ex)
	{
		// At debug level above zero, every system exception is printed before it is mapped.
		if (m_container.debugLevel() > 0) {
			ex.printStackTrace();
		}
		
		if (!m_info.isBeanManagedTransaction()) {
			// Container-managed beans use the base mapping; the rest of this method covers
			// bean-managed transactions.
			return super.handleSystemExceptions(ex);
		}
		
		TransactionManager tm =
			AgTransactionManager.getTransactionManager();
			
		Transaction trans = null;
		int status = Status.STATUS_UNKNOWN;
		
		// If reading the transaction fails, trans stays null or the status stays STATUS_UNKNOWN,
		// so the else branch handles the exception.
		try {
			trans = tm.getTransaction();
			status = tm.getStatus();
		}
		catch (Exception ex2) {
			// ignore
		}
		
		if (trans != null && status == Status.STATUS_ACTIVE) {
			AmbryThread.getCurrentSession().getAgiServer().errlog(
					new StringBuffer("System Exception: ").append(ex).toString());
			
				// Bean managed transaction
			try {
				// An active bean-managed transaction is marked rollback-only before the exception
				// is returned.
				trans.setRollbackOnly();
			}
			catch (SystemException x) {
				// The message detail is the method name at debug level zero, otherwise the stack
				// trace of the first exception.
				return new RemoteException(m_IC.buildMessage(
						EJBRsrc.ERR_FAILED_GLOBAL_TRANS_SETROLLBACK,
						(m_container.debugLevel() == 0) ?
								"handleSystemExceptions" :
								Misc.getStackTrace(ex),
						m_info.getBeanClassName()),
						x);
			}
			
			// A RemoteException is returned unchanged; anything else is wrapped with its message,
			// or with its stack trace when debugging.
			if (ex instanceof RemoteException) {
				return (RemoteException)ex;
			}
			else {
				return new RemoteException(
						(m_container.debugLevel() == 0) ?
								ex.getMessage() :
								Misc.getStackTrace(ex));
			}
		}
		else {
			// Not in bean managed transaction.
			AmbryThread.getCurrentSession().getAgiServer().errlog(
					new StringBuffer("System Exception: ").append(ex).toString());
			return filterExceptions(ex);
		}
	}
	
	protected void initHomeSpecific() throws RemoteException
	{
		try {
			Policy secPolicy = (Policy)m_container.getSecurityPolicy(m_info);
			Policy otsPolicy = ((AgoEJBContainer)m_container).getOTSPolicy();
			// IdAssignmentPolicyValue is irrelevant since we specify the id
			// when we call create_reference_with_id. This just needs to be
			// id assignment = USER_ID to be valid with NON_RETAIN
			Policy idAssignPolicy =
					m_homePOA.create_id_assignment_policy(IdAssignmentPolicyValue.USER_ID);
			
			// The two branches differ only in the last policy: the security policy is appended
			// when the container supplies one, giving six policies instead of five.
			if (secPolicy == null) {
				m_beanPOA =
					m_homePOA.create_POA(
							m_beanPOAName,
							m_homePOA.the_POAManager(),
							new Policy[] {
								idAssignPolicy,
								m_homePOA.create_request_processing_policy(
										RequestProcessingPolicyValue.USE_DEFAULT_SERVANT),
								m_homePOA.create_id_uniqueness_policy(
										IdUniquenessPolicyValue.MULTIPLE_ID),
								m_homePOA.create_servant_retention_policy(
										ServantRetentionPolicyValue.NON_RETAIN),
								otsPolicy
							}
					);
			}
			else {
				m_beanPOA =
					m_homePOA.create_POA(
							m_beanPOAName,
							m_homePOA.the_POAManager(),
							new Policy[] {
								idAssignPolicy,
								m_homePOA.create_request_processing_policy(
										RequestProcessingPolicyValue.USE_DEFAULT_SERVANT),
								m_homePOA.create_id_uniqueness_policy(
										IdUniquenessPolicyValue.MULTIPLE_ID),
								m_homePOA.create_servant_retention_policy(
										ServantRetentionPolicyValue.NON_RETAIN),
								otsPolicy,
								secPolicy
							}
					);
			}

			// One tie serves all references of this home; MULTIPLE_ID and NON_RETAIN let every
			// object id use it as the default servant.
			Tie tie = (Tie)m_objectPOATieClass.newInstance();

			m_ejbObjectImpl = (AgoEJBSessionObject)
				AgoEJBObject.createAgoEJBObject(m_objectClass, m_container, this, m_info);
			
			tie.setTarget(m_ejbObjectImpl);
			Servant sessionServant = (Servant)tie;
			
			m_beanPOA.set_servant(sessionServant);
			
			// Repository ID of the servant's primary interface
			m_sessionRepId = sessionServant._all_interfaces(null, null)[0];
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new RemoteException(e.getMessage());
		}
	}
	
	public void initialize(
			AgiEJBContainer container,
			Principal[] principals,
			String[] roles,
			MetaData deploymentInfo,
			ClassLoader cl)
	throws RemoteException
	{
		// The bean kind is checked only after the base initialization has run.
		super.initialize(container, principals, roles, deploymentInfo, cl);
		
		if (m_info.isStatelessBean()) {
			m_poolSizeMax = m_info.getMaxPoolSize();
			
			// With a maximum of zero or less the list stays null; getStatelessBean and
			// putStatelessBean test m_poolSizeMax first, so it is never read.
			if (m_poolSizeMax > 0) {
				m_statelessBeans =
						Collections.synchronizedList(new ArrayList());
			}
		}
		else {
			m_sessionBeans = new Hashtable();
		}
	}
	
	// Returns a new context for stateful session beans and null for
	// stateless session beans. In the later case the context is intialized at
	// bean pool time.
	
	public AgoEJBSessionContext newContext()
	{
		if (m_info.isStatelessBean()) {
			return null;
		}
		else {
			return new AgoEJBSessionContext(m_container, this, false);
		}
	}
	
	private void putStatefulBean(AgoEJBSessionBean beanHelper, EJBObject ejbObject)
	throws RemoteException
	{
		byte[] oid = null;
		
		try {
			// The map key comes from the reference's object id, the same bytes getKey later reads
			// from the request.
			oid = m_beanPOA.reference_to_id((org.omg.CORBA.Object)ejbObject);
		}
		catch(Exception x) {
			x.printStackTrace();
			throw new RemoteException(x.getMessage());
		}
		
		m_sessionBeans.put(new Key(oid), beanHelper);
		
		// The owning session ID is stored so doHomeCleanup can drop the bean when that HTTP
		// session ends.
		beanHelper.m_sessionID =
			((AgiAdmSession)AmbryThread.getCurrentSession()).getID();
	}
	
	protected void putStatelessBean(SessionBean bean)
	throws RemoteException
	{
		// A null bean, or a home without a pool, is ignored. Example: with a maximum of 10, a pool
		// of 9 takes the bean, while a pool of 10 makes it call ejbRemove.
		if (bean != null && m_poolSizeMax > 0) {
			if (m_statelessBeans.size() < m_poolSizeMax) {
				m_statelessBeans.add(bean);
			}
			else {
				// We're done with this one, so...
				try {
					bean.ejbRemove();
				}
				catch (Exception x) {
					// A failing ejbRemove is mapped through handleSystemExceptions.
					throw handleSystemExceptions(x);
				}
			}
		}
	}

	/**
	 * This method is invoked to remove a session bean identified by the
	 * primary key.
	 */
	public void remove(Object primaryKey)
	throws RemoteException, RemoveException
	{
		// Session beans cannot be removed by primary key
		throw new RemoveException(m_IC.getString(EJBRsrc.ERR_NOPK_FOR_SB));
	}
	
	/**
	 * This method is invoked to remove a session bean identified by the handle.
	 */
	public void remove(Handle handle)
	throws RemoteException, RemoveException
	{
		// removeStatefulBean runs after super.remove and looks up the bean by the object id
		// of the reference that the handle names.
		Key key = null;
		if (!m_info.isStatelessBean()) {
			try {
				// The key is taken from the handle's reference before super.remove.
				key = new Key(m_beanPOA.reference_to_id(
						(org.omg.CORBA.Object)handle.getEJBObject()));
			}
			catch (Exception ex) {
				ex.printStackTrace();
				throw new RemoteException(ex.getMessage());
			}
		}
		
		super.remove(handle);
		
		if (key != null) {
			// Only stateful homes compute a key, so stateless removal stops after super.remove.
			removeStatefulBean(key);
		}
	}
	
	protected void removeStatefulBean()
	throws RemoteException
	{
		// Uses the object id of the request being served.
		removeStatefulBean(getKey());
	}
	
	private void removeStatefulBean(Key key)
	throws RemoteException
	{
		AgoEJBSessionBean helper = (AgoEJBSessionBean)m_sessionBeans.get(key);
		
		// A helper in memory is simply dropped; otherwise the bean counts as passivated and its
		// stored row is deleted.
		if (helper != null) {
			m_sessionBeans.remove(key);
		}
		else {
			AgConnection conn = null;
			
			try {
				conn = AgWebbaseMgr.getWebbaseMgr().getWebmaster().getConnection();
				// The id string is built with the same new String(key.m_objKey) conversion
				// tryToLoadStatefulBean uses to read the row.
				SessBeanHelper.deleteObject(conn, new String(key.m_objKey));
			}
			catch (Exception ex) {
				throw handleCallbackExceptions(ex);
			}
			finally {
				// The connection is released whether or not the delete succeeded.
				if (conn != null) {
					AgWebbaseMgr.getWebbaseMgr().getWebmaster().releaseConnection(conn);
				}
			}
		}
	}
	
	public void timeoutStatefulSessionBeans(long sinceTime)
	throws Exception
	{
		int tmo = m_info.getSessionBeanTimeout();
		// A negative timeout turns expiry off; otherwise the seconds become milliseconds. Example:
		// 300 gives a window of 300000 ms.
		if (tmo < 0) {
			// Never timeout
			return;
		}

		long now = System.currentTimeMillis();
		Key key;
		AgoEJBSessionBean sessBean;
		SessionBean bean;
		Thread th = Thread.currentThread();

		ClassLoader ocl = th.getContextClassLoader();
		ClassLoader cl = getClassLoader();
		
		// Keys are copied to an array, so removing entries inside the loop is allowed, and entries
		// that have gone meanwhile come back null and are skipped.
		Object[] keys = m_sessionBeans.keySet().toArray();
		int size = keys.length;
		for (int i = 0; i < size; i++) {
			key = (Key)keys[i];
	
			sessBean = (AgoEJBSessionBean)m_sessionBeans.get(key);

			if (sessBean != null &&
				!sessBean.isRecentlyUsed(now, tmo * 1000))
			{
				// The helper is checked before its bean is read.
				sessBean.checkIfValid();
				bean = sessBean.m_bean;
				try {
					// ejbRemove runs under this home's class loader; the saved loader is restored
					// in finally, and a failure is only logged, so the entry is still removed.
					th.setContextClassLoader(cl);
					bean.ejbRemove();
				}
				catch (Exception ex) {
					// log the message
					m_container.getServer().log(ex);
				}
				finally {
					th.setContextClassLoader(ocl);
				}
				m_sessionBeans.remove(key);
			}
		}
	}

	// Passivate stateful session beans that have not been used recently,
	// or all of them when allBeans is set.

	protected void tryPassivateSessionBeans(boolean allBeans, boolean reclaim)
	throws RemoteException
	{
		// One connection is obtained lazily for the first bean to passivate and shared by the
		// rest.
		AgConnection conn = null;

		// Everything is thought of as being done since "now".
		long now = System.currentTimeMillis();

			// The whole scan holds the map lock, the same lock doHomeCleanup takes.
			synchronized (m_sessionBeans) {
				Set keys = m_sessionBeans.keySet();
				Iterator iter = keys.iterator();
				Key key;
				AgoEJBSessionBean sessBean;
				try {
					while (iter.hasNext()) {
						key = (Key)iter.next();
	
						sessBean = (AgoEJBSessionBean)
									m_sessionBeans.get(key);
	
						// allBeans passivates every bean; otherwise only beans that isRecentlyUsed
						// rejects for the 30000 ms window.
						if (allBeans ||
								!sessBean.isRecentlyUsed(
										now, g_recentUseThreshold))
						{
							if (conn == null) {
								conn = AgWebbaseMgr
										.getWebbaseMgr()
										.getWebmaster()
										.getConnection();
							}
							boolean res = sessBean.tryToPassivate(conn, key.m_objKey);
							// With reclaim set, only beans whose passivation returned true leave
							// the map, removed through the iterator while iterating.
							if (res && reclaim) {
								iter.remove();
							}
								
						}
					}
				}
				catch (SQLException ex) {
					// An SQLException stops the scan and becomes a RemoteException; the connection
					// is still released in finally.
					throw handleCallbackExceptions(ex);
				}
				finally {
					if (conn != null) {
						AgWebbaseMgr.getWebbaseMgr().getWebmaster().releaseConnection(conn);
					}
				}
			} // end synchronized
	}
	
	
	// Helpers
	
	private AgoEJBSessionBean tryToLoadStatefulBean(Key key)
	throws RemoteException
	{
		AgConnection conn = null;
		AgoEJBSessionBean beanHelper = null;
		
		try {
			conn = AgWebbaseMgr.getWebbaseMgr().getWebmaster().getConnection();
			String id = new String(key.m_objKey);
			
			// A null helper means nothing is stored under this id, so null is returned.
			SessBeanHelper sbh = SessBeanHelper.getSessBeanHelper(conn, id);

			if (sbh != null) {
				AgoEJBObjectInputStream ois = new
						AgoEJBObjectInputStream(
								sbh.getValue(), m_beanClassLoader, this);
				
				// The stream resolves classes through the bean's class loader.
				beanHelper = (AgoEJBSessionBean)((ObjectInputStream)ois).readObject();
				((ObjectInputStream)ois).close();
				
				if (beanHelper != null) {
					// Beans that are not recoverable have their stored row deleted once back in
					// memory; recoverable ones keep it, and finishRestore is told which case
					// applies.
					boolean doDelete = !m_info.isRecoverableBean();
					
					beanHelper.finishRestore(this, doDelete);
					
					m_sessionBeans.put(key, beanHelper);

					if (doDelete) {
						SessBeanHelper.deleteObject(conn, id);
					}
				}
			}
		}
		catch (Exception ex) {
			// Any failure while reading or restoring becomes a RemoteException, and finally
			// releases the connection.
			throw handleCallbackExceptions(ex);
		}
		finally {
			if (conn != null) {
				AgWebbaseMgr.getWebbaseMgr().getWebmaster().releaseConnection(conn);
			}
		}
		
		return beanHelper;
	}
}
