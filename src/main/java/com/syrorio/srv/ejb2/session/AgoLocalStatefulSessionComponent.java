package com.syrorio.srv.ejb2.session;

import com.syrorio.srv.ejb2.base.AgiLocalComponent;
import com.syrorio.srv.ejb2.base.EJB2Rsrc;
import com.syrorio.srv.ejb2.util.EJBUtil;

import javax.ejb.EJBException;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.RemoveException;

/**
 * Internal. Represents the actual stateful session component which implements the local component
 * interface and called by the client.
 * 
 */
public abstract class AgoLocalStatefulSessionComponent extends AgoStatefulSessionComponent implements AgiLocalComponent {
	/**
	 * this is the PK. Must be immutable since PK is immutable
	 */
	protected AgoStatefulSessionKey m_key;

	public EJBLocalHome getEJBLocalHome() {
		return (EJBLocalHome) m_home;
	}

	/**
	 * Internal only
	 */
	public Object getKey() {
		return m_key;
	}

	public Object getPrimaryKey() throws EJBException {
		// Session objects have no primary key, so this always throws.
		throw new EJBException(EJBUtil.getString(EJB2Rsrc.ERR_NOPK_FOR_SB));
	}

	/**
	 * standard EJB API for determining identity
	 */
	public boolean isIdentical(EJBLocalObject obj) {
		// Each local stateful component is a distinct session, so only the very same instance
		// counts as identical.
		return (this == obj);
	}

	/**
	 * Attempts to remove this stateful session component.
	 *
	 * @exception RemoveException
	 *                If the bean does not allow itself to be removed.
	 *
	 * @see AgoStatefulSessionHome#remove
	 */
	public abstract void remove() throws RemoveException, EJBException;

	/**
	 * Set this component's key when initializing it in the home.
	 */
	public void setKey(AgoStatefulSessionKey key) {
		// The home sets this before returning the component. The key is the identity used to find
		// the session context.
		m_key = key;
	}
}
