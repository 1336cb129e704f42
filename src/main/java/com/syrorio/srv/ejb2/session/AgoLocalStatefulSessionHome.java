/*
 * Builds the local object for a new stateful session bean. A fresh key and context are created,
 * and the bean and component are bound to that context. The context is then registered under the
 * key, and the created and active counters are raised at home, jar and container level.
 */
package com.syrorio.srv.ejb2.session;

import com.syrorio.srv.api.AgoEjb2ContainerStats;
import com.syrorio.srv.api.AgoEjb2HomeStats;
import com.syrorio.srv.api.AgoEjb2JarStats;
import com.syrorio.srv.ejb2.base.AgiLocalHome;
import com.syrorio.srv.ejb2.base.AgoCompletionAction;

import javax.ejb.EJBException;
import javax.ejb.EJBLocalObject;
import javax.ejb.RemoveException;
import javax.ejb.SessionBean;
import javax.ejb.SessionSynchronization;

/**
 * Internal. Used to represent the home of a local stateful session bean. Implements
 * local home interface.
 * 
 */
public abstract class AgoLocalStatefulSessionHome extends AgoStatefulSessionHome implements AgiLocalHome {
	protected EJBLocalObject createComponent(AgoCompletionAction action) {
		// Each created component gets its own new key. The context and the component share it, so
		// a later lookup by that key reaches this context.
		AgoStatefulSessionKey key = new AgoStatefulSessionKey();
		AgoStatefulSessionContext ctxt = new AgoStatefulSessionContext(key, m_info);
		AgoLocalStatefulSessionComponent comp = (AgoLocalStatefulSessionComponent) createLocalSessionComponent();
		comp.setKey(key);
		EJBLocalObject ejbLocal = comp;
		ctxt.setInvocationContext(action.getInvocationContext());
		// The action's invocation context moves to the session context, and the action's destroy
		// flag is cleared for it.
		action.setDestroyInvCtxt(false);
		setSessionContext((SessionBean) action.getBean(), ctxt);
		if (action.getBean() instanceof SessionSynchronization)
			ctxt.setSessionSync();
		// A non-null remote home in the bean info marks the context as also having a remote EJB
		// object.
		if (m_info.getEJBHome() != null)
			ctxt.setHasEJBObject();

		ctxt.setEJBLocalObject(ejbLocal);

		// The context is registered last, once it carries the local object and its flags.
		putContext(key, ctxt);

		// update creation stats

		m_stats.inc(AgoEjb2HomeStats.EJBOBJ_CREATE);
		// Creation is counted at jar and container level as well as on this home; the same three
		// levels are raised again for active objects.
		m_info.incJarStats(AgoEjb2JarStats.EJBOBJ_CREATE);
		m_info.incContainerStats(AgoEjb2ContainerStats.EJBOBJ_CREATE);

		// update active stats

		m_stats.inc(AgoEjb2HomeStats.EJBOBJ_ACTIVE);
		m_info.incJarStats(AgoEjb2JarStats.EJBOBJ_ACTIVE);
		m_info.incContainerStats(AgoEjb2ContainerStats.EJBOBJ_ACTIVE);

		return ejbLocal;
	}

	/**
	 * removes component based on the key.
	 */
	public abstract void remove(Object key) throws RemoveException, EJBException;
}
