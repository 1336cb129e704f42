package com.syrorio.srv.security;

import com.syrorio.rt.util.AgoPrincipalName;
import com.syrorio.rt.util.UUID;

import java.io.Serializable;
import java.security.Principal;
import java.util.Hashtable;

/**
 * A user or group known to the server, by qualified name and by UUID. Every principal made
 * is kept in one registry, where the static lookups of AgUser and AgGroup find it.
 */
public abstract class AgPrincipal implements Principal, Serializable
{
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_USER    = 1;
    public static final int TYPE_GROUP   = 2;

    static final Hashtable s_byName = new Hashtable();
    static final Hashtable s_byUUID = new Hashtable();

    private final String m_name;
    private final UUID   m_uuid;

    protected AgPrincipal(String qualifiedName, UUID uuid)
    {
        m_name = qualifiedName;
        m_uuid = uuid;
    }

    /** Puts the principal in the registry, replacing one of the same name. */
    protected void register()
    {
        AgPrincipal old = (AgPrincipal) s_byName.put(key(m_name), this);
        if (old != null && old != this && s_byUUID.get(old.m_uuid.toString()) == old)
            s_byUUID.remove(old.m_uuid.toString());
        s_byUUID.put(m_uuid.toString(), this);
    }

    /** Takes the principal out of the registry. */
    public void unregister()
    {
        if (s_byName.get(key(m_name)) == this)
            s_byName.remove(key(m_name));
        if (s_byUUID.get(m_uuid.toString()) == this)
            s_byUUID.remove(m_uuid.toString());
    }

    static AgPrincipal find(String qualifiedName)
    {
        return qualifiedName == null ? null : (AgPrincipal) s_byName.get(key(qualifiedName));
    }

    /** The registry key of a name: "bob" and "SSSW\bob" name one principal. */
    private static String key(String name)
    {
        return new AgoPrincipalName(name).getQualifiedNameString().toLowerCase();
    }

    static AgPrincipal find(UUID uuid)
    {
        return uuid == null ? null : (AgPrincipal) s_byUUID.get(uuid.toString());
    }

    /** The kind of principal the UUID names: TYPE_USER, TYPE_GROUP or TYPE_UNKNOWN. */
    public static int getType(String sUUID)
    {
        Object p = sUUID == null ? null : s_byUUID.get(sUUID);
        if (p instanceof AgUser)
            return TYPE_USER;
        if (p instanceof AgGroup)
            return TYPE_GROUP;
        return TYPE_UNKNOWN;
    }

    /** True when the principal is the given one or a member of it, if it is a group. */
    public static boolean checkPrincipal(Principal principal, Principal allowed)
    {
        return checkPrincipal(principal, new Principal[] { allowed });
    }

    /** True when the principal is one of the list or a member of a group of the list. */
    public static boolean checkPrincipal(Principal principal, Principal[] list)
    {
        if (principal == null || list == null)
            return false;
        for (int i = 0; i < list.length; i++) {
            Principal p = list[i];
            if (p == null)
                continue;
            if (p.getName().equalsIgnoreCase(principal.getName()))
                return true;
            if (p instanceof java.security.acl.Group && ((java.security.acl.Group) p).isMember(principal))
                return true;
        }
        return false;
    }

    public UUID getUUID()
    {
        return m_uuid;
    }

    public String getQualifiedNameString()
    {
        return m_name;
    }

    public AgoPrincipalName getPrincipalName()
    {
        return new AgoPrincipalName(m_name);
    }

    public String getName()
    {
        return m_name;
    }

    /** Principals are equal when they are of one kind and their names differ at most in case. */
    public boolean equals(Object o)
    {
        return o != null && o.getClass() == getClass() && ((AgPrincipal) o).m_name.equalsIgnoreCase(m_name);
    }

    public int hashCode()
    {
        return m_name.toLowerCase().hashCode();
    }

    public String toString()
    {
        return m_name;
    }
}
