package com.syrorio.rt.util;

import java.net.URL;

/**
 * Told when a login that a server asked for has succeeded.
 */
public interface AgiLoginNotify
{
	public void loggedIn(URL url, String userName);
}
