package com.syrorio.rt.util;

/**
 * A node of an AgoLinkedList; a class extends it to be kept in such a list. A node is in at
 * most one list at a time.
 */
public class ListNode {
	ListNode m_next;
	ListNode m_prev;

	public ListNode getNext() {
		return m_next;
	}

	/** Takes this node out of the list. */
	public void remove(AgoLinkedList list) {
		list.unlink(this);
	}
}
