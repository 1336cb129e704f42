/*
 * Presents a remote session's user as a principal whose name, equality and hash all come from the
 * session's user name, fetched anew on every call.
 */
package com.syrorio.rt.ejb;

import com.syrorio.rt.util.AgiRemoteSession;
import com.syrorio.rt.util.AgiUser;

import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.StringTokenizer;

/**
 * AgrUserRMI: RMI user wrapper class
 *
 */
public class AgrUserRMI implements AgiUser {
	
	private AgiRemoteSession		m_session;

	public AgrUserRMI(AgiRemoteSession session) {
		m_session = session;
	}
	public Enumeration enumerateGroups() {
		try {
			String	groupString = m_session.getGroupNames();
			// Splits a comma-separated list; any failure, including a null list, returns null.
			return new StringTokenizer(groupString, ",", false);
		} catch (Exception e) {
			return null;
		}
	}
	public boolean equals(Object another) {
		return another != null && another.toString().equals(this.toString());
	}
	public String getName() {
		return this.toString();
	}
	public int hashCode() {
		return this.toString().hashCode();
	}
	public String toString() {
		String	res = null;
		try {
			res = m_session.getUserName();
		} catch (RemoteException e) {
			// A RemoteException yields "Anonymous" instead of failing.
			res = "Anonymous";
		}
		return res;
	}
}
