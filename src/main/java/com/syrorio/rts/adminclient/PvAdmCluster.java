package com.syrorio.rts.adminclient;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgoApplicationException;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoHTTPStatusException;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.rts.acl.AgoAcl;
import com.syrorio.rts.acl.AgoPermission;
import com.syrorio.rts.adminapi.AgiAdmCluster;
import com.syrorio.rts.adminapi.AgiAdmElementBase;
import com.syrorio.rts.adminapi.AgiAdmServer;
import com.syrorio.rts.adminapi.AgiAdmSession;
import com.syrorio.rts.exprbuild.ExprMetaUtil;
import com.syrorio.rts.exprbuild.GetNamedVar;
import com.syrorio.rts.rtsutil.DesObjectInfoHelper;
import com.syrorio.rts.rtsutil.SecurityHelper;
import com.syrorio.shr.http.UrlStrings;

import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class PvAdmCluster
	extends PvAdmLBContainer
	implements AgiAdmCluster, PiAdmAllowsPropertyChanges, PiAdmAllowsPermissionsChanges {

	//lists of properties
	private static final int PROP_LIST_CONFIG 		= 0;
	/**
	 * These indexes follow the order in which the three lists are passed to PvAdmPropertyMgr in
	 * the constructor.
	 */
	private static final int PROP_LIST_CLUSTER 	= 1;
	private static final int PROP_LIST_LDAP 		= 2;

	/**
	 * Entries come in pairs, name then value type; the constructor walks the table in steps of 2,
	 * so its length must stay even.
	 */
	private static final Object[] g_configPropNamesMap = {
		"Id",								PvAdmProperty.PROPVAL_TYPE_INTEGER,
		"DateCreated",						PvAdmProperty.PROPVAL_TYPE_STRING,
		"LastModified",						PvAdmProperty.PROPVAL_TYPE_STRING
	};

	/**
	 * Same name/type pair layout as the config table. These properties are built READ_WRITE and
	 * are sent to the server's cluster admin agent.
	 */
	private static final Object[] g_clusterPropNamesMap = {
		"com.syrorio.srv.SecurityResourceTimeout",PvAdmProperty.PROPVAL_TYPE_INTEGER,
		"com.syrorio.srv.SetLocksmithEnabled",PvAdmProperty.PROPVAL_TYPE_BOOLEAN,
		"com.syrorio.srv.AllowUserSelfModification",PvAdmProperty.PROPVAL_TYPE_BOOLEAN,
		"com.syrorio.srv.defaultSecurityRealm",PvAdmProperty.PROPVAL_TYPE_STRING,
		"com.syrorio.srv.defaultSecurityAuthority",PvAdmProperty.PROPVAL_TYPE_STRING,
		"com.syrorio.srv.client.reqauth",PvAdmProperty.PROPVAL_TYPE_BOOLEAN,
		"com.syrorio.srv.IgnoreSilverSecurity",PvAdmProperty.PROPVAL_TYPE_BOOLEAN,
		"com.syrorio.srv.IgnoreNTSecurity",	PvAdmProperty.PROPVAL_TYPE_BOOLEAN,
		"com.syrorio.srv.IgnoreLDAPSecurity",	PvAdmProperty.PROPVAL_TYPE_BOOLEAN,
		"com.syrorio.srv.IgnoreNisPlusSecurity",PvAdmProperty.PROPVAL_TYPE_BOOLEAN,
		"com.syrorio.srv.IgnoreCertificateSecurity",PvAdmProperty.PROPVAL_TYPE_BOOLEAN,
		"com.syrorio.srv.SupportNTLocalGroups",PvAdmProperty.PROPVAL_TYPE_BOOLEAN,
		"com.syrorio.srv.LDAPServers",			PvAdmProperty.PROPVAL_TYPE_STRING,
		"com.syrorio.srv.NisPlusServers",		PvAdmProperty.PROPVAL_TYPE_STRING,
		"com.syrorio.srv.https.clientCertLevel",PvAdmProperty.PROPVAL_TYPE_INTEGER,
		"com.syrorio.srv.https.rsa_suites",		PvAdmProperty.PROPVAL_TYPE_STRING,
		"com.syrorio.srv.https.dsa_suites",		PvAdmProperty.PROPVAL_TYPE_STRING,
		"com.syrorio.srv.https.iiop_ssl",		PvAdmProperty.PROPVAL_TYPE_BOOLEAN,
		"com.syrorio.srv.request.timeout",		PvAdmProperty.PROPVAL_TYPE_INTEGER,
		"com.syrorio.srv.session.timeout",		PvAdmProperty.PROPVAL_TYPE_INTEGER,
		"POP.Poll.Interval",	   			PvAdmProperty.PROPVAL_TYPE_INTEGER,
		"com.syrorio.srv.disableDirListing",	PvAdmProperty.PROPVAL_TYPE_BOOLEAN,
		"com.syrorio.loadbalancer.connect.tryInterval",PvAdmProperty.PROPVAL_TYPE_INTEGER,
		"com.syrorio.loadbalancer.connect.tryCount",PvAdmProperty.PROPVAL_TYPE_INTEGER,
		"com.syrorio.loadbalancer.connect.sleepInterval",PvAdmProperty.PROPVAL_TYPE_INTEGER,
		"com.syrorio.loadbalancer.connect.sleepCount",PvAdmProperty.PROPVAL_TYPE_INTEGER,
		"com.syrorio.cachemgr.start.sleepInterval",PvAdmProperty.PROPVAL_TYPE_INTEGER,
		"com.syrorio.cachemgr.start.tryCount",	PvAdmProperty.PROPVAL_TYPE_INTEGER,
		"com.syrorio.cachemgr.reconnect.sleepInterval",PvAdmProperty.PROPVAL_TYPE_INTEGER,
		"com.syrorio.cachemgr.reconnect.tryCount",PvAdmProperty.PROPVAL_TYPE_INTEGER,
		"com.syrorio.orb.orbkey",				PvAdmProperty.PROPVAL_TYPE_STRING,
       	"com.syrorio.srv.rmi_iiop.listen",      PvAdmProperty.PROPVAL_TYPE_BOOLEAN,
       	"com.syrorio.srv.fulltextsearch.nofullindex", PvAdmProperty.PROPVAL_TYPE_BOOLEAN,
       	"com.syrorio.srv.fulltextsearch.IndexerTime", PvAdmProperty.PROPVAL_TYPE_INTEGER,
       	"com.syrorio.srv.fulltextsearch.MaxSearchRows", PvAdmProperty.PROPVAL_TYPE_INTEGER,
       	"com.syrorio.srv.fulltextsearch.noindexonsearch", PvAdmProperty.PROPVAL_TYPE_BOOLEAN,
       	"com.syrorio.srv.trusted.servers",      PvAdmProperty.PROPVAL_TYPE_STRING,
       	"com.syrorio.srv.trusted.clients",      PvAdmProperty.PROPVAL_TYPE_STRING,
       	"com.syrorio.srv.http.authHeaderRealm",PvAdmProperty.PROPVAL_TYPE_STRING,
		"com.syrorio.srv.NTGroupUserQuickFilter",PvAdmProperty.PROPVAL_TYPE_BOOLEAN
	};

	/**
	 * Entries come in triples, name, access mode, then type, so the length must stay a multiple of
	 * 3. These are the only properties whose access mode comes from the table.
	 */
	private static final Object[] g_ldapPropNamesMap = {
		"com.syrorio.srv.LDAPGroupDN.",			   PvAdmProperty.READ_WRITE, PvAdmProperty.PROPVAL_TYPE_STRING,
		"com.syrorio.srv.LDAPGroupFilter.",					PvAdmProperty.READ_WRITE, PvAdmProperty.PROPVAL_TYPE_STRING,
		"com.syrorio.srv.LDAPGroupDescriptionAttr.",			PvAdmProperty.READ_WRITE, PvAdmProperty.PROPVAL_TYPE_STRING,
		"com.syrorio.srv.LDAPGroupAttrs.",						PvAdmProperty.READ_WRITE, PvAdmProperty.PROPVAL_TYPE_STRING,
		"com.syrorio.srv.LDAPGroupUsersAttr.",						PvAdmProperty.READ_WRITE, PvAdmProperty.PROPVAL_TYPE_STRING,
		"com.syrorio.srv.LDAPUserDN.",							PvAdmProperty.READ_WRITE, PvAdmProperty.PROPVAL_TYPE_STRING,
		"com.syrorio.srv.LDAPUserFilter.",						PvAdmProperty.READ_WRITE, PvAdmProperty.PROPVAL_TYPE_STRING,
		"com.syrorio.srv.LDAPUserDescriptionAttr.",			PvAdmProperty.READ_WRITE, PvAdmProperty.PROPVAL_TYPE_STRING,
		"com.syrorio.srv.LDAPUserAttrs.",						PvAdmProperty.READ_WRITE, PvAdmProperty.PROPVAL_TYPE_STRING,
		"com.syrorio.srv.LDAPUserGroupsAttr.",				PvAdmProperty.READ_WRITE, PvAdmProperty.PROPVAL_TYPE_STRING,
		"com.syrorio.srv.LDAPUserFullNameAttr.",				PvAdmProperty.READ_WRITE, PvAdmProperty.PROPVAL_TYPE_STRING,
		"com.syrorio.srv.LDAPUserLogonAttribute.",				PvAdmProperty.READ_WRITE, PvAdmProperty.PROPVAL_TYPE_STRING,
		"com.syrorio.srv.LDAPConnectionUser.",				PvAdmProperty.READ_WRITE, PvAdmProperty.PROPVAL_TYPE_STRING,
		"com.syrorio.srv.LDAPConnectionPassword.",				PvAdmProperty.WRITE_ONLY, PvAdmProperty.PROPVAL_TYPE_STRING,
		"com.syrorio.srv.LDAPFlags.",							PvAdmProperty.READ_WRITE, PvAdmProperty.PROPVAL_TYPE_INTEGER
	};

	private PvAdmPropertyMgr m_propMgr;
	private PvAdmObjAttrChangeMgr m_chgMgr;
	private MetaData m_permsMeta;
	private URL m_url;

	PvAdmCluster(String name, String type, Integer id, AgiAdmServer server, PvAdmLBConfigMgr configMgr) throws Exception {
		super(name, type, id, server, configMgr);
		m_url = server.getServerURL();
		int i, j;
		// Each array is sized from its table's stride: 3 config pairs give 3 properties, and 15
		// LDAP triples give 15.
		PvAdmProperty[] configProps    = new PvAdmProperty[g_configPropNamesMap.length/2];
		for(i=0, j=0; i<g_configPropNamesMap.length; j++) {
			configProps[j] = new PvAdmProperty((String) g_configPropNamesMap[i],
												PvAdmProperty.READ_ONLY,
												((Integer) g_configPropNamesMap[i+1]));
			i += 2;
		}
		PvAdmProperty[] clusterProps    = new PvAdmProperty[g_clusterPropNamesMap.length/2];
		for(i=0, j=0; i<g_clusterPropNamesMap.length; j++) {
			clusterProps[j] = new PvAdmProperty((String) g_clusterPropNamesMap[i],
											   PvAdmProperty.READ_WRITE,
											   ((Integer) g_clusterPropNamesMap[i+1]));
			i += 2;
		}
		PvAdmProperty[] ldapProps    = new PvAdmProperty[g_ldapPropNamesMap.length/3];
		for(i=0, j=0; i<g_ldapPropNamesMap.length; j++) {
			ldapProps[j] = new PvAdmProperty((String) g_ldapPropNamesMap[i],
											   ((Integer) g_ldapPropNamesMap[i+1]),
											   ((Integer) g_ldapPropNamesMap[i+2]));
			i += 3;
		}
		// The list order here fixes the meaning of the PROP_LIST_ indexes.
		m_propMgr = new PvAdmPropertyMgr(configProps,	PvAdmPropertyMgr.MATCH_EQ,
										clusterProps,	PvAdmPropertyMgr.MATCH_EQ,
										ldapProps,		PvAdmPropertyMgr.MATCH_STARTS_WITH);
		m_chgMgr = new PvAdmObjAttrChangeMgr();
	}

	private void applyPermissionChanges(AgoAcl aclValue, Boolean applyToDescendants, Boolean requireLogin,
									 URL authURL, String incomingPermName) throws AgoUnrecoverableSystemException, AgoSecurityException {
		GetNamedVar gnv = null;
		try {
			if(m_permsMeta == null) {
				m_permsMeta = SecurityHelper.getPermissions(getURL(), incomingPermName);
			}
			// We need to make a list of all the permissions for the object, regardless of
			// which permissions the user allowed to be set.
			Enumeration allowedPerms = getAllowedPerms(m_permsMeta);
			MetaData m = aclValue.toMetaData(allowedPerms);
			if (applyToDescendants != null && m_permsMeta.getBooleanValue("SupportApplyToDescendents", false)) {
				m.setValue("ApplyToDescendents", applyToDescendants);
			}

			if (requireLogin != null && m_permsMeta.getBooleanValue("SupportForceLogOn", false)) {
				m.setValue("ForceLogOn", requireLogin);
			}

			// Associated items are updated before the cluster's own ACL, so any failure there
			// skips the final setPermissions and leaves the cluster's own permissions unchanged.
			applyPermissionChangesToAssociatedItems(m);
			SecurityHelper.setPermissions(authURL, incomingPermName,  m);
		} catch(Exception e) {
			// Applies an AgoAcl to this cluster and its associated items; the permission metadata
			// is cached in m_permsMeta on first use and reused on later calls.
			PvAdmHelper.handleException(e, m_IC, 51, true);
		}
	}

 	/**
 	 * Applies per-permission expressions keyed by permission name, editing the cached m_permsMeta
 	 * in place and sending the whole of it.
 	 */
 	private void applyPermissionChanges(Hashtable perms, Boolean applyToDescendants, Boolean requireLogin,
									 URL authURL, String incomingPermName) throws AgoUnrecoverableSystemException, AgoSecurityException {
 		GetNamedVar gnv = null;
		try {
  			if(m_permsMeta == null) {
  				m_permsMeta = SecurityHelper.getPermissions(getURL(), incomingPermName);
  			}
  			Enumeration keys = perms.keys();
  			while(keys.hasMoreElements()) {
  				String permType = (String) keys.nextElement();
  				String expression = (String) perms.get(permType);
  				boolean noExpr = false;
  				// An empty expression is stored as "true" with "None" set; internalGetPermissions
  				// turns a "None" entry back into "", so an empty value round-trips.
  				if(StringMisc.isEmpty(expression)) {
  					noExpr = true;
  					expression = "true";
  				}
  				// In this class getgnv always returns null, so the expression update gets no
  				// named-variable lookup.
  				gnv = this.getgnv();
  				Object[] result = ExprMetaUtil.updateExpression(m_permsMeta, gnv, 0, permType, expression, null,
  															  ExprMetaUtil.DEPENDS_STRING_ARRAY, 65);
  				MetaData m = (MetaData) result[2];
  				if(m != null) {
  					m.setValue("None",noExpr);
  					m.setValue("PermissionsType", permType);
				}
			}
			if (applyToDescendants != null && m_permsMeta.getBooleanValue("SupportApplyToDescendents", false)) {
				m_permsMeta.setValue("ApplyToDescendents", applyToDescendants);
			}

			if (requireLogin != null && m_permsMeta.getBooleanValue("SupportForceLogOn", false)) {
				m_permsMeta.setValue("ForceLogOn", requireLogin);
			}

			applyPermissionChangesToAssociatedItems(m_permsMeta);
			SecurityHelper.setPermissions(authURL, incomingPermName, m_permsMeta);
 		} catch(Exception e) {
   			PvAdmHelper.handleException(e, m_IC, 51, true);
 		}
	}

	/**
	 * Applies the given permissions to the items associated with this cluster.
	 *
	 * @throws 	exceptions are thrown up to the caller and are expected to be handled there.
	 */
	private void applyPermissionChangesToAssociatedItems(MetaData permsMeta) throws Exception {
		// A null array means there are no associated items, and nothing is sent.
		URL[] urls = DesObjectInfoHelper.getAssociatedURLs(m_url, PvAdmHelper.mapElementTypeToContentType(m_type));

		if(urls != null) {
			for(int i = 0; i < urls.length; i++) {
				try{
					SecurityHelper.setPermissions(urls[i], null, permsMeta);
				} catch(AgoHTTPStatusException e){
					//if the associated item was not found, ignore it
					if(e.getStatus() != 404) {
						throw e;
					}
				} catch(FileNotFoundException e){
					//a missing associated item is ignored
				}
			}
		}
	}

	/**
	 * Send the new properties to all CMS's in the cluster.
	 *
	 * @param newProps properties to set
	 */
	private void broadcastNewProperties(Hashtable newProps) throws AgoException {
		// get the list of cluster servers
		Enumeration clusterServers = getChildren(0);

		// set the cluster properties for each cluster server
		while(clusterServers.hasMoreElements()) {
			// Every child of type 0 is expected to be a PvAdmClusterServer; any other child fails
			// this cast.
			PvAdmClusterServer pvAdmSilver = (PvAdmClusterServer) clusterServers.nextElement();
			pvAdmSilver.setClusterServerProperties(newProps, false);
		}
	}

	/**
	 * Cancels any pending changes.
	 *
	 * @exception AgoSecurityException The current user is not authorized to cancel changes.
	 * @exception AgoUnrecoverableSystemException A system error prevented changes from being canceled.
	 */
	public void cancelChanges() throws AgoUnrecoverableSystemException, AgoSecurityException {
		try {
			// The config manager is cancelled first and the pending change list cleared, then the
			// properties are reloaded from the server, so the cache shows stored values rather
			// than unsaved ones.
			m_configMgr.handleCancelNodeChangesRequest(this);
			m_chgMgr.clearChanges();
			getProperties();
		} catch(Exception e) {
			PvAdmHelper.handleException(e, m_IC, 111);
		}
	}

	/**
	 * Applies the specified access control list information.
	 *
 	 * @param perms Hashtable containing access control list information.
	 * @param authURL URL that this connection is authenticated against
	 * @param incomingPermName Name of what the user asked for permission.
	 * @exception AgoSecurityException The current session is not authorized to set the ACL.
	 * @exception AgoUnrecoverableSystemException A system error prevented the ACL from being set.
	 */
	public void doSetPermissions(Hashtable perms, URL authURL, String incomingPermName) throws AgoUnrecoverableSystemException, AgoSecurityException {
		internalSetPermissions(perms, authURL, incomingPermName);
	}

 	/**
	 * Saves the specified properties.
	 *
	 * @param props Hashtable containing key-value pairs, one for each property to be saved.
	 * @exception AgoSecurityException The current session is not authorized to set the properties.
	 * @exception AgoUnrecoverableSystemException A system error prevented the properties from being set.
	 */
	public void doSetProperties(Hashtable props) throws AgoUnrecoverableSystemException, AgoSecurityException {
		Hashtable localPropChanges = new Hashtable();
		Hashtable clusterPropChanges = new Hashtable();
		try{
			Enumeration keys;

			//Verify all property values and create local/remote lists...
			keys = props.keys();
			// Config properties go to the configuration manager as soon as they pass the checks,
			// so a bad key later in the enumeration still leaves earlier ones handed over. Cluster
			// and LDAP properties are only sent after the whole loop has passed.
			while(keys.hasMoreElements()) {
				String propName = null;
				Object o = keys.nextElement();
				try{
					propName = (String)o;
				}catch(ClassCastException cce){
					// A non-String key is reported with code 0 and its toString text.
					throw new AgoApplicationException(null, m_IC, 0, o.toString(), null);
				}

				//check that this property exists, and is writable
				propName = PvAdmServerProps.normalizePropertyName(propName);
				if(!m_propMgr.isValidProperty(propName)) {
					throw new AgoApplicationException(null, m_IC, 189, propName, null);
				}
				// Config properties are built READ_ONLY, so any attempt to set Id, DateCreated or
				// LastModified fails here.
				if(m_propMgr.isPropertyReadOnly(propName)) {
					throw new AgoApplicationException(null, m_IC, 190, propName, null);
				}

				//check that property has valid type
				String t = m_propMgr.isValidValueType(propName, props.get(propName));
				if(t != null) {
					throw new AgoApplicationException(null, m_IC, 192, propName, t);
				}

				//add property to proper local/remote change list
				if(m_propMgr.isPropertyInList(propName, PROP_LIST_CONFIG)) {
					m_configMgr.handleSetNodePropertyRequest(this, propName, props.get(propName));
					localPropChanges.put(propName, props.get(propName));
				}else if(m_propMgr.isPropertyInList(propName, PROP_LIST_CLUSTER) || m_propMgr.isPropertyInList(propName, PROP_LIST_LDAP)) {
					clusterPropChanges.put(propName, props.get(propName));
				}
			}

			//Save changes to CMS
		    if(!clusterPropChanges.isEmpty()) {
		      	// Send the properties to the server
				MetaData m = m_propMgr.propsToMetaData(clusterPropChanges, true, false);
				// All cluster and LDAP changes go to the server in one request, addressed by this
				// cluster's id.
				String requestString = UrlStrings.buildActionRequest ("SilverStream/ClusterAdmin", "setClusterProps", "clusterId", getID().toString());
				URL clusterPropsURL = AGC.buildRelativeUrl(m_server.getURL(), requestString);
				PvAdmElement.postToURL(m, clusterPropsURL, null, 0, null, true);

				// if we have a new ORB key, broadcast it to all cluster servers
				String orbKey = (String) clusterPropChanges.get("com.syrorio.orb.orbkey");
				// After the cluster request succeeds, a changed ORB key is also pushed to each
				// cluster server, one by one.
				if( orbKey != null ) {
					Hashtable newProps = new Hashtable();
					newProps.put("com.syrorio.orb.orbkey", orbKey);
					broadcastNewProperties( newProps );
				}
			}

			// merge successful changes into our properties
			PvAdmHelper.mergePropertyBags(localPropChanges, m_props);
			PvAdmHelper.mergePropertyBags(clusterPropChanges, m_props);
		} catch(Exception e) {
			PvAdmHelper.handleException(e, m_IC, 181, true);
		}
	}

	/**
	 * Returns TRUE if objects are equivalent, FALSE otherwise.
	 *
	 * @param obj Object to be compared, must be a PvAdmCluster.
	 */
	public boolean equals(Object obj) {
		boolean eq = false;
		if(obj != null && (obj instanceof PvAdmCluster)) {
			PvAdmCluster info = (PvAdmCluster)obj;
			// Equality rests only on the unique name, the same value hashCode uses, so equal
			// objects share a hash code.
			if(getUniqueName().equals(info.getUniqueName())) {
				eq = true;
			}
		}
		return eq;
	}

	private Enumeration getAllowedPerms(MetaData permsMeta) {
		Vector v = new Vector();
		// The loop reads the cached m_permsMeta; the first child entry is read by "Name", falling
		// back to "PermissionsType".
		for(MetaData m = m_permsMeta.getFirstChild(); m != null; m = m.getNextMetaData()) {
			String permType = m.getStringValue("Name", null);
			if (permType == null) {
				permType = m.getStringValue("PermissionsType");
			}
			AgoPermission perm = AgoPermission.parsePermission(permType);
			v.addElement(perm);
		}
		return v.elements();
	}

	/**
	 * Gets the named child.
	 *
	 * <p>IMPLEMENTATION NOTES:
	 *
	 * <p>If the specified child type is not supported, an AgoApplicationException will be thrown.
	 *
	 * @param name String containing name of the child to be returned.
	 * @param type String containing the child's type.
	 * @param info Hashtable containing information about the child (not used).
	 * @exception AgoSecurityException The current session is not authorized to
	 * get the child.
	 * @exception AgoUnrecoverableSystemException A system error prevented the child
	 * from being returned.
	 */
	public AgiAdmElementBase getChild(String name, String type, Hashtable info) throws AgoUnrecoverableSystemException, AgoSecurityException {
		AgiAdmElementBase elem = null;
		try{

			// Only "ClusterServer" is accepted; the info table is never read.
			if(!isValidChildType(type)){
				throw new AgoApplicationException(null, m_IC, 0, type, null);
			}
			// The new child gets an admin id of -1 and an empty property table.
			Integer adminID = new Integer(-1);
			Hashtable props = new Hashtable();
			elem = new PvAdmClusterServer(name, type, adminID, getID(), this, props, m_configMgr, m_server);
		}catch(Exception e){
			PvAdmHelper.handleException(e, m_IC, 158);
		}
		return elem;
	}

	/**
	 * Returns the access control list information for this object.
	 *
	 * @param flags An int holding permission flags. If flag 2 is not set, the result maps
	 * each AgoPermission to its expression; otherwise it holds an AgoAcl under "_AgoAclKey".
	 * @exception AgoSecurityException The current user is not authorized
	 * to get the access control list information.
	 * @exception AgoUnrecoverableSystemException A system error prevented the
	 * access control list information from being returned.
	 */
	public Hashtable getPermissions(int flags) throws AgoUnrecoverableSystemException, AgoSecurityException {
		Hashtable perms = null;
		try{
			perms = internalGetPermissions(getURL(), null, flags);
		}catch(Exception e){
			PvAdmHelper.handleException(e, m_IC, 50);
		}
		return perms;
	}

 	/**
	 * Returns the properties for this object.
	 *
	 * <p>The result is a copy of the cached properties after they have been
	 * refreshed from the configuration manager and the server.
	 *
	 * @exception AgoUnrecoverableSystemException A system error prevented the properties
	 * from being returned.
	 */
	public Hashtable getProperties() throws AgoUnrecoverableSystemException, AgoSecurityException {
		Hashtable ret = null;
		try {
			//get local and remote properties in a bulk action
			int i;
			Hashtable configProps = new Hashtable();

			// Config properties come one by one from the configuration manager; cluster and LDAP
			// properties come from the server in one request.
			for(i=0; i<g_configPropNamesMap.length; i+=2) {
				configProps.put(g_configPropNamesMap[i], m_configMgr.handleGetNodePropertyRequest(this, (String) g_configPropNamesMap[i]));
			}

			String requestString = UrlStrings.buildActionRequest ("SilverStream/ClusterAdmin", "getClusterProps", "clusterId", getID().toString());
			URL clusterPropsURL = AGC.buildRelativeUrl(m_server.getURL(), requestString);
			MetaData m = PvAdmElement.getFromURL(clusterPropsURL);
			Hashtable clusterProps = m_propMgr.propsFromMetaData(m, true, true);

			// merge valid property values into our properties
			PvAdmHelper.mergePropertyBags(configProps, m_props);
			// Cluster values are merged after config values, so a name present in both takes the
			// server's value.
			PvAdmHelper.mergePropertyBags(clusterProps, m_props);

			// make a copy of the properties for the caller to change
			ret = new Hashtable();
			for(Enumeration keys = m_props.keys(); keys.hasMoreElements();) {
				Object key = keys.nextElement();
				Object value = m_props.get(key);
				ret.put(key, value);
			}
		} catch(Exception e) {
			PvAdmHelper.handleException(e, m_IC, 180);
		}
		return ret;
	}

	/**
	 * Returns the specified property.
	 *
	 * @param propName String containing the name of the property to be returned.
	 * @exception AgoSecurityException The current user is not authorized to get
	 * the specified property.
	 * @exception AgoUnrecoverableSystemException A system error prevented the
	 * property from being returned.
	 */
	public Object getProperty(String propName) throws AgoUnrecoverableSystemException, AgoSecurityException {
		Object value = null;
		try{
			//check that this property exists, and is readable
			propName = PvAdmServerProps.normalizePropertyName(propName);
			if(!m_propMgr.isValidProperty(propName)) {
				throw new AgoApplicationException(null, m_IC, 0, propName, null);
			}
			// Write-only properties, such as the LDAP connection password, can be set but never
			// read back.
			if(m_propMgr.isPropertyWriteOnly(propName)) {
				throw new AgoApplicationException(null, m_IC, 191, propName, null);
			}

			//fill the local cache if it is empty
			if(m_props.isEmpty()) getProperties();

			//return it from the local cache
			value = m_props.get(propName);
		}catch(Exception e){
			PvAdmHelper.handleException(e, m_IC, 107);
		}
		return value;
	}

	public URL getServerURL() {
		return m_url;
	}

	/**
	 * Returns the URL of the cluster administration agent on the server.
	 */
	public URL getURL(){
		try {
			// The path is appended straight onto the server URL's text, so that URL must end with
			// "/". A malformed result is logged and null is returned.
			return AgoURLHelper.createAgHttpURL(m_url.toString() + "SilverStream/ClusterAdmin");
		} catch(MalformedURLException mue) {
			AGC.printStackTrace(mue);
			return null;
		}
	}

	/**
	 * Returns unique name for element.
	 */
	public String getUniqueName(){
		// For example, type "Cluster" with name "c1" gives
		// "com.syrorio.rts.adminclient.PvAdmCluster:Cluster:c1:" followed by the server's unique name.
		String un = getClass().getName() + ":";
		un += m_type + ":";
		un += m_name + ":";
		un += m_server.getUniqueName();
		return un;
	}


	GetNamedVar getgnv() throws AgoUnrecoverableSystemException, AgoSecurityException {
		return null;
	}

	public Enumeration getVariables(AgoPermission permType) throws AgoUnrecoverableSystemException, AgoSecurityException {
		return null;
	}

	/**
	 * Returns hash code based upon unique name.
	 */
	public int hashCode(){
		return getUniqueName().hashCode();
	}

	/**
	 * Support flags are always present; "ApplyToDesc" and "RequireLogin" appear only when the
	 * server reports support for them.
	 */
	protected Hashtable internalGetPermissions(URL authURL, String incomingPermName, int flags) throws AgoUnrecoverableSystemException, AgoSecurityException {
		Hashtable permissions = new Hashtable();
		try {
			MetaData permsMeta = SecurityHelper.getPermissions(authURL, incomingPermName);
			boolean supportsApplyToDescendants = permsMeta.getBooleanValue( "SupportApplyToDescendents", false );
			permissions.put("ApplyToDescSupp", new Boolean( supportsApplyToDescendants ));
			if( supportsApplyToDescendants ) {
				boolean applyToDesc = permsMeta.getBooleanValue( "ApplyToDescendents", false );
				permissions.put("ApplyToDesc", new Boolean( applyToDesc ));
			}
			boolean supportRequireLogin = permsMeta.getBooleanValue( "SupportForceLogOn", false );
			permissions.put("RequireLoginSupp", new Boolean( supportRequireLogin ));
			if (supportRequireLogin) {
				boolean requireLogin = permsMeta.getBooleanValue("ForceLogOn", false);
				permissions.put("RequireLogin", new Boolean(requireLogin));
			}

			// The masked value is only 0 or 2. When it is 0, the result maps each AgoPermission to
			// its expression string; when it is 2, it holds one AgoAcl under "_AgoAclKey".
			if((flags & 2) <=0 ){
				for(MetaData m = permsMeta.getFirstChild(); m != null; m = m.getNextMetaData()) {
					String permType = m.getStringValue("Name", null);
					if (permType == null) {
						permType = m.getStringValue("PermissionsType");
					}
					String expression = m.getStringValue("Expression");
					// A "None" entry reads as "", matching the "true" placeholder written by
					// applyPermissionChanges.
					if(m.getBooleanValue("None",false)){
						expression = "";
					}
					AgoPermission perm = null;
					try {
						perm = AgoPermission.parsePermission(permType);
					} catch(IllegalArgumentException e) {
						// A permission name that cannot be parsed fails the whole read with code
						// 102, rather than being skipped.
						throw new AgoUnrecoverableSystemException(e, m_IC, 102, permType, null);
					}
					permissions.put(perm, expression);
				}
			}else{
			AgoAcl aclValue = new AgoAcl(permsMeta, m_server);
			permissions.put("_AgoAclKey", aclValue);
		}
		} catch(Exception e) {
			PvAdmHelper.handleException(e, m_IC, 50);
		}
		return permissions;
	}

	/**
	 * Returns flag indicating whether of not the user who initiated the current
	 * session is authorized for the specified permissions.
	 *
	 * <p>IMPLEMENTATION NOTES:
	 *
	 * <p>If the session is secure, the implementation must use the current user
	 * as indicated by the session.
	 *
 	 * @param permTypes Array of AgoPermission objects indicating the desired permissions.
	 * @param incomingPermName Name of what the user asked for permission.
	 * @exception AgoUnrecoverableSystemException A system error prevented the authorization check from being made.
	 */
	protected boolean internalIsAuthorized(AgoPermission[] permTypes, String incomingPermName) throws AgoUnrecoverableSystemException, AgoSecurityException {
		boolean auth = false;
		// A null or empty array is rejected before any server call.
		if(permTypes == null || permTypes.length == 0){
			throw new AgoApplicationException(null, m_IC, 1);
		}
		try {
			int accessRights = 0;
			for(int i = 0; i < permTypes.length; i++) {
				// The masks are OR'ed into one request, so masks 1 and 4 send 5.
				accessRights |= permTypes[i].getPermissionMask();
			}
			auth = SecurityHelper.isAuthorized(getURL(), incomingPermName, accessRights);
		} catch(Exception e) {
			PvAdmHelper.handleException(e, m_IC, 52);
		}
		return auth;
	}

	protected void internalSetPermissions(Hashtable perms, URL authURL, String incomingPermName) throws AgoUnrecoverableSystemException, AgoSecurityException {

		Boolean applyToDesc = null;
		Boolean requireLogin = null;
		Object key = null;
		// Two enumerations are taken because both flags must be known before either apply call,
		// whatever order the table yields its keys in.
		Enumeration keys = perms.keys();
		Enumeration copy = perms.keys();

		while (keys.hasMoreElements()) {
			key = keys.nextElement();
			if (key instanceof String) {
				String strKey = (String) key;
				if ("ApplyToDesc".equals(strKey)) {
					applyToDesc = (Boolean) (perms.get("ApplyToDesc"));
				} else if ("RequireLogin".equals(strKey)) {
					requireLogin = (Boolean) (perms.get("RequireLogin"));
				}
			}
		}

		//allow perms to be in the form of Expression or AgoPermission form
		boolean done = false;
		Hashtable agPerms = new Hashtable();
		while(copy.hasMoreElements()) {
			key = copy.nextElement();
			if(key instanceof AgoPermission) {
				AgoPermission perm = (AgoPermission)key;
				String metaPermName = perm.toString();
				if(perm.equals(AgoPermission.READ)){
					String expr = (String)perms.get(perm);
					if(expr != null) agPerms.put(metaPermName, expr);
				}
				else if(perm.equals(AgoPermission.WRITE)){
					String expr = (String)perms.get(perm);
					if(expr != null) agPerms.put(metaPermName, expr);
				}
				else if(perm.equals(AgoPermission.PROTECT)){
					String expr = (String)perms.get(perm);
					if(expr != null) agPerms.put(metaPermName, expr);
				}
				else if(perm.equals(AgoPermission.SELECT)){
					String expr = (String)perms.get(perm);
					if(expr != null) {
						// SELECT is only allowed when this element's type is "Table"; any other
						// type fails the whole call with code 15.
						if(!m_type.equals("Table")){
							throw new AgoApplicationException(null, m_IC, 15);
						}
						agPerms.put(metaPermName, expr);
					}
				}
				else if(perm.equals(AgoPermission.EXECUTE)){
					String expr = (String)perms.get(perm);
					// Null expressions are skipped, and AgoPermission values not listed above are
					// ignored.
					if(expr != null) agPerms.put(metaPermName, expr);
				}
			}
			else if(key instanceof String) {
				if(((String)key).equals("_AgoAclKey")){
					Object value = perms.get(key);
					if(value instanceof AgoAcl) {
						// An AgoAcl under "_AgoAclKey" wins: it is applied at once, the loop
						// stops, and any expression entries already gathered are dropped.
						applyPermissionChanges((AgoAcl)value, applyToDesc, requireLogin, authURL, incomingPermName);
						done = true;
						break;
					}
				}
			}
		}
		if(!done) applyPermissionChanges(agPerms, applyToDesc, requireLogin, authURL, incomingPermName);
	}

	/**
	 * Returns flag indicating whether of not the user who initiated the current
	 * session is authorized for the specified permissions.
	 *
	 * <p>IMPLEMENTATION NOTES:
	 *
	 * <p>If the session is secure, the implementation must use the current user
	 * as indicated by the session.
	 *
 	 * @param permTypes Array of AgoPermission objects indicating the desired permissions.
	 * @param session Session that provides object access to the current server.
	 * @exception AgoUnrecoverableSystemException A system error prevented the authorization check from being made.
	 */
	public boolean isAuthorized(AgoPermission[] permTypes, AgiAdmSession session) throws AgoUnrecoverableSystemException, AgoSecurityException {
		// The check is made against this element's own name; the session argument is not used.
		return internalIsAuthorized(permTypes, m_name);
	}

	protected boolean isValidChildType(String type){
		return ("ClusterServer".equals(type));
	}

	/**
	 * Saves any pending changes.
	 *
	 * @exception AgoSecurityException The current user is not authorized to save changes.
	 * @exception AgoUnrecoverableSystemException A system error prevented changes from being saved.
	 */
	public void saveChanges() throws AgoUnrecoverableSystemException, AgoSecurityException {
		try {
			//fire any changes in the change list
			m_chgMgr.fireChanges();
			
			// Pending changes are fired before the config manager save.
			m_configMgr.handleSaveNodeChangesRequest(this);			
		}catch(Exception e){
			PvAdmHelper.handleException(e, m_IC, 106, true);
		}
	}

	/**
	 * Registers permission changes.
 	 * @param perms Hashtable containing access control list information.
	 * @exception AgoSecurityException The current session is not authorized to set the properties.
	 * @exception AgoUnrecoverableSystemException A system error prevented the properties from being set.
	 */
	public void setPermissions(Hashtable perms) throws AgoUnrecoverableSystemException, AgoSecurityException {
		try{
			Object[] params = new Object[2];
			params[0] = getURL();
			params[1] = null;
			// The change is queued with the change manager instead of being sent; kind 2 marks
			// permissions and kind 1 marks properties. The cluster admin URL and a null permission
			// name go with it.
			m_chgMgr.registerChange(this, 2, perms, params);
		}catch(Exception e){
			PvAdmHelper.handleException(e, m_IC, 51, true);
		}
	}

	/**
	 * Sets the specified properties.
	 *
	 * @param props Hashtable containing key-value pairs for each property to set.
	 * @exception AgoSecurityException The current user is not authorized to set
	 * the properties.
	 * @exception AgoUnrecoverableSystemException A system error prevented
	 * the properties from being set.
	 */
	public void setProperties(Hashtable props) throws AgoUnrecoverableSystemException, AgoSecurityException {
		// Queued, not sent; validation happens only when the change is fired.
		m_chgMgr.registerChange(this, 1, props, null);
	}

	/**
	 * Updates the specified property.
	 *
	 * @param propName String containing name of the property to be changed.
	 * @param value Object containing the new property value.
	 * @exception AgoSecurityException The current user is not authorized
	 * to set the property.
	 * @exception AgoUnrecoverableSystemException A system error prevented
	 * the property from being set.
	 */
	public void setProperty(String propName, Object value) throws AgoUnrecoverableSystemException, AgoSecurityException {
		Hashtable props = new Hashtable();
		props.put(propName, value);
		m_chgMgr.registerChange(this, 1, props, null);
	}

	/**
	 * Returns string representation of object, useful in debugging.
	 */
	public String toString(){
		// The hex part comes from the unique-name hash code, so equal clusters print the same
		// prefix.
		String str = getClass().getName() + "@" + Integer.toHexString(hashCode()) + ": ";
		String[] summary = new String[3];
		summary[0] = m_name;
		summary[1] = m_IC.getString(215);
		summary[2] = m_ID.toString();
		str += m_IC.buildMessage(216, summary);
		return str;
	}
}
