package com.syrorio.rts.adminclient;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rts.acl.AgoPermission;
import com.syrorio.rts.adminapi.AgiAdmServer;
import com.syrorio.rts.adminapi.AgiAdmSession;

import java.net.URL;
import java.util.Hashtable;

/**
 * This class is the server-level object for Directory List Security objects.
 * This class is used when viewing/editing the server-level security.
 */
class PvAdmDirectoryListSecurity
extends PvAdmElement
implements PiAdmAllowsPermissionsChanges
{

	/**
	 * Constructor.
	 * @param server Server object for which this DLS object applies.
	 */
    PvAdmDirectoryListSecurity(AgiAdmServer server)
    {
        // The resource path is fixed relative to the server URL, so every instance built for the
        // same server addresses the same resource.
        URL url = AGC.buildRelativeUrl(server.getURL(), "SilverStream/DirectoryListSecurity");
        
        // The name is null. Identity does not depend on it, because getUniqueName here uses only
        // the type and the server.
        init(null, "DLS", url, server);
    }


    /**
     * Performs the underlying set of permissions.
     * @param perms Hashtable which contains the permissions.
     * @param url URL to which the permissions should be applied.
     * @param name Name of the object.
     */
    public void doSetPermissions(Hashtable perms, URL url, String name) 
    	throws AgoUnrecoverableSystemException, AgoSecurityException
    {
    	// This writes at once and bypasses the change manager. setPermissions only queues a change
    	// for saveChanges to commit.
    	internalSetPermissions(perms, url, name);
    }


    /**
     * Equality uses the unique name, the same string hashCode uses, so equal objects always share
     * a hash code.
     */
    public boolean equals(Object obj)
    {
        boolean eq = false;

        if (obj != null && obj instanceof PvAdmDirectoryListSecurity)
        {
            PvAdmDirectoryListSecurity info = (PvAdmDirectoryListSecurity)obj;

            if (getUniqueName().equals(info.getUniqueName()))
                eq = true;

        }

        return eq;
    }


    /**
     * Returns the permissions for the resource represented by this element.
     * @param flags Flags (bit value 2 on means any binary permissions associations should
     * be returned as AgoAcl objects).
     * @return A Hashtable containing a list of all permissions available for the
     * object and the associated boolean expression. If the permission is allowed
     * for all users, the string "true" will be the value. If the permission is
     * not allowed for any users, the string "false" will be the value.
     * <p>If bit value 2 of <code>flags</code> is set, then the Hashtable will instead contain
     * AgoAcl objects.</p>
     */
    public Hashtable getPermissions(int flags) 
    	throws AgoUnrecoverableSystemException, AgoSecurityException
    {
    	Hashtable perms = null;

		try {
	        // The name is null because this object has none. The URL is the element's own URL
	        // unless getPermissionsURL is overridden.
	        perms = internalGetPermissions(getPermissionsURL(), null, flags);
			
		} catch (Exception ex) {
			// If the handler returns instead of throwing, null is returned.
			PvAdmHelper.handleException(ex, m_IC, 50);
		}

        return perms;
    }


    public String getUniqueName()
    {
        // The result is the class name, the type and the server's unique name. The name and URL
        // are left out because the URL is derived from the server.
        String un = getClass().getName() + ":";

        un += m_type + ":" + m_server.getUniqueName();

        return un;
    }


    public int hashCode()
    {
        return getUniqueName().hashCode();
    }


    /**
     * Determines if the current user is authorized to access this resource
     * using the permission types requested.
     *
     * @param permTypes Permission types.
     * @param session Session. If null, then apply permissions to the current 
     * user (if any).
     * @return <code>True</code> if the user can access the resource in the
     * specified manner.
     */
    public boolean isAuthorized(AgoPermission[] permTypes, AgiAdmSession session) 
	throws AgoUnrecoverableSystemException, AgoSecurityException 
    {
    	// The session argument is not read. The check runs against m_name, which is null for this
    	// object.
    	return internalIsAuthorized(permTypes, m_name);
    }


	/**
	 * Performs the final commit of pending changes to the web server.
	 */
    public void saveChanges() 
    	throws AgoUnrecoverableSystemException, AgoSecurityException
    {
		try {
			// This sends every change queued by setPermissions. Before this call nothing has
			// reached the server.
			m_chgMgr.fireChanges();
			
		} catch (Exception ex) {
			PvAdmHelper.handleException(ex, m_IC, 184, true);
		}
    }


    /**
     * Sets the permissions associated with the object. The permissions that
     * are available for the object are returned by getPermissions(). The
     * caller can modify the boolean expression associated with the permission
     * or set the value to "true", "false", or "". If the value is "true" or
     * "false", the permission is allowed or denied for all users. If the value
     * is "", the permission is set to none.
     * @param perms Hashtable containing a list of permissions to be applied to
     * the object. The values in the Hashtable are stored as Strings. 
     * The Hashtable may also contain keys of type AgoACL. These values 
     * represent ACLs which should replace existing ACLs.
     * @throws AgoUnrecoverableSystemException
     * @throws AgoSecurityException
     */
    public void setPermissions(Hashtable perms) 
	throws AgoUnrecoverableSystemException, AgoSecurityException 
    {
		try {
			Object[] params =
				new Object[] { getPermissionsURL(), null };

			// The change is only queued, carrying the permissions URL and a null name. saveChanges
			// commits it and cancelChanges discards it.
			m_chgMgr.registerChange(this, 2, perms, params);
			
		} catch (Exception ex) {
			PvAdmHelper.handleException(ex, m_IC, 51, true);
		}
    }


    public String toString()
    {
        // The hex value is the hash of the unique name, not an identity hash.
        String str = this.getClass().getName() + "@" +
                  Integer.toHexString(hashCode()) + ": ";

        String[] summary =
        	new String[] { m_IC.getString(293), m_server.getUniqueName() };

        str += m_IC.buildMessage(233, summary);

        return str;
    }

}
