/*
 * Creates stateful session objects that remote clients reach through CORBA, and runs the bean POA
 * that serves them. initPOA must run first: it builds a child POA in which one default servant, a
 * tie wrapping a single shared component, answers every object id. createComponent then turns a
 * fresh session key into an object id, stores the session context under that key and returns a
 * reference carrying that id. When a call later arrives, getKey rebuilds the key from the current
 * request's object id, so the key bytes are the only link between a reference and its session
 * state.
 */
package com.syrorio.srv.ejb2.session;

import com.syrorio.jbroker.api.cluster.ClusterPolicy;
import com.syrorio.jbroker.api.security.CSIv2.SecurityPolicy;
import com.syrorio.shr.ejb2.util.AgoEJB2Debug;
import com.syrorio.srv.api.AgoEjb2ContainerStats;
import com.syrorio.srv.api.AgoEjb2HomeStats;
import com.syrorio.srv.api.AgoEjb2JarStats;
import com.syrorio.srv.ejb2.base.AgiRemoteHome;
import com.syrorio.srv.ejb2.base.AgoCompletionAction;
import com.syrorio.srv.ejb2.base.AgoEJBBase;
import com.syrorio.srv.ejb2.util.EJBUtil;
import com.sun.ejb.portable.HomeHandleImpl;

import java.rmi.RemoteException;
import java.security.Principal;

import javax.ejb.EJBMetaData;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;
import javax.ejb.RemoveException;
import javax.ejb.SessionBean;
import javax.ejb.SessionSynchronization;
import javax.rmi.CORBA.Tie;

import org.omg.CORBA.Policy;
import org.omg.PortableServer.IdAssignmentPolicyValue;
import org.omg.PortableServer.IdUniquenessPolicyValue;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.RequestProcessingPolicyValue;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.ServantRetentionPolicyValue;

/** The server-side EJB home.
*/

public abstract class AgoRemoteStatefulSessionHome extends AgoStatefulSessionHome implements AgiRemoteHome {

    /**
     * Parent POA passed to initPOA; the bean POA is created as its child and shares its
     * POAManager.
     */
    protected POA                                   	m_homePOA;

    /**
     * Child POA whose one default servant handles every object id; it stays null until initPOA
     * runs, and createComponent, getExportedEJBObject and getKey all use it.
     */
    protected POA                                   	m_beanPOA;

    /**
     * Single component instance behind the tie, shared by all sessions of this home; calls are
     * told apart by object id, not by servant.
     */
    protected AgoRemoteStatefulSessionComponent		m_ejbObjectImpl;

    /**
     * Type id written into every reference this home creates, taken in initPOA from the servant's
     * first interface.
     */
    protected String                                	m_sessionRepId;

    /**
     * Set through setEJBMetaData and null until then.
     */
    protected EJBMetaData                           	m_ejbMeta;

    /**
     * Built on the first getHomeHandle call and reused afterwards.
     */
    protected HomeHandle                            	m_handle;

	/**
	 * Builds a new session: a fresh key becomes the CORBA object id, the bean gets a context bound
	 * to that key, and a reference is made for that id without activating a servant, because the
	 * default servant serves every id.
	 */
	protected EJBObject createComponent(AgoCompletionAction action) 
	{
        SessionBean                                 bean;
        AgoStatefulSessionContext                   ctxt;
        AgoStatefulSessionKey                       key;
        AgoLocalStatefulSessionHome                 lHome;
        AgoLocalStatefulSessionComponent            comp;
        EJBObject			            ejbObject;
        byte[]                                      oid;

        oid = null;
        ejbObject = null;
        bean = (SessionBean)action.getBean();
        key = new AgoStatefulSessionKey();
        ctxt = new AgoStatefulSessionContext(key, m_info);
        ctxt.setInvocationContext(action.getInvocationContext());
        // The new context now holds the action's invocation context, so the action is told not to
        // destroy it.
        action.setDestroyInvCtxt(false);

        setSessionContext(bean, ctxt);
        // Only beans that implement SessionSynchronization get their context marked for
        // synchronization callbacks.
        if (bean instanceof SessionSynchronization)
            ctxt.setSessionSync();

        try
        {
            // The key bytes are the object id; getKey later rebuilds the same key from the id of
            // an incoming request.
            oid = key.toByteArray();
            ejbObject = (EJBObject)m_beanPOA.create_reference_with_id(oid, m_sessionRepId);

            // Storing the context under the key is what lets later requests carrying this id find
            // their session.
            putContext(key, ctxt);

            lHome = (AgoLocalStatefulSessionHome)m_info.getEJBLocalHome();
            // A local component is made only when the bean also has a local home; it gets the same
            // key, so the local and remote views reach one context.
            if (lHome != null) {
                comp = (AgoLocalStatefulSessionComponent)lHome.createLocalSessionComponent();
                comp.setKey(key);
                ctxt.setEJBLocalObject(comp);
            }
            ctxt.setHasEJBObject();
        } catch (Exception ex) {
            // Any failure here is handed to EJBUtil.throwEJBException instead of being returned.
            EJBUtil.throwEJBException(ex);
        }

        // Each new object counts as both created and active, at home, jar and container level.
        m_stats.inc(AgoEjb2HomeStats.EJBOBJ_CREATE);
        m_info.incJarStats(AgoEjb2JarStats.EJBOBJ_CREATE);
        m_info.incContainerStats(AgoEjb2ContainerStats.EJBOBJ_CREATE);
        m_stats.inc(AgoEjb2HomeStats.EJBOBJ_ACTIVE);
        m_info.incJarStats(AgoEjb2JarStats.EJBOBJ_ACTIVE);
        m_info.incContainerStats(AgoEjb2ContainerStats.EJBOBJ_ACTIVE);
        return ejbObject;
    }

    public POA getBeanPOA() throws RemoteException
    {
        return m_beanPOA;
    }

    protected Principal getCallersPrincipal(AgoCompletionAction action) {
    	return getRemoteCallersPrincipal(action);
    }

    public EJBMetaData getEJBMetaData() throws RemoteException {
        return m_ejbMeta;
    }  
  
    /**
     * Rebuilds a reference for an object id the caller already has, without storing any context.
     */
    protected EJBObject getExportedEJBObject(byte[] oid) 
	{
        EJBObject ejbObject = null;

        try
        {
            ejbObject = (EJBObject)m_beanPOA.create_reference_with_id(oid, m_sessionRepId);
        } catch (Exception ex) {
            EJBUtil.throwEJBException(ex);
        }

        return ejbObject;
    }

    public HomeHandle getHomeHandle() throws RemoteException {

        // The first call builds the handle from the home stub; later calls return that same
        // instance.
        if (m_handle == null)
            m_handle = new HomeHandleImpl(m_info.getEJBHomeStub());

        return m_handle;
    }

    public POA getHomePOA() throws RemoteException {

        return m_homePOA;
    }

    /**
     * Finds the target session from the object id of the request being dispatched now, through the
     * container's current POA context, so it has meaning only during a call on the bean POA.
     */
    protected AgoStatefulSessionKey getKey() 
	{
		AgoStatefulSessionKey key = null;

        try {
            key = new AgoStatefulSessionKey(m_container.getCurrent().get_object_id());
        } catch(Exception ex) {
            EJBUtil.throwEJBException(ex);
        }

        return key;
    }

    /**
     * Creates the bean POA and its single default servant. It sets m_beanPOA and m_sessionRepId,
     * so it must run before any reference is created; any failure is traced and rethrown as a
     * RemoteException that carries only the message.
     */
    public void initPOA(POA homePOA, String beanPOAName, Class objectPOATieClass) throws RemoteException {
         
        m_homePOA = homePOA;
        try {

            Policy                      idAssignPolicy;
            Policy[]                    policies;
            int                         cntr;
            SecurityPolicy              secpolicy;
            ClusterPolicy               clusterpolicy;

            // Create user object_id policy
            idAssignPolicy = homePOA.create_id_assignment_policy(IdAssignmentPolicyValue.USER_ID);

            // Create bean POA.
            // Policy default values are listed for reference.

            // ImplicitActivationPolicy: NO_IMPLICIT_ACTIVATION (default)
            // ServantRetentionPolicy: RETAIN (default)
            // RequestProcessingPolicy: USE_ACTIVE_OBJECT_MAP_ONLY (default)
            // ThreadPolicy: ORB_CTRL_MODEL (default)
            secpolicy = m_info.getCSISecurityPolicy();
            clusterpolicy = m_info.getCSIClusterPolicy();
            // Six fixed policies plus one slot for each optional policy: with both security and
            // cluster policies the array holds 8, with only one of them 7.
            cntr = 6;
            if (secpolicy != null)
                ++cntr;
            if (clusterpolicy != null)
                ++cntr;

            policies = new Policy[cntr];

            // The counter is reused as the fill index, so entries go in the same order the size
            // was worked out.
            cntr = 0;
            policies[cntr++] = idAssignPolicy;
            // USE_DEFAULT_SERVANT sends every id to one servant, and CORBA requires it to be
            // paired with MULTIPLE_ID; NON_RETAIN keeps no active object map.
            policies[cntr++] = homePOA.create_request_processing_policy(
                                                                        RequestProcessingPolicyValue.USE_DEFAULT_SERVANT);
            policies[cntr++] = homePOA.create_id_uniqueness_policy(
                                                                   IdUniquenessPolicyValue.MULTIPLE_ID);
            policies[cntr++] = homePOA.create_servant_retention_policy(
                                                                       ServantRetentionPolicyValue.NON_RETAIN);
            policies[cntr++] = m_container.getOTSPolicy();
            policies[cntr++] = m_container.getInvPolicy();
            if (secpolicy != null)
                policies[cntr++] = secpolicy;
            if (clusterpolicy != null)
                policies[cntr++] = clusterpolicy;

            m_beanPOA = homePOA.create_POA(beanPOAName, homePOA.the_POAManager(),
                                           policies);

            // Create the delegate object that handles all the methods.
            // This is the same for each instance of this bean, so
            // we create it once, here.
            Tie                 tie;
            Servant             sessionServant;

            // Both the tie class and the component class are instantiated by reflection and need
            // accessible no-argument constructors.
            tie = (Tie)objectPOATieClass.newInstance();
            m_ejbObjectImpl = (AgoRemoteStatefulSessionComponent)m_info.getRemoteComponentGeneratedClass().newInstance();
            m_ejbObjectImpl.initialize(this, m_container, m_info);
            // The same component is published to m_info and set as the tie's target.
            m_info.setEJBObjectImpl(m_ejbObjectImpl);
            tie.setTarget(m_ejbObjectImpl);
            sessionServant = (Servant)tie;

            // Set the default servant. This will handle requests for all (unknown) ids.
            m_beanPOA.set_servant(sessionServant);

            // The first repository id among the servant's interfaces becomes the type id of every
            // session reference.
            m_sessionRepId = sessionServant._all_interfaces(null,null)[0];

        } catch (Exception e) {
            AgoEJB2Debug.traceException(e);
            throw new RemoteException(e.getMessage());
        }

    }

    public abstract void remove(Object primaryKey)
        throws RemoteException, javax.ejb.RemoveException;

    /**
     * Gets the object from the handle and calls that object's own remove, so removal runs through
     * the object rather than this home.
     */
    public void remove(Handle handle) throws RemoteException, javax.ejb.RemoveException {

        EJBObject ejbObject = handle.getEJBObject();
        ejbObject.remove();

    }

    public void setEJBMetaData(EJBMetaData ejbMeta) throws RemoteException {

        m_ejbMeta = ejbMeta;
    }

}
