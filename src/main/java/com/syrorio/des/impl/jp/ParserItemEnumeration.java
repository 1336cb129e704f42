/*
 * Enumerates the children of a ParserItem, or its whole subtree in pre-order, yielding only items
 * that pass a type filter. m_position always holds the next element to return, so nextElement
 * hands back the current item and then advances to the next match. m_hasMore turns false once
 * advancing finds nothing.
 */
package com.syrorio.des.impl.jp;

import com.syrorio.rt.util.Assert;
import com.syrorio.rt.util.TreeNode;

import java.util.Enumeration;

public class ParserItemEnumeration implements Enumeration {
	final static int ALL = -1;
	final static int TERMINAL = -2;
	final static int NONTERMINAL = -3;
	private ParserItem m_item;
	private ParserItem m_position;
	private int m_type;
	private boolean m_hasMore;
	private boolean m_recurse;
	private boolean m_negateSrch;

	public ParserItemEnumeration() {
		this(null, ALL, false, false);
	}

	/** Enumerate the children of item (do not recurse) */
	public ParserItemEnumeration(ParserItem item, int type) {
		this(item, type, false, false);
	}

	/** Enumerate the children of item, optionally recursing into the subtree */
	public ParserItemEnumeration(ParserItem item, int type, boolean recurse) {
		this(item, type, recurse, false);
	}

	public ParserItemEnumeration(ParserItem item, int type, boolean recurse, boolean recurse_negateSearch) {
		m_item = item;
		m_position = m_item;
		m_type = type;
		m_recurse = recurse;
		m_negateSrch = recurse_negateSearch;

		if (m_item != null)
			m_position = (ParserItem) m_item.getHead();
		// When the head does not match, the first nextElement moves to the first match. The second
		// returns that match and moves past it, and the assignment puts m_position back on it.
		// With no match, both calls leave m_position null.
		if (m_position != null && !typeMatch(m_position))
		{
			nextElement();
			m_position = (ParserItem) nextElement();
		}
		m_hasMore = m_position != null;
	}

	/**
	 * Counts the remaining elements by draining the enumeration, then restores its state so
	 * iteration can continue.
	 */
	public int getCount() {
		ParserItem origItem = m_item;
		ParserItem origPosition = m_position;
		boolean origHasMore = m_hasMore;
		int count = 0;
		while (hasMoreElements()) {
			count++;
			nextElement();
		}
		m_item = origItem;
		m_position = origPosition;
		m_hasMore = origHasMore;
		return count;
	}

	public Object nextElement() {
		if (m_position == null)
			return null;
		ParserItem old = m_position;
		if (!m_recurse) {
			do {
				m_position = (ParserItem) m_position.getNext();
			}
			while (m_position != null && !typeMatch(m_position));
		}
		else {
			do {
				ParserItem temp;
				TreeNode ancestor;

				// Pre-order step: descend to the first child, otherwise move to the next sibling,
				// otherwise climb the parents until one has a next sibling. The climb stops at
				// m_item so it never leaves the subtree.
				if ( (temp = (ParserItem) m_position.getHead()) == null && m_position != m_item) {
					temp = (ParserItem) m_position.getNext();
				}
				if (temp == null && m_position != m_item) {
					ancestor = m_position;
					do {
						temp = (ParserItem) ancestor.getParent();
						Assert.isNonNull(temp,"ParserItem has been added without first being removed.");

						ancestor = temp;
						if (temp == m_item) {
							temp = null;
							break;
						}
						if (temp != null) {
							temp = (ParserItem) temp.getNext();
						}
					}
					while (temp == null);
				}
				m_position = temp;
			}
			while (m_position != null && !typeMatch(m_position));
		}
		if (m_position == null)
			m_hasMore = false;
		return old;
	}

	public boolean hasMoreElements() {
		return m_hasMore;
	}

	/**
	 * ALL matches anything, and NONTERMINAL matches any branch. TERMINAL matches any item without
	 * a nonterminal, markers included. Any other value must equal the nonterminal id.
	 */
	private boolean typeMatch(ParserItem item) {
		if (m_type == ALL)
			return true;
		if (item.m_nonterminal != null) {
			if (m_type == NONTERMINAL) {
				return true;
			}
			else if (m_type == item.m_nonterminal.m_id) {
				return true;
			}
		}
		else if (m_type == TERMINAL) {
			return true;
		}
		return false;
	}
}
