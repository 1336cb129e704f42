package com.syrorio.srv.api;

import com.syrorio.jbroker.api.cluster.ClusterPolicy;
import com.syrorio.jbroker.api.cluster.ClusterPolicyValue;
import com.syrorio.jbroker.api.security.CSIv2.ClientAuthInfo;
import com.syrorio.jbroker.api.security.CSIv2.SecureTransportInfo;
import com.syrorio.jbroker.api.security.CSIv2.SecurityPolicy;

/**
 * This interface defines the API for a CSIv2Info object.  This interface is used to
 * obtain CSIv2 security information from the server.
 */
public interface AgiCsiv2Info
{
	/**
	 * This method is used to determine if security configuration exists.
	 *
	 * @return 	True if the server is configured for CSIv2, false otherwise.
	 */
	public boolean hasSecurityConfig();

	/**
	 * This method is used to determine if secure transport configuration exists.
	 *
	 * @return 	If secure transport is configured then this method will return true.
	 * Otherwise, false will be returned.
	 */
	public boolean hasSecureTransportInfo();

	/**
	 *  Obtains the client authentication information.
	 *
	 *  @throws com.syrorio.jbroker.api.security.SecurityException	Invalid SecurityContext
	 *  		   found or security configuration information is invalid.
	 */
	public ClientAuthInfo 	getClientAuthInfo() throws com.syrorio.jbroker.api.security.SecurityException;

	/**
	 * This method gets the cluster policy information from the server.
	 */
	public ClusterPolicy	getClusterPolicy();

	/**
	 * This method gets the cluster policy information from the server
	 *
	 * @param   policyValue	Value of policy that tell which specific information to obtain.
	 */
	public ClusterPolicy	getClusterPolicy(ClusterPolicyValue policyValue);

	/**
	 * This method determines if identity assertion is enabled.
	 *
	 * @return  True if identity assertion is enabled.
	 */
	public boolean getEnableIdentityAssertion();

	/**
	 * This method obtains the Security Transport Information object from the server.
	 *
	 * @param 	host   IP address of remote host (ORB) used to determine allowable security
	                   context information
	 * @param   port   Port of remote host (ORB) used to determine allowable security
	                   context information
	 *
	 * @return  Security Transport Information object is returned.
	 *
     *	@throws com.syrorio.jbroker.api.security.SecurityException	Invalid SecurityContext
     *				found or security configuration information is invalid
	 */
	public SecureTransportInfo	getSecureTransportInfo(String host, int port) throws com.syrorio.jbroker.api.security.SecurityException;

	/**
	 *  Returns instance of interface SecurityPolicy.  Program which desires
     *  CSIv2 security should make this call to find the the security policy
     *  which should be used by default.  Then later override the default policy
     *  on a case by case basis inside a loop of operations being performed
     *  requiring a different security policy.
     *  <p>
     *  For example, imagine your program has authentication data for user A,
     *  but also for user B.  If you can optimize calls to method {@link
     *  #getSecurityPolicy getSecurityPolicy} (to always be returned with same
     *  security context) so as to improve performance since the overhead
     *  of authentication is lowered.  However in cases where a needed operation
     *  requires that you switch from one security context to another (such as
     *  calling a JSP which has a different security context than the EJB you
     *  are currently executing) then you can use the policy argument
     *  to override new security information for just that operation.
     *
     *  @param  host   IP address of remote host (ORB) used to determine allowable security
     	                             context information
     *  @param  port   Port of remote host (ORB) used to determine allowable security
                                     context information
     *  @param  policy   Optional policy override.  If provided this argument can be
     *  				 used to override the client's default policy (only for the
     *                   specific operation that you are making during your SecurityPolicy
     *                   object's lifetime).
     *
     *  @return Object containing security policy
     *
     *	@throws com.syrorio.jbroker.api.security.SecurityException	Invalid SecurityContext
     *		found or security configuration information is invalid
    */
	public SecurityPolicy getSecurityPolicy(String host, int port, Object policy) throws com.syrorio.jbroker.api.security.SecurityException;

}
// end of interface
