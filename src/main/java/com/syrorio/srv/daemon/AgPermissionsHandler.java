package com.syrorio.srv.daemon;

/**
 * PLACEHOLDER: answers 404 until its requests are written.
 */
public class AgPermissionsHandler
{
    private final AgHttpd m_server;

    public AgPermissionsHandler(AgHttpd server)
    {
        m_server = server;
    }

    public void handle(AgRequest req) throws Exception
    {
        throw req.status(404);
    }
}
