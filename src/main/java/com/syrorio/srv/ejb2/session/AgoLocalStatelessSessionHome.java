package com.syrorio.srv.ejb2.session;

import com.syrorio.srv.api.AgoEjb2ContainerStats;
import com.syrorio.srv.api.AgoEjb2HomeStats;
import com.syrorio.srv.api.AgoEjb2JarStats;
import com.syrorio.srv.ejb2.base.AgiLocalHome;

import javax.ejb.EJBException;
import javax.ejb.EJBLocalObject;
import javax.ejb.RemoveException;

/**
 * Internal. This class represents the local stateless session home. Implements
 * local home interface.
 * 
 */
public abstract class AgoLocalStatelessSessionHome extends AgoStatelessSessionHome implements AgiLocalHome {
	/**
	 * component is cached and created on first use
	 */
	protected EJBLocalObject m_ejbLocalObjectImpl;

	/**
	 * overrides AgoSessionHome.getComponent() to return the local object.
	 */
	protected EJBLocalObject getComponent() {
		// One local component is shared by every context of this home. The create and active
		// counters are raised only when it is first built.
		if (m_ejbLocalObjectImpl == null) {
			m_ejbLocalObjectImpl = (EJBLocalObject) createLocalSessionComponent(); // we create the local object always

			// update creation stats

			m_stats.inc(AgoEjb2HomeStats.EJBOBJ_CREATE);
			m_info.incJarStats(AgoEjb2JarStats.EJBOBJ_CREATE);
			m_info.incContainerStats(AgoEjb2ContainerStats.EJBOBJ_CREATE);

			// update active stats

			m_stats.inc(AgoEjb2HomeStats.EJBOBJ_ACTIVE);
			m_info.incJarStats(AgoEjb2JarStats.EJBOBJ_ACTIVE);
			m_info.incContainerStats(AgoEjb2ContainerStats.EJBOBJ_ACTIVE);
		}
		return m_ejbLocalObjectImpl;
	}

	/**
	 * overrides AgoSessionHome.initializeContext
	 */
	protected void initializeContext(AgoSessionContext ctxt) {
		// Every context receives the same cached local component.
		ctxt.setEJBLocalObject(getComponent());
		// The cast requires any remote home to be a stateless remote home. Any other type throws
		// ClassCastException.
		AgoRemoteStatelessSessionHome rhome = (AgoRemoteStatelessSessionHome) m_info.getEJBHome();
		if (rhome != null)
			ctxt.setHasEJBObject();
	}

	/**
	 * Removes the local session component.
	 */
	public abstract void remove(Object key) throws RemoveException, EJBException;
}
