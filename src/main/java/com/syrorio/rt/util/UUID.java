package com.syrorio.rt.util;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Base64;

/**
 * A 128-bit unique id, made of a high and a low long. Its text is the usual
 * 8-4-4-4-12 hex form.
 */
public final class UUID implements Serializable {
	/** Set once the native library that AgOSWriter uses is loaded. */
	public static boolean g_dllLoaded = false;

	private final long m_high;
	private final long m_low;

	public UUID(long high, long low) {
		m_high = high;
		m_low = low;
	}

	/** A new random id. */
	public static UUID generate() {
		java.util.UUID u = java.util.UUID.randomUUID();
		return new UUID(u.getMostSignificantBits(), u.getLeastSignificantBits());
	}

	/** The id that toString gave. */
	public static UUID generateUUIDFromString(String s) {
		java.util.UUID u = java.util.UUID.fromString(s.trim());
		return new UUID(u.getMostSignificantBits(), u.getLeastSignificantBits());
	}

	public long highValue() {
		return m_high;
	}

	public long lowValue() {
		return m_low;
	}

	/** The 16 bytes, high value first. */
	public byte[] toByteArray() {
		return ByteBuffer.allocate(16).putLong(m_high).putLong(m_low).array();
	}

	/** The 16 bytes in URL-safe base64 without padding. */
	public String toEncodedString() {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(toByteArray());
	}

	public boolean equals(Object obj) {
		return obj instanceof UUID && ((UUID) obj).m_high == m_high && ((UUID) obj).m_low == m_low;
	}

	public int hashCode() {
		return Long.hashCode(m_high) ^ Long.hashCode(m_low);
	}

	public String toString() {
		return new java.util.UUID(m_high, m_low).toString();
	}
}
