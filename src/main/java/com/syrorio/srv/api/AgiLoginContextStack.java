package com.syrorio.srv.api;

import javax.security.auth.login.LoginContext;

/**
 * The interface for maintaining an application specific stack of JAAS login contexts.
 */
public abstract interface AgiLoginContextStack
{
	/**
	 * This method returns the current LoginContext or null if
	 * none has been pushed since the current invocation started.
	 */
	public LoginContext getCurrentLoginContext();

	/**
	 * This method returns the 'ith' LoginContext that was pushed
	 * or null if none has been pushed.  (an index of zero
	 * is equivalent to calling getCurrentLoginContext
	 */
	public LoginContext peekLoginContext(int i);
	
	/**
	 * This method logs the current Login Context out,
	 * and pops it from the stack.  Note that the logout
	 * method can be called more than once.
	 */
	public LoginContext popCurrentLoginContext();

	/**
	 * This method pushes the login context onto the current
	 * stack.
	 */
	public void pushCurrentLoginContext(LoginContext ctx);
}
