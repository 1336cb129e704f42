package com.syrorio.srv.daemon;

import com.syrorio.srv.ambry.AmbryWebbase;

/**
 * PLACEHOLDER: answers 404 until its requests are written.
 */
public class AgResourceHandler
{
    private final AgHttpd m_server;

    public AgResourceHandler(AgHttpd server)
    {
        m_server = server;
    }

    /** A request for the resource at path (after /db/ROOT) of the webbase. */
    public void handle(AgRequest req, AmbryWebbase webbase, String path) throws Exception
    {
        throw req.status(404);
    }
}
