package com.syrorio.rts.acl;

import java.security.Principal;
import java.security.acl.Group;

/**
 * Implemented by users of AgoAcl in order to parse
 * users and groups and determine whether a principal should be treated
 * as a "world" principal.
 */

public interface AgiPrincipalFactory
{
	public Principal getCurrentPrincipal();
	
	/**
	 * AgoAcl.toMetaData writes a permission held by such a principal as a world row.
	 */
	public boolean isWorldPrincipal(Principal prin);
	
	public Principal getWorldPrincipal();
	
	/**
	 * AgoAcl wraps this exception in AgoBadAclException.
	 */
	public Principal parseUser(String user) throws AgoBadPrincipalException;
	
	public Group parseGroup(String group) throws AgoBadPrincipalException;
}
