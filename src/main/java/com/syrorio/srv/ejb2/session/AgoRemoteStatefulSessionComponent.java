/*
 * Remote stateful session component behaviour. The home and key come from the owning home. A
 * handle is built lazily from a CORBA reference whose object id is the key's bytes, and identity
 * is decided by comparing stringified references. Primary key requests always fail with a
 * RemoteException.
 */
package com.syrorio.srv.ejb2.session;

import com.syrorio.orb.util.AgoOrbSingleton;
import com.syrorio.shr.ejb2.util.AgoEJB2Debug;
import com.syrorio.srv.ejb2.base.AgiRemoteComponent;
import com.syrorio.srv.ejb2.base.AgoCompletionAction;
import com.syrorio.srv.ejb2.base.EJB2Rsrc;
import com.syrorio.srv.ejb2.util.EJBUtil;
import com.sun.ejb.portable.HandleImpl;

import java.rmi.RemoteException;
import java.security.Principal;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.RemoveException;

/**
 * Internal. Represents the actual stateful session component which implements the remote component
 * interface and called by the client.
 *
 */
public abstract class AgoRemoteStatefulSessionComponent extends AgoStatefulSessionComponent implements AgiRemoteComponent {
	/**
	 * Internal
	 */
	protected Principal getCallersPrincipal(AgoCompletionAction action) {
		return m_home.getRemoteCallersPrincipal(action);
	}

	/*
	 * (non-Javadoc)
	 * @see javax.ejb.EJBObject#getEJBHome()
	 */
	public EJBHome getEJBHome() throws RemoteException {
		return m_info.getEJBHomeStub(); // return home stub
	}

	/*
	 * (non-Javadoc)
	 * @see javax.ejb.EJBObject#getHandle()
	 */
	public Handle getHandle() throws RemoteException {
		AgoStatefulSessionContext ctxt = locateSessionContext();

		// Validity is checked before a cached handle is returned or a new one is built.
		ctxt.checkIfValid();

		// The handle is built once and cached on the session context, so later calls return the
		// same handle.
		if (ctxt.m_handle == null) {
			try {
				// The key's bytes become the object id, so the reference addresses this session
				// within the home's POA.
				byte[] oid = ((AgoStatefulSessionKey) getKey()).toByteArray();

				AgoRemoteStatefulSessionHome rsshome = (AgoRemoteStatefulSessionHome) m_home;
				EJBObject ejbObject = (EJBObject) rsshome.m_beanPOA.create_reference_with_id(oid, rsshome.m_sessionRepId);
				ctxt.m_handle = new HandleImpl(ejbObject);
			} catch (Exception ex) {
				AgoEJB2Debug.traceException(ex);
				throw new RemoteException(ex.getMessage());
			}
		}

		return ctxt.m_handle;
	}

	/**
	 * Internal only
	 */
	public Object getKey() {
		// The key is not stored on this component; it is asked of the remote home each time.
		return ((AgoRemoteStatefulSessionHome) m_home).getKey();
	}

	/*
	 * (non-Javadoc)
	 * @see javax.ejb.EJBObject#getPrimaryKey()
	 */
	public Object getPrimaryKey() throws RemoteException {
		throw new RemoteException(EJBUtil.getString(EJB2Rsrc.ERR_NOPK_FOR_SB));
	}

	/*
	 * (non-Javadoc)
	 * @see javax.ejb.EJBObject#isIdentical(javax.ejb.EJBObject)
	 */
	public boolean isIdentical(EJBObject obj) throws RemoteException {
		// A null argument is never identical and needs no reference lookup.
		if (obj == null)
			return false; // client is asking for null EJBObject to be tested..

		try {
			byte[] oid = ((AgoStatefulSessionKey) getKey()).toByteArray();

			AgoRemoteStatefulSessionHome rsshome = (AgoRemoteStatefulSessionHome) m_home;
			// This component's own reference is rebuilt from its key in the same way getHandle
			// builds it.
			EJBObject myEjbObject = (EJBObject) rsshome.m_beanPOA.create_reference_with_id(oid, rsshome.m_sessionRepId);

			// identity is decided by comparing the stringified object references
			String myIor = AgoOrbSingleton.getOrbSingleton().getOrb().object_to_string((org.omg.CORBA.Object) myEjbObject);
			String otherIor = AgoOrbSingleton.getOrbSingleton().getOrb().object_to_string((org.omg.CORBA.Object) obj);

			// Equal stringified references mean identical; any difference, such as another object
			// id, gives false.
			return myIor.equals(otherIor);
		} catch (Exception ex) {
			AgoEJB2Debug.traceException(ex);
			throw new RemoteException(ex.getMessage());
		}
	}

	/*
	 * (non-Javadoc)
	 * @see javax.ejb.EJBObject#remove()
	 */
	public abstract void remove() throws RemoteException, javax.ejb.RemoveException;
}
