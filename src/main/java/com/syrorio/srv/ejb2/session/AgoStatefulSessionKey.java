/*
 * Identifies a stateful session bean by a byte array, by default a new UUID's bytes; equality
 * compares those bytes one by one, and the string form is built once and cached.
 */
package com.syrorio.srv.ejb2.session;

import com.syrorio.rt.util.UUID;

import java.io.Serializable;

public final class AgoStatefulSessionKey implements Serializable {
	
	private byte m_objKey[];
	private String m_objKeyString;

	public AgoStatefulSessionKey() {
		UUID uuid = UUID.generate();
		m_objKey = uuid.toByteArray();
		m_objKeyString = null;
	}

	/**
	 * Keeps the given array without copying, so later changes to that array change this key's
	 * equality and hash.
	 */
	public AgoStatefulSessionKey(byte[] objKey) {
		m_objKey = objKey;
	}

	public boolean equals(Object key)	{

		boolean result = false;
		if (key instanceof AgoStatefulSessionKey) {
			AgoStatefulSessionKey k = (AgoStatefulSessionKey)key;

			if (k.m_objKey.length == m_objKey.length) {
				boolean keysEqual = true;
				for(int i = 0; i < m_objKey.length; i++) {
					if (k.m_objKey[i] != m_objKey[i]) {
							keysEqual = false;
						break;
					}
				}
				result = keysEqual;
			}
		}
		return result;
	}

	/**
	 * Sums the signed bytes, so keys with the same bytes in a different order share a hash; for
	 * example, bytes {1, -1} give 0.
	 */
	public int hashCode() {

		int result = 0;
		for(int i = 0; i < m_objKey.length; i++)
			result += m_objKey[i];
		return result;
	}

	public byte[] toByteArray() {
		return m_objKey;
	}

	public String toString() {
		if (m_objKeyString == null)
			// Decode the key bytes with the platform default charset
			m_objKeyString = new String(m_objKey);

		return m_objKeyString;
	}
}
