/*
 * Keeps a node of an ordered tree: each node links to its parent, its previous and next siblings,
 * and the head and tail of its own child list, and stores a child count and its zero-based
 * position among siblings. All linking goes through insertBetween, which also renumbers the
 * siblings that follow, so entry numbers match list positions after inserts and removals.
 */
package com.syrorio.rt.util;

public class TreeNode
{
    private TreeNode m_prev = null;
    private TreeNode m_next = null;
    private int m_entrynumber = 0;
    private TreeNode m_head = null;
    private TreeNode m_tail = null;
    /**
     * Count of direct children, adjusted by the append, insert and remove methods, not by
     * insertBetween.
     */
    private int m_entries = 0;
    private TreeNode m_parent = null;


    public void appendHead(TreeNode node)
    {
        // Prepending renumbers every existing child: children numbered 0 and 1 become 1 and 2, and
        // the new node gets 0.
        node.insertBetween(this, null, m_head);
        m_entries ++;
    }

    public void appendTail(TreeNode node)
    {
        node.insertBetween(this, m_tail, null);
        m_entries ++;
    }

    public void insertAfter(TreeNode node)
    {
        // Needs this node to have a parent; the parent's count grows because the new node becomes
        // this node's sibling.
        node.insertBetween(m_parent, this, m_next);
        m_parent.m_entries ++;
    }

    public void insertBefore(TreeNode node)
    {
        node.insertBetween(m_parent, m_prev, this);
        m_parent.m_entries ++;
    }

    // Accessors
    public TreeNode getPrev()
    {
        return m_prev;
    }

    public TreeNode getNext()
    {
        return m_next;
    }

    public TreeNode getHead()
    {
        return m_head;
    }

    public TreeNode getTail()
    {
        return m_tail;
    }

    public TreeNode getParent()
    {
        return m_parent;
    }

    public TreeNode removeParent()
    {
        // Clears only this node's parent link; siblings and the parent's head, tail and count
        // still refer to it.
        TreeNode retval = m_parent;
        m_parent = null;
        return retval;
    }

    public TreeNode remove()
    {
        if (m_next != null)
        {
            // The next sibling is relinked into this node's slot, which also renumbers it and
            // those after it: removing X from A0 X1 B2 C3 leaves A0 B1 C2.
            m_next.insertBetween(m_parent, m_prev, m_next.m_next);
        }
        else if(m_prev != null)
        {
            // As the tail, the previous sibling is relinked with a null next so it becomes the
            // parent's tail.
            m_prev.insertBetween(m_parent, m_prev.m_prev, m_next);
        }
        else if (m_parent != null)
        {
            TreeNode retval = m_parent;
            // An only child leaves the parent's child list empty.
            m_parent.m_head = null;
            m_parent.m_tail = null;
        }
        if (m_parent != null)
        {
            m_parent.m_entries --;
        }
        // Reset links on the removed node.
        m_prev = null;
        // The removed node keeps its own children.
        m_next = null;
        m_parent = null;
        return this;
    }

    public TreeNode replaceWith(TreeNode node)
    {
        node.insertBetween(m_parent, m_prev, m_next);
        // The child count is left alone because one node takes the other's place.
        node.m_entrynumber = m_entrynumber;
        m_prev = null;
        m_next = null;
        m_parent = null;
        return node;
    }

    // Child management
    public void removeChild(TreeNode node)
    {
        if (node.getParent() == this)
            node.remove();
    }

    public int getChildEntryCount()
    {
        return m_entries;
    }

    public int getEntryNumber()
    {
        return m_entrynumber;
    }
 
   public int entryOf(TreeNode parent)
    {
        // Climbs from this node to the ancestor, or itself, whose parent is the given node, then
        // counts from that parent's head; for a grandchild under the given node's third child it
        // returns 2, and -1 when the given node is not above this one.
        TreeNode node = this;
        do
        {
            if (node.m_parent == parent)
            {
                int retval = 0;
                TreeNode sib = node.m_parent.m_head;
                while (sib != node)
                {
                    sib = sib.m_next;
                    retval ++;
                }
                return retval;
            }
            // keep looking
        }
        while ((node = node.m_parent) != null);
        return -1;
    }

    private final void insertBetween(TreeNode parent, TreeNode prev, TreeNode next)
    {
        m_parent = parent;
        m_prev = prev;
        if (prev == null)
            parent.m_head = this;
        else
            prev.m_next = this;
        m_next = next;
        if (next == null)
            parent.m_tail = this;
        else
            next.m_prev = this;

        // Example: inserting X between A0 and B1, with C2 after, gives X1, then B2 and C3 through
        // the loop.
        m_entrynumber = m_prev == null ? 0 : m_prev.m_entrynumber + 1;

        if (next != null)
        {
            // Renumber the following siblings.
            next.m_entrynumber = m_entrynumber + 1;
            TreeNode node = next.m_next;
            while (node != null)
            {
                node.m_entrynumber = node.m_prev.m_entrynumber + 1;
                node = node.m_next;
            }
        }
    }

    // Checks that the sibling entry numbers run from 0 upwards in list order.
    private final void verifyEntryNumbers()
    {
        TreeNode sib = m_parent.m_head;
        int number = 0;
        while (sib != null)
        {
            
            Assert.isTrue(sib.m_entrynumber == number, "TreeNode entry numbering bug encountered.");
            sib = sib.m_next;
            number ++;
        }
    }

}
