package com.syrorio.rt.util;

import java.util.Enumeration;

/**
 * A user known to the server's security.
 */
public interface AgiUser {
	/**
	 * @return the names of the groups the user belongs to, or null when they are not known
	 */
	Enumeration enumerateGroups();
}
