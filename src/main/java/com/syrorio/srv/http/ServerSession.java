package com.syrorio.srv.http;

import com.syrorio.srv.api.AgiSession;

/**
 * The session that the server runs its own work under, as opposed to a client's session: the
 * webbases let it reach every resource without an access check.
 */
public abstract class ServerSession implements AgiSession
{
}
