package com.syrorio.des.impl.ejbmisc;

import java.security.Identity;
import java.security.IdentityScope;
import java.security.KeyManagementException;
import java.security.PublicKey;
import java.util.Enumeration;
import java.util.Hashtable;

/**
An identity scope that keeps its identities in a table
keyed by identity name.
*/
public class AgoIdentityScope extends IdentityScope
{

	private Hashtable m_identities = new Hashtable();

	/**
	Construct a new AgoIdentityScope object.
	*/
	public AgoIdentityScope()
	{
	}

	/**
	Add the specified Identity to this scope.
	*/
	public void addIdentity(Identity identity)
		throws KeyManagementException
	{
		// check if identity already exists:
		Identity old = (Identity)m_identities.get(identity.getName());
		if (old != null)
			m_identities.remove(old);

		// put replaces any entry under the same name, so the last identity added under a name
		// wins. Hashtable rejects a null name with NullPointerException.
		m_identities.put(identity.getName(), identity);
	}

	/**
	Return the Identity object associated with the given name.
	*/
	public Identity getIdentity(String name)
	{
		return (Identity)m_identities.get(name);
	}

	/**
	Lookup by public key is not supported.
	@return	null.
	*/
	public Identity getIdentity(PublicKey key)
	{
		// Always null, whatever key is passed.
		return null;
	}

	/**
	Return an enumeration of all the Identity objects in that scope.
	@return	An enumeration of Identity objects in that scope.
	*/
	public Enumeration identities()
	{
		// Enumeration order is not defined by Hashtable.
		return m_identities.elements();
	}

	/**
	Remove an identity from this scope.
	*/
	public void removeIdentity(Identity identity)
		throws KeyManagementException
	{
		// check if identity exists:
		Identity rem = (Identity)m_identities.get(identity.getName());
		// Removal is by name only, so a different Identity object with the same name is removed
		// too. An absent name is a no-op.
		if (rem != null)
			m_identities.remove(identity.getName());
	}

	/**
	Return the number of identities within this scope.
	*/
	public int size()
	{
		return m_identities.size();
	}
}
