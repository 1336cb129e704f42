/*
 * Wraps one user's membership in a native group so the admin client can show or remove it. The
 * constructor builds the URL from the group directory plus the escaped user name, and delete later
 * recovers the group name from that URL before asking the server to remove the membership.
 */
package com.syrorio.rts.adminclient;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgoApplicationException;
import com.syrorio.rt.util.AgoHTTPHelper;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.rts.adminapi.AgiAdmServer;
import com.syrorio.rts.adminapi.AgiAdmUserReference;
import com.syrorio.rts.rtsutil.SecurityHelper;

import java.net.URL;
import java.security.Principal;

/**
 *	Represents a reference to a user that is a member of a group.
 */

class PvAdmUserReference extends PvAdmElement implements AgiAdmUserReference, Principal
{	
	PvAdmUserReference( 	String name, 
						String type, 
						String groupName, 
						AgiAdmServer server )
	{
		if ( StringMisc.isEmpty( name ) || StringMisc.isEmpty( type ) || StringMisc.isEmpty( groupName ) )
			throw new AgoApplicationException( null, m_IC, 1 );

		// Only the "UserReference" type is accepted; other types throw with the type as the
		// message argument.
		if ( !type.equals("UserReference") )
			throw new AgoApplicationException( null, m_IC, 0, type, null );
	
		String strDir = 	"SilverStream/Security/SilverSecurity" + "/" +
							"SilverGroups" + "/" + 
							AgoHTTPHelper.escape( groupName ) + "/" + 
							AgoHTTPHelper.escape( name );
		
		URL url = AGC.buildRelativeUrl( server.getURL(), strDir );

		init( name, type, url, server );
	}

	public void delete() throws AgoUnrecoverableSystemException, 
								AgoSecurityException
	{
		String[] strings = PvAdmHelper.parseURL( m_url.toString() );
		
		if ( strings == null )
			throw new AgoUnrecoverableSystemException( 	null, m_IC,
														0,
														m_url.toString(), null );
	
		// Takes the second-to-last parsed element, which for the path built in the constructor is
		// the escaped group name, and unescapes it.
		String group = strings[strings.length - 2];
		group = AgoHTTPHelper.unescape( group );

		try
		{
			// Membership is removed by the stored simple name; the user object itself is not
			// deleted.
			SecurityHelper.removeUserFromGroup( m_name, group, m_server.getURL() );
		}
		catch( Exception ex )
		{
			PvAdmHelper.handleException(	ex, m_IC,
											58,
											true );
		}
	}

	public boolean equals( Object obj )
	{
		boolean eq = false;
		// Equality compares getUniqueName results, so the same user in the same group on the same
		// server compares equal.
		if ( obj != null && obj instanceof PvAdmUserReference )
		{
			PvAdmUserReference info = (PvAdmUserReference)obj;
			if ( getUniqueName().equals( info.getUniqueName() ) )
				eq = true;
		}
		return eq;
	}

	public String toString()
	{
		String str = getClass().getName() + "@" + Integer.toHexString( hashCode() ) + ": ";

		String[] summary = new String[4];
		
		summary[0] = m_name;
		summary[1] = m_IC.getString( 318 );
		summary[2] = m_server.getUniqueName();
		summary[3] = m_url.toString();

		str += m_IC.buildMessage( 228, summary );
		
		return str;
	}
}
