package com.syrorio.rt.util;

/**
 * A doubly linked list of ListNodes, from head to tail.
 */
public class AgoLinkedList {
	private ListNode m_head;
	private ListNode m_tail;

	public ListNode getHead() {
		return m_head;
	}

	public void appendTail(ListNode node) {
		node.m_prev = m_tail;
		node.m_next = null;
		if (m_tail != null)
			m_tail.m_next = node;
		else
			m_head = node;
		m_tail = node;
	}

	/** Takes the tail node out of the list and returns it, or null when the list is empty. */
	public ListNode removeTail() {
		ListNode node = m_tail;
		if (node != null)
			unlink(node);
		return node;
	}

	void unlink(ListNode node) {
		if (node.m_prev != null)
			node.m_prev.m_next = node.m_next;
		else if (m_head == node)
			m_head = node.m_next;
		if (node.m_next != null)
			node.m_next.m_prev = node.m_prev;
		else if (m_tail == node)
			m_tail = node.m_prev;
		node.m_next = node.m_prev = null;
	}
}
