package com.syrorio.srv.security;

import com.syrorio.rt.util.AgiUser;
import com.syrorio.rt.util.AgoPrincipalName;
import com.syrorio.rt.util.UUID;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A user known to the server.
 */
public class AgUser extends AgPrincipal implements AgiUser
{
    private int m_permissions;

    public AgUser(String qualifiedName)
    {
        this(qualifiedName, UUID.generate());
    }

    public AgUser(String qualifiedName, UUID uuid)
    {
        super(qualifiedName, uuid);
        register();
    }

    /** Grants the user server permissions (bits). */
    public synchronized void grantPermissions(int permissions)
    {
        m_permissions |= permissions;
    }

    /** Takes server permissions (bits) from the user. */
    public synchronized void revokePermissions(int permissions)
    {
        m_permissions &= ~permissions;
    }

    public synchronized int getPermissions()
    {
        return m_permissions;
    }

    /** True when the user holds every server permission bit of permission. */
    public synchronized boolean checkPermission(int permission)
    {
        return (m_permissions & permission) == permission;
    }

    /** The groups that the user is a member of. */
    public Enumeration enumerateGroups()
    {
        Vector groups = new Vector();
        Enumeration e = s_byName.elements();
        while (e.hasMoreElements()) {
            Object p = e.nextElement();
            if (p instanceof AgGroup && ((AgGroup) p).isMember(this))
                groups.addElement(p);
        }
        return groups.elements();
    }

    public static AgUser getUser(String qualifiedName)
    {
        AgPrincipal p = find(qualifiedName);
        return p instanceof AgUser ? (AgUser) p : null;
    }

    public static AgUser getUser(UUID uuid)
    {
        AgPrincipal p = find(uuid);
        return p instanceof AgUser ? (AgUser) p : null;
    }

    public static AgoPrincipalName getUserName(UUID uuid)
    {
        AgUser user = getUser(uuid);
        return user == null ? null : user.getPrincipalName();
    }
}
