package com.syrorio.rt.util;

import java.io.Serializable;

/**
 * The version of the client/server protocol, major.minor. Two versions work together when
 * their major numbers are equal.
 */
public class AgVersionNumber implements Serializable {
	public static final AgVersionNumber CUR_VALUE = new AgVersionNumber(4, 0);

	private int m_major;
	private int m_minor;

	public AgVersionNumber(int major, int minor) {
		m_major = major;
		m_minor = minor;
	}

	/** The version that toString gave. */
	public AgVersionNumber(String s) {
		s = s.trim();
		int dot = s.indexOf('.');
		m_major = Integer.parseInt((dot < 0) ? s : s.substring(0, dot));
		m_minor = (dot < 0) ? 0 : Integer.parseInt(s.substring(dot + 1));
	}

	public boolean isCompatible(AgVersionNumber other) {
		return other != null && other.m_major == m_major;
	}

	public String toString() {
		return m_major + "." + m_minor;
	}
}
