package com.syrorio.rt.util;

import java.security.Principal;
import java.util.Enumeration;

/**
 * A user known to the server's security.
 */
public interface AgiUser extends Principal {
	/**
	 * @return the names of the groups the user belongs to, or null when they are not known
	 */
	Enumeration enumerateGroups();
}
