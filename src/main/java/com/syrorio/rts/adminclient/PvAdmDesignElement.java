package com.syrorio.rts.adminclient;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgoApplicationException;
import com.syrorio.rt.util.AgoHTTPHelper;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.rts.acl.AgoPermission;
import com.syrorio.rts.adminapi.AgiAdmDesignElement;
import com.syrorio.rts.adminapi.AgiAdmServer;
import com.syrorio.rts.adminapi.AgiAdmSession;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

/**
 * Concrete implementation of the AgiAdmDesignElement interface.
 * @see com.syrorio.rts.adminapi.AgiAdmDesignElement
 *
 */
class PvAdmDesignElement extends PvAdmElement implements AgiAdmDesignElement, PiAdmAllowsPermissionsChanges {
	
	private String m_dbname;
	private URL m_parentURL;
	
	/**
	 * Default constructor for subclasses.
	 */
	protected PvAdmDesignElement() {
	}
	
	/**
	 * Creates an <code>PvAdmDesignElement</code> instance that represents an element that
	 * <b>has-a</b> (rather than <b>is-a</b>) design element.
	 * @see PvAdmDesignElement#PvAdmDesignElement(String, String, String, AgiAdmServer, URL)
	 * @param name name of the design element
	 * @param type type of the design element (e.g., "Form")
	 * @param dbName name of the database in which the element "lives"
	 * @param server server managing <code>this</code> design element instance
	 */
	PvAdmDesignElement(String name, String type, String dbName,
			AgiAdmServer server) {
		String strDir = "";
		URL url = null;

		if(StringMisc.isEmpty(name) || StringMisc.isEmpty(type) ||
				StringMisc.isEmpty(dbName)) {
			throw new AgoApplicationException(null, m_IC, 1);
		}
		// Each type maps to a fixed directory. "JAR" and "Deployment plan" share the Jars
		// directory. Any other type is rejected, and the type is put in the message.
		if(type.equals("Table")) {
			strDir = "SilverStream/Meta/Entities";
		}
		else if(type.equals("Form")) {
			strDir = "SilverStream/Meta/Forms";
		}
		else if(type.equals("View")) {
			strDir = "SilverStream/Meta/Views";
		}
		else if(type.equals("General element")) {
			strDir = "SilverStream/Objectstore/General";
		}
		else if(type.equals("Image")) {
			strDir = "SilverStream/Objectstore/Images";
		}
		else if(type.equals("JAR") || type.equals("Deployment plan")) {
			strDir = "SilverStream/Objectstore/Jars";
		}
		else if(type.equals("Sound")) {
			strDir = "SilverStream/Objectstore/Sounds";
		}
		else if(type.equals("Page")) {
			strDir = "SilverStream/Pages";
		}
		else {
			throw new AgoApplicationException(null, m_IC, 0, type, null);
		}
		// For example, name "Orders", type "Form" and database "Sales" give
		// "Sales/SilverStream/Meta/Forms/Orders". Database "silverstream" in any case gives
		// "/SilverStream/Meta/Forms/Orders".
		strDir = "/" + strDir + "/" + AgoHTTPHelper.escape(name);
		if(!"SilverStream".equalsIgnoreCase(dbName)) {
			strDir = dbName + strDir;
		}
		url = AGC.buildRelativeUrl(server.getURL(), strDir);
		init(name, type, url, server);
		m_dbname = dbName;
	}

	/**
	 * Creates an <code>PvAdmDesignElement</code> instance that represents an element that
	 * <b>is-a</b> (rather than <b>has-a</b>) design element.
	 * @param name name of the element
	 * @param type String describing the element (e.g., "Application Object")
	 * @param dbName database in which the element resides
	 * @param server server the manages this element
	 * @param parentURL URL of this element's parent (which is also an instance of <code>AgiAdmDesignElement</code>
	 * @throws MalformedURLException if the URL of this object can't be created
	 * @see PvAdmDesignElement#PvAdmDesignElement(String, String, String, AgiAdmServer)
	 */
	PvAdmDesignElement(String name, String type, String dbName,
			AgiAdmServer server, URL parentURL) throws MalformedURLException {
		URL url = null;

		if(StringMisc.isEmpty(name) || StringMisc.isEmpty(type) ||
				StringMisc.isEmpty(dbName)) {
			throw new AgoApplicationException(null, m_IC, 1);
		}
		// Only these two types may be built relative to a parent. The URL is the name resolved
		// against parentURL.
		if(type.equals("Application Object") || type.equals("Servlet")) {
			url = AgoURLHelper.buildUrlWithRelative(parentURL, name);
			init(name, type, url, server);
			m_dbname = dbName;
			m_parentURL = parentURL;
		}
		else {
			throw new AgoApplicationException(null, m_IC, 0, type, null);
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

	/**
	 * Two design elements are equal when their unique names are equal.
	 */
	public boolean equals(Object obj) {
		boolean eq = false;
		if((obj != null) && (obj instanceof PvAdmDesignElement)) {
			PvAdmDesignElement info = (PvAdmDesignElement)obj;
			// Just compare unique names.
			String un1 = getUniqueName();
			String un2 = info.getUniqueName();
			if(un1.equals(un2)) {
				eq = true;
			}
		}
		return(eq);
	}
	
	/**
	 * Returns the name of the database in which the element resides.
	 */
	protected String getDbName() {
		return(m_dbname);
	}
	
	/* (non-Javadoc)
	 * @see com.syrorio.rts.adminapi.AgiAdmDesignElement#getPermissions(int)
	 */
	public Hashtable getPermissions(int flags) throws
			AgoUnrecoverableSystemException, AgoSecurityException {
		Hashtable perms = null;

		try {
			// The name passed is null here, and setPermissions stores null as well, so both sides
			// stay consistent.
			perms = this.internalGetPermissions(getPermissionsURL(), null, flags);
		}
		catch(Exception ex) {
			PvAdmHelper.handleException(ex, m_IC, 50);
		}
		return(perms);
	}
	
	public Hashtable getProperties() throws AgoUnrecoverableSystemException,
	AgoSecurityException {
		Hashtable props = null;
		// An element built with a parent URL answers from a local table holding only "ParentURL".
		// Nothing is fetched from the Platform.
		if(m_parentURL != null) {
			props = new Hashtable();
			props.put("ParentURL", m_parentURL);
		}
		else {
			props = super.getProperties();
		}
		return(props);
	}
	
	public Object getProperty(String propName) throws
			AgoUnrecoverableSystemException, AgoSecurityException {
		Object value = null;
		// "ParentURL" is answered locally and is null for elements built without a parent.
		if("ParentURL".equals(propName)) {
			value = m_parentURL;
		}
		else {
			value = super.getProperty(propName);
		}
		return(value);
	}

	private String getTypeDesc(String type) {
		// Types not listed below, "Deployment plan" among them, get the default description 211.
		String typeDesc = m_IC.getString(211);
		
		if("Application Object".equals(type)) {
			typeDesc = m_IC.getString(302);
		}
		else if("Form".equals(type)) {
			typeDesc = m_IC.getString(295);
		}
		else if("General element".equals(type)) {
			typeDesc = m_IC.getString(300);
		}
		else if("Image".equals(type)) {
			typeDesc = m_IC.getString(297);
		}
		else if("JAR".equals(type)) {
			typeDesc = m_IC.getString(301);
		}
		else if("Page".equals(type)) {
			typeDesc = m_IC.getString(299);
		}
		else if("Servlet".equals(type)) {
			typeDesc = m_IC.getString(303);
		}
		else if("Sound".equals(type)) {
			typeDesc = m_IC.getString(298);
		}
		else if("Table".equals(type)) {
			typeDesc = m_IC.getString(294);
		}
		else if("View".equals(type)) {
			typeDesc = m_IC.getString(296);
		}
		return(typeDesc);
	}

	/**
	 * @see com.syrorio.rts.adminapi.AgiAdmDesignElement#getUniqueName()
	 */
	public String getUniqueName() {
		// The database name and, when set, the parent URL are part of the unique name. The same
		// name under different parents or databases is therefore a different element.
		String un = (new StringBuffer(this.getClass().getName())).append(":").toString();
		un = new StringBuffer(un).append(m_name).append(":").append(m_type).append(":").toString();
		un = new StringBuffer(un).append(m_server.getUniqueName()).append(":").
				append(m_dbname).toString();
		if(m_parentURL != null) {
			un += new StringBuffer(":").append(m_parentURL.toString()).toString();
		}
		return(un);
	}
	
	/* (non-Javadoc)
	 * @see com.syrorio.rts.adminapi.AgiAdmDesignElement#hashCode()
	 */
	public int hashCode() {
		return(getUniqueName().hashCode());
	}
	
	/* (non-Javadoc)
	 * @see com.syrorio.rts.adminapi.AgiAdmDesignElement#isAuthorized()
	 */
	public boolean isAuthorized(AgoPermission[] permTypes, AgiAdmSession session)
			throws AgoUnrecoverableSystemException, AgoSecurityException {
		return(this.internalIsAuthorized(permTypes, m_name));
	}
	
	/**
	 * Fires the changes registered with the change manager.
	 */
	public void saveChanges() throws AgoUnrecoverableSystemException,
			AgoSecurityException {
		// Exceptions from firing changes propagate directly here instead of going through
		// handleException.
		m_chgMgr.fireChanges();
	}
	
	/**
	 * Sets the name of the database in which the element resides.
	 */
	protected void setDbName(String dbName) {
		m_dbname = dbName;
	}
	
	/**
	 * @see com.syrorio.rts.adminapi.AgiAdmDesignElement#setPermissions(java.util.Hashtable)
	 */
	public void setPermissions(Hashtable perms) throws
			AgoUnrecoverableSystemException, AgoSecurityException {
		try {
			Object[] params = new Object[2];

			params[0] = this.getPermissionsURL();
			params[1] = null;
			m_chgMgr.registerChange(this, 2, perms,
					params);
		}
		catch(Exception ex) {
			PvAdmHelper.handleException(ex, m_IC, 51, true);
		}
	}

	/**
	 * Returns a string that describes what's here.
	 * @see com.syrorio.rts.adminapi.AgiAdmDesignElement#toString()
	 */
	public String toString() {
		String str = (new StringBuffer(getClass().getName())).append("@").
				append(Integer.toHexString(hashCode())).
				append(": ").toString();
		String[] summary = null;
		
		// A sixth slot is needed only when there is a parent URL. Message 232 expects it, while
		// 231 uses five.
		if(m_parentURL == null) {
			summary = new String[5];
		}
		else {
			summary = new String[6];
		}
		summary[0] = getName();
		summary[1] = getTypeDesc(m_type);
		summary[2] = m_server.getUniqueName();
		summary[3] = m_dbname;
		summary[4] = m_url.toString();
		if(m_parentURL != null) {
			summary[5] = m_parentURL.toString();
		}
		int msgID = (m_parentURL == null) ? 231 :
				232;
		str += m_IC.buildMessage(msgID, summary);
		return(str);
	}

}
