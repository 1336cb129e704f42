package com.syrorio.rts.acl;

/**
 * Immutable type representing a permission to perform some operation on a
 * Trinity object.
 *
 */
public class AgoPermission implements java.security.acl.Permission
{
	/**
	 * Private, so the five constants below are the only instances. equals still compares values,
	 * not identity.
	 */
	private AgoPermission(int val)
	{
		m_value = val;
	}

	/**
	 * Get all available AgoPermission types.
	 */
	public static java.util.Enumeration allPermissions()
	{
		// Bits 1 to MAX-1: READ to EXECUTE.
		return new AgoPermissionEnumeration((1 << MAX) - 2);
	}

	/**
	 * Returns true if the parameter is a AgoPermission with same type values as
	 * this AgoPermission.
	 *
	 * @param obj  the object to test.
	 * @return  true if the object is a AgoPermission with same value, flase
	 *   otherwise.
	 */
	public final boolean equals(Object obj)
	{
		boolean eq = false;

		// Any argument that is not an AgoPermission, including null, yields false.
		if ((obj != null) && (obj instanceof AgoPermission))
		{
			eq = (m_value == ((AgoPermission) obj).m_value);
		}

		return eq;
	}

	/**
	 * Maps values 1 to 5 onto single bits 0x01 through 0x10. For example, PROTECT (3) gives 0x04.
	 * Any other value gives 0.
	 */
	public int getPermissionMask()
	{
		int mask = 0;

		switch (m_value)
		{
			case 1:
				mask = 0x01;
				break;
			case 2:
				mask = 0x02;
				break;
			case 3:
				mask = 0x04;
				break;
			case 4:
				mask = 0x08;
				break;
			case 5:
				mask = 0x10;
				break;
			default:
				break;
		}

		return mask;
	}

	/**
	 * Raw value from 1 to 5. AgoPermissionSet shifts by it, so READ occupies bit 0x02 there, not
	 * 0x01 as in getPermissionMask.
	 */
	final int intValue()
	{
		return m_value;
	}

	/**
	 * Returns the AgoPermission corresponding to the given String.
	 *
	 * @param permString  the String name of the AgoPermission.
	 * @return  the AgoPermission corresponding to the string.
	 * @exception java.lang.IllegalArgumentException If the specified String does
	 * not name a known AgoPermission.
	 * @exception java.lang.NullPointerException If permString is null.
	 */
	public static AgoPermission parsePermission(String permString)
		throws java.lang.IllegalArgumentException
	{
		// Matching ignores case, so "read" and "READ" both give READ. A null string fails on the
		// first equalsIgnoreCase call.
		AgoPermission value = null;

		if (permString.equalsIgnoreCase("Read"))
		{
			value = READ;
		}
		else if (permString.equalsIgnoreCase("Write"))
		{
			value = WRITE;
		}
		else if (permString.equalsIgnoreCase("Protect"))
		{
			value = PROTECT;
		}
		else if (permString.equalsIgnoreCase("Select"))
		{
			value = SELECT;
		}
		else if (permString.equalsIgnoreCase("Execute"))
		{
			value = EXECUTE;
		}
		else
		{
			throw new java.lang.IllegalArgumentException(permString);
		}

		return value;
	}

	/**
	 * Returns a string representing the permission.
	 */
	public String toString()
	{
		String value = null;

		// Values outside the known range are reported as "unknown".
		switch (m_value)
		{
			case 1:
				value = "Read";
				break;
			case 2:
				value = "Write";
				break;
			case 3:
				value = "Protect";
				break;
			case 4:
				value = "Select";
				break;
			case 5:
				value = "Execute";
				break;
			default:
				value = "unknown";
				break;
		}

		return value;
	}

	/**
	 * Inverse of intValue. Any other value, including 0, throws IllegalArgumentException.
	 */
	static AgoPermission valueOf(int val)
	{
		AgoPermission value = null;

		switch (val)
		{
			case 1:
				value = READ;
				break;
			case 2:
				value = WRITE;
				break;
			case 3:
				value = PROTECT;
				break;
			case 4:
				value = SELECT;
				break;
			case 5:
				value = EXECUTE;
				break;
			default:
				throw new IllegalArgumentException();
		}

		return value;
	}

	/** Permission value MAX. */
	public static final int MAX = 6;

	/** Permission value READ. */
	public static final AgoPermission READ = new AgoPermission(1);

	/** Permission value WRITE. */
	public static final AgoPermission WRITE = new AgoPermission(2);

	/** Permission value PROTECT. */
	public static final AgoPermission PROTECT = new AgoPermission(3);

	/** Permission value SELECT. */
	public static final AgoPermission SELECT = new AgoPermission(4);

	/** Permission value EXECUTE. */
	public static final AgoPermission EXECUTE = new AgoPermission(5);
	/**
	 * Set only in the constructor, which keeps the type immutable.
	 */
	private int m_value;
}
