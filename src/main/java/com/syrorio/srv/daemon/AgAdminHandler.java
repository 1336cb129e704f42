package com.syrorio.srv.daemon;

/**
 * The server's administration: /ROOT/Administration?action=... and /ROOT/ClusterAdmin?action=...
 * getVersion answers anyone; every other action needs a logged-in user.
 */
public class AgAdminHandler
{
    private final AgHttpd m_server;

    public AgAdminHandler(AgHttpd server)
    {
        m_server = server;
    }

    /** servlet is Administration or ClusterAdmin. */
    public void handle(AgRequest req, String servlet) throws Exception
    {
        String action = req.getParameter("action", "");
        if (action.equals("getVersion")) {
            req.replyText(AgHttpd.VERSION);
            return;
        }
        req.requireLogin();
        throw req.status(404);
    }
}
