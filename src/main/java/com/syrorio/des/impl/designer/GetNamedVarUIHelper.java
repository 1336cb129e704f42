/*
 * Static routines shared by GetNamedVarUI implementations. They resolve dotted variable names down
 * a tree of nodes, build a node's dotted path from its ancestors, and list table-based variables
 * for independent expressions.
 */
package com.syrorio.des.impl.designer;

import com.syrorio.rt.util.Assert;
import com.syrorio.rts.exprbuild.NamedVariable;
import com.syrorio.rts.rtsutil.Table;
import com.syrorio.rts.rtsutil.WebBase;

import java.net.URL;

public class GetNamedVarUIHelper {

    /**
     * A named node consumes its own leading segment and passes the rest of the name to its
     * children; an unnamed node passes the whole name through. For example, node "Orders" given
     * "Orders.Total" asks each child for "Total", and the child named "Total" returns its
     * variable. A dotless name that differs from this node's name gives null without checking any
     * children.
     */
    public static NamedVariable getNamedVar(GetNamedVarUI g,
                                            String name,
                                            GetNamedVarUIArg arg) {
        if (name == null) {
            return null;
        }
        String myName = g.getNamedVarName(arg);
        int i = name.indexOf('.');
        if (i == -1 && myName != null) {
            if (myName.equals(name)) {
                return g.getNamedVar(arg);
            }
            return null;
        }
        if (i != -1) {
            String firstPiece = name.substring(0, i);
            if (myName == null || myName.equals(firstPiece)) {
                if (myName != null) {
                    name = name.substring(i + 1);
                }
            } else {
                return null; // Not me
            }
        }
        if (!g.allowsNamedVarChildren(arg)) {
            return null;
        }
        GetNamedVarUI[] n = g.getNamedVarChildren(arg);

        if (n == null) {
            return null;
        }
        // Children are searched from last to first, so when names are duplicated the later child
        // wins.
        for (int j = n.length - 1; j > -1; j--) {
            NamedVariable nv =
                n[j].getNamedVar(name, arg);
            if (nv != null) {
                return nv;
            }
        }
        return null;
    }

    /**
     * Returns null outside GETNAMEDVARS_INDEPENDENT mode, when the excluded designer has no _Table
     * value, or when the table is not found. A failure while building the table's variables is
     * reported through Assert.exception and also yields null.
     */
    public static GetNamedVarUI[] getNamedVarChildren(URL webbase,
                                                      GetNamedVarUIArg arg) {
        int type = arg.getMode();
        GetNamedVarUI exclude = arg.getExclude();
        AgiDesigner excludeDesigner = (AgiDesigner) exclude;
        if (type == GetNamedVarUIArg.GETNAMEDVARS_INDEPENDENT) {
            String table =
                excludeDesigner.getMetaData().getStringValue("_Table", null);
            if (table == null) {
                return null;
            }
            Table refTab = WebBase.getTable(webbase, table);
            if (refTab == null) {
                return null;
            }
            try {
                return (new TableVarUI(refTab, 4, null)).getNamedVarChildren(null);
            } catch (Exception exx) {
                Assert.exception(exx, "Couldn't create variables for table "
                                 + refTab.getName());
            }
        }
        return null;
    }

    public static String getNamedVarPath(GetNamedVarUI g,
                                         GetNamedVarUIArg arg) {
        String name = g.getNamedVarName(arg);
        if (name == null) {
            return null;
        }
        GetNamedVarUI parent = g.getNamedVarParent();
        if (parent == null) {
            return name;
        }
        // A parent path "Orders" and the name "Total" give "Orders.Total". An unnamed parent has a
        // null path, so only the node's own name is returned, even if named ancestors sit above
        // it.
        String parentPath = parent.getNamedVarPath(arg);
        if (parentPath == null) {
            return name;
        }
        return new StringBuffer(parentPath).append('.')
                .append(name).toString();
    }
}
