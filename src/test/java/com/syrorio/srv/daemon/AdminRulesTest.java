/*
 * Checks, against one server process shared by the whole class, that a connection pool added
 * through the admin commands outlives an outside restart and the server's own shutdown with -r. It
 * also checks that the pool is gone after RemoveCP and a restart, and that a plain shutdown ends
 * the process.
 */
package com.syrorio.srv.daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of the administration: a pool lasts across restarts until it is removed; shutdown ends the server. */
public class AdminRulesTest
{
    static ServerProcess g_server;

    @BeforeClass
    public static void start() throws Exception
    {
        g_server = ServerProcess.start();
    }

    @AfterClass
    public static void stop() throws Exception
    {
        g_server.stop();
    }

    /**
     * Runs an admin command and fails unless its status is 0, with the whole result as the failure
     * message; returns what the command printed.
     */
    static String ok(String command, String... args)
    {
        ServerProcess.Result r = g_server.admin(command, args);
        assertEquals(r.toString(), 0, r.status);
        return r.output;
    }

    @Test
    public void poolLastsAcrossRestartsUntilRemoved() throws Exception
    {
        ok("AddCP", "kept", "-J", "-N", "-A", "app", "-W", "pw", "-l", "CloudscapeEmbeddedDriver",
            "-j", "jdbc:derby:kept", "-a", ";create=true", "-x", "4");
        g_server.restart();
        assertTrue(ok("ListCP").contains("kept"));
        assertTrue(ok("QueryCP", "kept").contains("MaxConns=4"));
        ok("ServerState", "shutdown", "-r"); // the server's own restart wires it again too
        assertTrue(ok("ListCP").contains("kept"));
        ok("RemoveCP", "kept");
        g_server.restart();
        assertFalse(ok("ListCP").contains("kept"));
        ok("ServerState", "shutdown");
        // Polls up to 100 times at 100 ms, about ten seconds, for the process to end; if it is
        // still up, the assertion shows the server's output.
        for (int i = 0; i < 100 && g_server.isRunning(); i++)
            Thread.sleep(100);
        assertFalse(g_server.output(), g_server.isRunning());
    }
}
