/*
 * Static helpers that drive a server's user, group, certificate and permission resources over HTTP
 * using MetaData documents. Add, update, delete and group-membership calls build a relative URL
 * under the given server, usually with an escaped, quoted name= parameter and an action=
 * parameter. They fill a MetaData with properties and send it through the private post, so success
 * is simply the absence of an exception. getUser and getGroup read MetaData back through get.
 * Every permission call funnels into doPermissions, which posts a request document to a separate
 * permissions resource and reads the HTTP status. The remaining methods are pure conversions
 * between access-type codes, names, bit masks and security expression text, and no state is kept
 * between calls.
 */
package com.syrorio.rts.rtsutil;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgoEditBuffer;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoHTTPHelper;
import com.syrorio.rt.util.AgoHTTPStatusException;
import com.syrorio.rt.util.AgoPrincipalName;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.MetaDataStreamer;
import com.syrorio.rt.util.StreamHelper;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.shr.aghttp.AgoURLStreamHandlerFactory;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;

//=============================================================================
// This class provides common helper methods for processing and manipulating
// SilverStream's authentication and authorization data.
//=============================================================================
public class SecurityHelper
{
	//=========================================================================
	// Special file containing permission (action) items.
	private static final String PERMISSIONS_RESOURCE = AGC.getStringFromIni(
		"com.syrorio.srv.ambry.Location.Permissions", "SilverStream/Permissions");
	
	// Permissions constants.
	//=========================================================================
	// Values used to identify permissions actions.
	private static final int ACTION_PERMS_GET   = 1;
	/**
	 * doPermissions compares its action argument against these values to choose the request type.
	 * GET parses the reply, CHECK turns a 2xx status into a non-null result, and SET returns null.
	 */
	private static final int ACTION_PERMS_SET   = 2;
	private static final int ACTION_PERMS_CHECK = 3;
	
	// The virtual namespace strings.
	//=========================================================================
	public static final String SILVER_SECURITY               = "SilverSecurity";
	public static final String SILVER_USERS                  = "SilverUsers";
	public static final String SILVER_GROUPS                 = "SilverGroups";
	public static final String SILVER_USER                   = "SilverUser";
	public static final String SILVER_GROUP                  = "SilverGroup";
	public static final String SILVER_USER_INSTANCE          = "SilverUserInstance";
	public static final String SILVER_GROUP_INSTANCE         = "SilverGroupInstance";
	public static final String NT_SECURITY                   = "NTSecurity";
	public static final String NT_PRIMARY_DOMAIN             = "NTPrimaryDomain";
	public static final String NT_LOCAL_DOMAIN               = "NTLocalDomain";
	public static final String NT_TRUSTED_DOMAIN             = "NTTrustedDomain";
	public static final String NT_USERS                      = "NTUsers";
	public static final String NT_GROUPS                     = "NTGroups";
	public static final String NT_USER                       = "NTUser";
	public static final String NT_GROUP                      = "NTGroup";
	public static final String NT_USER_INSTANCE              = "NTUserInstance";
	public static final String NT_GROUP_INSTANCE             = "NTGroupInstance";
	public static final String LDAP_SECURITY                 = "LDAPSecurity";
	public static final String LDAP_SERVER                   = "LDAPRealm";
	public static final String LDAP_USERS                    = "LDAPUsers";
	public static final String LDAP_GROUPS                   = "LDAPGroups";
	public static final String LDAP_USER                     = "LDAPUser";
	public static final String LDAP_GROUP                    = "LDAPGroup";
	public static final String LDAP_USER_INSTANCE            = "LDAPUserInstance";
	public static final String LDAP_GROUP_INSTANCE           = "LDAPGroupInstance";
	public static final String NISPLUS_SECURITY              = "NISPLUSSecurity";
	public static final String NISPLUS_SERVER                = "NISPLUSRealm";
	public static final String NISPLUS_USERS                 = "NISPLUSUsers";
	public static final String NISPLUS_GROUPS                = "NISPLUSGroups";
	public static final String NISPLUS_USER                  = "NISPLUSUser";
	public static final String NISPLUS_GROUP                 = "NISPLUSGroup";
	public static final String NISPLUS_USER_INSTANCE         = "NISPLUSUserInstance";
	public static final String NISPLUS_GROUP_INSTANCE        = "NISPLUSGroupInstance";
	public static final String CERTIFICATE_SECURITY          = "CertificateSecurity";
	public static final String CERTIFICATE_USER              = "CertificateUser";
	public static final String CERTIFICATE_USER_INSTANCE     = "CertificateUserInstance";
	public static final String CERTIFICATE_GROUP_INSTANCE    = "CertificateGroupInstance";
	public static final String WORLD_GROUP                   = "World";
	public static final String NT_LIST_DOMAIN                = "list";
	public static final String NT_LIST_PRIMARY               = "Primary";
	public static final String NT_LIST_LOCAL                 = "Local";
	public static final String NT_LIST_TRUSTED               = "Trusted";
	public static final String NT_LIST_ALLDOMAINS            = "All";
	
	// The namespace access type strings.
	//=========================================================================
	public static final String READ                          = "Read";
    /**
     * With READ these five strings map to the codes 0 (Read) through 4 (Execute) in both
     * translateAccessType overloads, so their order matters.
     */
    public static final String WRITE                         = "Write";
    public static final String PROTECT                       = "Protect";
    public static final String SELECT                        = "Select";
    public static final String EXECUTE                       = "Execute";
	
	// The names of the certificates.
	//=========================================================================
    public static final String SERVER_CERTIFICATE_RSA = "Server_Certificate_RSA";
	public static final String SERVER_CERTIFICATE_DSA = "Server_Certificate_DSA";
	public static final String CA_CERTIFICATE         = "CA_Certificate";
	
	// The security relative URLs.
	//=========================================================================
	public static final String s_SecurityUsersURL                  = "SilverStream/Security/SilverSecurity/SilverUsers?name=\"";
	/**
	 * Both the user and group URLs stop at an opening quote after name=. Callers append an escaped
	 * name, a closing quote and optionally an action, e.g. a group Sales with add_user gives
	 * SilverStream/Security/SilverSecurity/SilverGroups?name="Sales"&action=add_user.
	 */
	public static final String s_SecurityGroupsURL                 = "SilverStream/Security/SilverSecurity/SilverGroups?name=\"";
	/**
	 * Ends in ? so callers append either action=new or name="..."&action=delete.
	 */
	public static final String s_CertificateSecurityURL            = "SilverStream/Security/CertificateSecurity/?";

	/**
	 * doPermissions compares a resource path against these prefixes case-insensitively to
	 * recognise generated form and view classes.
	 */
	public static final String s_FormsClassPath                    = AGC.getClassPath()+"/com/syrorio/gen/forms/";
	public static final String s_ViewsClassPath                    = AGC.getClassPath()+"/com/syrorio/gen/views/";

	//=========================================================================
	// Add a new certificate user.
	//=========================================================================
	//- don't need a return value, if no exception, we'll presume success.
	public static void addCertificateUser(byte[] raw, URL server) throws Exception
	{
	    byte[] bsCert = null;

        // Input may be Base64 text or raw DER; the Base64 check runs first and decides which path
        // is taken.
        if (ASN1FormatHelper.ifPossiblyBase64Encoding(raw))
        {
            try
            {
            	// The bytes are turned into text with the platform default charset before
            	// decoding.
            	String strCert = new String(raw);
	            bsCert = ASN1FormatHelper.decodeBase64Cert(strCert);
            }
            catch (Exception e)
            {
                // Any decode failure is replaced by this generic AgoException, and the cause is
                // not attached.
                throw new AgoException("Invalid input: Base64 data is damaged or doesn't contain certificate");
            }
        }
        else
        {
            bsCert = raw;
        }
        
        // Both paths must end in X509 DER, otherwise the input is rejected before any request is
        // sent.
        if (!ASN1FormatHelper.ifX509DER(bsCert))
        {
            throw new AgoException("Invalid input: X509 certificate not found.");
        }

        // The certificate travels as the binary Value of the MetaData, not as a property, and is
        // posted to the certificate resource with action=new.
        URL url = AGC.buildRelativeUrl(server, s_CertificateSecurityURL+"action=new");
		MetaData m = new MetaData();
		m.setValue("Value", bsCert);
		post(m,url);
	}
	
	//=========================================================================
	// Add a new silver group.
	//=========================================================================
	//- don't need a return value, if no exception, we'll presume success.
	public static void addNewGroup(
		String name,
		String description,
		URL server) throws Exception
	{
		// Only the URL gets the escaped name; the posted MetaData carries the name unescaped.
		String escName = AgoHTTPHelper.escape(name);
		URL url = AGC.buildRelativeUrl(server, s_SecurityGroupsURL+escName+"\"&action=new");
		MetaData m = new MetaData();
		m.setProperty("Name",         name);
		m.setProperty("Description",  description);
		post(m,url);
	}
	
	//=========================================================================
	// Add a new silver user.
	//=========================================================================
	//- don't need a return value, if no exception, we'll presume success.
	public static void addNewUser(
		String name,
		String password,
		String description,
		String fullName,
		URL server) throws Exception
	{
		// As in addNewGroup, the escaped name is used only in the URL, and the password goes out
		// as an ordinary property in the posted body.
		String escName = AgoHTTPHelper.escape(name);
		URL url = AGC.buildRelativeUrl(server, s_SecurityUsersURL+escName+"\"&action=new");
		MetaData m = new MetaData();
		m.setProperty("Name",         name);
		m.setProperty("Description",  description);
		m.setProperty("Password",     password);
		m.setProperty("FullName",     fullName);
		post(m,url);
	}
	
	//=========================================================================
	// Add a silver user to a group.
	//=========================================================================
	//- don't need a return value, if no exception, we'll presume success.
	public static void addUserToGroup(
		String user,
		String group,
		URL server) throws Exception
	{
		// The group is escaped into the URL, while the user goes unescaped in the body as
		// FullyQualifiedName.
		group = AgoHTTPHelper.escape(group);
   		URL url = AGC.buildRelativeUrl(server, s_SecurityGroupsURL+group+"\"&action=add_user");
		MetaData m = new MetaData();
		m.setProperty("FullyQualifiedName", user);
		post(m, url);
	}
	
	//=========================================================================
	// Delete a silver group.
	//=========================================================================
	//- don't need a return value, if no exception, we'll presume success.
	public static void deleteGroup(
		String name,
		URL server) throws Exception
	{
		// Deletion posts an empty MetaData; the action is carried entirely by the URL.
		name = AgoHTTPHelper.escape(name);
		URL url = AGC.buildRelativeUrl(server, s_SecurityGroupsURL+name+"\"&action=delete");
		post(new MetaData(), url);
	}
	
	//=========================================================================
	// Delete a silver user.
	//=========================================================================
	//- don't need a return value, if no exception, we'll presume success.
	public static void deleteUser(
		String name,
		URL server) throws Exception
	{
        // Only the bare name part of the qualified principal is escaped into the URL; the realm
        // decides which resource receives the request.
        AgoPrincipalName qualName = new AgoPrincipalName(name);
        name = AgoHTTPHelper.escape(qualName.getName());
        URL url;
        
        // Principals in the SilverStream realm are deleted through the users resource; any other
        // realm is treated as a certificate user and sent to the certificate resource with a
        // quoted name=.
        if (qualName.inSSRealm())
        {
            // SilverStream user.
            url = AGC.buildRelativeUrl(server, s_SecurityUsersURL+name+"\"&action=delete");
        }
        else
        {
            // Certificate user.
            url = AGC.buildRelativeUrl(server, s_CertificateSecurityURL+"name=\""+name+"\"&action=delete");
        }

		name = AgoHTTPHelper.escape(name);
		post(new MetaData(), url);
	}
	
	//=========================================================================
	// Get, set or check permissions on the resource at the given URL.
	//=========================================================================
	private static MetaData doPermissions(
		URL url,
		String name,
		MetaData permissions,
		int action,
		int accessRights) throws Exception
	{
		// Table URLs are rewritten to the Entities path unless the name reported by getUrlName is
		// Tables itself. For example, .../SilverStream/Meta/Tables/Orders becomes
		// .../SilverStream/Meta/Entities/Orders.
		String urlString = url.toString();
		if (urlString.indexOf("SilverStream/Meta/Tables/") > -1)
		{
			String n = AgoURLHelper.getUrlName(url);
			if (n != null)
			{
				if (n.compareTo("Tables") != 0)
				{
					url = AgoURLHelper.createAgHttpURL(StringMisc.replaceString(
						urlString,
						"SilverStream/Meta/Tables",
						"SilverStream/Meta/Entities"));
				}
			}
		}
		
		// Element 2 serves as the resource path for the forms and views test. Elements 1 and 2
		// together form the URL value sent in the request, so this runs after the rewrite above.
		String[] urlParts = AgoURLHelper.splitWebbaseURL(url);
		String urlPath = urlParts[2];

		// The request never goes to the target resource itself, but to the permissions resource on
		// the same protocol, host and port. The handler is passed explicitly so this URL can open
		// that protocol.
		URL permRsrcURL = new URL(url.getProtocol(), url.getHost(), url.getPort(),
			"/" + PERMISSIONS_RESOURCE, AgoURLStreamHandlerFactory.getURLStreamHandler(url.getProtocol()));
		
		MetaData metaIn = null;
		// A GET request carries only its type plus the URL and optional Name set below.
		if (action == ACTION_PERMS_GET)
		{
			metaIn = new MetaData();
			String s = "get";
			metaIn.setValue("PermissionsType", s);
		}
		else if (action == ACTION_PERMS_SET)
		{
			// SET works on a clone of the caller's permissions, so permissions must not be null
			// for this action.
			metaIn = (MetaData)permissions.clone();
			String s = "set";
			metaIn.setValue("PermissionsType", s);

            // For generated form and view classes, drop the Read expression and turn Execute into Read.
            if ((StringMisc.startsWithIgnoreCase(urlPath, s_FormsClassPath) &&
            	 urlPath.length() > s_FormsClassPath.length())
            	||
               (StringMisc.startsWithIgnoreCase(urlPath, s_ViewsClassPath) &&
            	 urlPath.length() > s_ViewsClassPath.length()))
            {
                // The special case needs a path strictly longer than the forms or views prefix,
                // i.e. a class inside that folder rather than the folder itself. Missing Read or
                // Execute expressions are simply skipped.
                MetaData readMeta = metaIn.findChild("EXPRESSION", "Name", "Read");
                if (readMeta != null)
                {
                    readMeta.remove();
                }
                
                MetaData executeMeta = metaIn.findChild("EXPRESSION", "Name", "Execute");
                if (executeMeta != null)
                {
                    executeMeta.setValue("Name", "Read");
                }
            }
		}
		else if (action == ACTION_PERMS_CHECK)
		{
			// CHECK sends the requested rights unchanged as AccessRights; callers may pass a mask
			// such as one from translateIndexToMask.
			metaIn = new MetaData();
			String s = "check";
			metaIn.setValue("PermissionsType", s);
			metaIn.setValue(
				"AccessRights",
				accessRights);
		}
		
		// Parts 1 and 2 are joined with a slash, so the server sees the path after any
		// Tables-to-Entities rewrite.
		metaIn.setValue("URL", urlParts[1] + "/" + urlParts[2]);
		
		// Name is only added when given; with null the request has no Name entry.
		if (name != null) {
		  metaIn.setValue("Name", name);
		}
		
		// The request body is streamed as text/x-silver-metadata, and the output stream is closed
		// before the response is read.
		URLConnection uc = permRsrcURL.openConnection();
		uc.setDoOutput(true);
		uc.setRequestProperty("content-type", "text/x-silver-metadata");
		
		OutputStream out = uc.getOutputStream();
		MetaDataStreamer.toStream(
			metaIn,
			out,
			null,
			1);
		out.close();
		
		InputStream inStream = null;
		MetaData metaOut = null;
		try {
		  inStream = uc.getInputStream();
		  int result = AgoURLHelper.getStatus(uc);
		  // For a 2xx status, GET parses the reply body and CHECK uses an empty MetaData as a
		  // non-null marker of success. SET leaves the result null.
		  if ((result >= 200) && (result <= 299)) {
	        if (action == ACTION_PERMS_GET)
	            metaOut = com.syrorio.rt.util.MetaDataParser.fromStreamNE(inStream);
			else if (action == ACTION_PERMS_CHECK)
				metaOut = new MetaData();
	      }
	      else if ((result == 403) &&
		    (action == ACTION_PERMS_CHECK)) {
		    // A 403 on CHECK means access is denied and yields null instead of an exception. A 403
		    // on GET or SET falls through to the error branch.
		    metaOut = null;
	      }
	      else {
		    // For any other status the reply body is read as a string and attached as HTML to an
		    // exception. That exception carries the status and the possibly rewritten target URL.
		    DataInputStream extra = new DataInputStream(inStream);
		    String message = StreamHelper.getString(extra);
		    extra.close();
		    AgoHTTPStatusException ex = new AgoHTTPStatusException(result, url);
	        ex.setHTML(message);
		    throw ex;
	      }
		}
		finally{
		  // The input stream is closed on every path, including when the status exception is
		  // thrown.
		  if(inStream != null)
			inStream.close();
		}
		return (metaOut == null ? null : metaOut);
	}
	
    //=========================================================================
	// This method is identical to MetaDataParser.fromURL().
    //=========================================================================
	private static MetaData get(URL url) throws Exception
	{
		// Shared by getGroup and getUser, so both read their MetaData the same way.
		return MetaDataParser.fromURL(url);
	}
	
	//=========================================================================
	// Get SilverStream group.
	//=========================================================================
	public static MetaData getGroup(String name, URL server) throws Exception
	{
		// Same quoted name= URL as the group posts but without an action, read rather than posted.
		name = AgoHTTPHelper.escape(name);
		URL url = AGC.buildRelativeUrl(server,
                                       s_SecurityGroupsURL+name+"\"");
		return get(url);
	}
	
	//=========================================================================
	// Get permissions.
	//=========================================================================
	public static MetaData getPermissions(
		URL url,
		String name) throws Exception
	{
		// GET ignores both the permissions and accessRights arguments, hence null and 0.
		return doPermissions(
			url,
			name,
			null,
			ACTION_PERMS_GET,
			0);
	}
	
	//=========================================================================
	// Construct a simple SilverStream security expression.
	//=========================================================================
	public static String getSimpleSecurityExpression(
		Enumeration users,
		Enumeration groups)
	{
		// Users become "userID() in (userID('a'),userID('b'))". Each element must be a String, and
		// backslash and both quote characters are escaped, so the enumeration is used up.
		AgoEditBuffer userBuf = null;
		if ((users != null) && users.hasMoreElements()) {
		  userBuf = new AgoEditBuffer("userID() in (");
		  // The separator is empty before the first entry and a comma after it, so no leading or
		  // trailing comma appears.
		  String comma = "";
		  while (users.hasMoreElements()) {
		    String name = (String)users.nextElement();
			name = StringMisc.escape(name, "\\'\"");
		    userBuf.append(comma);
		    userBuf.append("userID(\'");
		    userBuf.append(name);
		    userBuf.append("')");
		    comma = ",";
		  }
		  userBuf.append(")");
		}
		
		AgoEditBuffer groupBuf = null;
		if ((groups != null) && groups.hasMoreElements()) {
		  // Groups use the userin operator with groupID entries, e.g. "userID() userin
		  // (groupID('Sales'))".
		  groupBuf = new AgoEditBuffer("userID() userin (");
		  String comma = "";
		  while (groups.hasMoreElements()) {
		    String name = (String)groups.nextElement();
			name = StringMisc.escape(name, "\\'\"");
		    groupBuf.append(comma);
		    groupBuf.append("groupID(\'");
		    groupBuf.append(name);
		    groupBuf.append("')");
		    comma = ",";
		  }
		  groupBuf.append(")");
		}
		
		String res = null;
		// If both lists are null or empty the expression is the literal false.
		if ((userBuf == null) && (groupBuf == null)) {
		  res = "false";
		}
		else if (userBuf == null) {
		  res = groupBuf.toString();
		}
		else if (groupBuf == null) {
		  res = userBuf.toString();
		}
		else {
		  // With both lists present the parts are joined by or, e.g. users [a] and groups [g] give
		  // "userID() in (userID('a')) or userID() userin (groupID('g'))" for names needing no
		  // escaping.
		  userBuf.append(" or ");
		  userBuf.append(groupBuf.toString());
		  res = userBuf.toString();
		}
		
		return res;
	}
	
	//=========================================================================
	// Get SilverStream user.
	//=========================================================================
	public static MetaData getUser(
		String name,
		URL server) throws Exception
	{
		// Same shape as getGroup, against the users resource.
		name = AgoHTTPHelper.escape(name);
		URL url = AGC.buildRelativeUrl(server,
                                       s_SecurityUsersURL+name+"\"");
		return get(url);
	}
	
	//=========================================================================
	// Checks access permissions.
	//=========================================================================
	public static boolean isAuthorized(
		URL url,
		String name,
		int accessRights) throws Exception
	{
		MetaData retMeta = doPermissions(
			url,
			name,
			null,
			ACTION_PERMS_CHECK,
			accessRights);
		// The result is true only for a 2xx reply and false for 403; any other status throws from
		// doPermissions.
		return (retMeta != null);
	}

	//=========================================================================
	// Used to handle all of the post methods.
	//=========================================================================
	private static void post(MetaData content, URL url) throws Exception
	{
		// Every add, update, delete and membership call goes through this single toURL call, so
		// changing its arguments changes all of them.
		MetaDataStreamer.toURL(content, url, null, 0, null, true);
	}
	
	//=========================================================================
	// Removes SilverStream user from a group.
	//=========================================================================
	//- don't need a return value, if no exception, we'll presume success.
	public static void removeUserFromGroup(
		String user,
		String group,
		URL server) throws Exception
	{
		// Mirrors addUserToGroup, differing only in the remove_user action.
		group = AgoHTTPHelper.escape(group);
		URL url = AGC.buildRelativeUrl(server, s_SecurityGroupsURL+group+"\"&action=remove_user");
		MetaData m = new MetaData();
		m.setProperty("FullyQualifiedName", user);
		post(m,url);
	}
	
	//=========================================================================
	// Set permissions.
	//=========================================================================
	public static void setPermissions(
		URL url,
		String name,
		MetaData permissions) throws Exception
	{
		// The SET branch of doPermissions returns null, so there is nothing to pass back.
		doPermissions(url, name, permissions, ACTION_PERMS_SET, 0);
	}

	//=========================================================================
	// Translate access type from integer to string.
	//=========================================================================
	public static String translateAccessType(int type)
	{
		// Codes 0 to 4 map to Read, Write, Protect, Select and Execute; any other value gives
		// null.
		switch (type) {
		case 0:
			return READ;
		case 1:
			return WRITE;
		case 2:
			return PROTECT;
		case 3:
			return SELECT;
		case 4:
			return EXECUTE;
		default:
			return null;
		}
	}
	
	//=========================================================================
	// Translate access type from string to integer.
	//=========================================================================
	public static int translateAccessType(String type)
	{
		// Inverse of the integer overload, matched case-sensitively; an unknown string gives -1,
		// and type must not be null since equals is called on it.
		if (type.equals(READ)) {
		  return 0;
		}
		else if (type.equals(WRITE)) {
		  return 1;
		}
		else if (type.equals(PROTECT)) {
		  return 2;
		}
		else if (type.equals(SELECT)) {
		  return 3;
		}
		else if (type.equals(EXECUTE)) {
		  return 4;
		}
		
		return -1;
	}
	
	//=========================================================================
	// Compute a bit flag to represent the specified index.
	//=========================================================================
	public static int translateIndexToMask(int idx)
	{
		// Index 0 gives 1 and index 4 (Execute) gives 16. Java uses only the low five bits of the
		// shift count, so 31 gives a negative mask and 32 gives 1 again.
		return 1 << idx;
	}
	
	//=========================================================================
	// Update SilverStream group information.
	//=========================================================================
	//- don't need a return value, if no exception, we'll presume success.
	public static void updateGroup(
		String name,
		String description,
		URL server) throws Exception
	{
		// Same shape as addNewGroup with action=update, sending the raw name and the description
		// as properties.
		String escName = AgoHTTPHelper.escape(name);
		URL url = AGC.buildRelativeUrl(server,
                                       s_SecurityGroupsURL+escName+"\"&action=update");
		MetaData m = new MetaData();
		m.setProperty("Name",         name);
		m.setProperty("Description",  description);
		post(m,url);
	}
	
	//=========================================================================
	// Update SilverStream user information.
	//=========================================================================
	//- don't need a return value, if no exception, we'll presume success.
	public static void updateUser(
		String name,
		String password,
		String description,
		String fullName,
		URL server) throws Exception
	{
		// Same shape as addNewUser with action=update; all four properties are sent on every
		// update.
		String escName = AgoHTTPHelper.escape(name);
		URL url = AGC.buildRelativeUrl(server,
                                       s_SecurityUsersURL+escName+"\"&action=update");
		MetaData m = new MetaData();
		m.setProperty("Name",         name);
		m.setProperty("Description",  description);
		m.setProperty("Password",     password);
		m.setProperty("FullName",     fullName);
		post(m,url);
	}
}
