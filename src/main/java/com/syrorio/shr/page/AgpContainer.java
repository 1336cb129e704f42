/*
 * Holds child blocks in an ordered list of groups, where each group is a Vector of blocks and new
 * blocks always join the last group. The HTML generation hooks here write nothing, and
 * generateBlockBeginHTML returns the master namespace unchanged, so any real output has to come
 * from subclasses. Lookups report a missing group, or an index at or past a group's end, as null
 * or zero rather than throwing.
 */
package com.syrorio.shr.page;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

import javax.servlet.ServletException;

/**
 * This class is used to generate HTML output for a Page generation tag
 * that is derived from AgpBlock.  It is not used for Page generation tags
 * that do not derive from AgpBlock.
 */
public class AgpContainer extends AgpBlock {

    static final long serialVersionUID = 6463028360577003323L;

    /**
     * A Vector of Vectors that stays null until the first addBlock or addGroup; it is transient,
     * so the groups are not written out with the block.
     */
    public transient Vector m_Groups;
    

    /**
     * Creates the first group on demand, so blocks can be added without calling addGroup; each
     * later addGroup starts a fresh group that the following blocks go into.
     */
    public void addBlock(AgpBlock block) {
        if (m_Groups == null)
            m_Groups = new Vector();
        if (m_Groups.size() == 0)
            addGroup();
        ((Vector)m_Groups.elementAt(m_Groups.size()-1)).addElement(block);
    }
    
    public void addGroup() {
        if (m_Groups == null)
            m_Groups = new Vector();
        Vector group = new Vector();
        m_Groups.addElement(group);
    }

    public String generateBlockBeginHTML(AgpBlock block, String master_namespace, String container_namespace, PrintWriter writer) throws IOException, ServletException {
        return(master_namespace);
    }
    
    public void generateBlockEndHTML(AgpBlock block, String block_namespace, PrintWriter writer) throws IOException, ServletException {
    }
    
    public void generateContainerBeginHTML(String container_namespace, PrintWriter writer) throws IOException, ServletException {
    }
    
    public void generateContainerEndHTML(String container_namespace, PrintWriter writer) throws IOException, ServletException {
    }

    /**
     * For example, with a group of two blocks, index 2 returns null instead of throwing.
     */
    public AgpBlock getBlock(int groupid, int index) {
        Vector group = getGroup(groupid);
        if (group == null)
            return(null);
        else if (group.size() <= index)
            return(null);
        else
            return((AgpBlock)group.elementAt(index));
    }

    public int getBlockCount(int groupid) {
        Vector v = getGroup(groupid);
        if (v == null)
            return(0);
        else
            return(v.size());
    }
    
    /**
     * With two groups, groupid 2 returns null; callers then treat the group as empty.
     */
    public Vector getGroup(int groupid) {
        if (m_Groups == null || m_Groups.size() <= groupid)
            return(null);
        else
            return((Vector)m_Groups.elementAt(groupid));
    }

    public int getGroupCount() {
        if (m_Groups == null)
            return(0);
        return(m_Groups.size());
    }

    public AgpBlock nextBlock() {
        return(null);
    }
}
