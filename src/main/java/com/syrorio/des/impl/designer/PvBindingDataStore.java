/*
 * Builds a binding tree of row sets, their bands and the bands' columns on top of
 * PvRelationshipDataStore. Each column row records the field name, its band descriptor, a column
 * image, the type DesignerField and a Value expression naming the row set, band and column.
 * addDesigners walks a designer container and adds a row-set row for each AgiRowSetDescriptor that
 * has bands, an optional band row, and the column rows. After each band it moves the cursor back
 * up, so the next row set lands as a sibling.
 */
package com.syrorio.des.impl.designer;

import com.syrorio.rt.util.AgiBandDescriptor;
import com.syrorio.rt.util.AgiRowSetDescriptor;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.Assert;
import com.syrorio.rt.util.DataCursor;
import com.syrorio.rt.util.Misc;
import com.syrorio.rts.rtsutil.Table;

import java.awt.Image;
import java.util.Enumeration;
import java.util.Vector;

public class PvBindingDataStore extends PvRelationshipDataStore {


    /**
     * Lists a single band's columns at the top level, using the band's name as the row-set part of
     * each expression.
     */
    public PvBindingDataStore(AgiBandDescriptor b) throws AgoException {
        super(null, null, 0);
        addBand(b, b.getBandName(), null, this.getCursor(), false);
    }


    public PvBindingDataStore(Table table, int flags, AgiDesignerContainer c)
            throws AgoException {
        super(table, null, flags);
        addDesigners(c);
    }

    public PvBindingDataStore(Table table,
                              DataCursor parent,
                              int flags,
                              int stripFlagsForChildren,
                              AgiDesignerContainer c)
            throws AgoException {
        super(table, parent, flags, stripFlagsForChildren);
        addDesigners(c);
    }

    public void addBand(AgiBandDescriptor band,
                        String rowSetName,
                        String bandName) {
        addBand(band, rowSetName, bandName, this.getCursor(), true);
    }

    /**
     * With firstColumnChild set, the first column becomes the first child of the cursor's row and
     * the rest follow as siblings; without it, every column is inserted after the cursor's row.
     * The cursor ends on the last column added, and callers undo this with gotoParent.
     */
    private void addBand(AgiBandDescriptor band,
                         String rowSetName,
                         String bandName,
                         DataCursor cursor,
                         boolean firstColumnChild) {
        int n = band.getColumnCount();
        for (int i = 0; i < n; i++) {
            String colName = band.getColumnName(i);
            try {
                if (i == 0 && firstColumnChild) {
                    cursor.appendChild();
                }
                else {
                    cursor.insertAfter();
                }
            } catch (Exception ex) {
                Assert.exception(ex, "TreeDataStore shouldn't throw.");
            }
            cursor.setProperty("Name", colName);
            cursor.setProperty("BandDescriptor", band);
            cursor.setProperty("Image", DesImplResources.getImage(DesImplResources.ColumnName));
            cursor.setProperty("Type", "DesignerField");
            // Row set "Orders", band "Lines" and column "Qty" give "Orders.Lines.Qty"; with no
            // band name the result is "Orders.Qty".
            String expr =
                new StringBuffer(String.valueOf(rowSetName)).append(".").toString();
            if (bandName != null) {
                expr =
                    new StringBuffer(expr).append(bandName).append(".").toString();
            }
            expr =
                new StringBuffer(expr).append(colName).toString();

            cursor.setProperty("Value", expr);
        }
    }

    private void addDesigners(AgiDesignerContainer c) {
        if (c == null) {
            return;
        }
        // The container itself comes first, followed by the designers that getAllDesigners adds.
        Vector v = new Vector();
        v.addElement(c);
        c.getAllDesigners(v, true);
        DataCursor cursor = null;
        for (Enumeration e = v.elements(); e.hasMoreElements(); ) {
            Object o = e.nextElement();
            if (o instanceof AgiRowSetDescriptor) {
                AgiRowSetDescriptor d = (AgiRowSetDescriptor) o;
                Enumeration bands = d.getBandDescriptors();
                if (bands == null || !bands.hasMoreElements()) {
                    continue;
                }
                try {
                    // The first row set becomes the root's first child; later ones are inserted
                    // after the previous row set.
                    if (cursor == null) {
                        cursor = this.getCursor();
                        cursor.appendChild();
                    }
                    else {
                        cursor.insertAfter();
                    }
                } catch (Exception ex) {
                    Assert.exception(ex, "TreeDataStore shouldn't throw.");
                }
                String rowSetName = d.getRowSetName();
                cursor.setProperty("Name", rowSetName);
                cursor.setProperty("Type", "RowSetDescriptor");
                cursor.setProperty("Image", DesImplResources.getImage(DesImplResources.ControlName));
                Image image = d.getRowSetImage();
                if (image != null) {
                    cursor.setProperty("Image", image);
                }
                boolean singleBand = true;
                while (bands.hasMoreElements()) {
                    AgiBandDescriptor band = (AgiBandDescriptor) bands.nextElement();
                    String bandName = band.getBandName();
                    // A band gets no row only when it is the last band, its name passes
                    // Misc.emptyString, and no earlier band got a row; that is, a row set with a
                    // single unnamed band. With bands "A" and then "", both bands get rows.
                    if (!bands.hasMoreElements() && Misc.emptyString(bandName)
                            && singleBand) {
                    }
                    else {
                        singleBand = false;
                        try {
                            cursor.appendChild();
                        } catch (Exception ex) {
                            Assert.exception(ex, "TreeDataStore shouldn't throw.");
                        }
                        cursor.setProperty("Name", bandName);
                        cursor.setProperty("Type", "BandDescriptor");
                        cursor.setProperty("Image", DesImplResources.getImage(DesImplResources.BandName));
                    }
                    // A band without its own node is left out of the column expressions.
                    if (singleBand) {
                        bandName = null;
                    }
                    addBand(band, rowSetName, bandName, cursor, true);
                    int n = band.getColumnCount();
                    // addBand leaves the cursor on its last column, so this steps up to the band
                    // or row-set row. It steps up once more past a band row, ending back on the
                    // row-set row.
                    if (n > 0) {
                        cursor.gotoParent();
                    }
                    if (!singleBand) {
                        cursor.gotoParent();
                    }
                }
            }
        }
    }


    /**
     * Row-set and band rows always allow children; all other rows defer to the relationship store.
     */
    public boolean allowsChildren(DataCursor cursor) {
        Object type = cursor.getProperty("Type");
        if ("RowSetDescriptor".equals(type) || "BandDescriptor".equals(type)) {
            return true;
        }
        return super.allowsChildren(cursor);
    }
}
