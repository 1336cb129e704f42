/*
 * Abstract base for stateless session homes that expose a remote interface over CORBA. initPOA has
 * to run first: it builds a child POA for the bean with user-assigned ids and one default servant,
 * and records the servant's repository id. getComponent then uses that POA and id to lazily create
 * a single shared object reference and counts it in the home, jar and container statistics.
 * Metadata and the home handle are cached in fields, and the removal of a single primary key is
 * left to subclasses.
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
import com.syrorio.srv.ejb2.util.EJBUtil;
import com.sun.ejb.portable.HomeHandleImpl;

import java.rmi.RemoteException;
import java.security.Principal;

import javax.ejb.EJBMetaData;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;
import javax.ejb.RemoveException;
import javax.rmi.CORBA.Tie;

import org.omg.CORBA.Policy;
import org.omg.PortableServer.IdAssignmentPolicyValue;
import org.omg.PortableServer.IdUniquenessPolicyValue;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.RequestProcessingPolicyValue;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.ServantRetentionPolicyValue;

/**
 * AgoRemoteStatelessSessionHome
 *
 * This is the class from which new Stateless Session Home objects inherit.
 * It supports remote interface features.
 *
 */
public abstract class AgoRemoteStatelessSessionHome extends AgoStatelessSessionHome
		implements AgiRemoteHome {
	/**
	 * Component instance created in initPOA; the tie forwards every bean-POA request to it.
	 */
	protected AgoRemoteStatelessSessionComponent m_ejbObjectImpl;
	/**
	 * Single shared reference, created on the first call to getComponent and returned on every
	 * later call.
	 */
	protected EJBObject m_ejbStatelessObject;
	/**
	 * First repository id reported by the servant, set in initPOA and used when the reference is
	 * created.
	 */
	protected String m_sessionRepId;
	protected EJBMetaData m_ejbMeta;
	protected HomeHandle m_handle;
	protected POA m_beanPOA;
	protected POA m_homePOA;

	public POA getBeanPOA() {
		return m_beanPOA;
	}

	@Override
	protected Principal getCallersPrincipal(AgoCompletionAction action) {
		// Callers of a remote home are resolved through the remote path.
		return getRemoteCallersPrincipal(action);
	}

	/**
	 * Synchronized so that concurrent first callers create only one reference. The fixed id {1}
	 * needs the USER_ID policy from initPOA, and m_beanPOA must already be set.
	 */
	protected synchronized EJBObject getComponent() {
		if (m_ejbStatelessObject == null) {
			byte[] oid = { 1 };
			try {
				// one shared CORBA object reference serves all stateless calls
				m_ejbStatelessObject = (EJBObject) m_beanPOA
						.create_reference_with_id(oid, m_sessionRepId);
			} catch (Exception ex) {
				EJBUtil.throwEJBException(ex);
			}
			// Create and active counters go up together, once for each reference creation, at
			// home, jar and container level.
			m_stats.inc(AgoEjb2HomeStats.EJBOBJ_CREATE);
			m_info.incJarStats(AgoEjb2JarStats.EJBOBJ_CREATE);
			m_info.incContainerStats(AgoEjb2ContainerStats.EJBOBJ_CREATE);
			m_stats.inc(AgoEjb2HomeStats.EJBOBJ_ACTIVE);
			m_info.incJarStats(AgoEjb2JarStats.EJBOBJ_ACTIVE);
			m_info.incContainerStats(AgoEjb2ContainerStats.EJBOBJ_ACTIVE);
		}

		return m_ejbStatelessObject;
	}

	@Override
	public EJBMetaData getEJBMetaData() throws RemoteException {
		return m_ejbMeta;
	}

	@Override
	public HomeHandle getHomeHandle() throws RemoteException {
		// Built on the first request from the home stub and reused after that.
		if (m_handle == null)
			m_handle = new HomeHandleImpl(m_info.getEJBHomeStub());
		return m_handle;
	}

	@Override
	public POA getHomePOA() {
		return m_homePOA;
	}

	protected byte[] getObjId() {
		try {
			// Returns the object id of the request being served, taken from the container's POA
			// Current.
			return m_container.getCurrent().get_object_id();
		} catch (Exception ex) {
			EJBUtil.throwEJBException(ex);
		}
		return null;
	}

	/**
	 * Initializes the POA resources for this remote home.
	 */
	@Override
	public void initPOA(POA homePOA, String beanPOAName, Class objectPOATieClass)
			throws RemoteException {
		m_homePOA = homePOA;
		try {
			Policy idAssignPolicy = homePOA
					.create_id_assignment_policy(IdAssignmentPolicyValue.USER_ID);
			SecurityPolicy secpolicy = m_info.getCSISecurityPolicy();
			ClusterPolicy clusterpolicy = m_info.getCSIClusterPolicy();
			// Six fixed policies, plus one each for the optional security and cluster policies;
			// with both present the array holds 8.
			int policyCount = 6;
			if (secpolicy != null)
				policyCount++;
			if (clusterpolicy != null)
				policyCount++;
			Policy[] policies = new Policy[policyCount];
			// The count is reset and reused as the fill index, so after the last optional policy
			// it equals the array length.
			policyCount = 0;
			policies[policyCount++] = idAssignPolicy;
			policies[policyCount++] = homePOA
					.create_request_processing_policy(RequestProcessingPolicyValue.USE_DEFAULT_SERVANT);
			policies[policyCount++] = homePOA
					.create_id_uniqueness_policy(IdUniquenessPolicyValue.MULTIPLE_ID);
			policies[policyCount++] = homePOA
					.create_servant_retention_policy(ServantRetentionPolicyValue.NON_RETAIN);
			policies[policyCount++] = m_container.getOTSPolicy();
			policies[policyCount++] = m_container.getInvPolicy();
			if (secpolicy != null)
				policies[policyCount++] = secpolicy;
			if (clusterpolicy != null)
				policies[policyCount++] = clusterpolicy;
			m_beanPOA = homePOA.create_POA(beanPOAName,
					homePOA.the_POAManager(), policies);

			Tie tie = (Tie) objectPOATieClass.newInstance();
			m_ejbObjectImpl = (AgoRemoteStatelessSessionComponent) m_info
					.getRemoteComponentGeneratedClass().newInstance();
			((AgoSessionComponent) m_ejbObjectImpl).initialize(this,
					m_container, m_info);
			m_info.setEJBObjectImpl(m_ejbObjectImpl);
			tie.setTarget(m_ejbObjectImpl);

			Servant sessionServant = (Servant) tie;
			m_beanPOA.set_servant(sessionServant);
			// Read only after set_servant; getComponent depends on this value.
			m_sessionRepId = sessionServant._all_interfaces(null, null)[0];
		} catch (Exception e) {
			AgoEJB2Debug.traceException(e);
			// Any failure, including reflection errors, is traced and then rethrown as
			// RemoteException with the original as its cause.
			throw new RemoteException(e.getMessage(), e);
		}
	}

	@Override
	protected void initializeContext(AgoSessionContext ctxt) {
		ctxt.setHasEJBObject();
		// The local object is linked only when a local home is registered, so one bean context can
		// serve both views.
		AgoLocalStatelessSessionHome lhome = (AgoLocalStatelessSessionHome) (m_info.getEJBLocalHome());
		if (lhome != null)
			ctxt.setEJBLocalObject(lhome.getComponent());
	}

	@Override
	public abstract void remove(Object primaryKey) throws RemoteException,
			RemoveException;

	@Override
	public void remove(Handle handle) throws RemoteException, RemoveException {
		// Removal is delegated to the EJB object that the handle resolves to.
		EJBObject ejbObject = handle.getEJBObject();
		ejbObject.remove();
	}

	@Override
	public void setEJBMetaData(EJBMetaData ejbMeta) throws RemoteException {
		m_ejbMeta = ejbMeta;
	}

}
