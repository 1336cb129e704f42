/*
 * Queues attribute changes on admin objects and applies them as one batch. registerChange checks
 * that the target implements the interface that matches the type code (1 properties, 2
 * permissions, 3 server changes). For type 3 it also checks every key against four allowed names,
 * then appends a record. fireChanges replays the queue in registration order, calls the matching
 * method on each target and then empties the queue. clearChanges drops pending changes without
 * applying them.
 */
package com.syrorio.rts.adminclient;

import com.syrorio.rt.util.AgoHTTPStatusException;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rts.adminapi.AgiAdmContainer;

import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class PvAdmObjAttrChangeMgr
{
	/**
	 * Null while nothing is pending; registerChange creates it on demand, and fireChanges and
	 * clearChanges reset it to null.
	 */
	private Vector	m_changes;
	private	AgoRsrcMgr	m_IC = PvrAdmResources.getIC();

	void clearChanges()
	{
		m_changes = null;
	}

	void fireChanges()
				throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		// Holds a 403 from a container permissions change so that the remaining queued changes
		// still run.
		AgoUnrecoverableSystemException	eSavedEx = null;	// System exception

		if (m_changes != null)
		{
			int	i;
			int	num = m_changes.size();

			for (i = 0; i < num; i++)
			{
				PvAdmObjAttrChange	chg = (PvAdmObjAttrChange) m_changes.elementAt(i);

				int	type = chg.getType();
				PiAdmAllowsAttributeChanges	target = chg.getTarget();
				Hashtable	descr = chg.getChange();

				if (type == 1)
				{
					((PiAdmAllowsPropertyChanges) target).doSetProperties(descr);
				}
				else if (type == 2)
				{
					try
					{
						Object[] params = chg.getExtraParameters();
						// For type 2, params[0] must be a URL and params[1] a String or null; a
						// null or shorter array fails here.
						URL url = (URL) params[0];
						String name = (params[1] != null ? (String) params[1] : null);
						((PiAdmAllowsPermissionsChanges) target)
							.doSetPermissions(descr, url, name);
					}

					// A 403 on setting a container's permissions does not stop the
					// remaining changes; it is rethrown once they are done.

					catch (AgoUnrecoverableSystemException e)
					{
						// Any other exception leaves the loop at once, before the queue is reset,
						// so the pending list still holds every change, including those already
						// applied.
						if (target instanceof AgiAdmContainer &&
							e.getExceptionParent() != null &&
							e.getExceptionParent() instanceof AgoHTTPStatusException &&
							((AgoHTTPStatusException) e.getExceptionParent()).getStatus() == 403)
						{
							// User doesn't have permission to set permissions
							// on current container
							eSavedEx = e;
						}
						else
							throw e;
					}
				}
				else if (type == 3)
				{
					((PiAdmSrvAllowsChanges) target).doSrvChanges(descr);
				}
			}
			// Reached only when every change ran or failed with a saved 403.
			m_changes = null;
		}
		// When several containers return 403, only the last saved one is rethrown.
		if (eSavedEx != null)
			throw eSavedEx;
	}

	void registerChange(PiAdmAllowsAttributeChanges target, int type, Hashtable change,
            Object[] params)
					throws AgoUnrecoverableSystemException
	{
		if (type == 1)
		{
			if (!(target instanceof PiAdmAllowsPropertyChanges))
				throw new AgoUnrecoverableSystemException(null, m_IC, 32);
		}
		else if (type == 2)
		{
			if (!(target instanceof PiAdmAllowsPermissionsChanges))
				throw new AgoUnrecoverableSystemException(null, m_IC, 33);
		}
		else if (type == 3)
		{
			if (!(target instanceof PiAdmSrvAllowsChanges))
				throw new AgoUnrecoverableSystemException(null, m_IC, 34);

			// Verify the attributes to be changed.

			Enumeration keys = change.keys();
			while (keys.hasMoreElements())
			{
				Object key = keys.nextElement();
				// Any other key, including a non-String key, is rejected with its text in the
				// exception.
				if (!(
					key instanceof String && (
						key.equals("DeleteLicense") ||
						key.equals("AddCertificate") ||
						key.equals("DeleteCertificate") ||
						key.equals("SetMailAccounts"))
					)
				)
					throw new AgoUnrecoverableSystemException(null, m_IC, 0, key.toString(), null);
			}
		}
		else
			throw new AgoUnrecoverableSystemException(null, m_IC, 0, Integer.toString(type), null);

		// The change table and the params array are stored by reference, so edits made to them
		// before fireChanges are the ones applied.
		PvAdmObjAttrChange	chg = new PvAdmObjAttrChange(target, type, change, params);
		if (m_changes == null)
			m_changes = new Vector();
		m_changes.addElement(chg);
	}
}
