package com.syrorio.rt.util;

/**
 * The name of a user or group in a security realm: SSSW (the server's own users), NT (with a
 * domain), LDAP and NISPLUS (with a server), CERT (a certificate's name) or ANON (anonymous).
 * The qualified form is realm\authority\name, or realm\name for realms without an authority.
 * A name without a realm is parsed as name (SSSW) or domain\name (NT).
 */
public class AgoPrincipalName {
	private static final String REALM_SSSW = "SSSW";
	private static final String REALM_NT = "NT";
	private static final String REALM_LDAP = "LDAP";
	private static final String REALM_NISPLUS = "NISPLUS";
	private static final String REALM_CERT = "CERT";
	private static final String REALM_ANON = "ANON";
	private static final String[] REALMS = { REALM_SSSW, REALM_NT, REALM_LDAP, REALM_NISPLUS, REALM_CERT, REALM_ANON };

	private String m_name;
	private String m_authority;
	private String m_realm;

	/** Parses a name, qualified or not. */
	public AgoPrincipalName(String name) {
		this(name, "\\", true, null, null);
	}

	/** An NT name in the domain, or a server user when the domain is null. */
	public AgoPrincipalName(String name, String domain) {
		this(name, domain, (domain == null) ? REALM_SSSW : REALM_NT);
	}

	public AgoPrincipalName(String name, String authority, String realm) {
		this(name, "\\", false, authority, realm);
	}

	/**
	 * @param name the name
	 * @param separator what separates realm, authority and name
	 * @param parse whether the name may be qualified
	 * @param authority the authority, when the name does not give one
	 * @param realm the realm, when the name does not give one
	 */
	public AgoPrincipalName(String name, String separator, boolean parse, String authority, String realm) {
		if (parse) {
			String[] parts = name.split(java.util.regex.Pattern.quote(separator), 3);
			boolean realmFirst = parts.length > 1 && isRealm(parts[0]);
			if (realmFirst) {
				realm = parts[0].toUpperCase();
				if (parts.length == 3)
					authority = parts[1];
				name = parts[parts.length - 1];
			} else if (parts.length == 2) {
				realm = REALM_NT;
				authority = parts[0];
				name = parts[1];
			}
		}
		m_name = name;
		m_authority = authority;
		m_realm = (realm != null) ? realm.toUpperCase() : REALM_SSSW;
	}

	private static boolean isRealm(String s) {
		for (int i = 0; i < REALMS.length; i++)
			if (REALMS[i].equalsIgnoreCase(s))
				return true;
		return false;
	}

	public String getName() {
		return m_name;
	}

	public String getAuthority() {
		return m_authority;
	}

	public String getQualifiedNameString() {
		return (m_authority != null) ? m_realm + "\\" + m_authority + "\\" + m_name : m_realm + "\\" + m_name;
	}

	public boolean inSSRealm() {
		return REALM_SSSW.equals(m_realm);
	}

	public boolean inNTRealm() {
		return REALM_NT.equals(m_realm);
	}

	public boolean inLDAPRealm() {
		return REALM_LDAP.equals(m_realm);
	}

	public boolean inNisPlusRealm() {
		return REALM_NISPLUS.equals(m_realm);
	}

	public boolean inCertRealm() {
		return REALM_CERT.equals(m_realm);
	}

	public boolean inANONRealm() {
		return REALM_ANON.equals(m_realm);
	}

	public String toString() {
		return getQualifiedNameString();
	}
}
