/*
 * Builds two users and nested groups, with boss in managers and managers in staff. It checks
 * AgPrincipal.checkPrincipal against arrays of allowed principals, against a null array and
 * against a world group.
 */
package com.syrorio.srv.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.Principal;

import org.junit.Test;

/** The rule behind every method permission: a caller passes as itself or through its groups. */
public class CheckPrincipalTest
{
    @Test
    public void callerPassesAsItselfOrThroughItsGroups()
    {
        AgUser clerk = new AgUser("DOMAIN\\clerk");
        AgUser boss = new AgUser("DOMAIN\\boss");
        AgGroup staff = new AgGroup("DOMAIN\\staff");
        AgGroup managers = new AgGroup("DOMAIN\\managers");
        staff.addMember(managers);
        managers.addMember(boss);

        // A separately built user whose name differs only in case counts as the same caller.
        assertTrue(AgPrincipal.checkPrincipal(clerk, new Principal[] { new AgUser("domain\\CLERK") }));
        // boss passes through staff two levels down, by way of managers.
        assertTrue(AgPrincipal.checkPrincipal(boss, new Principal[] { staff }));
        assertFalse(AgPrincipal.checkPrincipal(clerk, new Principal[] { staff }));
        // A null array of allowed principals lets nobody through.
        assertFalse(AgPrincipal.checkPrincipal(clerk, (Principal[]) null));
        // A world group on its own admits a user who belongs to no group.
        assertTrue(AgPrincipal.checkPrincipal(clerk, new WorldGroup()));
    }
}
