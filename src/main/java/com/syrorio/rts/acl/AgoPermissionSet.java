package com.syrorio.rts.acl;

/**
 * Permissions on an object.
 *
 */
public class AgoPermissionSet implements Cloneable
{
	public AgoPermissionSet()
	{
		super();
	}

	/**
	 * Each permission occupies bit 1 << value, so READ is 0x02 and EXECUTE 0x20. A new set starts
	 * empty at 0.
	 */
	void clearPerm(AgoPermission perm)
	{
		// Turn off the bit.
		m_bits &= ~(0x01 << perm.intValue());
	}

	void delete(AgoPermissionSet permset)
	{
		// Turn off the bits that are set in the other permset.
		m_bits &= ~permset.m_bits;
	}

	boolean hasPerm(AgoPermission perm)
	{
		return (m_bits & (0x01 << perm.intValue())) != 0;
	}

	void intersect(AgoPermissionSet permset)
	{
		// Intersect the two sets of bits.
		m_bits &= permset.m_bits;
	}

	/**
	 * The int is passed by value, so later changes to this set do not affect the enumeration.
	 */
	java.util.Enumeration permissions()
	{
		return new AgoPermissionEnumeration(m_bits);
	}

	void setPerm(AgoPermission perm)
	{
		// Turn on the bit.
		m_bits |= 0x01 << perm.intValue();
	}

	void union(AgoPermissionSet permset)
	{
		// Combine the two sets of bits.
		m_bits |= permset.m_bits;
	}

	private int m_bits;
}
