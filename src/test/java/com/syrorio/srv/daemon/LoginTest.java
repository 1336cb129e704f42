package com.syrorio.srv.daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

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
        // The JDK's own client: java.net.URL may carry the tool's handlers, which answer a 401 by logging in.
        HttpResponse<Void> r = HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI.create("http://" + g_server.server() + "/Login")).build(), HttpResponse.BodyHandlers.discarding());
        assertEquals(401, r.statusCode());
        assertTrue(r.headers().firstValue("WWW-Authenticate").get().startsWith("Basic realm="));
    }
}
