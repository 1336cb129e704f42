/*
 * A group principal that is registered as soon as it is constructed, so the static getGroup
 * lookups find it by name or by UUID. Its members are kept in one Vector. addMember skips an equal
 * principal, and isMember matches names without case and searches nested groups.
 */
package com.syrorio.srv.security;

import com.syrorio.rt.util.AgiGroup;
import com.syrorio.rt.util.AgoPrincipalName;
import com.syrorio.rt.util.UUID;

import java.security.Principal;
import java.security.acl.Group;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A group of users known to the server.
 */
public class AgGroup extends AgPrincipal implements AgiGroup, Group
{
    private final Vector m_users = new Vector();

    public AgGroup(String qualifiedName)
    {
        // Without a UUID, the group gets a newly generated one.
        this(qualifiedName, UUID.generate());
    }

    public AgGroup(String qualifiedName, UUID uuid)
    {
        super(qualifiedName, uuid);
        // Registers the group so that find() can see it from then on.
        register();
    }

    public static AgGroup getGroup(String qualifiedName)
    {
        AgPrincipal p = find(qualifiedName);
        // A principal of that name that is not a group gives null.
        return p instanceof AgGroup ? (AgGroup) p : null;
    }

    public static AgGroup getGroup(UUID uuid)
    {
        AgPrincipal p = find(uuid);
        return p instanceof AgGroup ? (AgGroup) p : null;
    }

    public static AgoPrincipalName getGroupName(UUID uuid)
    {
        AgGroup group = getGroup(uuid);
        return group == null ? null : group.getPrincipalName();
    }

    public boolean addMember(Principal user)
    {
        // Duplicates are judged by equals(): adding an equal principal again changes nothing and
        // returns false.
        if (m_users.contains(user))
            return false;
        m_users.addElement(user);
        return true;
    }

    public boolean removeMember(Principal user)
    {
        return m_users.removeElement(user);
    }

    public Enumeration members()
    {
        // members() and enumerateUsers() both enumerate the same Vector.
        return m_users.elements();
    }

    public Enumeration enumerateUsers()
    {
        return m_users.elements();
    }

    /** A member is a user of the group, or a member of a group of the group. */
    public boolean isMember(Principal principal)
    {
        for (int i = 0; i < m_users.size(); i++) {
            Principal p = (Principal) m_users.elementAt(i);
            // Here a match is by name, ignoring case, not by equals() as in addMember.
            if (p.getName().equalsIgnoreCase(principal.getName()))
                return true;
            // A member that is itself a Group is searched in turn, so membership runs through
            // nested groups.
            if (p instanceof Group && ((Group) p).isMember(principal))
                return true;
        }
        return false;
    }
}
