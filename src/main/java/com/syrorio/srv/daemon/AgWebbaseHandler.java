package com.syrorio.srv.daemon;

/**
 * PLACEHOLDER: answers 404 until its requests are written.
 */
public class AgWebbaseHandler
{
    private final AgHttpd m_server;

    public AgWebbaseHandler(AgHttpd server)
    {
        m_server = server;
    }

    public void handle(AgRequest req) throws Exception
    {
        throw req.status(404);
    }
}
