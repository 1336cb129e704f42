/*
 * A plain GetNamedVarUI node wrapping one NamedVariable, with a parent, an icon and an optional
 * alternate display name. Name lookup and path building go through GetNamedVarUIHelper.
 */
package com.syrorio.des.impl.designer;

import com.syrorio.rts.exprbuild.NamedVariable;

import java.awt.Image;

public class NamedVarUI implements GetNamedVarUI {

    private Image m_icon;
    private GetNamedVarUI m_parent;
    private NamedVariable m_namedVar;
    private GetNamedVarUI[] m_children;
    private String m_altName;

    public NamedVarUI(NamedVariable nv, GetNamedVarUI parent, Image icon,
                      String alternateName) {
        m_namedVar = nv;
        m_parent = parent;
        m_icon = icon;
        m_altName = alternateName;
    }

    /**
     * True once setChildren has been given a non-null array, even an empty one.
     */
    public boolean allowsNamedVarChildren(GetNamedVarUIArg arg) {
        return m_children != null;
    }

    public NamedVariable getNamedVar(GetNamedVarUIArg arg) {
        return m_namedVar;
    }

    public NamedVariable getNamedVar(String name, Object arg) {
        return GetNamedVarUIHelper.getNamedVar(this, name, (GetNamedVarUIArg) arg);
    }

    public GetNamedVarUI[] getNamedVarChildren(GetNamedVarUIArg arg) {
        return m_children;
    }

    public Image getNamedVarIcon() {
        return m_icon;
    }

    /**
     * When set, the alternate name replaces the variable's own name for display, lookup and path
     * building.
     */
    public String getNamedVarName(GetNamedVarUIArg arg) {
        if (m_altName != null) {
            return m_altName;
        }
        return m_namedVar.getName();
    }

    public GetNamedVarUI getNamedVarParent() {
        return m_parent;
    }

    public String getNamedVarPath(GetNamedVarUIArg arg) {
        return GetNamedVarUIHelper.getNamedVarPath(this, arg);
    }

    /**
     * Both this and isFullTextSearchTable return fixed answers whatever the argument.
     */
    public int getOrdinal(NamedVariable nv) {
        return -1;
    }

    public boolean isFullTextSearchTable(String tableName) {
        return true;
    }

    public void setChildren(GetNamedVarUI[] children) {
        m_children = children;
    }
}
