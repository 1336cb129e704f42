package com.syrorio.srv.api;

import com.syrorio.rt.util.AgiRemoteServerSessionList;
import com.syrorio.rt.util.AgiStatistics;
import com.syrorio.rt.util.AgoApiException;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rts.adminapi.AgiAdmSession;
import com.syrorio.shr.page.AgiPageManager;
import com.syrorio.shr.page.AgpPage;

import java.security.Principal;
import java.util.Locale;

import javax.security.auth.login.LoginContext;
import javax.servlet.http.HttpSession;
import javax.transaction.Transaction;

/**
 * This interface specifies the specific capabilities which a Ambry supporting
 * HttpSession object must provide.  The interface extends the
 * javax.servlet.http.HttpSession interface with some methods which are needed
 * for the server to generically operate and some security specific
 * (therefore module specific) methods are also added.
 */
public abstract interface AgiSession
extends HttpSession, AgiAdmSession
{
	/**
	 *  Gets the XPS server.
	 */
	public AgiServer getAgiServer();

	/**
	 *  Gets the dialect code that this session is using.
	 */
	public int getDialectcode();

	/**
	 *  Retrieves the Locale corresponding to the HTTP request currently being servied.
	 */
	public Locale getLocale();

	/**
	 *  Gets the LoginContext object inside the Subject that is bound to this server
	 *  session.
	 */
	public LoginContext	getLoginContext();

	/**
	 *  Returns an instance of the AgpPage interface that is bound to the
	 *  specified JSP ppsPage which is bound to this session.  The contract is that the
	 *  instance will be unique for the lifetime of this server session.
	 *
	 * @param ppsPage	the name of the JSP for which to obtain an instance of
	 *					the AgpPage interface
	 *
	 * @return An instance of AgpPage to the JSP.
	 *
	 *@throws com.syrorio.rt.util.AgoApiException if a JSP with the given name cannot be found.
	 */
	public AgpPage getPageForSession(String ppsPage)
	throws AgoApiException;

	/**
	 *  Gets the page manager for this session.
	 *
	 * @return An instance of AgiPageManager for this session.
	 */
	public AgiPageManager getPageManager();

	/**
	 *  Gets the Principal for this session.
	 */
	public Principal getPrincipal();

	/**
	 * Returns the list of remote server sessions associated with this session.
	 */
	public AgiRemoteServerSessionList getRemoteSessionList();

	/**
	 * Returns the identity set through setRunAsIdentity. It is separate from getPrincipal, which
	 * still reports the session's own Principal.
	 */
	public Principal getRunAsIdentity();

	/**
	 * Gets the statistics object for this session.
	 */
	public AgiStatistics getSessionStatistics();

	/**
	 *  Gets the JTA transaction associated with this session.
	 */
	public Transaction getTransaction();

	/**
	 *  Increments a statistic that is registered for the session.
	 */
	public void incStat(int stat);

	/**
	 *  Checks for an already logged-in security context.  If not found then
	 *  login the user based on the given username and password.  Fails to
	 *  login silently.
	 */
	public void loginUser(String username, String password)
	throws AgoUnrecoverableSystemException, AgoSecurityException;

	/**
	 * Sets the identity that getRunAsIdentity reports and returns a Principal. The meaning of the
	 * returned value is defined by the implementation.
	 */
	public Principal setRunAsIdentity(Principal trustAsIdentity);

	/**
	 *  Sets the transaction associated with this session.
	 */
	public void setTransaction(Transaction transaction)
	throws AgoUnrecoverableSystemException;

}
