package com.syrorio.rts.adminapi;

import java.util.Enumeration;

/**
 * Builds security expressions.
 */
public interface AgiAdmExpressionMgr
{
	/**
	 * Returns the expression that grants a permission to the given users and groups
	 * (java.security.Principal objects); either may be null.
	 */
	public String getExpressionFromUsersAndGroups(Enumeration users, Enumeration groups)
		throws Exception;
}
