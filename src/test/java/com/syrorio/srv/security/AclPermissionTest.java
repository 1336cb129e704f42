/*
 * Builds an AgoAcl whose principal factory reports a fixed owner and a world group, and adds
 * entries to it as the owner. It checks which rights a reader gets through a group entry, the
 * world entry and then its own entry. Each entry from the entry helper holds one principal and one
 * permission. Adding an entry as a user who is not an owner must throw NotOwnerException.
 */
package com.syrorio.srv.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syrorio.rts.acl.AgiPrincipalFactory;
import com.syrorio.rts.acl.AgoAcl;
import com.syrorio.rts.acl.AgoAclEntry;
import com.syrorio.rts.acl.AgoPermission;

import java.security.Principal;
import java.security.acl.Group;
import java.security.acl.NotOwnerException;

import org.junit.Test;

/**
 * Access control lists over the server's users and groups: rights come through the world, a
 * group or the user's own entry, and only an owner changes the list.
 */
public class AclPermissionTest
{
    @Test
    public void rightsComeThroughWorldGroupsAndOwnEntries() throws Exception
    {
        final AgUser owner = new AgUser("ACL\\owner");
        AgUser reader = new AgUser("ACL\\reader");
        AgGroup staff = new AgGroup("ACL\\staff");
        staff.addMember(reader);
        final WorldGroup world = new WorldGroup();
        // The factory gives owner as the current principal, and isOwner(owner) is asserted below.
        // Names are resolved through the AgUser and AgGroup lookups.
        AgoAcl acl = new AgoAcl(new AgiPrincipalFactory() {
            public Principal getCurrentPrincipal() { return owner; }
            public boolean isWorldPrincipal(Principal p) { return world.equals(p); }
            public Principal getWorldPrincipal() { return world; }
            public Principal parseUser(String user) { return AgUser.getUser(user); }
            public Group parseGroup(String group) { return AgGroup.getGroup(group); }
        });
        // The first argument is the caller making the change, and it must be an owner.
        acl.addEntry(owner, entry(staff, AgoPermission.READ));
        acl.addEntry(owner, entry(world, AgoPermission.SELECT));

        // READ reaches reader only through its membership in staff.
        assertTrue(acl.checkPermission(reader, AgoPermission.READ));
        // SELECT comes from the world entry, which covers any principal.
        assertTrue(acl.checkPermission(reader, AgoPermission.SELECT));
        // No entry grants WRITE yet.
        assertFalse(acl.checkPermission(reader, AgoPermission.WRITE));
        assertTrue(acl.isOwner(owner));

        acl.addEntry(owner, entry(reader, AgoPermission.WRITE));
        assertTrue(acl.checkPermission(reader, AgoPermission.WRITE));
        // Owning the list grants no rights by itself: owner is not in staff, and the world entry
        // grants only SELECT.
        assertFalse(acl.checkPermission(owner, AgoPermission.WRITE));
        try {
            // reader now holds WRITE on the list's entries, but it is not an owner, so the change
            // is refused.
            acl.addEntry(reader, entry(reader, AgoPermission.EXECUTE));
            fail("a user who is not an owner changed the list");
        } catch (NotOwnerException expected) {
        }
    }

    private static AgoAclEntry entry(Principal p, AgoPermission perm)
    {
        AgoAclEntry e = new AgoAclEntry();
        e.setPrincipal(p);
        e.addPermission(perm);
        return e;
    }
}
