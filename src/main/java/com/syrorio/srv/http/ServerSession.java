package com.syrorio.srv.http;

import com.syrorio.srv.daemon.AgHttpd;
import com.syrorio.srv.daemon.AgSession;
import com.syrorio.srv.security.AgLoginContext;
import com.syrorio.srv.security.AgUser;

import javax.security.auth.login.LoginException;

/**
 * The session that the server runs its own work under, as opposed to a client's session: the
 * webbases let it reach every resource without an access check.
 */
public class ServerSession extends AgSession
{
    public static final String SERVER_USER = "SYS\\\\Server";

    public ServerSession(AgHttpd server) throws LoginException
    {
        super(server, new AgLoginContext(AgUser.getUser(SERVER_USER) != null ? AgUser.getUser(SERVER_USER) : new AgUser(SERVER_USER)), server.getHost());
    }
}
