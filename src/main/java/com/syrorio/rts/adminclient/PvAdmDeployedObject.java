package com.syrorio.rts.adminclient;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgoApplicationException;
import com.syrorio.rt.util.AgoHTTPHelper;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.rts.acl.AgoPermission;
import com.syrorio.rts.adminapi.AgiAdmDeployedObject;
import com.syrorio.rts.adminapi.AgiAdmServer;
import com.syrorio.rts.adminapi.AgiAdmSession;
import com.syrorio.rts.rtsutil.RtsUtilHelper;

import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Concrete implementation of the AgiAdmDeployedObject interface. 
 * @see com.syrorio.rts.adminapi.AgiAdmDeployedObject
 *
 */
class PvAdmDeployedObject extends PvAdmElement implements AgiAdmDeployedObject,
		PiAdmAllowsPropertyChanges, PiAdmAllowsPermissionsChanges {

	private static final String ACTION_GET_ACTIVE = "action=getActiveProperty";
	private static final String ACTION_GET_PROPERTIES = "action=getProperties";
	private static final String ACTION_SET_PROPERTIES = "action=setProperties";
	private static final String ACTION_SHUTDOWN = "action=shutdown";
	
	private static final String PARAM_RESTART = "restart=";
	
	// Describes all of the properties that a deployed object could possibly
	// have, using the property names as the platform sends them.
	private static final Object[] g_propsMap = {
		// [name                   ] [access type       ] [prop type]
		"EjbHomes",  PvAdmProperty.READ_ONLY, PvAdmProperty.PROPVAL_TYPE_STRING_ARRAY,
		"EjbJndiNames", PvAdmProperty.READ_ONLY, PvAdmProperty.PROPVAL_TYPE_STRING_ARRAY,
		"IsEnabled",    PvAdmProperty.READ_WRITE, PvAdmProperty.PROPVAL_TYPE_BOOLEAN
	};
	
	private PvAdmPropertyMgr m_propMgr;
	private String m_dbname;
	
	/**
	 * Creates a <code>PvAdmDeployedObject</code> instance
	 * @param name name of the deployed object
	 * @param type type of the deployed object (e.g., "JAR" or "Deployment plan")
	 * @param dbName name of the database in which the deployed object resides
	 * @param server the server managing the deployed object
	 */
	PvAdmDeployedObject(String name, String type, String dbName,
			AgiAdmServer server) {
		String strDir = null;
		URL url = null;

		// Null or empty name, type or database is rejected before any URL is built.
		if(StringMisc.isEmpty(name) || StringMisc.isEmpty(type) ||
				StringMisc.isEmpty(dbName)) {
			throw new AgoApplicationException(null, m_IC, 1);
		}
		
		// The name is HTTP-escaped so that it forms a single path segment.
		strDir = new StringBuffer("/SilverStream/Objectstore/Jars/").
				append(AgoHTTPHelper.escape(name)).toString();
		// The comparison ignores case. Database "SilverStream" gives
		// "/SilverStream/Objectstore/Jars/x", and database "Sales" gives
		// "Sales/SilverStream/Objectstore/Jars/x".
		if(!"SilverStream".equalsIgnoreCase(dbName)) {
			strDir = dbName + strDir;
		}
		url = AGC.buildRelativeUrl(server.getURL(), strDir);
		init(name, type, url, server);
		m_dbname = dbName;
		// Each property takes three entries in g_propsMap.
		PvAdmProperty[] props = new PvAdmProperty[g_propsMap.length / 3];
		// i steps over the triples and j counts properties. Entries i+1 and i+2 must be Integers,
		// or the casts fail here.
		for(int i = 0, j = 0; i < g_propsMap.length; i += 3, j++) {
			props[j] = new PvAdmProperty((String)g_propsMap[i], (Integer)g_propsMap[i + 1],
					(Integer)g_propsMap[i + 2]);
		}
		m_propMgr = new PvAdmPropertyMgr(props, PvAdmPropertyMgr.MATCH_EQ, null, PvAdmPropertyMgr.MATCH_EQ, null, PvAdmPropertyMgr.MATCH_EQ);
		m_chgMgr  = new PvAdmObjAttrChangeMgr();
	}
	
	/* (non-Javadoc)
	 * @see com.syrorio.rts.adminapi.AgiAdmDeployedObject#cancelChanges()
	 */
	public void cancelChanges() throws AgoUnrecoverableSystemException,
			AgoSecurityException {
		// Pending changes are dropped first, then the cached properties are reloaded from the
		// Platform so m_props matches the server again.
		try {
			m_chgMgr.clearChanges();
			getProperties();
		}
		catch(Exception ex) {
			PvAdmHelper.handleException(ex, m_IC, 198);
		}
	}

	// ******** Begin PiAdmAllowsPermissionsChanges methods
	
	/* (non-Javadoc)
	 * @see com.syrorio.rts.adminclient.PvAdmElement#doSetPermissions(java.util.Hashtable, java.net.URL, java.lang.String)
	 */
	public void doSetPermissions(Hashtable perms, URL url, String name) throws
			AgoUnrecoverableSystemException, AgoSecurityException {
		this.internalSetPermissions(perms, url, name);
	}
	
	// ******** End PiAdmAllowsPermissionsChanges methods
	
	/* (non-Javadoc)
	 * @see com.syrorio.rts.adminclient.PvAdmObject#doSetProperties(java.util.Hashtable)
	 */
	@SuppressWarnings("rawtypes")
	public void doSetProperties(Hashtable props) throws
			AgoUnrecoverableSystemException, AgoSecurityException {
		Enumeration keys = null;
		String propName = null;
		MetaData meta = null;
		URL url = null;
		
		try {
			// Ensure that all of the given properties are known, writable and
			// of the right value type before anything is posted.
			keys = props.keys();
			while(keys.hasMoreElements()) {
				propName = (String)keys.nextElement();
				if(!m_propMgr.isValidProperty(propName)) {
					throw new AgoApplicationException(null, m_IC,
							189, propName, null);
				}
				if(m_propMgr.isPropertyReadOnly(propName)) {
					throw new AgoApplicationException(null, m_IC,
							190, propName, null);
				}
				// A null result means the value type is acceptable. Otherwise the returned
				// expected type is reported in the message.
				String validType = m_propMgr.isValidValueType(propName, props.get(propName));
				if(validType != null) {
					throw new AgoApplicationException(null, m_IC,
							192, propName, validType);
				}
			}
			// An empty table posts nothing.
			if(!props.isEmpty()) {
				meta = m_propMgr.propsToMetaData(props, true, false);
				url = AgoURLHelper.createAgHttpURL(m_url.toString() + "?" + ACTION_SET_PROPERTIES);
				PvAdmElement.postToURL(meta, url, null, 0, null, true);
				// The cache is merged only after the post returns, so a failed post leaves m_props
				// as it was.
				PvAdmHelper.mergePropertyBags(props, m_props);
			}
		}
		catch(Exception ex) {
			PvAdmHelper.handleException(ex, m_IC, 196,
					m_name, null, true);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.syrorio.rts.adminapi.AgiAdmDeployedObject#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		boolean eq = false;
		if((obj != null) && (obj instanceof PvAdmDeployedObject)) {
			PvAdmDeployedObject info = (PvAdmDeployedObject)obj;
			// Just compare unique names.
			String un1 = getUniqueName();
			String un2 = info.getUniqueName();
			if(un1.equals(un2)) {
				eq = true;
			}
		}
		return(eq);
	}
	
	/* (non-Javadoc)
	 * @see com.syrorio.rts.adminapi.AgiAdmDeployedObject#getPermissions(int)
	 */
	public Hashtable getPermissions(int flags) throws
			AgoUnrecoverableSystemException, AgoSecurityException {
		Hashtable perms = null;

		try {
			perms = this.internalGetPermissions(getPermissionsURL(), m_name, flags);
		}
		catch(Exception ex) {
			PvAdmHelper.handleException(ex, m_IC, 50);
		}
		return(perms);
	}
	
	/* (non-Javadoc)
	 * @see com.syrorio.rts.adminclient.PvAdmObject#getProperties()
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Hashtable getProperties() throws AgoUnrecoverableSystemException,
			AgoSecurityException {
		URL url = null;
		MetaData meta = null;
		Enumeration keys = null;
		Object key = null;
		Object value = null;
		Hashtable copy = null;
		
		try {
			url = AgoURLHelper.createAgHttpURL(m_url.toString() + "?" + ACTION_GET_PROPERTIES);
			meta = PvAdmElement.getFromURL(url);
			// Each call replaces the whole cache with the Platform's current answer.
			m_props = m_propMgr.propsFromMetaData(meta, true, true);

			// Create a copy of the Hashtable and return it. Return a copy,
			// not our member data, so that callers don't have direct access
			// to our data (e.g., manipulate it) without using our mutator
			// methods.
			copy = new Hashtable();
			keys = m_props.keys();
			while(keys.hasMoreElements()) {
				key = keys.nextElement();
				value = m_props.get(key);
				copy.put(key, value);
			}
		}
		catch(Exception ex) {
			PvAdmHelper.handleException(ex, m_IC,
					195, m_name, null);
		}

		// If handleException returns instead of throwing, null is returned.
		return(copy);
	}
	
	/**
	 * Returns the value of a property. The properties are retrieved from the
	 * Platform first if none are held yet.
	 */
	public Object getProperty(String propName) throws
			AgoUnrecoverableSystemException, AgoSecurityException {
		Object prop = null;
		
		if(StringMisc.isEmpty(propName)) {
			throw new AgoApplicationException(null, m_IC, 1);
		}
		// Properties are fetched only while the cache is empty. After that, values come from the
		// cache until getProperties or cancelChanges reloads it. An object with no properties
		// refetches on every call.
		if(m_props.isEmpty()) {
			getProperties();
		}
		prop = m_props.get(propName);
		return(prop);
	}
	
	/* (non-Javadoc)
	 * @see com.syrorio.rts.adminapi.AgiAdmSilverStreamElement#getUniqueName()
	 */
	public String getUniqueName() {
		// The database name is not part of the unique name. Two objects with the same name and
		// type on one server compare equal even when they sit in different databases.
		String un = new StringBuffer(getClass().getName()).append(":").toString();
		un = new StringBuffer(un).append(m_name).append(":").append(m_type).
				append(":").append(m_server.getUniqueName()).toString();
		return(un);
	}

	/* (non-Javadoc)
	 * @see com.syrorio.rts.adminapi.AgiAdmDeployedObject#hashCode())
	 */
	public int hashCode() {
		return(getUniqueName().hashCode());
	}
	
	/* (non-Javadoc)
	 * @see com.syrorio.rts.adminapi.AgiAdmDeployedObject#isActive())
	 */
	public boolean isActive() throws AgoUnrecoverableSystemException,
			AgoSecurityException {
		URL url = null;
		ClassLoader cl = null;
		Boolean retObj = null;
		boolean active = false;
		
		try {
			url = AgoURLHelper.createAgHttpURL(m_url.toString() + "?" + ACTION_GET_ACTIVE);
			cl = getClass().getClassLoader();
			// The reply is read with this class's loader. A null reply counts as inactive, and a
			// non-Boolean reply fails the cast and goes to the handler.
			retObj = (Boolean)RtsUtilHelper.fromURLWithObject(url, cl);			
			active = (retObj != null) ? retObj.booleanValue() : false;
		}
		catch(Exception ex) {
			PvAdmHelper.handleException(ex, m_IC, 193,
					m_name, null);
		}
		return(active);
	}
	
	/* (non-Javadoc)
	 * @see com.syrorio.rts.adminapi.AgiAdmDeployedObject#isAuthorized()
	 */
	public boolean isAuthorized(AgoPermission[] permTypes, AgiAdmSession session)
			throws AgoUnrecoverableSystemException, AgoSecurityException {
		return(internalIsAuthorized(permTypes, m_name));
	}
	
	/* (non-Javadoc)
	 * @see com.syrorio.rts.adminapi.AgiAdmDeployedObject#saveChanges()
	 */
	public void saveChanges() throws AgoUnrecoverableSystemException,
			AgoSecurityException {
		try {
			m_chgMgr.fireChanges();
		}
		catch(Exception ex) {
			PvAdmHelper.handleException(ex, m_IC, 197, true);
		}
	}

	/* (non-Javadoc)
	 * @see com.syrorio.rts.adminapi.AgiAdmSilverStreamElement#setPermissions(java.util.Hashtable)
	 */
	public void setPermissions(Hashtable perms) throws
			AgoUnrecoverableSystemException, AgoSecurityException {
		try {
			Object[] params = new Object[2];

			params[0] = getPermissionsURL();
			params[1] = m_name;
			// The permissions URL and name are captured now, in the order doSetPermissions takes
			// them, and used when the changes are fired.
			m_chgMgr.registerChange(this, 2, perms,
					params);
		}
		catch(Exception ex) {
			PvAdmHelper.handleException(ex, m_IC, 51);
		}
	}

	/* (non-Javadoc)
	 * @see com.syrorio.rts.adminapi.AgiAdmDeployedObject#setProperties
	 */
	public void setProperties(Hashtable props) throws
			AgoUnrecoverableSystemException, AgoSecurityException {
		// Nothing is validated or sent here. The change is only recorded until saveChanges fires
		// it.
		m_chgMgr.registerChange(this, 1, props, null);
	}
	
	/**
	 * Sets the property to a new value. The change is registered with the
	 * change manager and sent to the Platform when the changes are fired.
	 */
	public void setProperty(String propName, Object value) throws
			AgoUnrecoverableSystemException, AgoSecurityException {
		Hashtable props = new Hashtable();
		// Hashtable rejects a null name or value with a NullPointerException.
		props.put(propName, value);
		m_chgMgr.registerChange(this, 1, props, null);
	}

	/* (non-Javadoc)
	 * @see com.syrorio.rts.adminapi.AgiAdmDeployedObject#shutdown
	 */
	public void shutdown() throws AgoUnrecoverableSystemException,
			AgoSecurityException {
		URL url = null;
		
		try {
			url = AgoURLHelper.createAgHttpURL(m_url.toString() + "?" + ACTION_SHUTDOWN);
			// The action travels in the query string, so the posted MetaData is empty.
			PvAdmElement.postToURL(new MetaData(), url, null, 0, null, true);
		}
		catch(Exception ex) {
			PvAdmHelper.handleException(ex, m_IC, 194,
					m_name, null, true);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.syrorio.rts.adminapi.AgiAdmDeployedObject#toString()
	 */
	public String toString() {
		String str = new StringBuffer(getClass().getName()).append("@").
				append(Integer.toHexString(hashCode())).
				append(": ").toString();
		// Message 228 fills its placeholders from these four slots in this order.
		String[] summary = new String[4];
		summary[0] = m_name;
		summary[1] = m_IC.getString(305);
		summary[2] = m_server.getUniqueName();
		summary[3] = m_url.toString();
		str += m_IC.buildMessage(228,
				summary);
		return(str);
	}
}
