/*
 * Wraps one user of a server security realm (native, NT domain, LDAP, NIS+, certificate or
 * anonymous) for the admin client, selected by the type string given to the constructor. The
 * constructor checks the realm-specific user info, builds the user's URL and its parent directory
 * URL, seeds the m_props cache, and for LDAP reads the server's extra-attribute setting before
 * building the settable and gettable property lists. Reads go through getProperty, which falls
 * back to getProperties to refetch the whole cache from the server. Writes are checked by
 * setProperty or setProperties and registered with m_chgMgr; doSetProperties posts an update to
 * the parent directory and then refreshes the cache. Anonymous users have no URL and answer every
 * read from m_userInfo.
 */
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
import com.syrorio.rts.adminapi.AgiAdmElement;
import com.syrorio.rts.adminapi.AgiAdmServer;
import com.syrorio.rts.adminapi.AgiAdmUser;
import com.syrorio.rts.rtsutil.SecurityHelper;

import java.net.URL;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 *	Represents a user in one of the server's security realms
 *	(SilverStream, NT, LDAP, NIS+, certificate or anonymous).
 */

class PvAdmUser extends PvAdmElement implements AgiAdmUser,
											PiAdmAllowsPropertyChanges,
											Principal
{	
	private String m_domainname;
	private String m_ldapserver;
	private String m_nisserver;
	/**
	 * Realm info passed to the constructor (domain, LDAP or NIS+ server); for anonymous users this
	 * is the caller's table itself and the source of all properties.
	 */
	private Hashtable m_userInfo;
	/**
	 * Directory URL holding this user; doSetProperties posts updates here, not to m_url.
	 */
	private URL m_parentURL;
	private AgoPrincipalName m_qualName;

	private static final int PERM_SET_PERMISSIONS	= 0x00004000;

	private static final int LDAP_EXTRA_NONE = 1;
	private static final int LDAP_EXTRA_ALL = 2;
	private static final int LDAP_EXTRA_LIST = 3;

	/**
	 * Stays 0, matching none of the LDAP_EXTRA constants, unless handleLdapExtraProperties finds a
	 * setting, so by default no extra attributes are readable.
	 */
	private int m_ldapExtraAttrsOptions;
	private String[] m_ldapExtraAttrs;
	private Vector m_settableProps;
	private Vector m_gettableProps;
	private boolean m_isAnonymous = false;
	
	PvAdmUser( String name, String type, Hashtable userInfo, AgiAdmServer server )
	{
		// Empty name or type is rejected before anything else, so every later branch can call
		// type.equals safely.
		if ( StringMisc.isEmpty( name ) || StringMisc.isEmpty( type ) )
			throw new AgoApplicationException( null, m_IC, 1 );

		String strDir = "";
		String domainName = null;
		String ldapServer = null;
		String nisServer = null;
		
		m_userInfo = new Hashtable();

		// LDAP user names are kept as given unless they carry an explicit
		// "LDAP\" prefix; all other names are reduced to their simple name.
		
		if ( !type.equals("LDAPUser") || name.toUpperCase().startsWith("LDAP\\") )
		{
			// Parses the name as a realm-qualified principal and keeps only the simple part, so a
			// qualified input yields the same URL and unique name as the bare name.
			AgoPrincipalName apName = new AgoPrincipalName( name );
			name = apName.getName();
		}
		
		if ( type.equals( "SilverUser" ) )
		{
			strDir = "SilverStream/Security/SilverSecurity/SilverUsers";
		}
		else if ( type.equals( "NTUser" ) )
		{
			// NT, LDAP and NIS+ users each need their authority in userInfo; a null table or a
			// blank value throws the same error as a missing key.
			if ( userInfo == null )
				throw new AgoApplicationException( null, m_IC, 20, m_IC.getString( 22 ), null );

			domainName = (String)userInfo.get( "DomainName" );
			if ( StringMisc.isEmpty( domainName ) )
				throw new AgoApplicationException( null, m_IC, 20, m_IC.getString( 22 ), null );
		
			m_userInfo.put( "DomainName", domainName );
		
			strDir = 	"SilverStream/Security/NTSecurity" +
						"/" + AgoHTTPHelper.escape( domainName ) + "/" +
						"NTUsers";

		}
		else if ( type.equals( "LDAPUser" ) )
		{
			if ( userInfo == null )
				throw new AgoApplicationException( null, m_IC, 20, m_IC.getString( 155 ), null );

			ldapServer = (String)userInfo.get( "LDAPServer" );
			if ( StringMisc.isEmpty( ldapServer ) )
				throw new AgoApplicationException( null, m_IC, 20, m_IC.getString( 155 ), null );
		
			m_userInfo.put( "LDAPServer", ldapServer );

			strDir = 	"SilverStream/Security/LDAPSecurity" + 
						"/" + AgoHTTPHelper.escape( ldapServer ) + "/" +
						"LDAPUsers";

		}
		else if ( type.equals( "NISPLUSUser" ) )
		{
			if ( userInfo == null )
				throw new AgoApplicationException( null, m_IC, 20, m_IC.getString( 156 ), null );

			nisServer = (String)userInfo.get( "NISPLUSServer" );
			if ( StringMisc.isEmpty( nisServer ) )
				throw new AgoApplicationException( null, m_IC, 20, m_IC.getString( 156 ), null );
		
			m_userInfo.put( "NISPLUSServer", nisServer );

			strDir = 	"SilverStream/Security/NISPLUSSecurity" + 
						"/" + AgoHTTPHelper.escape( nisServer ) + "/" +
						"NISPLUSUsers";

		}
		else if ( type.equals( "AnonymousUser" ) )
		{
			//
			// Anonymous users have no server URL; their properties are
			// the user info passed in.
			//
			
			m_isAnonymous = true;
			if ( userInfo != null )
				m_userInfo = userInfo;
			
		}
		else if ( type.equals( "CertificateUser" ) )
		{
			strDir = "SilverStream/Security/CertificateSecurity";
		}
		else
		{
			// Any type string outside the six handled ones is rejected with the type as the
			// message argument.
			throw new AgoApplicationException(	null, m_IC, 
												0, type.toString(), null );
		}

		URL url = null;
		if ( !m_isAnonymous )
		{
			// The user URL is the realm directory plus the escaped name; the directory itself is
			// kept separately for update posts.
			url = AGC.buildRelativeUrl( 	server.getURL(),
											strDir + "/" + 
											AgoHTTPHelper.escape( name ) );
										
			m_parentURL = AGC.buildRelativeUrl( server.getURL(), strDir );
		}

		// Must run before constructQualifiedName, which reads m_name and m_type, and before the
		// realm fields below are copied.
		init( name, type, url, server );
		
		m_domainname = domainName;
		m_ldapserver = ldapServer;
		m_nisserver = nisServer;

		String description = 	(userInfo != null) ? 
								(String)userInfo.get( "Description" ) : 
								null;
		String fullName =		(userInfo != null) ? 
								(String)userInfo.get( "FullName" ) : 
								null;

		// Build our name.
		m_qualName = constructQualifiedName();
		
		// Seed the property cache with what we already know.

		m_props = new Hashtable();

		if ( description != null )
 			m_props.put( "Description", description );

		if ( fullName != null )
 			m_props.put( "FullName", fullName );

		// Unlike Description and FullName, the qualified name is always put in the initial cache,
		// since every accepted type gets a qualified name.
		m_props.put( "FullyQualifiedName", getQualifiedNameString() );
			
		//
		// Now deal with LDAP-specific extra properties held by the server.
		//

		if ( type.equals( "LDAPUser" ) )
		{
			// Has to precede initializePropertyLists, which reads m_ldapExtraAttrsOptions and
			// m_ldapExtraAttrs to extend the gettable list.
			handleLdapExtraProperties();
		}
		
		//
		// Now initialize the property lists.
		//
		
		initializePropertyLists();
		
	}

	/*----------------------------------------------------------------------------
		Construct a AgoPrincipalName instance qualifying this component.  
	----------------------------------------------------------------------------*/

	private AgoPrincipalName constructQualifiedName()
	{
		// Stays null only for a type that is not listed; the constructor has already rejected such
		// types.
		AgoPrincipalName qualName = null;

		if ( 	"SilverUser".equals( m_type ) )
			qualName = new AgoPrincipalName( m_name );

		else if ( "NTUser".equals( m_type ) )
			qualName = new AgoPrincipalName( m_name, m_domainname );

		else if ( "LDAPUser".equals( m_type ) )
			qualName = new AgoPrincipalName( m_name, m_ldapserver, "LDAP" );

		else if ( "NISPLUSUser".equals( m_type ) )
			qualName = new AgoPrincipalName( m_name, m_nisserver, "NISPLUS" );

		else if ( "CertificateUser".equals( m_type ) )
			qualName = new AgoPrincipalName( m_name, null, "CERT" );

		else if ( "AnonymousUser".equals( m_type ) )
			qualName = new AgoPrincipalName( "SYS\\\\Anonymous" );

		return qualName;
	}
	

	public void delete() throws AgoUnrecoverableSystemException, 
								AgoSecurityException
	{
		// Only native and certificate users can be deleted; users of external realms throw before
		// any server call.
		if ( !m_type.equals( "SilverUser" )  
			 && !m_type.equals( "CertificateUser" ) )
		{
			throw new AgoApplicationException( 	null, m_IC, 
												3, 
												m_IC.getString( 5 ), null );
		}
	
		try
		{
			// Deletion is keyed by the realm-qualified name rather than the simple name.
			SecurityHelper.deleteUser( getQualifiedNameString(), m_server.getURL() );
		}
		catch( Exception ex )
		{
			PvAdmHelper.handleException(	ex, m_IC, 
											60,
											true );
		}
	}

	public void doSetProperties( Hashtable props ) 
					throws AgoUnrecoverableSystemException, AgoSecurityException 
	{
		// Presence of a key, not its value, decides which fields go into the update, so an absent
		// key leaves that field untouched on the server.
		boolean passwordChanged = props.containsKey( "Password" );
		boolean fullNameChanged = props.containsKey( "FullName" );
		boolean descrChanged = props.containsKey( "Description" );
		boolean privilegesChanged = props.containsKey( "IsLocksmith" );
		boolean certificateChanged = props.containsKey( "Value" );
        
        String newpasswd = (String)props.get( "Password" );
        String fullName = (String)props.get( "FullName" );
        String description = (String)props.get( "Description" );
		Boolean isLocksmith = (Boolean)props.get( "IsLocksmith" );
		byte [] certificate = (byte [])props.get( "Value" );

		try
		{
			MetaData m = new MetaData();
			if ( passwordChanged )
				m.setProperty( "Password", newpasswd );
  		
			if ( fullNameChanged )
				m.setProperty( "FullName", fullName );
			
			if ( descrChanged )
				m.setProperty( "Description", description );
				
			if ( privilegesChanged )
			{
				// The boolean maps to a whole permission mask: true sends 0x00004000, false sends
				// 0, so revoking sends no permission bits at all.
				int mask = isLocksmith.booleanValue() ? PERM_SET_PERMISSIONS : 0x00000000;
				Integer privileges = new Integer( mask );
				m.setProperty( "Permissions", privileges );
			}

			if ( certificateChanged )
				m.setProperty( "Value", certificate );

			//
			// Now, name and action.
			//
			
			String name = AgoHTTPHelper.escape( m_name );
			// The escaped name is sent both in the metadata and in the query string built next.
			m.setProperty( "Name", name );
		
			// Query is resolved against the parent directory, e.g. name user1 gives
			// ?name="user1"&action=update.
			URL url = AgoURLHelper.buildUrlWithRelative(	m_parentURL, 
										"?name=\"" + name + "\"&action=update" );
		
			// The cache is changed only after this post returns; a thrown exception goes to the
			// handler and leaves m_props as it was.
			PvAdmElement.postToURL( m, url, null, 0, null, true );

            // Update our properties
            
            if ( fullNameChanged )
                m_props.put( "FullName", fullName );
                
            // Password and Value are sent but never cached, so later reads of them come from the
            // server.
            if ( descrChanged )
                m_props.put( "Description", description );
                
            if ( privilegesChanged )
                m_props.put( "IsLocksmith", isLocksmith );


		}
		catch( Exception ex )
		{
			PvAdmHelper.handleException(	ex, m_IC, 
											61,
											true );
		}
	}

	public boolean equals( Object obj )
	{
		boolean eq = false;
		// Equality and hashCode both rest on getUniqueName, so two instances for the same user,
		// realm authority and server compare equal.
		if ( obj != null && obj instanceof PvAdmUser )
		{
			PvAdmUser info = (PvAdmUser)obj;
			if ( getUniqueName().equals( info.getUniqueName() ) )
				eq = true;
		}
		return eq;
	}

	public Enumeration getGroups( boolean sort ) 
						throws AgoUnrecoverableSystemException, 
								AgoSecurityException 
	{
		Vector v = new Vector();

		// Anonymous users skip the server call and get an empty enumeration.
		if ( !m_isAnonymous )
		{
			try
			{
				MetaData meta = new MetaData();

				// The user's own URL returns its group memberships as child metadata entries.
				PvAdmElement.getFromURL( getURL(), meta );
				
				if ( sort )
					meta.sortChildren( "Name" );
					
				AgiAdmElement element = null;
				String name, type;
				
				for ( MetaData child = meta.getFirstChild(); 
									   child != null; 
										child = child.getNextMetaData() ) 
				{
					// Each child's Name is a qualified principal name; its realm picks the group
					// type and which authority key the group needs.
					name = child.getStringValue( "Name" );
					AgoPrincipalName prinName = new AgoPrincipalName( name );
					
					Hashtable groupInfo = new Hashtable();

					type = null;

					if ( prinName.inSSRealm() )
						type = "SilverGroup";
					else if ( prinName.inNTRealm() )
					{
						type = "NTGroup";
						groupInfo.put( "DomainName", prinName.getAuthority() );
					}
					else if ( prinName.inLDAPRealm() )
					{
						type = "LDAPGroup";
						groupInfo.put( "LDAPServer", prinName.getAuthority() );
					}
					else if ( prinName.inNisPlusRealm() )
					{
						type = "NISPLUSGroup";
						groupInfo.put( "NISPLUSServer", prinName.getAuthority() );
					}
					
					// A name in none of the four checked realms reaches here with type null and an
					// empty info table.
					PvAdmGroup grp = 
							new PvAdmGroup( prinName.getName(), type, groupInfo, m_server );

					v.addElement( grp );
				}
			}
			catch( Exception ex )
			{
				PvAdmHelper.handleException(	ex, m_IC, 
												59 );
			}
		}
		
		return v.elements();
	}

	public String getName()
	{
		return m_name;
	}


	public Hashtable getProperties() 
						throws AgoUnrecoverableSystemException,
								AgoSecurityException 
	{
		Hashtable copy = null;
		
   		try
		{
			if ( !m_isAnonymous )
			{
				// Built from the directory part of m_url, so the query asks the user's directory
				// for info on this one name.
				String strURL = 	AgoURLHelper.getUrlDirectory(m_url) +
									"?name=" +
									AgoHTTPHelper.escape( m_name ) + "&" +
									"action=" +
									"info";

				URL   url = AgoURLHelper.createAgHttpURL( strURL );
				MetaData meta = PvAdmElement.getFromURL( url );
				// Replaces the whole cache with the server's answer, dropping locally seeded
				// values the server does not return.
				m_props = propsFromMetaData( meta );
			}
			
			copy = new Hashtable();

			//
			// Shallow copy: the values are shared with the cached properties.
			//
			
			Hashtable props = m_isAnonymous ? m_userInfo : m_props;

			Enumeration keys = props.keys();
			while ( keys.hasMoreElements() )
			{
				Object key = keys.nextElement();
				Object value = props.get( key );
				copy.put( key, value );
			}
	
		}
		catch( Exception ex )
		{
			PvAdmHelper.handleException(	ex, m_IC, 103 );
		}
		
		return copy;
		
	}

	public Object getProperty( String propName )
								throws AgoUnrecoverableSystemException,
										AgoSecurityException
	{
		// Anonymous reads skip validation: any key of m_userInfo can be read, and unknown keys
		// give null.
		if ( m_isAnonymous )
			return m_userInfo.get( propName );

		// Unreadable names throw rather than return null, so callers can tell an unknown property
		// from an unset one.
		if ( !isValidProperty( propName, false ) )	
			throw new AgoApplicationException( 	null, m_IC, 
												0, propName, null );

		Object prop = m_props.get( propName );

		if ( prop == null )
		{
			// The qualified name is built locally; anything else missing
			// is fetched from the server.
			
			if ( propName.equalsIgnoreCase( "FullyQualifiedName" ) )
				prop = getQualifiedNameString();
				
			if ( prop == null )
			{
				// Every other cache miss refetches all properties, and the result can still be
				// null if the server omits the name.
				getProperties();
				prop = m_props.get( propName );
			}
		}

		return prop;

	}

	/**
	 * getQualifiedNameString.  Returns the realm-qualified name of this
	 * user, or null if none was built.
	 */

	String getQualifiedNameString()
	{
		if ( m_qualName == null )
			return null;
			
		return m_qualName.getQualifiedNameString();
	}

	private String getTypeDesc( String type )
	{
		// Fallback description for a type outside the six handled ones.
		String typeDesc = m_IC.getString( 211 );
		
		if ( "SilverUser".equals( type ) )
			typeDesc = m_IC.getString( 312 );

		else if ( "NTUser".equals( type ) )
			typeDesc = m_IC.getString( 313 );

		else if ( "LDAPUser".equals( type ) )
			typeDesc = m_IC.getString( 314 );

		else if ( "NISPLUSUser".equals( type ) )
			typeDesc = m_IC.getString( 315 );

		else if ( "CertificateUser".equals( type ) )
			typeDesc = m_IC.getString( 317 );

		else if ( "AnonymousUser".equals( type ) )
			typeDesc = m_IC.getString( 316 );

		return typeDesc;
		
	}

	public String getUniqueName()
	{
		// Joins class, name, type, realm authority and server; e.g. NT user user1 in domain DOM
		// gives PvAdmUser's class name then ":user1:NTUser:DOM:" and the server's unique name,
		// while a native user gets an empty authority field, "::".
		String un = getClass().getName() + ":";
		
		un += m_name + ":" + m_type + ":";

		String domsrv = null;
		// Only one of the three fields is set for any user, so the order of checks just picks
		// whichever exists.
		if ( m_domainname != null )
			domsrv = m_domainname;
		else if ( m_ldapserver != null )
			domsrv = m_ldapserver;
		else if ( m_nisserver != null )
			domsrv = m_nisserver;

		un += ((domsrv != null) ? domsrv + ":" : ":");
		un += m_server.getUniqueName();

		return un;
	}
	
	/**
	 * Returns the live table, not a copy.
	 */
	Hashtable getUserInfo()
	{
		return m_userInfo;
	}

	//
	//	handleLdapExtraProperties -- reads the server's setting for extra
	//	LDAP user attributes: <all>, <none> or a "|"-separated list.
	//

	private void handleLdapExtraProperties()
	{
		String extraProps = null;
		
		try
		{
			// The setting is looked up per LDAP server by appending the server name to the key.
			extraProps = (String)m_server.getProperty( 	"com.syrorio.srv.LDAPUserAttrs." + 
														m_ldapserver );
		}
		catch ( Exception e)
		{
		}
		
		//
		// A missing or blank setting leaves the defaults in place.
		//
			
		if ( StringMisc.isEmpty( extraProps ) )
			return;

		// Exact, case-sensitive matches; any other text is taken as a list.
		if ( "<all>".equals( extraProps ) )
			m_ldapExtraAttrsOptions = LDAP_EXTRA_ALL;
		else if ( "<none>".equals( extraProps ) )
			m_ldapExtraAttrsOptions = LDAP_EXTRA_NONE;
		else
		{
			m_ldapExtraAttrsOptions = LDAP_EXTRA_LIST;
			// "mail|phone" yields the two attributes mail and phone; empty pieces such as in
			// "a||b" are skipped by StringTokenizer, giving two tokens.
			StringTokenizer st = new StringTokenizer( extraProps, "|" );

			int len = st.countTokens();
			m_ldapExtraAttrs = new String[len];
			for ( int i = 0; i < len; i++ )
				m_ldapExtraAttrs[i] = st.nextToken();
		}
		
		return;
	}

	public int hashCode()
	{
		return getUniqueName().hashCode();
	}
	
	private void initializePropertyLists()
	{
		//
		// These lists are used for property checking.
		//
		
		m_settableProps = new Vector();
		m_gettableProps = new Vector();

		// IsLocksmith is settable for every type, matching the early check in setProperty that
		// lets it through for external realms.
		m_settableProps.addElement( "IsLocksmith" );
		
		if ( "SilverUser".equals( m_type ) )
		{
			m_settableProps.addElement( "Password" );
			m_settableProps.addElement( "FullName" );
			m_settableProps.addElement( "FullyQualifiedName" );
			m_settableProps.addElement( "Description" );
		}
		else if ( "CertificateUser".equals( m_type ) )
			m_settableProps.addElement( "Value" );

		//
		// Note that we allow full name and description retrieval for anything
		//

		m_gettableProps.addElement( "FullName" );
		m_gettableProps.addElement( "FullyQualifiedName" );
		m_gettableProps.addElement( "Description" );
		m_gettableProps.addElement( "IsLocksmith" );

		//
		//	A listed set of LDAP extra attributes is added here; <all> is
		//	handled in isValidProperty().
		//

		if ( m_ldapExtraAttrsOptions == LDAP_EXTRA_LIST )
		{
			for ( int i = 0; i < m_ldapExtraAttrs.length; i++ )
				m_gettableProps.addElement( m_ldapExtraAttrs[i] );
		}

	}
	
	//
	//	isValidProperty -- whether the property may be set (set == true)
	//	or read (set == false).

	private boolean isValidProperty( String propName, boolean set )
	{
		boolean isvalid = false;
		
		if ( set )
		{
			if ( m_settableProps.contains( propName ) )
			{
				//
				// Value is only settable for certificate users.
				//
				
				if ( !"Value".equals( propName ) || m_type.equals( "CertificateUser" ) )
					isvalid = true;
			}
		}
		else
		{
			// With the <all> setting every property name is readable, even ones the server never
			// returns.
			if (	m_gettableProps.contains( propName ) ||
					m_ldapExtraAttrsOptions == LDAP_EXTRA_ALL )
			{
				isvalid = true;
			}
		}

		return isvalid;
	}

	//
	//	propsFromMetaData -- builds a property table from server metadata.
	//	The permissions integer is turned into the IsLocksmith boolean.
	//

	private Hashtable propsFromMetaData( MetaData meta ) throws Exception
	{
		Hashtable props = new Hashtable();
		String propName;
		
		for ( int i = 0; i < meta.getValueCount(); i++ )
		{	
			propName = meta.getName( i );
			//
			// Name and object type are not kept as properties.
			//
			if ( 	"Name".equals( propName ) ||
					"SecurityObjectType".equals( propName ) )
			{
				continue;
			}

			Object val = meta.getValue( i );
		
			if ( "Permissions".equals( propName ) )
			{
				// A -1 result is treated as no permissions; otherwise only the set-permissions bit
				// matters, e.g. 0x4001 gives true and 0x0001 gives false.
				int perms = AgConvert.toPrimitiveInteger( val );
				
				boolean isLocksmith = false;
				
				if ( perms != -1 )
					isLocksmith = ((perms & PERM_SET_PERMISSIONS) != 0);

				// The raw Permissions value is not stored; only the derived boolean reaches the
				// cache.
				props.put( "IsLocksmith", new Boolean( isLocksmith ) );
			}
			else
				props.put( propName, val );
		}

		return props;
	}

	public void saveChanges() throws AgoUnrecoverableSystemException, AgoSecurityException 
	{
		// Nothing reaches the server until this is called; setProperty and setProperties only
		// register changes.
		m_chgMgr.fireChanges();
	}
	
	public void setProperties( Hashtable props )
						throws AgoUnrecoverableSystemException,
							   AgoSecurityException 
	{
		// Validate all changes up front
		
		Enumeration keys = props.keys();
		
		while ( keys.hasMoreElements() ) 
		{
			Object propName = keys.nextElement();
			Object value = props.get(propName);
			
			// Non-String keys are rejected before validation, which expects a property name.
			if ( !(propName instanceof String) )
				throw new AgoApplicationException( null, m_IC, 0, propName.toString(), null );

			// All entries are checked before any is registered, so one bad entry leaves no partial
			// change queued.
			validatePropertyChange( (String)propName, value );				// throws exception upon validation failure
		}

		// Map it in
		m_chgMgr.registerChange( this, 1, props, null );
		
	}
	
	public void setProperty( String propName, Object value ) 
							throws AgoUnrecoverableSystemException,
									AgoSecurityException 
	{
		// Do easiest check first
		if ( 	!m_type.equals( "SilverUser" ) &&
				!m_type.equals( "CertificateUser" ) &&
				!("IsLocksmith".equals( propName )) )
		{
			throw new AgoApplicationException( 	null, m_IC, 
												3, 
												m_IC.getString( 6 ), null );
		}

		// Now, actually verify the change..
		validatePropertyChange( propName, value );
	
		// Map it in
		Hashtable change = new Hashtable();
		change.put( propName, value );
		// A single change is registered with the same change code and shape as setProperties, as a
		// one-entry table.
		m_chgMgr.registerChange( this, 1, change, null );
	}
	
	public String toString()
	{
		String domsrv = null;
		String domsrvtype = null;
		if ( m_domainname != null )
		{
			domsrv = m_domainname;
			domsrvtype = m_IC.getString( 260 );
		}
		else if ( m_ldapserver != null )
		{
			domsrv = m_ldapserver;
			domsrvtype = m_IC.getString( 261 );
		}
		else if ( m_nisserver != null )
		{
			domsrv = m_nisserver;
			domsrvtype = m_IC.getString( 262 );
		}

		String str = getClass().getName() + "@" + Integer.toHexString( hashCode() ) + ": ";

		String[] summary = new String[4];

		summary[0] = m_name;
		summary[1] = getTypeDesc( m_type );
		summary[2] = m_server.getUniqueName();
		// anonymous users have no URL
		summary[3] = String.valueOf( m_url );
	
		str += m_IC.buildMessage( 228, summary );
		
		// The authority part is appended only for NT, LDAP and NIS+ users.
		if ( domsrvtype != null )
			str += ", " + domsrvtype + "=" + domsrv;

		return str;
	}

	/*----------------------------------------------------------------------------
		Checks a property change for 'setProperties()' and 'setProperty()':
		the property must be settable for this user type, IsLocksmith must
		be a Boolean and anything else a String or byte array.

			propName		name of the property to change
			value			the value to examine
	----------------------------------------------------------------------------*/

	private void validatePropertyChange( 	String propName, 
											Object value )
	{
		if ( !isValidProperty( propName, true ) )
			throw new AgoApplicationException( null, m_IC, 0, propName, null );

		// Do quick type validation
		
		boolean isPropLocksmith = "IsLocksmith".equals( propName );

		// IsLocksmith must be a Boolean, anything else a String or byte array; a null value fails
		// both instanceof tests and throws with the text "null".
		boolean bOK = isPropLocksmith ? (value instanceof Boolean) : ( (value instanceof String) || (value instanceof byte []) );

		if ( !bOK )
			throw new AgoApplicationException(  null, m_IC, 
												0, String.valueOf( value ), null );

	}

}
