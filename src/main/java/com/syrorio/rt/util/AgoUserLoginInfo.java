package com.syrorio.rt.util;

import java.io.Serializable;

/**
 * A user name and password, as the login handler returns them.
 */
public class AgoUserLoginInfo implements Serializable
{
	public String username;
	public String password;

	public AgoUserLoginInfo(String username, String password)
	{
		this.username = username;
		this.password = password;
	}
}
