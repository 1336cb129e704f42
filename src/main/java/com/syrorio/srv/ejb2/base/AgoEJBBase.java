/*
 * Runs the container-side security and debug steps shared by EJB server classes, with each
 * subclass supplying the bean info. checkSecurityBegin resolves the caller's principal, checks
 * access to the method and, for run-as beans, pushes a run-as login context. checkSecurityEnd must
 * then be called with the same completion action to pop whatever was pushed. For remote calls the
 * caller comes from the thread's CSIv2 security context, a client certificate chain or the
 * anonymous login context, and every context pushed is recorded on the action. The two dump
 * methods print the current transaction state to standard output.
 */
package com.syrorio.srv.ejb2.base;

import com.syrorio.jbroker.api.security.CSIv2.SecurityCurrent;
import com.syrorio.rt.util.AgoPrincipalName;
import com.syrorio.shr.ejb2.util.AgoEJB2Debug;
import com.syrorio.shr.util.AgX509;
import com.syrorio.srv.ambry.AccessRightsViolation;
import com.syrorio.srv.api.AgiEJB2Container;
import com.syrorio.srv.api.AgiHttpd;
import com.syrorio.srv.api.AgiLoginContextStack;
import com.syrorio.srv.compctx.AgInvocationCtxMgrFactory;
import com.syrorio.srv.compctx.AgiInvocationContextMgr;
import com.syrorio.srv.ejb2.util.EJBUtil;
import com.syrorio.srv.security.AgLoginContext;
import com.syrorio.srv.security.AgoCsiv2SecurityContext;
import com.syrorio.srv.security.UserHelper;
import com.syrorio.srv.trans.AgTransactionManager;

import java.io.ByteArrayInputStream;
import java.security.Principal;

import javax.security.auth.login.LoginException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

/**
 * AgoEJBBase is the base class for all EJB servers.
 */
public abstract class AgoEJBBase
{
	/**
	 * Supplies the server (session and login context stack) and the user manager. It is not
	 * assigned in this class, so the security methods throw a NullPointerException until a
	 * subclass sets it.
	 */
	protected AgoEJB2Container	m_container;
	protected final AgiInvocationContextMgr	m_icMgr = AgInvocationCtxMgrFactory.getInvocationContextMgr();

	/**
	 * This is the replacement for <code>Thread.currentThread()::getContextClassLoader</code>
	 * for ejb calls.
	 */
	public ClassLoader _getContextClassLoader() {
		// Uses the bean info's class loader, so the result follows whatever getBeanInfo returns at
		// call time.
		return this.getClassLoader();
	}

	/**
	 * Does the Security check for the method. Throws an EJB exception if there is
	 * no permission for the invoker on the bean's method.
	 */
	public void checkSecurityBegin(AgoCompletionAction action, int methodIndex) {
		try {
			AgoBeanInfo info = this.getBeanInfo();
			// By default this is the local caller and nothing is pushed. getRemoteCallersPrincipal
			// instead pushes the caller's login context and flags it on the action, so that
			// checkSecurityEnd pops it later.
			Principal id = this.getCallersPrincipal(action);;
			// Throws AccessRightsViolation when this principal may not call the method index; the
			// exception becomes an access exception below, and no run-as context is pushed.
			info.checkAccessToMethod(methodIndex, id);
			Principal runAsPrincipal = info.getRunAs();
			// The run-as context goes on top of the caller's, so local callers nested inside this
			// call see the run-as principal. setRunAs tells checkSecurityEnd to pop it.
			if (runAsPrincipal != null) {
				AgiLoginContextStack ctxtStack = m_container.getServer().getLoginContextStack();
				AgLoginContext lc = m_container.getUserManager().getAssertedLoginContext(runAsPrincipal.getName());
				ctxtStack.pushCurrentLoginContext(lc);
				action.setRunAs(true);
			}
		} catch (AccessRightsViolation ar) {
			EJBUtil.throwAccessException(EJB2Rsrc.ERR_ACCESS_RIGHTS_VIOLATION, ar);
		} catch (LoginException le) {
			EJBUtil.throwAccessException(EJB2Rsrc.ERR_ACCESS_RIGHTS_VIOLATION, le);
		}
	}

	/**
	 * Pop the run-as login context and the login context pushed while
	 * determining the caller's principal.
	 */
	public void checkSecurityEnd(AgoCompletionAction action) {
		AgiHttpd server = m_container.getServer();
		AgiLoginContextStack ctxtStack = server.getLoginContextStack();
		// Pops in reverse push order: the run-as context sits above the caller context, so it must
		// come off first.
		if (action.getRunAs()) {
			AgLoginContext context = (AgLoginContext) ctxtStack.popCurrentLoginContext();
		}
		if (action.getLoginContextPushed()) {
			AgLoginContext context = (AgLoginContext) ctxtStack.popCurrentLoginContext();
		}
	}

	/**
	 * Only for debugging! 
	 */
	public void dumpTransactionBegin(String what, int txType) {
		TransactionManager  tm = AgTransactionManager.getTransactionManager();
		Transaction trans = null;
		try {
			// A failure is only printed; the dump goes on with a null transaction.
			trans = tm.getTransaction();
		} catch (Exception e) {
			System.out.println("ex: "+e);
			e.printStackTrace();
		}
		System.out.println(">>> "+what+".checkTransactionBegin:");
		System.out.println("      Transaction-"+trans);
		System.out.print("      Bean Name: "+getBeanInfo().getBeanName());
		System.out.print("    Transaction type: ");
		switch(txType) {
			case 1:
				System.out.println("NOT SUPPORTED.");
				break;
			case 2:
				System.out.println("SUPPORTS.");
				break;
			case 3:
				System.out.println("REQUIRED.");
				break;
			case 4:
				System.out.println("REQUIRES NEW.");
				break;
			case 5:
				System.out.println("MANDATORY.");
				break;
			case 6:
				System.out.println("NEVER.");
				break;
			case 7:
				System.out.println("BEAN MANAGED.");
				break;
			default:
				System.out.println("UNKNOWN: "+txType);
				break;
		}
	}

	/**
	 * Only for debugging! 
	 */
	public void dumpTransactionEnd(String what, AgoCompletionAction action) {
		TransactionManager  tm = AgTransactionManager.getTransactionManager();
		Transaction trans = null;
		try {
			trans = tm.getTransaction();
		} catch (Exception e) {
			System.out.println("ex: "+e);
			e.printStackTrace();
		}
		System.out.println("<<< "+what+".checkTransactionEnd:");
		System.out.println("      Transaction-"+trans);
		System.out.print("      Bean Name: "+getBeanInfo().getBeanName());
		System.out.print("    Transaction action: ");
		switch (action.getTxAction()) {
			case AgoCompletionAction.TX_RESUME:
				System.out.println("RESUME");
				break;
			case AgoCompletionAction.TX_SUSPEND_RESUME:
				System.out.println("SUSPEND_RESUME");
				break;
			case AgoCompletionAction.TX_COMMIT_RESUME:
				System.out.println("COMMIT_RESUME");
				break;
			case AgoCompletionAction.TX_COMMIT:
				System.out.println("COMMIT");
				break;
			case AgoCompletionAction.TX_SUSPEND_RESUME_BEAN_MANAGED:
				System.out.println("SUSPEND_RESUME_BEAN_MANAGED");
				break;
			default:
				System.out.println("    action: default");
				break;
		}
	}

	/**
	 * Returns the bean info for the invocation. Implemented in subclasses.
	 */
	public abstract AgoBeanInfo getBeanInfo();

	/**
	 * Returns the callers identity. By default the local callers identity.
	 */
	protected Principal getCallersPrincipal(AgoCompletionAction action) {
		return getLocalCallersPrincipal(action);
	}

	/**
	 * Returns the classloader for this bean class.
	 */
	protected ClassLoader getClassLoader() {
		return getBeanInfo().getClassLoader();
	}

	/**
	 * Returns the EJB container.
	 */
	public AgiEJB2Container getContainer() {
		return m_container;
	}

	/**
	 * Returns the callers identity for local calls. The single Principal of the login context 
	 * under which the ejb call is being made, or the session principal if there is none.
	 */
	protected Principal getLocalCallersPrincipal(AgoCompletionAction action) {
		AgiHttpd server = m_container.getServer();
		Principal result = server.getSession().getPrincipal();
		AgiLoginContextStack ctxtStack = server.getLoginContextStack();
		AgLoginContext ctxt = (AgLoginContext)ctxtStack.getCurrentLoginContext();
		// A login context on the stack wins over the session principal; with an empty stack the
		// session principal is returned.
		if (ctxt != null) {
			result = ctxt.getSinglePrincipal();
		}
		return result;
	}

	/**
	 * Returns the callers identity for remote (IIOP) calls, using the security information
	 * of the request: the authenticated or asserted login context, or the client certificate.
	 */
	public Principal getRemoteCallersPrincipal(AgoCompletionAction action) {

		Principal result = null;
		AgiHttpd server = m_container.getServer();
		AgiLoginContextStack ctxtStack = server.getLoginContextStack();
		AgoCsiv2SecurityContext sctxt = AgoCsiv2SecurityContext.getSecurityContextForThread();
		AgLoginContext authContext = sctxt.getAuthenticatedLoginContext();
		// Both contexts are cleared from the thread's security context as soon as they are read,
		// so a later call on this thread does not see them again.
		sctxt.setAuthenticatedLoginContext(null);
		AgLoginContext assrtContext = sctxt.getAssertedLoginContext();
		sctxt.setAssertedLoginContext(null);
		try {
			byte [][]certChain = null;
			SecurityCurrent secCurrent = m_container.getSecurityCurrent();
			// A request with no client address is handled as a local call, and nothing is pushed
			// or flagged on the action.
			if (secCurrent.getInetAddress() == null)  {
				result = getLocalCallersPrincipal(action);
			} else if (authContext == null && assrtContext == null) {
				// The certificate path is taken only when a cipher suite was negotiated and the
				// client sent a chain; otherwise the caller is treated as anonymous.
				if (secCurrent.getNegotiatedCipherSuite() != null && (certChain = secCurrent.getCertificateChain()) != null) {
					AgLoginContext certContext = this.verifyClientCert(certChain);
					result = certContext.getSinglePrincipal();
					ctxtStack.pushCurrentLoginContext(certContext);
					action.setLoginContextPushed(true);
				} else {
					// The anonymous login context is pushed, but the returned principal is the
					// session's, not that context's.
					AgLoginContext lc = m_container.getUserManager().getAnonymousLoginContext();
					result = server.getSession().getPrincipal();
					ctxtStack.pushCurrentLoginContext(lc);
					action.setLoginContextPushed(true);
				}
			} else if (assrtContext != null) {
				result = assrtContext.getSinglePrincipal();
				// Asserted identities other than this anonymous name are accepted only from client
				// hosts the server trusts. Exceptions from the host lookup or the trust check are
				// reported as access denied.
				if (!result.getName().equals("SYS\\\\Anonymous")) {
					try {
						String cliHostname = secCurrent.getInetAddress().getHostName();
						if (!server.isClientTrusted(cliHostname)) {
							EJBUtil.throwEJBException(EJB2Rsrc.ERR_ASSERTED_ID_UNTRUSTED_CLIENT, cliHostname);
						}
					} catch (Exception ex) {
						EJBUtil.throwEJBException(EJB2Rsrc.ERR_ACCESS_DENIED, ex);
					}
				}
				// Pushed in both cases, including the anonymous name, where the trust check is
				// skipped.
				ctxtStack.pushCurrentLoginContext(assrtContext);
				action.setLoginContextPushed(true);
			} else {
				// Reached only with an authenticated context and no asserted one, since an
				// asserted context takes precedence.
				result = authContext.getSinglePrincipal();
				ctxtStack.pushCurrentLoginContext(authContext);
				action.setLoginContextPushed(true);
			}
		} catch (com.syrorio.jbroker.api.security.SecurityException se)
		{
			EJBUtil.throwEJBException(EJB2Rsrc.ERR_ACCESS_RIGHTS_VIOLATION, se);
		} catch (LoginException le)
		{
			EJBUtil.throwEJBException(EJB2Rsrc.ERR_ACCESS_RIGHTS_VIOLATION, le);
		}
		String beanName = this.getBeanInfo().getBeanName();
		// Prints the resolved principal only when security debugging is on for this bean.
		if (AgoEJB2Debug.isDebug(beanName, AgoEJB2Debug.EJB_SECURITY)) {
			System.out.println("getRemoteCallersPrincipal for call to "+beanName+" returning '"+result+"'");
		}
		return result;
	}

	/**
	 * Sets the bean info for the invocation. Implemented in subclasses.
	 */
	protected abstract void setBeanInfo(AgoBeanInfo ai);

	/**
	 * Verify the client certificate and return the login context for the
	 * certificate's principal name.
	 */
	protected AgLoginContext verifyClientCert(byte [][]certChain) {
		AgLoginContext lc = null;
		// Only the first certificate is parsed for the name, while the whole chain goes to the
		// user manager. An empty chain throws ArrayIndexOutOfBoundsException here, outside the
		// try.
		ByteArrayInputStream is = new ByteArrayInputStream(certChain[0]);
		try {
			// The name is built from the parsed certificate and qualified with "CERT" before the
			// login context is looked up by it.
			AgoPrincipalName qualName = new AgoPrincipalName(UserHelper.makeCertName(new AgX509(is), true), null, "CERT");
			lc = m_container.getUserManager().getLoginContext(qualName.getQualifiedNameString(), certChain);
		} catch (Exception e) {
			// Any parse or login failure is reported as an access rights violation.
			EJBUtil.throwEJBException(EJB2Rsrc.ERR_ACCESS_RIGHTS_VIOLATION, e);
		}
		return lc;
	}
}
