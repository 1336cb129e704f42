package com.syrorio.rt.util;

/**
 * Asks the user for credentials when a server requires a login.
 */
public interface AgiUserLogin
{
	/**
	 * @param addr the address of the server that asks
	 * @param realm the realm the server names
	 * @param username a user name to propose, or null
	 * @param forceDialog ask even if credentials are known
	 * @return the credentials, or null when the user cancels
	 */
	public AgoUserLoginInfo prompt(String addr, String realm, String username, boolean forceDialog);
}
