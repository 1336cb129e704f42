/*
 * Registers one user with a password and one group in an AgUserManager. It then checks password
 * login, login asserted without a password, the user's group membership through AgGroup, and that
 * a wrong password or an unknown user throws LoginException.
 */
package com.syrorio.srv.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.syrorio.srv.security.AgGroup;

import javax.security.auth.login.LoginException;

import org.junit.Test;

public class AgUserManagerTest
{
    @Test
    public void loginChecksThePasswordAndKnowsTheGroups() throws Exception
    {
        AgUserManager mgr = new AgUserManager();
        mgr.addUser("SYS\\alice", "secret", new String[] { "SYS\\tellers" });

        // The name is matched regardless of case, and the principal keeps the spelling given to
        // addUser.
        assertEquals("SYS\\alice", mgr.getLoginContext("sys\\ALICE", "secret").getSinglePrincipal().getName());
        // An asserted context needs no password, and the group named in addUser is then found by
        // name through AgGroup.getGroup.
        assertEquals(true, AgGroup.getGroup("SYS\\tellers").isMember(mgr.getAssertedLoginContext("SYS\\alice").getSinglePrincipal()));
        try {
            mgr.getLoginContext("SYS\\alice", "wrong");
            fail("a wrong password logged in");
        } catch (LoginException expected) {
        }
        try {
            mgr.getAssertedLoginContext("SYS\\nobody");
            fail("an unknown user was asserted");
        } catch (LoginException expected) {
        }
    }
}
