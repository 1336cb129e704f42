/*
 * Base admin element for a server resource addressed by URL: a subclass calls init to set name,
 * type, URL and server, and most public operations throw AgoApplicationException unless a subclass
 * overrides them. Reading permissions goes through internalGetPermissions, which turns the
 * server's permission MetaData into a Hashtable of flag entries plus either
 * AgoPermission-to-expression pairs or one AgoAcl under "_AgoAclKey". internalSetPermissions takes
 * a table in that same shape, picks the ACL path or the expression path, and both paths push the
 * result to the element's URL and to its associated URLs. Static helpers read and post MetaData
 * over HTTP, and m_chgMgr holds pending changes per element.
 */
package com.syrorio.rts.adminclient;

import com.syrorio.rt.util.AgiMetaStreamFilter;
import com.syrorio.rt.util.AgoApplicationException;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoHTTPStatusException;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.AgoUpload;
import com.syrorio.rt.util.MalformedMetaDataException;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.MetaDataStreamer;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.rts.acl.AgoAcl;
import com.syrorio.rts.acl.AgoPermission;
import com.syrorio.rts.adminapi.AgiAdmElement;
import com.syrorio.rts.adminapi.AgiAdmServer;
import com.syrorio.rts.adminapi.AgiAdmSession;
import com.syrorio.rts.exprbuild.ExprMetaUtil;
import com.syrorio.rts.exprbuild.GetNamedVar;
import com.syrorio.rts.rtsutil.DesObjectInfoHelper;
import com.syrorio.rts.rtsutil.SecurityHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Represents an element identifying a resource on the server by URL, on which
 * administrative operations such as permission changes are performed.
 */
public class PvAdmElement implements AgiAdmElement 
{
    /**
     * Element name, may be null; getUniqueName writes an empty slot for it.
     */
    protected String m_name;
    protected String m_type;
    protected String m_subtype;

    /**
     * Resource URL; getPermissionsURL returns it by default, and it is the base for looking up
     * associated URLs.
     */
    protected URL m_url;
    protected AgiAdmServer m_server;
    /**
     * Set to an empty table by init, so cloneProperties returns null only when init never ran.
     */
    protected Hashtable m_props;
    /**
     * Pending changes for this element alone; cancelChanges empties it and subclasses fire it on
     * save.
     */
    protected PvAdmObjAttrChangeMgr m_chgMgr = new PvAdmObjAttrChangeMgr();

	/**
	 * Resource manager used both for message lookups by number and as the context passed to
	 * exceptions and handleException.
	 */
	protected AgoRsrcMgr m_IC = PvrAdmResources.getIC();
	/**
	 * Permission meta loaded on the first apply and kept afterwards, so later applies on the same
	 * element edit and resend this same tree.
	 */
	private MetaData m_permsMeta;


    /**
     * A subclass must call init after this, because equals, hashCode and getUniqueName read the
     * fields init sets.
     */
    protected PvAdmElement() {}


	/**
	 * ACL path: builds a fresh meta tree from the ACL, limited to the permission types listed in
	 * the cached meta, and leaves the cached tree unchanged.
	 */
	private void applyPermissionChanges(
				AgoAcl acl, Boolean applyToDescendants, Boolean requireLogin,
				URL url, String name)
	throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		GetNamedVar gnv = null;

		try {
			// The cache is filled from getPermissionsURL(), which may differ from the url argument
			// used for the write below.
			if (m_permsMeta == null)
		        m_permsMeta = SecurityHelper.getPermissions(getPermissionsURL(), name);

			Enumeration allowedPerms = getAllowedPerms(m_permsMeta);
			MetaData permsMeta = acl.toMetaData(allowedPerms);

	        // A flag is written only when the caller gave a value and the server meta reports
	        // support for it; a null Boolean leaves the server's current setting alone.
	        if (applyToDescendants != null
	        	&& m_permsMeta.getBooleanValue("SupportApplyToDescendents", false))
            {
            	permsMeta.setValue("ApplyToDescendents", applyToDescendants);
            }

	        if (requireLogin != null
	        	&& m_permsMeta.getBooleanValue("SupportForceLogOn", false))
            {
            	permsMeta.setValue("ForceLogOn", requireLogin);
            }

			// Associated items are updated before the element itself, so a failure there stops the
			// element's own update.
			applyPermissionChangesToAssociatedItems(permsMeta);
			SecurityHelper.setPermissions(url, name, permsMeta);

		} catch (Exception ex) {
			// Every failure, including those from associated items, goes to the handler with
			// message 51 and the rethrow flag set.
			PvAdmHelper.handleException(ex, m_IC, 51, true);
		}
	}


	/**
	 * Expression path: merges string-keyed expressions into the cached meta tree and sends the
	 * whole tree.
	 */
	private void applyPermissionChanges(
					Hashtable permissions,
					Boolean applyToDescendants, Boolean requireLogin,
					URL url, String name)
	throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		GetNamedVar gnv = null;

        try {
	        if (m_permsMeta == null)
		        m_permsMeta = SecurityHelper.getPermissions(getPermissionsURL(), name);

	        // Keys and values must be Strings; internalSetPermissions supplies keys in
	        // AgoPermission.toString() form, and any cast failure lands in the catch below.
	        Enumeration keys = permissions.keys();
        	while (keys.hasMoreElements())
        	{
        		String internalPermType = (String)keys.nextElement();
        		String expression = (String)permissions.get(internalPermType);

	            boolean noExpression = false;

            	// Empty string permissions will be seen as "None" permissions:
            	// the None flag is set on the meta associated with the permission
            	// and the expression itself is set to "true".
            	
				if (StringMisc.isEmpty(expression))
				{
					// Example: {"Read" -> ""} stores expression "true" with None set to true,
					// which internalGetPermissions reads back as "".
					noExpression = true;
					expression = "true";
	            }

	            gnv = getgnv();
		        // The code takes the third element of the returned array as this permission's
		        // child meta, which may be null.
		        Object[] obj = ExprMetaUtil.updateExpression(
		                             m_permsMeta, gnv, 0, internalPermType,
									 expression, null, ExprMetaUtil.DEPENDS_STRING_ARRAY, 65);

		        MetaData child = (MetaData)obj[2];
	            // None is written for non-empty expressions too, so giving a real expression
	            // clears an earlier None.
	            if (child != null)
	                child.setValue("None", noExpression);

	            if (child != null)
		            child.setValue("PermissionsType", internalPermType);
			}

	        // Here the flags go into the cached tree itself, so they stay in place for later
	        // applies on this element.
	        if (applyToDescendants != null
	        	&& m_permsMeta.getBooleanValue("SupportApplyToDescendents", false))
            {
            	m_permsMeta.setValue("ApplyToDescendents", applyToDescendants);
            }

	        if (requireLogin != null
	        	&& m_permsMeta.getBooleanValue("SupportForceLogOn", false))
            {
            	m_permsMeta.setValue("ForceLogOn", requireLogin);
            }
			
			applyPermissionChangesToAssociatedItems(m_permsMeta);

            SecurityHelper.setPermissions(url, name, m_permsMeta);
			
        } catch (Exception ex) {
			PvAdmHelper.handleException(ex, m_IC, 51, true);
		}
    }


    /**
     * If there are resources related to this element, then apply the given
     * permissions to those as well.
     */
	private void applyPermissionChangesToAssociatedItems(MetaData permsMeta)
	throws Exception
	{
		// Associated resources are found from m_url and the element type mapped to a content type,
		// not from the url argument.
		URL[] associatedURLs =
			DesObjectInfoHelper.getAssociatedURLs(
				m_url, PvAdmHelper.mapElementTypeToContentType(m_type));

		// Null means there are no associated resources.
		if (associatedURLs == null) return;

		for (int i = 0; i < associatedURLs.length; i++)
		{
			try {
				// The same meta is applied to each associated URL, with a null name.
				SecurityHelper.setPermissions(associatedURLs[i], null, permsMeta);
				
			} catch (AgoHTTPStatusException ex) {
				// 404 and 403 count as an item that is gone; any other status is rethrown, which
				// ends the loop and skips the remaining URLs.
				if (ex.getStatus() == 404 || ex.getStatus() == 403)
				{
					// Item no longer exists, ignore this exception
				}
				else
					throw ex;
				
			} catch (FileNotFoundException ex) {
				// Item no longer exists, ignore this exception
			}
		}
	}


    /**
     * Causes all pending changes to simply be cancelled.
     * @throws AgoUnrecoverableSystemException
     * @throws AgoSecurityException
     */
    public void cancelChanges()
    	throws AgoUnrecoverableSystemException, AgoSecurityException
    {
    	// Only pending changes are dropped; anything already sent to the server stays.
    	m_chgMgr.clearChanges();
    }


    /**
     * Clones the properties Hashtable for the element, if it has any properties.
     * @return A new Hashtable clone of the properties associated with the object; null, if
     * no properties were loaded.
     */
    protected Hashtable cloneProperties()
    {
        // Null only when init never set the table.
        if (m_props == null)
        {
            return null;
        }

        // Shallow copy: the new table shares its key and value objects with m_props.
        Hashtable cloneProps = new Hashtable();
        Enumeration keys = m_props.keys();

        while (keys.hasMoreElements())
        {
            Object key = keys.nextElement();
            Object value = m_props.get(key);

            cloneProps.put(key, value);
        }

        return cloneProps;
    }


    /**
     * Deletes the underlying object represented by the element from the server.
     * @throws AgoUnrecoverableSystemException
     * @throws AgoSecurityException
     */
    public void delete()
    	throws AgoUnrecoverableSystemException, AgoSecurityException 
    {
        // Base elements do not support delete; a subclass must override.
        throw new AgoApplicationException(null, m_IC, 3, m_IC.getString(5), null); 
    }


    public boolean equals(Object obj)
    {
        boolean ret = false;

        // Equality is by unique name, and the class name is part of it, so elements of different
        // classes never compare equal.
        if (obj != null && obj instanceof PvAdmElement)
        {
            PvAdmElement el = (PvAdmElement)obj;

            ret = (getUniqueName().equals(el.getUniqueName()));
        }

        return ret;
    }


	/**
	 * Walks the children of the cached m_permsMeta and returns one parsed AgoPermission per child.
	 */
	private Enumeration getAllowedPerms(MetaData meta)
	{
		Vector v = new Vector();

		for (
			MetaData m = m_permsMeta.getFirstChild();
			m != null;
			m = m.getNextMetaData())
		{
			// Same naming rule as internalGetPermissions: "Name" wins, and "PermissionsType" is
			// the fallback.
			String permissionType = m.getStringValue("Name", null);
			if (permissionType == null)
				permissionType = m.getStringValue("PermissionsType");

			// There is no local catch here, so a parse failure goes to the handler in the ACL
			// applyPermissionChanges.
			AgoPermission perm = AgoPermission.parsePermission(permissionType);

			v.addElement(perm);
		}
		
		return v.elements();
	}


    public String getElementName()
    {
    	return m_name;
    }


    /**
     * Loads the contents of an MetaData object from a URL and returns the
     * result as a MetaData tree.
     * @param url URL from which the MetaData tree should be constructed.
     * @return The MetaData tree if one could be constructed from the contents of
     * the server at the destination URL.
     * @throws MalformedMetaDataException
     * @throws IOException
     * @throws AgoUnrecoverableSystemException
     * @throws AgoSecurityException
     * @throws AgoException
     */
    public static MetaData getFromURL (java.net.URL url)
		throws java.io.IOException, MalformedMetaDataException,
               AgoUnrecoverableSystemException, AgoSecurityException, AgoException
    {
        // Element 0 of the info array is the MetaData tree; the other elements are dropped.
        Object[] o = getFromURLWithInfo(url, null, null);

        return (MetaData)o[0];
    }


    public static MetaData getFromURL(URL url, MetaData meta)
		throws java.io.IOException, MalformedMetaDataException,
               AgoUnrecoverableSystemException, AgoSecurityException, AgoException
    {
        Object[] o = getFromURLWithInfo(url, meta, null);

        return (MetaData)o[0];
    }


    /**
     * ifModSince is passed through unchanged; the two getFromURL forms pass null.
     */
    public static Object[] getFromURLWithInfo(URL url, MetaData meta, String ifModSince)
		throws java.io.IOException, MalformedMetaDataException,
               AgoUnrecoverableSystemException, AgoSecurityException, AgoException
    {
        return MetaDataParser.fromURLWithInfo(url, meta, ifModSince);
    }


    public String getName()
    {
        return m_name;
    }

    public Hashtable getPermissions(int flags)
    	throws AgoUnrecoverableSystemException, AgoSecurityException
    {
    	throw new AgoApplicationException(null, m_IC, 3, m_IC.getString(8), null); 
    }


    /**
     * Subclasses may override this to keep permissions at a different URL from the element's own.
     */
    protected URL getPermissionsURL() throws Exception
    {
        return m_url;
    }


    public Hashtable getProperties()
    	throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        throw new AgoApplicationException(null, m_IC, 3, m_IC.getString(7), null); 
    }
    

    public Object getProperty(String propName)
    	throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        throw new AgoApplicationException(null, m_IC, 3, m_IC.getString(7), null); 
    }


    String getServerName()
    {
    	return m_server.getName();
    }


    public URL getServerURL()
    {
    	return m_server.getURL();
    }


    public String getSubtype()
    {
        return m_subtype;
    }


    public String getType()
    {
        return m_type;
    }


    public URL getURL()
    {
        return m_url;
    }


    /**
     * Example: class C, name "a", type null, URL U, server URL S gives "C:a::U:S"; each null field
     * leaves an empty slot, so the layout stays in place.
     */
    public String getUniqueName()
    {
        String un = getClass().getName() + ":";

        un += (m_name == null) ? ":" : m_name + ":";
        un += (m_type == null) ? ":" : m_type + ":";
        un += (m_url == null) ? ":" : m_url.toString() + ":";
        // A non-null server must return a non-null URL here.
        un += (m_server == null) ? ":" : m_server.getURL().toString();

        return un;
    }


    /**
     * Returns the names of all variables of the specified permission type that
     * are available for use in expressions.
     * @param permType Permission type; if null, then get variables applicable to
     * all permission types, including VisibleTo/Show Label.
     * @return Enumeration containing the list of all variables associated with the
     * permission. Whether or not a variable is associated with a particular permission
     * type is determined using the VarFlags meta data on the dynamic variables.
     * If null, then this object does not support redirected variables.
     */
    public Enumeration getVariables(AgoPermission permType)
		throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		// The base element returns null, which the contract reads as "redirected variables not
		// supported".
		return null;
	}


	/**
	 * The base returns null, and the expression path passes that value to
	 * ExprMetaUtil.updateExpression unchanged.
	 */
	GetNamedVar getgnv()
		throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		return null;
	}


    /**
     * Built from the same unique name as equals, so equal elements hash alike.
     */
    public int hashCode()
    {
        return getUniqueName().hashCode();
    }


    /**
     * Also replaces m_props with an empty table; m_chgMgr and the cached permission meta are left
     * as they are.
     */
    protected void init(String name, String type, URL url, AgiAdmServer server)
    {
        m_name = name;
        m_type = type;
        m_url = url;
        m_server = server;
        m_props = new Hashtable();
    }


    /**
     * Base API method that gets the permissions associated with the resource
     * represented by the URL specified. Child objects can (should) override
     * this method to provide specific logic if required.
     */
    protected Hashtable internalGetPermissions(URL url, String name, int flags)
    	throws AgoUnrecoverableSystemException, AgoSecurityException
    {
    	// The result always holds "ApplyToDescSupp" and "RequireLoginSupp", plus the matching
    	// value keys only when the server reports support.
    	Hashtable permissions = new Hashtable();

		try {
	        // This local shadows the field, so a read here does not fill the cache that the apply
	        // methods use.
	        MetaData m_permsMeta =
	        	SecurityHelper.getPermissions(url, name);

	        boolean applyToDescSupported = m_permsMeta.getBooleanValue("SupportApplyToDescendents", false);
			permissions.put("ApplyToDescSupp", new Boolean(applyToDescSupported));
			if (applyToDescSupported)
			{
				boolean applyToDesc = m_permsMeta.getBooleanValue("ApplyToDescendents", false);
				permissions.put("ApplyToDesc", new Boolean(applyToDesc));
			}

	        boolean requireLoginSupported = m_permsMeta.getBooleanValue("SupportForceLogOn", false);
			permissions.put("RequireLoginSupp", new Boolean(requireLoginSupported));
			if (requireLoginSupported)
			{
				boolean requireLogin = m_permsMeta.getBooleanValue("ForceLogOn", false);
				permissions.put("RequireLogin", new Boolean(requireLogin));
			}

			// Example: flags 3 gives 3 & 2 = 2, so the AgoAcl branch runs; flags 1 gives 0, so
			// per-permission expressions are returned.
			if ((flags & 2) <= 0)
			{
		        for (
			    	MetaData m = m_permsMeta.getFirstChild();
			        m != null;
			        m = m.getNextMetaData())
		        {
			        String permissionType = m.getStringValue("Name", null);
					if (permissionType == null)
				        permissionType = m.getStringValue("PermissionsType");
			        String expression = m.getStringValue("Expression");

		            // If the NONE flag is set, that overrides the current
					// expression.
        		    if (m.getBooleanValue("None", false))
					{
			            // A set None flag wins over any stored expression and is reported as "".
			            expression = "";
				    }

		            AgoPermission perm = null;
		            try {
		            	perm = AgoPermission.parsePermission(permissionType);

	            	} catch (IllegalArgumentException ex) {
	            		// An unknown permission name ends the whole read; the wrapped error is
	            		// caught below and passed to the handler with message 52's neighbour code
	            		// 102 as its text.
	            		throw new AgoUnrecoverableSystemException(ex, m_IC, 102, permissionType, null);
	            	}

			        permissions.put(perm, expression);
				}
		        
		        return permissions; 
		        
			} else {
				AgoAcl acl = new AgoAcl(m_permsMeta, m_server);
				// This key is the one internalSetPermissions looks for to choose the ACL path.
				permissions.put("_AgoAclKey", acl);
			}
			
		} catch (Exception ex) {
			// If the handler returns instead of throwing, whatever entries were already added are
			// returned.
			PvAdmHelper.handleException(ex, m_IC, 50);
   		}

    	return permissions;
    }


	protected boolean internalIsAuthorized (AgoPermission[] permTypes, String name)
	throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		boolean auth = false;

		// A null or empty array is rejected before any server call.
		if (permTypes == null || permTypes.length == 0)
        {
			throw new AgoApplicationException(null, m_IC, 1);
		}

		try {
			int accessRights = 0;

			for (int i=0; i<permTypes.length; i++)
			{
				// Example: READ and WRITE masks are ORed into one value and checked in a single
				// call.
				accessRights |= permTypes[i].getPermissionMask();
			}

			// The check runs against getPermissionsURL() with the caller's name.
			auth = SecurityHelper.isAuthorized(getPermissionsURL(), name, accessRights);
			
		} catch (Exception ex) {
			PvAdmHelper.handleException(ex, m_IC, 52);
		}

        return auth;
	}


	/**
     * Base API method that sets the permissions associated with the resource
     * represented by the URL specified. Child objects can (should) override
     * this method to provide specific logic if required.
     */
    protected void internalSetPermissions(Hashtable perms, URL url, String name) 
    	throws AgoUnrecoverableSystemException, AgoSecurityException
    {
		// Two passes over the keys: the first collects the flag Booleans, the second converts
		// permissions or finds an ACL.
		boolean done;
		Boolean applyToDesc = null, requireLogin = null;

		// Search for the known keys...
		Object key = null;
		Enumeration keys = perms.keys();
		Enumeration keysCopy = perms.keys();
		// Flags are gathered first so both paths get them whatever order the Hashtable yields keys
		// in.
		while (keys.hasMoreElements())
		{
			key = keys.nextElement();
			if (key instanceof String)
			{
				String strKey = (String)key;

				if ("ApplyToDesc".equals(strKey))
					applyToDesc = (Boolean)perms.get("ApplyToDesc");
				else if ("RequireLogin".equals(strKey))
					requireLogin = (Boolean)perms.get("RequireLogin");
			}
	    }


		// Search for any Binary ACL's...
		done = false;
		
		Hashtable convertedPerms = new Hashtable();
		while (keysCopy.hasMoreElements())
		{
			key = keysCopy.nextElement();
			// Only READ, WRITE, PROTECT, SELECT and EXECUTE are copied; other AgoPermission keys
			// are ignored.
			if (key instanceof AgoPermission)
			{
				AgoPermission permKey = (AgoPermission)key;
				// toString() form is the string key the expression path expects.
				String    internalPermKey = permKey.toString();

				if (permKey.equals(AgoPermission.READ))
				{
					String exprRead = (String)perms.get(permKey);

					if (exprRead != null)
						convertedPerms.put(internalPermKey, exprRead);

				} else if (permKey.equals(AgoPermission.WRITE)) {
	
					String exprWrite = (String)perms.get(permKey);

					if (exprWrite != null)
						convertedPerms.put(internalPermKey, exprWrite);

				} else if (permKey.equals(AgoPermission.PROTECT)) {
	
					String exprProtect = (String)perms.get(permKey);

					if (exprProtect != null)
						convertedPerms.put(internalPermKey, exprProtect);

				} else if (permKey.equals(AgoPermission.SELECT)) {
	
					String exprSelect = (String)perms.get(permKey);

					if (exprSelect != null)
					{
						// SELECT is allowed only for "Table" or "Tables" elements; any other type
						// throws message 15 straight to the caller.
						if (m_type.equals("Table") || m_type.equals("Tables"))
							convertedPerms.put(internalPermKey, exprSelect);
						else
						{
							throw new AgoApplicationException(null, m_IC, 15);
						}
					}
				} else if (permKey.equals(AgoPermission.EXECUTE)) {
	
					String exprExecute = (String)perms.get(permKey);

					if (exprExecute != null)
						convertedPerms.put(internalPermKey, exprExecute);

				}

			} else if (key instanceof String && ((String)key).equals("_AgoAclKey")) {

		        // When an ACL is present it is applied and the loop stops, and any expressions
		        // collected so far are not used.
		        Object value = perms.get(key);
	    	    if (value instanceof AgoAcl)
	    	    {
	    	        applyPermissionChanges((AgoAcl)value, applyToDesc, requireLogin, url, name);
	    	        
	    	        done = true;
	    	        break;
				}
			}
		}

		// Otherwise apply the expression-based permissions.
		if (!done)
		{
	    	// Runs even when convertedPerms is empty; the tree is then resent with only the flag
	    	// changes.
	    	applyPermissionChanges(convertedPerms, applyToDesc, requireLogin, url, name);
	    }
    } //internalSetPermissions(Hashtable perms, URL url, String name)


    public boolean isAuthorized(AgoPermission[] permTypes, AgiAdmSession session)
		throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        throw new AgoApplicationException(null, m_IC, 3, m_IC.getString(10), null); 
    }


    /**
     * Shorthand that passes null for the MIME type and the if-unmodified date.
     */
    public static void postToURL(MetaData meta, java.net.URL url, AgiMetaStreamFilter filter,
                          int flags, String classResourceName, boolean post)
		throws com.syrorio.rt.util.AgoHTTPStatusException,
               AgoException
    {
        postToURL(meta, url, filter, flags, classResourceName, null, null, post);
    }


    public static void postToURL(MetaData meta, java.net.URL url, AgiMetaStreamFilter filter,
                          int flags, String classResourceName, String mimeType, String ifUnmodifiedDate, boolean post)
		throws com.syrorio.rt.util.AgoHTTPStatusException,
               AgoException
    {
        MetaDataStreamer.toURL(meta, url, filter, flags, classResourceName, mimeType, ifUnmodifiedDate, post);
    }


    /**
     * Streams the caller's input as-is, with the content type and length the caller supplies.
     */
    public static void postUpload(URL url, InputStream inStream,
                           String contentType, int contentLength)
		throws Error,
               java.io.IOException, com.syrorio.rt.util.AgoHTTPStatusException
    {
        AgoUpload.post(url, inStream, contentType, contentLength);
    }


    /**
     * Serializes inMeta into the upload stream and closes it before completing; bRetMeta picks
     * completeWithMeta and returns the server's result meta, otherwise the method returns null.
     */
    private static MetaData postUpload(URL url, String contentType, MetaData inMeta, boolean bRetMeta)
		throws Exception
	{
    	MetaData outMeta = null;

        AgoUpload upload = new AgoUpload(url, null, true, contentType, -1, null);

		OutputStream out = upload.getOutputStream();

    	MetaDataStreamer.toStream(inMeta, out, null, 0);
		
		out.close();
		
		if (bRetMeta)
		{
			upload.completeWithMeta();
			outMeta = upload.getResultMeta();

		} else
			upload.complete();
    	
    	return outMeta;
	}


	public static void postUploadMeta(URL url, String contentType, MetaData inMeta)
	throws Exception
	{
		// The null result of the non-returning form is dropped.
		postUpload(url, contentType, inMeta, false);
	}


	public static MetaData postUploadMetaReturn(URL url, String contentType, MetaData inMeta)
	throws Exception
	{
		return postUpload(url, contentType, inMeta, true);
	}


    /**
     * Commits pending changes; not supported by the base element.
     * @throws AgoUnrecoverableSystemException
     * @throws AgoSecurityException
     */
    public void saveChanges()
    	throws AgoUnrecoverableSystemException, AgoSecurityException
    {
    	// Base elements have no change commit; subclasses that queue changes override this.
    	throw new AgoApplicationException(null, m_IC, 3, m_IC.getString(11), null); 
    }


    public void setPermissions(Hashtable perms)
    	throws AgoUnrecoverableSystemException, AgoSecurityException
    {
    	throw new AgoApplicationException(null, m_IC, 3, m_IC.getString(9), null); 
    }


    public void setProperties(Hashtable props)
    	throws AgoUnrecoverableSystemException, AgoSecurityException

    {
    	throw new AgoApplicationException(null, m_IC, 3, m_IC.getString(6), null); 
    }


    public void setProperty(String propName, Object propValue)
    	throws AgoUnrecoverableSystemException, AgoSecurityException

    {
    	throw new AgoApplicationException(null, m_IC, 3, m_IC.getString(6), null); 
    }


    /**
     * Package-level setter kept apart from init, so the subtype stays null until this is called.
     */
    void setSubtype(String subtype)
    {
        m_subtype = subtype;
    }
}
