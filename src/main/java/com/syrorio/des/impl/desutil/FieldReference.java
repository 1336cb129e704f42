/*
 * Identifies a field together with the chain of relationships from a root table that leads to it.
 * Every constructor reduces its input to a field plus an optional TableReference. The
 * TableReference is created only when a path or a non-empty relationship list is given; otherwise
 * the field's own table acts as the root. Paths, equality and toString are all built from these
 * two members.
 */
package com.syrorio.des.impl.desutil;

import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.Misc;
import com.syrorio.rts.rtsutil.Field;
import com.syrorio.rts.rtsutil.Relationship;
import com.syrorio.rts.rtsutil.Table;

import java.util.Vector;

public final class FieldReference
{
    private TableReference m_tableRef;
    private Field          m_field;

    public FieldReference(TableReference tableRef, Field f)
    {
        init(tableRef, f);
    }

    public FieldReference(Field f)
    {
        init(null, f);
    }

    public FieldReference(Table rootTable, String tableRelativePath)
        throws AgoException
    {
        // Example: "Customer.Address.City" splits at the last dot into field "City" and table path
        // "Customer.Address", which is resolved from rootTable through a TableReference. With no
        // dot, the field is looked up directly on rootTable and no TableReference is kept.
        int idx = tableRelativePath.lastIndexOf('.');

        if (idx == -1)
        {
            // Simple case
            init(null, null, rootTable.getField(tableRelativePath));
        }
        else
        {
            String field =
                tableRelativePath.substring(idx + 1);
            String relPath =
                tableRelativePath.substring(0, idx);
            TableReference tableRef =
                new TableReference(rootTable, relPath);
            Field f = tableRef.getDestTable().getField(field);
            init(tableRef, f);
        }
    }

    public FieldReference(Table rootTable,
                          Vector relationships,
                          Field f)
    {
        init(rootTable, relationships, f);
    }

    /**
     * The root table is not given here, so it is recovered from the field's table.
     */
    public FieldReference(Vector relationships, Field field)
    {
        // Shame but we have to track down the root table.
        if (relationships != null)
        {
            Table            t = field.getTable();
            Relationship     r;
            int              i;

            // Walks the relationships from last to first, each step hopping to the other side.
            // Example: for relationships [A-B, B-C] and a field on C, i=2 moves to B and i=1 moves
            // to A, which becomes the root.
            for (i = relationships.size(); i > 0; i--)
            {
                r = (Relationship) relationships.elementAt(i - 1);
                t = r.getOtherTable(t);
            }

            init(t, relationships, field);
        }
        else
        {
            init(null, null, field);
        }
    }

    /**
     * Both the field and the table reference must match, so the same field reached by two
     * different relationship paths gives two unequal references.
     */
    public boolean equals(Object other)
    {
        if (other != null && other instanceof FieldReference)
        {
            FieldReference ref = (FieldReference) other;
            return (Misc.equals(m_field, ref.m_field) &&
                    Misc.equals(m_tableRef, ref.m_tableRef));
        }
        else
        {
            return false;
        }
    }
    
    /**
     * Example: root "Order", table path "Customer" and field "Name" give "Order.Customer.Name".
     */
    public String getAbsolutePath() {
        return (getRootTable().getName() + "." + getTableRelativePath());
    }
    
    public Field getField()
    {
        return m_field;
    }

    public Vector getRelationships()
    {
        return m_tableRef == null ? null : m_tableRef.getRelationships();
    }

    public Table getRootTable()
    {
        // Without a table reference, the field's own table is the root.
        return m_tableRef == null ? m_field.getTable() :
                                    m_tableRef.getRootTable();
    }

    public TableReference getTableReference()
    {
        return m_tableRef;
    }
    
    /**
     * Gives the field name alone when there is no table path, and otherwise the table path plus
     * "." plus the field name.
     */
    public String getTableRelativePath() {
        String    path;
        
        if( m_tableRef == null )
            return m_field.getName();
        
        path = m_tableRef.getTableRelativePath();
        if( path == null )
            return m_field.getName();
        else
            return path + "." + m_field.getName();
    }

    private void init(TableReference tableRef, Field f)
    {
        m_field = f;
        m_tableRef = tableRef;
    }

    /**
     * A null or empty relationship list leaves m_tableRef null, so rootTable is ignored and the
     * reference is treated as a field on its own table.
     */
    private void init(Table rootTable, Vector relationships, Field f)
    {
        m_field = f;

        if (relationships != null && relationships.size() > 0)
        {
            m_tableRef = new TableReference(rootTable, relationships);
        }
    }

    /**
     * Formats as the table reference followed by ":" and the field name, or just the field name
     * when there is no table reference.
     */
    public String toString()
    {
        if (m_tableRef == null)
        {
            return m_field.getName();
        }
        else
        {
            return m_tableRef.toString() + ":" +
                    m_field.getName();
        }
    }
}
