/*
 * Enumerates the AgoPermission for each set bit of a mask, lowest first, clearing bits as it goes.
 */
package com.syrorio.rts.acl;

class AgoPermissionEnumeration implements java.util.Enumeration
{
	AgoPermissionEnumeration(int bits)
	{
		m_bits = bits;
		m_next = 0;
	}

	public boolean hasMoreElements()
	{
		return m_bits != 0;
	}

	public Object nextElement()
	{
		if (m_bits == 0)
		{
			throw new java.util.NoSuchElementException("No more elements");
		}

		// Find the next set bit.
		int mask = 0x01 << m_next;

		while (m_next < 32)
		{
			if ((m_bits & mask) != 0)
			{
				m_bits &= ~mask;
				// Bit index is the permission value: mask 62 gives READ through EXECUTE; a set bit
				// 0 makes valueOf throw.
				return AgoPermission.valueOf(m_next++);
			}

			mask = mask << 1;
			m_next++;
		}

		// This should never happen!!
		throw new java.util.NoSuchElementException("Internal error " +
			Integer.toString(m_bits) + ", " + Integer.toString(m_next));
	}

	private int m_bits;
	private int m_next;
}
