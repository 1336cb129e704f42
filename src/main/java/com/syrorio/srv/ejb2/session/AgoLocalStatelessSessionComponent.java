package com.syrorio.srv.ejb2.session;

import com.syrorio.srv.ejb2.base.AgiLocalComponent;
import com.syrorio.srv.ejb2.base.EJB2Rsrc;
import com.syrorio.srv.ejb2.util.EJBUtil;

import javax.ejb.EJBException;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.RemoveException;

/**
 * Internal. Used as parent class for generated session EJB stateless local components.
 */
public abstract class AgoLocalStatelessSessionComponent extends AgoStatelessSessionComponent implements AgiLocalComponent {
	public EJBLocalHome getEJBLocalHome() {
		return (EJBLocalHome) m_home;
	}

	/**
	 * Internal only
	 */
	public Object getKey() {
		return null; // you never need a key to be sent back for a stateless
	}

	public Object getPrimaryKey() throws EJBException {
		// Session objects have no primary key, so this always throws.
		throw new EJBException(EJBUtil.getString(EJB2Rsrc.ERR_NOPK_FOR_SB));
	}

	/**
	 * standard EJB API for determining identity
	 */
	public boolean isIdentical(EJBLocalObject obj) {
		// A null argument is never identical.
		if (obj == null) {
			return false;
		}
		// stateless components are identical when their homes are of the same class
		String myClass = m_home.getClass().getName();
		// Any two components whose homes share a class name compare identical, whichever instance
		// they are.
		String otherClass = obj.getEJBLocalHome().getClass().getName();
		return myClass.equals(otherClass);
	}

	/**
	 * free the current component from the SessionHome
	 */
	public abstract void remove() throws RemoveException, EJBException;
}
