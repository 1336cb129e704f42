/*
 * Turns each principal into its name and passes the two name lists to SecurityHelper, which builds
 * the expression.
 */
package com.syrorio.rts.adminclient;

import com.syrorio.rts.adminapi.AgiAdmExpressionMgr;
import com.syrorio.rts.rtsutil.SecurityHelper;

import java.security.Principal;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Builds security expressions through SecurityHelper.
 */
class PvAdmExpressionMgr implements AgiAdmExpressionMgr
{
	public String getExpressionFromUsersAndGroups(Enumeration users, Enumeration groups)
	{
		return SecurityHelper.getSimpleSecurityExpression(names(users), names(groups));
	}

	private static Enumeration names(Enumeration principals)
	{
		// A null enumeration stays null rather than becoming an empty list.
		if (principals == null)
			return null;
		Vector v = new Vector();
		// Reads the given enumeration to its end; each element must be a Principal or the cast
		// fails.
		while (principals.hasMoreElements())
			v.addElement(((Principal)principals.nextElement()).getName());
		return v.elements();
	}
}
