package com.syrorio.srv.daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The server's login: HTTP Basic against its users, and the version exchange of the tool's connect. */
public class LoginTest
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

    @Test
    public void loginWithoutCredentialsIsChallenged() throws Exception
    {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + g_server.server() + "/Login").openConnection();
        assertEquals(401, c.getResponseCode());
        assertTrue(c.getHeaderField("WWW-Authenticate").startsWith("Basic realm="));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception
    {
        ServerProcess.Result r = ServerProcess.agcmd("ServerState", g_server.server(), "-isrunning", "-U", ServerProcess.ADMIN, "-P", "wrong");
        assertNotEquals(r.toString(), 0, r.status);
    }
}
