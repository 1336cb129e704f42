/*
 * Keeps one user's session state: a generated id, creation and last-access times, an attribute
 * table, the login context, a run-as principal, a transaction and a validity flag. The server
 * calls touch on each request, and isNew and getIdleTime are worked out from that time. The login
 * context, run-as principal, transaction and validity flag are read and written under the
 * session's own monitor. Attributes rely on Hashtable's locking, and the times are volatile, so
 * neither takes that monitor. invalidate clears the flag first and then asks the server to drop
 * the session.
 */
package com.syrorio.srv.daemon;

import com.syrorio.rt.util.AgiRemoteServerSessionList;
import com.syrorio.rt.util.AgiStatistics;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.UUID;
import com.syrorio.shr.page.AgiPageManager;
import com.syrorio.shr.page.AgpPage;
import com.syrorio.srv.ambry.PropertiesHelper;
import com.syrorio.srv.api.AgiServer;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.security.AgLoginContext;

import java.security.Principal;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpSessionContext;
import javax.transaction.Transaction;

/**
 * The session of one logged-in user of the server (AgHttpd): its login context, attributes,
 * transaction and run-as identity. The server keeps one a user and host, and makes it current on
 * the thread that serves each of that user's requests.
 */
public class AgSession implements AgiSession
{
    private final AgHttpd     m_server;
    /**
     * Fixed at construction; getId and getID both return it.
     */
    private final String      m_id = UUID.generate().toString();
    private final String      m_host;
    private final long        m_created = System.currentTimeMillis();
    private final Hashtable   m_attributes = new Hashtable();
    /**
     * Starts equal to m_created, so isNew stays true until touch stores a later time. A touch in
     * the same millisecond as creation leaves it equal.
     */
    private volatile long     m_accessed = m_created;
    /**
     * Volatile because setMaxInactiveInterval and getMaxInactiveInterval run without the monitor.
     */
    private volatile int      m_maxInactive;
    private LoginContext      m_login;
    private Principal         m_runAs;
    private Transaction       m_transaction;
    private boolean           m_valid = true;

    public AgSession(AgHttpd server, LoginContext login, String host)
    {
        m_server = server;
        m_login = login;
        m_host = host;
        // The session timeout property of the server, with 1800 as the fallback given to
        // intProperty.
        m_maxInactive = server.intProperty(PropertiesHelper.PROP_SESSION_TIMEOUT, 1800);
    }

    /** Marks a request of this session. */
    void touch()
    {
        m_accessed = System.currentTimeMillis();
    }

    public AgiServer getAgiServer() { return m_server.getAgiServer(); }
    public int getDialectcode() { return 0; }
    public Locale getLocale() { return Locale.getDefault(); }
    public synchronized LoginContext getLoginContext() { return m_login; }

    public AgpPage getPageForSession(String ppsPage)
    {
        // Always throws, since getPageManager returns null.
        throw new UnsupportedOperationException("no page manager: " + ppsPage);
    }

    public AgiPageManager getPageManager() { return null; }

    public synchronized Principal getPrincipal()
    {
        // Only an AgLoginContext yields a principal; any other context, or none, gives null.
        return m_login instanceof AgLoginContext ? ((AgLoginContext) m_login).getSinglePrincipal() : null;
    }

    public AgiRemoteServerSessionList getRemoteSessionList() { return null; }
    public synchronized Principal getRunAsIdentity() { return m_runAs; }
    public AgiStatistics getSessionStatistics() { return null; }
    public synchronized Transaction getTransaction() { return m_transaction; }

    public void incStat(int stat)
    {
    }

    /** Logs the user in with the server's users; a wrong name or password is refused. */
    public void loginUser(String username, String password) throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        try {
            // The lookup runs outside the monitor, so the synchronized getters are not blocked
            // while it runs; on failure the old login context stays.
            LoginContext login = m_server.getUserManager().getLoginContext(username, password);
            synchronized (this) {
                m_login = login;
            }
        } catch (LoginException e) {
            // Keeps the LoginException as the cause and its message as the text.
            throw new AgoSecurityException(e, e.getMessage());
        }
    }

    public synchronized Principal setRunAsIdentity(Principal trustAsIdentity)
    {
        // The previous identity is returned so a caller can put it back.
        Principal old = m_runAs;
        m_runAs = trustAsIdentity;
        return old;
    }

    public synchronized void setTransaction(Transaction transaction) { m_transaction = transaction; }

    // HttpSession

    public long getCreationTime() { return m_created; }
    public String getId() { return m_id; }
    public long getLastAccessedTime() { return m_accessed; }
    public ServletContext getServletContext() { return null; }
    public void setMaxInactiveInterval(int interval) { m_maxInactive = interval; }
    public int getMaxInactiveInterval() { return m_maxInactive; }
    public HttpSessionContext getSessionContext() { return null; }
    public Object getAttribute(String name) { return m_attributes.get(name); }
    public Object getValue(String name) { return getAttribute(name); }
    public Enumeration getAttributeNames() { return m_attributes.keys(); }

    public String[] getValueNames()
    {
        // A snapshot of the keys; later changes to the attributes don't alter the array.
        return (String[]) m_attributes.keySet().toArray(new String[0]);
    }

    public void setAttribute(String name, Object value)
    {
        // A null value removes the name, as for an HttpSession.
        if (value == null)
            m_attributes.remove(name);
        else
            m_attributes.put(name, value);
    }

    public void putValue(String name, Object value) { setAttribute(name, value); }
    public void removeAttribute(String name) { m_attributes.remove(name); }
    public void removeValue(String name) { removeAttribute(name); }

    public void invalidate()
    {
        synchronized (this) {
            // The flag is set under the lock, but the server removal runs after the lock is
            // released.
            m_valid = false;
        }
        m_server.removeEJBSession(this);
    }

    public boolean isNew() { return m_accessed == m_created; }

    // AgiAdmSession

    public String getHost() { return m_host; }
    public String getID() { return m_id; }
    /**
     * Whole seconds, truncated: 2999 ms since the last touch gives 2.
     */
    public int getIdleTime() { return (int) ((System.currentTimeMillis() - m_accessed) / 1000); }
    public String getProtocolVersionNumber() { return AgHttpd.VERSION; }
    public String getServerUUID() { return m_server.getServerUUID(); }
    public synchronized String getState() { return m_valid ? "Active" : "Invalid"; }

    public String getUserName()
    {
        Principal p = getPrincipal();
        return p == null ? null : p.getName();
    }

    /**
     * Needs both a valid session and a login context, so an invalidated session reports false even
     * with a login.
     */
    public synchronized boolean isUserLoggedIn() { return m_valid && m_login != null; }
}
