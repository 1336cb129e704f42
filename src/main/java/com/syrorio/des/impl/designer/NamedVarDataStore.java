/*
 * Presents a GetNamedVarUI tree as a TreeDataStore whose child levels are built only when first
 * entered. Each row stores its node under Ref, the lookup argument under Argument, and its Name
 * and Image. gotoChild reads Ref and Argument to build the next level as a new NamedVarDataStore.
 */
package com.syrorio.des.impl.designer;

import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoTransientSystemException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.DataCursor;
import com.syrorio.rt.util.TreeDataStore;

public class NamedVarDataStore extends TreeDataStore {

    public NamedVarDataStore(GetNamedVarUI root,
                             GetNamedVarUIArg arg,
                             DataCursor parent) {
        super(parent);
        GetNamedVarUI[] v = root.getNamedVarChildren(arg);
        DataCursor c = this.getCursor();
        if (v != null) {
            for (int i = 0; i < v.length; i++) {
                String name = v[i].getNamedVarName(arg);
                Object image = v[i].getNamedVarIcon();
                // Children without a name get no row.
                if (name != null) {
                    // Each named child becomes a new row added after the cursor's current row. An
                    // exception from the insert is ignored, and the properties are still set.
                    try {
                        c.insertAfter();
                    } catch (Exception e) {}
                    c.setProperty("Ref", v[i]);
                    if (arg != null) {
                        c.setProperty("Argument", arg);
                    }
                    c.setProperty("Name", name);
                    if (image != null) {
                        c.setProperty("Image", image);
                    }
                }
            }
        }
    }


    public boolean allowsChildren(DataCursor c) {
        GetNamedVarUI v = (GetNamedVarUI) c.getProperty("Ref");
        if (v == null) {
            return false;
        }
        GetNamedVarUIArg arg =
            (GetNamedVarUIArg) c.getProperty("Argument");
        return v.allowsNamedVarChildren(arg);
    }


    /**
     * If the row has no child level yet but its node allows children, this builds one with
     * broadcasts disabled, attaches it to the row and then retries. The finally block re-enables
     * broadcasts even if the build throws.
     */
    public boolean gotoChild(DataCursor cursor)
            throws AgoSecurityException, AgoTransientSystemException,
            AgoUnrecoverableSystemException {
        if (super.gotoChild(cursor)) {
            return true;
        }
        if (!allowsChildren(cursor)) {
            return false;
        }
        GetNamedVarUI v = (GetNamedVarUI) cursor.getProperty("Ref");
        GetNamedVarUIArg arg =
            (GetNamedVarUIArg) cursor.getProperty("Argument");
        try {
            this.disableBroadcast();
            NamedVarDataStore ds =
                new NamedVarDataStore(v, arg, cursor);
            this.setChildDataStore(cursor, ds);
        } finally {
            this.enableBroadcast();
        }
        return super.gotoChild(cursor);
    }



}
