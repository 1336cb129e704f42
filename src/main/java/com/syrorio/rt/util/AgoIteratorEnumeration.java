/*
 * Lets code that expects an Enumeration walk an Iterator: each call goes straight to the wrapped
 * iterator, so enumerating also advances it.
 */
package com.syrorio.rt.util;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * The elements of an iterator as an enumeration.
 */
public class AgoIteratorEnumeration implements Enumeration {
	private Iterator m_iterator;

	public AgoIteratorEnumeration(Iterator iterator) {
		m_iterator = iterator;
	}

	public boolean hasMoreElements() {
		return m_iterator.hasNext();
	}

	public Object nextElement() {
		return m_iterator.next();
	}
}
