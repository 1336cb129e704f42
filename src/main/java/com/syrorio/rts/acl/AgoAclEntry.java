package com.syrorio.rts.acl;

import java.security.Principal;
import java.security.acl.AclEntry;
import java.security.acl.Permission;
import java.util.Enumeration;

/**
 * Implementation of AclEntry.
 * The two constructors are nearly identical, except that the one that
 * takes an argument will set the principal automatically. The empty one
 * leaves the principal as null, but must be set before the object is used.
 */


public class AgoAclEntry implements AclEntry 
{
    /**
     * Private and never assigned here, so it keeps the default false and setNegativePermissions
     * always throws.
     */
    private static boolean doNegative;
    private Principal m_principal;
    private boolean m_negative;
    private AgoPermissionSet m_permissions;


    public AgoAclEntry()
    {
		m_principal = null;
		m_negative = false;
        m_permissions = new AgoPermissionSet();
    }
 

    AgoAclEntry(Principal principal, AgoPermissionSet permissions)
    {
    	m_principal = principal;
		m_negative = false;
   	 	// The given set is stored, not copied, so later changes show on both sides.
   	 	m_permissions = permissions;
    }
    

    public boolean addPermission(Permission permission)
    {
	    //convert permission to an AgoPermission
	    AgoPermission perm = (AgoPermission) permission;
	
	    // Returns false when nothing changes, so callers can tell whether the set was modified.
	    if (m_permissions.hasPerm(perm))
	    	return false;
	
	    m_permissions.setPerm(perm);
	    return true;
    }


    public boolean checkPermission(Permission permission)
    {
	    //convert permission to an AgoPermission
	    AgoPermission perm = (AgoPermission) permission;
		return m_permissions.hasPerm(perm);
    }


    public Object clone()
    {
    	Object val = null;
    	try
    	{
            // AclEntry extends Cloneable, so this produces a shallow copy that shares the
            // principal; the permission set is then copied so the two entries stay independent.
            val = super.clone();
            AgoAclEntry copy = (AgoAclEntry) val;
            copy.m_permissions = new AgoPermissionSet();
            Enumeration perms = m_permissions.permissions();
            while (perms.hasMoreElements())
                copy.m_permissions.setPerm((AgoPermission) perms.nextElement());
        }
        catch (CloneNotSupportedException e) { }
        return val;
    }


    AgoPermissionSet getPermissionSet()
    {
	    return m_permissions;
    }
    

    public Principal getPrincipal()
    {
    	return m_principal;
    }


    public boolean isNegative()
    {
    	return m_negative;
    }


    public Enumeration permissions()
    {
    	return m_permissions.permissions();
    }


    public boolean removePermission(Permission permission)
    {
	    //convert permission to an AgoPermission
	    AgoPermission perm = (AgoPermission)permission;
    
	    if (!m_permissions.hasPerm(perm))
	    	return false;
    
	    m_permissions.clearPerm(perm);
	    return true;
    }


    public void setNegativePermissions()
    {
        if (doNegative)
	    	m_negative = true;
		else
	    	throw new IllegalArgumentException("Negative entries not supported");
    }


    public boolean setPrincipal(Principal user)
    {
    	// The principal can be set only once. Later calls return false and leave it unchanged.
    	if (m_principal != null)
			return false;
    		
    	m_principal = user;
    	return true;
    }
}
