package com.syrorio.srv.daemon;

import com.syrorio.rt.util.AgoHTTPStatusException;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.MetaBinaryStreamer;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.MetaDataStreamer;
import com.syrorio.srv.resources.AgUserManager;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Hashtable;

/**
 * One HTTP request to the server and its reply: the method, the path (decoded, with doubled
 * slashes folded), the query parameters, the body (raw or as MetaData), the session it runs under,
 * and the reply helpers that the handlers answer with.
 */
public class AgRequest
{
    private final HttpExchange m_exchange;
    private final AgSession    m_session;
    private final String       m_path;
    private final Hashtable    m_params = new Hashtable();
    private byte[]             m_body;
    private int                m_status;
    private int                m_bytes;

    AgRequest(HttpExchange exchange, AgSession session) throws UnsupportedEncodingException
    {
        m_exchange = exchange;
        m_session = session;
        String path = URLDecoder.decode(exchange.getRequestURI().getRawPath().replace("+", "%2B"), "UTF-8");
        while (path.indexOf("//") >= 0)
            path = path.replace("//", "/");
        m_path = path;
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            String[] pairs = query.split("&");
            for (int i = 0; i < pairs.length; i++) {
                int eq = pairs[i].indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pairs[i] : pairs[i].substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8");
                if (name.length() > 0 && !m_params.containsKey(name))
                    m_params.put(name, value);
            }
        }
    }

    public String getMethod() { return m_exchange.getRequestMethod(); }

    /** The decoded path, starting with '/'. */
    public String getPath() { return m_path; }

    /** A query parameter, or null. */
    public String getParameter(String name) { return (String) m_params.get(name); }

    public String getParameter(String name, String dflt)
    {
        String v = getParameter(name);
        return v == null ? dflt : v;
    }

    public String getHeader(String name) { return m_exchange.getRequestHeaders().getFirst(name); }

    public String getContentType() { return getHeader("Content-Type"); }

    public AgSession getSession() { return m_session; }

    /** True when the session is the anonymous user's, that is, the request brought no credentials. */
    public boolean isAnonymous()
    {
        return AgUserManager.ANONYMOUS.equalsIgnoreCase(m_session.getUserName());
    }

    /** Refuses (401, which asks the client to log in) a request that brought no credentials. */
    public void requireLogin() throws AgoSecurityException
    {
        if (isAnonymous())
            throw new AgoSecurityException("login required: " + m_path);
    }

    /** The URL that the client asked for. */
    public URL getURL() throws MalformedURLException
    {
        String host = getHeader("Host");
        return new URL("http://" + (host != null ? host : "localhost") + m_exchange.getRequestURI());
    }

    public String getRemoteHost() { return m_exchange.getRemoteAddress().getAddress().getHostAddress(); }

    /** The whole request body (empty when there is none). */
    public synchronized byte[] getBody() throws IOException
    {
        if (m_body == null) {
            InputStream in = m_exchange.getRequestBody();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; )
                out.write(buf, 0, n);
            m_body = out.toByteArray();
        }
        return m_body;
    }

    /** The body parsed as MetaData (binary, text or XML), or null when it is empty. */
    public MetaData getMetaBody() throws Exception
    {
        byte[] body = getBody();
        return body.length == 0 ? null : MetaDataParser.parseStream(new ByteArrayInputStream(body), null, null);
    }

    /** Throws the error that answers this request with the status. */
    public AgoHTTPStatusException status(int status) throws MalformedURLException
    {
        return new AgoHTTPStatusException(status, getURL());
    }

    public void reply(int status, String contentType, byte[] body) throws IOException
    {
        if (contentType != null)
            m_exchange.getResponseHeaders().set("Content-Type", contentType);
        boolean none = body == null || body.length == 0 || getMethod().equals("HEAD");
        m_exchange.sendResponseHeaders(status, none ? -1 : body.length);
        if (!none)
            m_exchange.getResponseBody().write(body);
        m_exchange.getResponseBody().close();
        m_status = status;
        m_bytes = none ? 0 : body.length;
    }

    /** 200 with no body. */
    public void replyOK() throws IOException
    {
        reply(200, null, null);
    }

    public void replyText(String text) throws IOException
    {
        reply(200, "text/plain", text.getBytes("UTF-8"));
    }

    /**
     * The tree rooted at meta in binary form; with topLevel, meta's children are streamed as the
     * top-level objects of the reply (a list that the client parses into a parent of its own).
     */
    public void replyMeta(MetaData meta, boolean topLevel) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (topLevel) {
            MetaData first = meta.getFirstChild();
            if (first != null)
                MetaDataStreamer.toStream(first, out, null, MetaDataStreamer.ALL_OBJECTS);
        } else {
            MetaDataStreamer.toStream(meta, out, null, MetaDataStreamer.THIS_TREE);
        }
        reply(200, MetaBinaryStreamer.getMimeType(), out.toByteArray());
    }

    /** 302 to url. */
    public void redirect(String url) throws IOException
    {
        m_exchange.getResponseHeaders().set("Location", url);
        reply(302, null, null);
    }

    public void replyError(int status, String message) throws IOException
    {
        String text = message == null ? "" : message.replace("&", "&amp;").replace("<", "&lt;");
        reply(status, "text/html", ("<HTML><BODY><H1>" + status + "</H1>" + text + "</BODY></HTML>").getBytes("UTF-8"));
    }

    boolean isAnswered() { return m_status != 0; }
    int getStatus() { return m_status; }
    int getBytesSent() { return m_bytes; }
    HttpExchange getExchange() { return m_exchange; }
}
