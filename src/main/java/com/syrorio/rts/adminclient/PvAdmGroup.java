package com.syrorio.rts.adminclient;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgConvert;
import com.syrorio.rt.util.AgoApplicationException;
import com.syrorio.rt.util.AgoHTTPHelper;
import com.syrorio.rt.util.AgoPrincipalName;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.rts.adminapi.AgiAdmGroup;
import com.syrorio.rts.adminapi.AgiAdmServer;
import com.syrorio.rts.adminapi.AgiAdmUser;
import com.syrorio.rts.adminapi.AgiAdmUserReference;
import com.syrorio.rts.rtsutil.SecurityHelper;

import java.net.URL;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

class PvAdmGroup extends PvAdmContainer implements AgiAdmGroup,
	PiAdmAllowsPropertyChanges {

    private String  	  m_domainname;
    private String  	  m_ldapserver;
    private String  	  m_nisserver;
    private Hashtable	  m_groupInfo;

    private URL 	  m_parentURL;

    private static final int	PERM_SET_PERMISSIONS = 0x4000;

    private static final String	PROP_ISLOCKSMITH	= "IsLocksmith";

    private static final int LDAP_EXTRA_NONE		= 1;
    private static final int LDAP_EXTRA_ALL		= 2;
    private static final int LDAP_EXTRA_LIST		= 3;

    private int		m_ldapExtraAttrsOptions;
    private String[]	m_ldapExtraAttrs;
    
    // Allowable properties for retrieval and modification
    private Vector	m_settableProps;
    private Vector	m_gettableProps;

    /*
    * Constructors
    */
    /**
     *
     *  Constructor
     */
    PvAdmGroup(String name, String type, Hashtable groupInfo,
                AgiAdmServer server) {
        String		fullname;
        String		strDir = null;
        String		domainname = null;
        String		ldapserver = null;
        String		nisserver = null;
        URL		url = null;

	// Name and type are both required before anything else is checked.
	if (StringMisc.isEmpty(name) || StringMisc.isEmpty(type))
	    throw new AgoApplicationException((Throwable)null,
		m_IC, 1);

        m_groupInfo = new Hashtable();

        // Clean up group name, since caller may have passed in a
        // fully-qualified name like "LDAP\PublicGroup".
        if (!type.equals("LDAPGroup")
            || name.toUpperCase().startsWith("LDAP\\"))
        {
            // LDAP group names are passed through AgoPrincipalName only when they carry the LDAP\
            // prefix; any other LDAP name is kept as given.
            AgoPrincipalName    apName = new AgoPrincipalName(name);
            name = apName.getName();
        }

        if (type.equals("SilverGroup")) {
                strDir = "SilverStream/Security/SilverSecurity/SilverGroups";
        }
        else if (type.equals("NTGroup")) {
            if (groupInfo == null) {
                throw new AgoApplicationException((Throwable)null, m_IC,
                    20,
                    m_IC.getString(22), null);
            }

            domainname = (String)groupInfo.get("DomainName");
            if (StringMisc.isEmpty(domainname)) {
                throw new AgoApplicationException((Throwable)null, m_IC,
                    20,
                    m_IC.getString(22), null);
            }
            // Only the realm key is copied into m_groupInfo; descriptive values go into m_props
            // below.
            m_groupInfo.put("DomainName", domainname);
            strDir = "SilverStream/Security/NTSecurity/"
                + AgoHTTPHelper.escape(domainname) + "/"
                + "NTGroups";
        }
        else if (type.equals("LDAPGroup")) {
            if (groupInfo == null) {
                throw new AgoApplicationException((Throwable)null, m_IC,
                    20,
                    m_IC.getString(155), null);
            }

            ldapserver = (String)groupInfo.get("LDAPServer");
            if (StringMisc.isEmpty(ldapserver)) {
                throw new AgoApplicationException((Throwable)null,
                    m_IC, 20,
                    m_IC.getString(155), null);
            }
            m_groupInfo.put("LDAPServer", ldapserver);
            strDir = "SilverStream/Security/LDAPSecurity/"
                     + AgoHTTPHelper.escape(ldapserver) + "/"
                     + "LDAPGroups";
            handleLdapExtraProperties();
        }
        else if (type.equals("NISPLUSGroup")) {
            if (groupInfo == null) {
                throw new AgoApplicationException((Throwable)null,
                    m_IC, 20,
                    m_IC.getString(156), null);
            }

            nisserver = (String)groupInfo.get("NISPLUSServer");
            if (StringMisc.isEmpty(nisserver)) {
                throw new AgoApplicationException((Throwable)null,
                    m_IC, 20,
                    m_IC.getString(156), null);
            }
            m_groupInfo.put("NISPLUSServer", nisserver);
            strDir = "SilverStream/Security/NISPLUSSecurity/"
                     + AgoHTTPHelper.escape(nisserver) + "/"
                     + "NISPLUSGroups";
        }
        else if (type.equals("World")) {
            strDir = "SilverStream/Security/World";
        }
        else {
            // An unknown type is reported using the type string itself.
            throw new AgoApplicationException((Throwable)null, m_IC, 0, type, null);
	}

	if (strDir != null) {
            // The group URL is the realm directory plus the escaped name, e.g.
            // .../SilverGroups/Admins; the directory itself is kept in m_parentURL for update
            // posts. Domain and server names are escaped because they become path segments.
            url = AGC.buildRelativeUrl(server.getURL(), new StringBuffer(strDir).append("/").append(AgoHTTPHelper.escape(name)).toString());
            m_parentURL = AGC.buildRelativeUrl(server.getURL(), strDir);
        }

        init(name, type, url, server);
        m_domainname = domainname;
        m_ldapserver = ldapserver;
        m_nisserver = nisserver;

        // Initialize some well-known properties
	String      description = (groupInfo != null) ? (String)groupInfo.get("Description") : null;
	fullname = (groupInfo != null) ? (String)groupInfo.get("FullName") : null;
	String	    qualName = (groupInfo != null) ? (String)groupInfo.get("FullyQualifiedName") : null;

	// Only values actually supplied are cached, so getProperty fetches from the server for the
	// rest.
	m_props = new Hashtable();
	if (description != null) m_props.put("Description", description);
	if (fullname != null)    m_props.put("FullName", fullname);
	if (qualName != null)    m_props.put("FullyQualifiedName", qualName);

	// Allow retrieval of some extra LDAP attributes if 'LDAPGroupAttrs.<ldapserver>'
	// is set to a list of values.
        if (type.equals("LDAPGroup"))
	    handleLdapExtraProperties();

        // This must run after handleLdapExtraProperties, because an LDAP_EXTRA_LIST setting adds
        // its attribute names to the gettable list built here.
        initializePropertyLists();
    }

    // -----------------  Public methods  -----------------
    /* (non-Javadoc)
     * @see com.syrorio.rts.adminapi.AgiAdmGroup#addChild(java.lang.String, java.lang.String, java.util.Hashtable)
     */
    /**
     * Add a member to the Group.  Only SilverStream groups can be modified.
     */
    public void addChild(String name, String type, Hashtable childProps)
        throws AgoUnrecoverableSystemException, AgoSecurityException {

        String auth;

        // Only SilverStream groups can be modified.  Attempting to modify another
        // group type is a programming error.
        if (!m_type.equals("SilverGroup")) {
            throw new AgoApplicationException((Throwable)null, m_IC,
                3,
                m_IC.getString(4), null);
        }
        // Member name may be fully qualified name.
	if (StringMisc.isEmpty(name)) {
            throw new AgoApplicationException((Throwable)null, m_IC,
                20,
                m_IC.getString(21), null);
        }

        // Don't allow anything in a reserved realm.
        AgoPrincipalName prinName = new AgoPrincipalName(name);
        // Anonymous principals are refused whether the name's realm or the given type marks them.
        if (prinName.inANONRealm() ||
	"AnonymousUser".equals(type)) {
            throw new AgoApplicationException((Throwable)null, m_IC,
                3,
                m_IC.getString(13), null);
        }

        // If the name fell into the SS realm as entered, derive the realm
        // from the member type or properties: certificate users go to CERT,
        // otherwise DomainName, LDAPServer or NISPLUSServer pick the realm.
        if (prinName.inSSRealm() && childProps != null) {
            auth = null;
            if (type != null && type.equals("CertificateUser"))
                prinName = new AgoPrincipalName(name, null,
                    "CERT");
            else if ((auth = (String)childProps.get("DomainName")) != null)
                prinName = new AgoPrincipalName(name, auth);
            else if ((auth = (String)childProps.get("LDAPServer")) != null)
                prinName = new AgoPrincipalName(name, auth,
                    "LDAP");
            else if ((auth = (String)childProps.get("NISPLUSServer")) != null)
                prinName = new AgoPrincipalName(name, auth,
                    "NISPLUS");
        }

        try {
            SecurityHelper.addUserToGroup(prinName.getQualifiedNameString(), m_name, m_server.getURL());
        }
        catch(Exception ex) {
	    PvAdmHelper.handleException(ex, m_IC,
		66, true);
        }
    }


    /* (non-Javadoc)
     * @see com.syrorio.rts.adminapi.AgiAdmGroup#addMember(java.security.Principal)
     */
    public boolean addMember(Principal user) {
        // Principals that are not AgiAdmUser are refused with false, and every failure inside
        // addChild is likewise reported as false instead of thrown.
        if (!(user instanceof AgiAdmUser))
            return false;

        try {
            addChild(user.getName(),
                ((AgiAdmUser)user).getType(),
                ((AgiAdmUser)user).getProperties());
            return true;
        }
        catch(Exception e) {
	    return false;
        }
    }


    /*
     * Build the qualified principal name of this group from its type and realm.
     */
    private AgoPrincipalName constructQualifiedName() {
        // Returns null for World, since it has no realm; getProperty then falls back to the
        // server.
        AgoPrincipalName    qualName = null;

        if ("SilverGroup".equals(m_type)) {
            qualName = new AgoPrincipalName(m_name);
        }
        else if ("NTGroup".equals(m_type)) {
            qualName = new AgoPrincipalName(m_name, m_domainname);
        }
        else if ("LDAPGroup".equals(m_type)) {
            qualName = new AgoPrincipalName(m_name, m_ldapserver, "LDAP");
        }
        else if ("NISPLUSGroup".equals(m_type)) {
            qualName = new AgoPrincipalName(m_name, m_nisserver, "NISPLUS");
        }

        return qualName;
    }


    /*
     * Members of a group are represented by user references.
     */
    protected PvAdmElement createChildObject(String childName, String type)
        throws AgoUnrecoverableSystemException, AgoSecurityException {

        // An empty child name yields null instead of a reference.
        PvAdmUserReference  userref = null;
        if (!StringMisc.isEmpty(childName)) {
            userref = new PvAdmUserReference(childName, "UserReference", m_name, m_server);
        }
        return userref;
    }


    /* (non-Javadoc)
     * @see com.syrorio.rts.adminapi.AgiAdmGroup#delete()
     */
    public void delete() throws AgoUnrecoverableSystemException, AgoSecurityException {
        if (!m_type.equals("SilverGroup")) {
            throw new AgoApplicationException((Throwable)null, m_IC,
                3,
                m_IC.getString(4), null);
	}

        try {
	    SecurityHelper.deleteGroup(m_name, m_server.getURL());
        }
	catch (Exception ex) {
	  PvAdmHelper.handleException(ex, m_IC,
	      65, m_name, null, true);
	}
    }

    /*
     * doSetProperties - handle the setting of properties
     */
    public void doSetProperties(Hashtable props)
        throws AgoUnrecoverableSystemException, AgoSecurityException {

        boolean	descrChanged = props.containsKey("Description");
	boolean	privilegesChanged = props.containsKey(PROP_ISLOCKSMITH);
	String	description = (String)props.get("Description");
	Boolean	isLocksmith = (Boolean)props.get(PROP_ISLOCKSMITH);

	try {
	    // Creating a MetaData object containing the new property values
	    // and the escaped group name, then call PvAdmElement.postToURL
	    // to make the resource edit

	    MetaData	m = new MetaData();
	    	if (descrChanged)
	    	    m.setProperty("Description", description);
	    	if (privilegesChanged) {
	    	    // The whole Permissions value is replaced: true posts 0x4000 and false posts 0, so
	    	    // no other permission bits are carried over by this update.
	    	    int mask = (isLocksmith.booleanValue() ? PERM_SET_PERMISSIONS : 0);
	    	    Integer privileges = new Integer(mask);
		    m.setProperty("Permissions", privileges);
		}

	    // Get the name also
	    String		name = AgoHTTPHelper.escape(m_name);
	    // The escaped name goes both into the metadata and into the query string of the update
	    // URL.
	    m.setProperty("Name", name);

	    // Create the URL we need to use
	    URL url = AgoURLHelper.buildUrlWithRelative(m_parentURL,
		    	"?name=\"" + name + "\""
		    	    + "&action=update");

	    PvAdmElement.postToURL(m, url, null, 0, null, true);

	    // If the POST succeeds, update the cached properties so the
            // next retrieval returns the new values.

            if (descrChanged)
		m_props.put("Description", description);

	    if (privilegesChanged)
		m_props.put(PROP_ISLOCKSMITH, isLocksmith);
        }
	catch (Exception ex) {
	    PvAdmHelper.handleException(ex, m_IC,
		62, true);
	}
    }


    // Need to override Object.equals() from the base class
    public boolean equals (Object obj)
    {
	boolean eq = false;

	if (obj != null && obj instanceof PvAdmGroup)
	{
	    PvAdmGroup info = (PvAdmGroup)obj;
	    if (getUniqueName().equals(info.getUniqueName()))
		eq = true;
	}

	return eq;
    }

    Hashtable getGroupInfo() {
        return m_groupInfo;
    }

    /**
     *  Get the resource's name
     */
    public String getName() {
	return m_name;
    }

    /**
     *  Retrieve the group's properties from the associated Administration
     *  Server and return a copy of them.
     *
     */
    public Hashtable getProperties() throws AgoUnrecoverableSystemException, AgoSecurityException {
        Hashtable	copy = null;
        try {
	    String	strURL = new StringBuffer(AgoURLHelper.getUrlDirectory(m_url))
		.append("?name=").append(AgoHTTPHelper.escape(m_name))
		.append("&").append("action=info").toString();
            URL	url = AgoURLHelper.createAgHttpURL(strURL);
            MetaData	meta = PvAdmElement.getFromURL(url);

	    // The cache is replaced wholesale by what the server returns, so values seeded in the
	    // constructor do not survive a fetch unless the server sends them again.
	    m_props = propsFromMetaData(meta);
            // Callers get a separate table, so changing it does not touch m_props; the values
            // themselves are shared.
            copy = new Hashtable();
            Enumeration keys = m_props.keys();
            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();
                Object val = m_props.get(key);

                copy.put(key, val);
            }
        }
	catch (Exception ex) {
	    PvAdmHelper.handleException(ex, m_IC, 104);
        }

        return copy;
    }

    public Object getProperty(String propName) throws AgoUnrecoverableSystemException, AgoSecurityException {
        if (!isValidProperty(propName, false)) {
            throw new AgoApplicationException(null, m_IC, 0, propName, null);
        }

        Object  prop = m_props.get(propName);
        if (prop == null) {
            // FullyQualifiedName can be built locally from type and realm, which avoids a server
            // round trip.
            if (propName.equalsIgnoreCase("FullyQualifiedName")) {
                AgoPrincipalName    qualName = constructQualifiedName();
                if (qualName != null) {
                    prop = qualName.getQualifiedNameString();
                }
            }
            if (prop == null) {
                // Any other missing property forces a full fetch, so a name the server never
                // returns costs a fetch on every call and yields null.
                getProperties();
                prop = m_props.get(propName);
            }
        }
        return prop;
    }


    private String getTypeDesc(String type) {
        // Message 211 is the fallback text for a type matching none of the known group types.
        String      typeDesc = m_IC.getString(211);

	if ("SilverGroup".equals(type)) {
            typeDesc = m_IC.getString(306);
	}
        else if ("NTGroup".equals(type)) {
            typeDesc = m_IC.getString(307);
        }
        else if ("LDAPGroup".equals(type)) {
            typeDesc = m_IC.getString(308);
        }
        else if ("NISPLUSGroup".equals(type)) {
            typeDesc = m_IC.getString(309);
        }
	else if ("World".equals(type)) {
            typeDesc = m_IC.getString(310);
        }

        return typeDesc;
    }


    /**
     * Two groups are equal, and hash alike, exactly when these strings match. An NT group "Staff"
     * in domain CORP gives "com.syrorio.rts.adminclient.PvAdmGroup:Staff:NTGroup:CORP:" plus the
     * server's unique name. The realm slot stays empty but keeps its colons for other types.
     */
    public String getUniqueName() {
	String	un = getClass().getName() + ":";
	un += m_name + ":" + m_type + ":";

	String domsrv = null;
	if (m_domainname != null) {
            domsrv = m_domainname;
        }
        else if (m_ldapserver != null) {
            domsrv = m_ldapserver;
        }
        else if (m_nisserver != null) {
            domsrv = m_nisserver;		    
        }
	un += (domsrv != null ? domsrv + ":" : ":");

	un += m_server.getUniqueName();

	return un;
    }


    /**
     * Any failure reading the server property is swallowed, and a missing or empty value leaves
     * the option unchanged; an option of 0 matches no constant, so only the fixed gettable list
     * applies.
     */
    private void handleLdapExtraProperties() {
        String  extraProps = null;
        try {
            extraProps = (String)m_server.getProperty("com.syrorio.srv.LDAPGroupAttrs." + m_ldapserver);
        }
        catch (Exception e) {}
        if (!StringMisc.isEmpty(extraProps)) {
            if ("<all>".equals(extraProps)) {
                m_ldapExtraAttrsOptions = LDAP_EXTRA_ALL;
            }
            else if ("<none>".equals(extraProps)) {
                m_ldapExtraAttrsOptions = LDAP_EXTRA_NONE;
            }
            else {
		// Must be an attribute or list of attributes
		m_ldapExtraAttrsOptions = LDAP_EXTRA_LIST;

                // Allow multiple attributes to be specified with
		// a vertical bar separator.
		StringTokenizer     st = new StringTokenizer(extraProps, "|");
		// StringTokenizer skips empty tokens, so "cn||mail" yields two names, cn and mail, and the
		// array is sized to match.
		int	    len = st.countTokens();
		m_ldapExtraAttrs = new String[len];

		for (int i = 0; i < len; i++) {
		    String  attrName = st.nextToken();

		    m_ldapExtraAttrs[i] = attrName;
		}
	    }
        }
    }


    public int hashCode() {
	return getUniqueName().hashCode();
    }

    /*
     * isMember - checks to see if a User Object is a member of this group.
     */
    public boolean isMember(Principal member)
    {
	// Every principal belongs to the World group, so no member lookup is done.
	if (m_type.equals("World")) return true;

	boolean		ismember = false;
	String		qName = ((PvAdmUser)member).getQualifiedNameString();

	try
	{
	    // Get the references in this group
	    Enumeration	    members = getChildren(1);

	    while (members.hasMoreElements())
	    {
		AgiAdmUserReference	userref = (AgiAdmUserReference)members.nextElement();
		// Members are matched by qualified name, ignoring case; any error while enumerating gives
		// false.
		if (qName.equalsIgnoreCase(userref.getName()))
		{
		    ismember = true;
		    break;
		}
	    }
	}
	catch(Exception ex)
	{}

	return ismember;
    }


    /*
     *  Initialize the Properties
     */
    private void initializePropertyLists()
    {
	// IsLocksmith is settable for every group type, while Description is settable only for
	// SilverGroup.
	m_settableProps = new Vector();
	m_gettableProps = new Vector();

	// Properties that can be set
	m_settableProps.addElement(PROP_ISLOCKSMITH);

	// SilverStream specific group properties
	if ("SilverGroup".equals(m_type))
	    m_settableProps.addElement("Description");

	// Properties that can be retrieved
	m_gettableProps.addElement("FullyQualifiedName");
	m_gettableProps.addElement("Description");
	m_gettableProps.addElement("IsLocksmith");

	// LDAP specific group properties
	if (m_ldapExtraAttrsOptions == LDAP_EXTRA_LIST)
	{
	    for (int i = 0; i < m_ldapExtraAttrs.length; i++)
		m_gettableProps.addElement(m_ldapExtraAttrs[i]);
	}
    }

    /**
     *  If this Property can be set, return true
     */
    private boolean isValidProperty(String propName, boolean set) {
        boolean isvalid = false;

	if (set) {
	    if (m_settableProps.contains(propName))
		isvalid = true;
	}
	else {
	    // For getting LDAP attributes, we don't maintain a static list of
	    // allowable external attributes.
            if (m_gettableProps.contains(propName) || m_ldapExtraAttrsOptions == LDAP_EXTRA_ALL)
		isvalid = true;
	}

	return isvalid;
    }

    /*
     *  Returns an enumeration of the group members.  This enumeration
     *  provides the user reference objects in this group.
     */
    public Enumeration members() {
	Enumeration  members = null;
	try {
	    // Returns null, not an empty enumeration, if the children cannot be read.
	    members = getChildren(1);
	}
	catch (Exception ex) {
	}

	return members;
    }

    /**
     *  Construct a Hashtable of property name-value pairs from a MetaData object
     */
    private Hashtable propsFromMetaData(MetaData meta)
        throws Exception {

        Hashtable	    props = new Hashtable();


	for (int i = 0; i < meta.getValueCount(); i++)
	{
	    String	    propName = meta.getName(i);
	    Object	    val;

	    // Skip Name which is returned only for some resource types.
	    if ("Name".equals(propName)) continue;

	    // Skip SecurityObjectType which is returned only for some resource types.
	    if ("SecurityObjectType".equals(propName)) continue;

	    // Need to special handle the Permissions property
	    val = meta.getValue(i);

	    if ("Permissions".equals(propName)) {
		int	perms = AgConvert.toPrimitiveInteger(val);
		boolean	isLocksmith = false;

		if (perms != -1) {
		    // The IsLocksmith flag is read from the one 0x4000 bit: 0x4001 gives true, 0x0001
		    // gives false, and -1 is taken as false.
		    isLocksmith = ((perms & PERM_SET_PERMISSIONS) != 0);
		}
		props.put(PROP_ISLOCKSMITH, new Boolean(isLocksmith));
	    }
	    else {
		props.put(propName, val);
	    }
	}

	return props;
    }

    /*
     * removeMember - removes a User Reference from the Members
     */
    public boolean removeMember(Principal user)
    {
	// The reference is built from the name alone and deleted; whether the user was a member is
	// left to the delete, and any failure returns false.
	PvAdmUserReference	userref = new PvAdmUserReference(user.getName(), "UserReference", m_name, m_server);
	try
	{
	    userref.delete();
	    return true;
	}
	catch(Exception e)
	{
	    return false;
	}
    }

    /**
     *  Save any changes made to this group back to the Admin Server
     */
    public void saveChanges()
        throws AgoUnrecoverableSystemException, AgoSecurityException {

        m_chgMgr.fireChanges();
    }

    /**
     *  Create a Change request which will result in modifying the properties
     *  specified via the 'properties' Hashtable.  The Properties Hashtable
     *  contains Object pairs -- The key is the property identifier, and
     *  the value represents the new value requested.
     *
     */
    public void setProperties(Hashtable props)
        throws AgoUnrecoverableSystemException, AgoSecurityException {

	for (Enumeration keys = props.keys(); keys.hasMoreElements(); ) {
	    Object propName = keys.nextElement();

	    // Allow SilverStream groups to have their descriptions modified.
	    // Allow PROP_ISLOCKSMITH to be set for all other group types.
	    if (!m_type.equals("SilverGroup")
                && !PROP_ISLOCKSMITH.equals(propName))
            {
	        throw new AgoApplicationException((Throwable)null, m_IC,
                    3,
                    m_IC.getString(6), null);
	    }
	    Object val = props.get(propName);
            validatePropertyChange((String)propName, val);
        }

        // Every key is checked before the change is registered, so one bad key rejects the whole
        // batch. Nothing reaches the server until saveChanges.
        m_chgMgr.registerChange(this, 1, props, null);
    }

    public void setProperty(String propName, Object value)
        throws AgoUnrecoverableSystemException, AgoSecurityException
    {
	// Allow SilverStream groups to have their descriptions modified.
	// Allow PROP_ISLOCKSMITH to be set for all other group types.
        if (!m_type.equals("SilverGroup")
            && !PROP_ISLOCKSMITH.equals(propName))
        {
	    throw new AgoApplicationException((Throwable)null, m_IC,
                3,
                m_IC.getString(6), null);
	}
        if (!(propName instanceof String)) {
            throw new AgoApplicationException((Throwable)null, m_IC,
                0, propName.toString(), null);
        }
        validatePropertyChange(propName, value);

        Hashtable   change = new Hashtable();
        change.put(propName, value);
        m_chgMgr.registerChange(this, 1, change, null);
    }

    public String toString() {
	String domsrv = null;
	String domsrvtype = null;
	if (m_domainname != null) {
            domsrv = m_domainname;
            domsrvtype = m_IC.getString(260);
        }
        else if (m_ldapserver != null) {
            domsrv = m_ldapserver;
            domsrvtype = m_IC.getString(261);
        }
        else if (m_nisserver != null) {
            domsrv = m_nisserver;		    
            domsrvtype = m_IC.getString(262);
        }

	// The hex code is derived from the unique name, so equal groups print the same code.
	String str = getClass().getName()   + "@" + Integer.toHexString(hashCode())   + ": " +
		m_IC.buildMessage(228, new String[] { m_name, getTypeDesc(m_type), m_server.getUniqueName(), m_url.toString() });
	if (domsrvtype != null) str += ", " + domsrvtype + "=" + domsrv;
	return str;
    }

    /**
     * Input validation
     */
    private void validatePropertyChange(String propName, Object value)
    {
	if (!isValidProperty(propName, true))
	{
	    throw new AgoApplicationException((Throwable)null, m_IC,
                0, propName, null);
	}
	else {
            boolean bOK;
	    boolean isPropLocksmith = PROP_ISLOCKSMITH.equals(propName);
            // IsLocksmith must be a Boolean and every other settable property a String; a null
            // value passes neither test.
            bOK = isPropLocksmith ? value instanceof Boolean:value instanceof String;
            if (!bOK) {
                throw new AgoApplicationException((Throwable)null, m_IC,
                    0, String.valueOf(value), null);
            }
	}
    }
}
