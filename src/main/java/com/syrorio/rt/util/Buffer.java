package com.syrorio.rt.util;

/**
 * One page of a ByteBuffer: its bytes, how many are in use, the read position and the offset
 * of its first byte in the whole buffer. Pages form a chain through m_next.
 */
class Buffer {
	byte[] m_buf;
	int m_inuse;
	int m_pos;
	int m_offset;
	Buffer m_next;

	Buffer(int size) {
		m_buf = new byte[size];
	}

	/** A page that holds the bytes. */
	Buffer(byte[] bytes) {
		m_buf = bytes;
		m_inuse = bytes.length;
	}

	/** Links this page after prev; its bytes follow those that prev holds. */
	void addAfter(Buffer prev) {
		m_next = prev.m_next;
		prev.m_next = this;
		m_offset = prev.m_offset + prev.m_inuse;
	}

	void resetPos() {
		m_pos = 0;
	}

	/** Empties the page and drops the pages after it. */
	void reset() {
		m_inuse = 0;
		m_pos = 0;
		m_next = null;
	}
}
