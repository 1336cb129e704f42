package com.syrorio.srv.daemon;

import com.syrorio.rt.util.AgoHTTPStatusException;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AmbryThread;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * Answers every HTTP request of the server: logs the user in (HTTP Basic), makes the user's session
 * current on the request's thread, hands the request to the handler of its path, and writes the
 * request into the access log and each failure into the error log.
 * <ul>
 * <li>/Login, /Logout: the login of the client tool.</li>
 * <li>/ROOT/Administration, /ROOT/ClusterAdmin: AgAdminHandler.</li>
 * <li>/ROOT/Permissions: AgPermissionsHandler; /ROOT/Security/...: AgSecurityHandler.</li>
 * <li>/ROOT/Meta/Webbases..., /db and /db/: AgWebbaseHandler.</li>
 * <li>/db/ROOT/...: AgResourceHandler.</li>
 * </ul>
 */
public class AgHttpListener implements HttpHandler
{
    private final AgHttpd              m_server;
    private final AgAdminHandler       m_admin;
    private final AgPermissionsHandler m_permissions;
    private final AgSecurityHandler    m_security;
    private final AgWebbaseHandler     m_webbases;
    private final AgResourceHandler    m_resources;

    public AgHttpListener(AgHttpd server)
    {
        m_server = server;
        m_admin = new AgAdminHandler(server);
        m_permissions = new AgPermissionsHandler(server);
        m_security = new AgSecurityHandler(server);
        m_webbases = new AgWebbaseHandler(server);
        m_resources = new AgResourceHandler(server);
    }

    public void handle(HttpExchange exchange) throws IOException
    {
        String host = exchange.getRemoteAddress().getAddress().getHostAddress();
        AgSession session = m_server.authenticate(exchange.getRequestHeaders().getFirst("Authorization"), host);
        AgRequest req = null;
        try {
            if (session == null) {
                challenge(exchange);
                return;
            }
            req = new AgRequest(exchange, session);
            AmbryThread thread = (AmbryThread) Thread.currentThread();
            thread.setSession(session, true);
            try {
                dispatch(req);
            } finally {
                thread.resetSession();
            }
        } catch (Throwable t) {
            fail(exchange, req, t);
        } finally {
            log(exchange, session, req);
            exchange.close();
        }
    }

    /** Hands the request to the handler of its path. */
    void dispatch(AgRequest req) throws Exception
    {
        String path = req.getPath();
        StringTokenizer st = new StringTokenizer(path, "/");
        String first = st.hasMoreTokens() ? st.nextToken() : "";
        String second = st.hasMoreTokens() ? st.nextToken() : null;
        if (path.equalsIgnoreCase("/Login")) {
            req.requireLogin();
            req.replyText(req.getSession().getUserName());
        } else if (path.equalsIgnoreCase("/Logout")) {
            m_server.removeEJBSession(req.getSession());
            req.replyOK();
        } else if (first.equalsIgnoreCase(AgHttpd.ROOT)) {
            if ("Administration".equalsIgnoreCase(second) || "ClusterAdmin".equalsIgnoreCase(second))
                m_admin.handle(req, second);
            else if ("Permissions".equalsIgnoreCase(second))
                m_permissions.handle(req);
            else if ("Security".equalsIgnoreCase(second))
                m_security.handle(req);
            else if ("Meta".equalsIgnoreCase(second) && st.hasMoreTokens() && st.nextToken().equalsIgnoreCase("Webbases"))
                m_webbases.handle(req);
            else
                throw req.status(404);
        } else if (first.length() == 0) {
            // The server's root goes to the server's default URL (SetDefaultURL), where one is set.
            String url = req.getMethod().equals("GET") ? m_server.getAgiServer().getDefaultUrl(null) : null;
            if (url == null)
                throw req.status(404);
            req.redirect(url);
        } else if (second == null) {
            m_webbases.handle(req);
        } else if (second.equalsIgnoreCase(AgHttpd.ROOT)) {
            AmbryWebbase webbase = AgWebbaseMgr.getWebbaseMgr().getWebbase(first);
            if (webbase == null)
                throw req.status(404);
            m_resources.handle(req, webbase, path.substring(first.length() + second.length() + 2));
        } else {
            throw req.status(404);
        }
    }

    private void challenge(HttpExchange exchange) throws IOException
    {
        exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"" + m_server.getRealm() + "\"");
        exchange.sendResponseHeaders(401, -1);
    }

    /**
     * Answers a request that failed: a refusal asks an anonymous client to log in (401) and refuses
     * a logged-in one (403); a missing object is 404; anything else is a server error (500) that
     * goes into the error log.
     */
    private void fail(HttpExchange exchange, AgRequest req, Throwable t) throws IOException
    {
        if (req != null && req.isAnswered())
            return;
        int status = 500;
        if (t instanceof AgoSecurityException) {
            if (req == null || req.isAnonymous()) {
                challenge(exchange);
                return;
            }
            status = 403;
        } else if (t instanceof AgoHTTPStatusException) {
            status = ((AgoHTTPStatusException) t).getStatus();
        } else if (t instanceof FileNotFoundException) {
            status = 404;
        } else {
            m_server.errlog(exchange.getRequestMethod() + " " + exchange.getRequestURI() + ": " + t);
        }
        if (req != null)
            req.replyError(status, t.getMessage());
        else
            exchange.sendResponseHeaders(status, -1);
    }

    /** Writes the request into the access log (the webmaster's AgLog). */
    private void log(HttpExchange exchange, AgSession session, AgRequest req)
    {
        AmbryWebbase webmaster = AgWebbaseMgr.getWebbaseMgr().getWebmaster();
        if (webmaster == null || !m_server.isLogging())
            return;
        webmaster.logMsg(new Timestamp(System.currentTimeMillis()), session == null ? null : session.getUserName(),
            TimeZone.getDefault().getRawOffset() / 60000, exchange.getRemoteAddress().getHostName(),
            exchange.getRemoteAddress().getAddress().getHostAddress(), exchange.getRequestMethod(),
            exchange.getRequestURI().toString(), exchange.getProtocol(), exchange.getResponseCode(),
            req == null ? 0 : req.getBytesSent(), null);
    }
}
