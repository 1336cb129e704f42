// Stand-in for the com.phaos certificate toolkit's X500Name: the attributes of a distinguished name,
// read with javax.naming.ldap.LdapName from an X500Principal.
package com.phaos.cert;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

public class X500Name
{
	private LdapName m_name;

	public X500Name(X500Principal principal)
	{
		try
		{
			m_name = new LdapName(principal.getName(X500Principal.RFC2253, java.util.Collections.singletonMap("1.2.840.113549.1.9.1", "EMAILADDRESS")));
		}
		catch (InvalidNameException e)
		{
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	/** The value of an attribute type, the first one found, or null. */
	private String get(String type)
	{
		for (Rdn rdn : m_name.getRdns())
			if (rdn.getType().equalsIgnoreCase(type))
				return String.valueOf(rdn.getValue());
		return null;
	}

	public String getCommonName()
	{
		return get("CN");
	}

	/** The name that the certificate holder goes by: its common name. */
	public String getName()
	{
		return get("CN");
	}

	public String getCountryName()
	{
		return get("C");
	}

	public String getStateName()
	{
		return get("ST");
	}

	public String getLocalityName()
	{
		return get("L");
	}

	public String getOrganizationName()
	{
		return get("O");
	}

	public String getOrgUnitName()
	{
		return get("OU");
	}

	public String getEmail()
	{
		return get("EMAILADDRESS");
	}

	public String toString()
	{
		return m_name.toString();
	}
}
