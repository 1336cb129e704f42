package com.syrorio.rts.adminapi;

import com.syrorio.rts.acl.AgoPermission;

import java.util.Hashtable;

/**
 * Iago server object element interface. A Server element is a configuration
 * object (Options), each of which can be treated as secure object that has
 * parent-child relationship with other elements in the configuration tree. Each
 * element object has an entry (page) in the Keystore. Thorough that entry
 * element can save its persistent properties. Among those properties there are
 * the name of the element and the contents of the Options object associated
 * with that element. There are elements which are containers of other elements
 * (e.g. Area) and there are some elements that are not containers but can have
 * local areas (elements) provided by other elements (e.g. Database contributes
 * Entities to Area).
 *
 */
public interface AgiAdmElement
	extends AgiAdmElementBase, AgiAdmPropertyBag, AgiAdmChanges
{

	/**
	 * Common properties of all configuration objects. It is assumed but not
	 * required of every configuration object subclass to also have PROP_NAME
	 * property.
	 */
	public static final String PROP_NAME = "Name";

	public static final String PROP_TYPE = "Type";

	public static final String PROP_URL = "URL";

	/**
	 * NT domain name. This property is of type PropertyString and is associated
	 * with the Domain subtype.
	 */
	public static final String PROP_DOMAIN = "DomainName";

	/**
	 * Singular per-element keys. AgiAdmCluster holds the plural PROP_LDAP_SERVERS and
	 * PROP_NISPLUS_SERVERS.
	 */
	public static final String PROP_LDAP_SERVER = "LDAPServer";

	public static final String PROP_NISPLUS_SERVER = "NISPLUSServer";

	/**
	 * URL of the parent element, which records the parent-child link in the configuration tree.
	 */
	public static final String PROP_PARENT_URL = "ParentURL";

	/**
	 * Fully qualified name. It is a different key from both PROP_NAME and PROP_FULL_NAME.
	 */
	public static final String PROP_QUAL_NAME = "FullyQualifiedName";

	public static final String PROP_FULL_NAME = "FullName";

	public static final String PROP_DESCRIPTION = "Description";

	public static final String PROP_PASSWORD = "Password";

	/**
	 * The key for PROP_CERTIFICATE is "Value", not "Certificate". Look it up through the constant.
	 */
	public static final String PROP_CERTIFICATE = "Value";

	/**
	 * IsLocksmith flag for Principal elements, values are of type
	 * AGO_ValueDef::TYPE_BOOLEAN
	 */
	public static final String PROP_IS_LOCKSMITH = "IsLocksmith";

	/**
	 * Support for this elements ACL wrt the Directory List Security facility.
	 */
	public static final String APPLY_TO_DESC_SUPPORTED = "ApplyToDescSupp";

	/**
	 * Flag that indicates if a bitmask-based permission applies to the "Subject"
	 * object only or to the entire subtree.
	 */
	public static final String APPLY_TO_DESC = "ApplyToDesc";

	/**
	 * Pairs with REQUIRE_LOGIN in the same way that APPLY_TO_DESC_SUPPORTED pairs with
	 * APPLY_TO_DESC.
	 */
	public static final String REQUIRE_LOGIN_SUPPORTED = "RequireLoginSupp";

	/**
	 * Flag indicating whether this section still requires a valid login.
	 */
	public static final String REQUIRE_LOGIN = "RequireLogin";

	/**
	 * Property containing the key used to store and retrieve the ACL properties.
	 */
	public static final String ACL_KEY = "_AgoAclKey";

	/**
	 * getPermissions flags combine by OR. GET_PERMS_DEFAULT is 1 and GET_PERMS_AS_ACL is 2, so
	 * both give 3. A value of 0 returns the internal form.
	 */
	public static final int GET_PERMS_DEFAULT = 1;

	/**
	 * If the internal representation of this element's ACL is not normalized this
	 * flag instructs the implemenation to return the permissions as ACL entries.
	 * If the internal representation of the ACL is normalized, this flag is
	 * ignored.
	 */
	public static final int GET_PERMS_AS_ACL = 2;

	/**
	 * The scope of this object, any subtype that can have an open DLS will use
	 * this scope.
	 */
	public final static String DIRECTORY_LIST_SECURITY = "DLS";

	/**
	 * Get the properties of this Server element's ACL. Returns a (possibly empty
	 * length) hashtable containing all the permissions. The keys in the hashtable
	 * are the principal names in the order of their precedence (most specific to
	 * the least specific) and the values are the AgoPermissionSet objects.
	 *
	 * @param _flags
	 *   A bitwise-OR of various permission-related flags. If _flags is 0 (zero),
	 *   the internal representation of the ACL is returned. If the
	 *   GET_PERMS_AS_ACL is present, the permissions are returned as ACL entries.
	 * @return
	 *   Hashtable containg the permissions.
	 *
	 * @see com.syrorio.rts.acl.AgoPermissionSet
	 */
	public Hashtable getPermissions(int _flags)
		throws com.syrorio.rt.util.AgoUnrecoverableSystemException,
			   com.syrorio.rt.util.AgoSecurityException;

	/**
	 * getServerURL and getURL are separate calls. The element's own URL is not assumed to be its
	 * server's.
	 */
	public java.net.URL getServerURL();

	public java.net.URL getURL();

	/**
	 * Takes a single permission, unlike isAuthorized, which takes an array. It declares the same
	 * checked exceptions.
	 */
	public java.util.Enumeration getVariables(AgoPermission _requested)
		throws com.syrorio.rt.util.AgoUnrecoverableSystemException,
		com.syrorio.rt.util.AgoSecurityException;

	/**
	 * Validate this object against the _session to determine if the _session
	 * is authorized to perform the set (logical OR) of operations. In a
	 * mixed security environment, this routine will delegate to the proper
	 * security authority to determine what the user is allowed to do with this
	 * object.
	 * 
	 * @param _requested
	 *   The security operations. Must be a non-null, immutable object.
	 * @param _session
	 *   The client requesting the operation.
	 * @return
	 *   A boolean true if the _session is permitted to perform and false
	 *   otherwise.
	 */
	public boolean isAuthorized(
		AgoPermission[] _requested,
		AgiAdmSession _session)
		throws com.syrorio.rt.util.AgoUnrecoverableSystemException,
			   com.syrorio.rt.util.AgoSecurityException;

	/**
	 * Set the properties of this Server elements ACL. Clear the current set of
	 * permission entries, including the normalized permissions associated with
	 * the elements that inherit permissions from this element.
	 *
	 * @param _permissions
	 *   Hashtable containing the permissions. Passing an empty hashtable
	 *   results in those elements that inherit from this element to inherit
	 *   from their immediate parent.
	 * @see com.syrorio.rts.acl.AgoPermissionSet
	 */
	public void setPermissions(Hashtable _permissions)
		throws com.syrorio.rt.util.AgoUnrecoverableSystemException,
			   com.syrorio.rt.util.AgoSecurityException;
}
