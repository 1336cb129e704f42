/*
 * Adapts a PvRelationshipDataStore tree to the GetNamedVarUI interface, so a variable picker can
 * browse a table's fields and related tables. The public constructor builds the store, moves to
 * its table node and wraps that node's following siblings as its children right away. Deeper nodes
 * come from the private constructor and wrap their cursor's children only on the first call to
 * getNamedVarChildren. getNamedVar turns field nodes into NamedVariable objects, and table or
 * relationship nodes too when table variables are requested, caching the result on each node.
 */
package com.syrorio.des.impl.designer;

import com.syrorio.des.impl.desutil.FieldReference;
import com.syrorio.des.impl.desutil.TableReference;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.DataCursor;
import com.syrorio.rt.util.DataStore;
import com.syrorio.rts.exprbuild.NamedVariable;
import com.syrorio.rts.rtsutil.Field;
import com.syrorio.rts.rtsutil.Relationship;
import com.syrorio.rts.rtsutil.Table;

import java.awt.Image;
import java.util.Vector;

public class TableVarUI implements GetNamedVarUI {
	public final static int INCLUDE_TABLEVAR = 1;
	public final static int INCLUDE_AGGREGATES = 2;
	public final static int TOP_LEVEL_MUST_NOT_BE_AGGREGATES = 4;
	public final static int TABLE_COLID = 9999999;
	/**
	 * Static counter shared by every instance; each new field variable takes its value and
	 * decrements it, giving -1, -2 and so on.
	 */
	private static int m_uniqueColID = -1;
	private String m_alias;
	private DataCursor m_cursor;
	private TableVarUI[] m_children;
	private boolean m_childrenComputed;
	private GetNamedVarUI m_parent;
	private NamedVariable m_namedVar;
	private boolean m_wantTableVars;

	/**
	 * Used for child nodes; m_childrenComputed stays false, so their children are wrapped lazily.
	 */
	private TableVarUI(DataCursor c, TableVarUI parent, boolean wantTableVars) {
		m_cursor = c;
		m_parent = parent;
		m_wantTableVars = wantTableVars;
	}

	public TableVarUI(Table table) throws AgoException {
		this(table, 0, null);
	}

	public TableVarUI(Table table, int flags) throws AgoException {
		this(table, flags, null);
	}

	public TableVarUI(Table table, int flags, String alias) throws AgoException {

		m_alias = alias;
		m_wantTableVars = (flags & INCLUDE_TABLEVAR) != 0;
		// Example: flags 0 gives SHOW_ALL without SHOW_AGGREGATES, 0x1b; adding
		// TOP_LEVEL_MUST_NOT_BE_AGGREGATES gives 0x5b, which tags the top-level fields as
		// must-not-be-aggregate.
		int dsFlags = PvRelationshipDataStore.SHOW_ALL;
		if ((flags & INCLUDE_AGGREGATES) == 0) dsFlags &= ~PvRelationshipDataStore.SHOW_AGGREGATES;
		if ((flags & TOP_LEVEL_MUST_NOT_BE_AGGREGATES) != 0) dsFlags |= PvRelationshipDataStore.THIS_LEVEL_FIELDS_MUST_NOT_BE_AGGREGATES;
		DataStore ds = new PvRelationshipDataStore(table, null, dsFlags);
		m_cursor = ds.getCursor();
		// This node wraps the table node, and the field and relationship nodes inserted after it
		// as siblings become its children.
		m_cursor.gotoChildNT();
		Vector children = new Vector();
		for (DataCursor c = m_cursor.copyCursor(); c.gotoNext();)
			children.addElement(new TableVarUI(c.copyCursor(), this, m_wantTableVars));
		int s = children.size();
		if (s > 0) {
			m_children = new TableVarUI[s];
			children.copyInto(m_children);
		}
		// Marked computed even when m_children stays null, so a table with no fields or
		// relationships reports no children.
		m_childrenComputed = true;
	}

	/**
	 * Returns <CODE>true</CODE> if this node may have children; <CODE>false</CODE> otherwise
	 *
	 * @param arg an argument which describes the state of the rest of the tree
	 */
	public boolean allowsNamedVarChildren(GetNamedVarUIArg arg) {
		if (m_childrenComputed && m_children != null) return true;
		return m_cursor.allowsChildren();
	}
	/**
	 * Returns the named variable that this UI element represents, if there is one
	 */
	public NamedVariable getNamedVar(GetNamedVarUIArg arg) {
		if (m_namedVar != null) return m_namedVar;
		FieldReference fr = (FieldReference) m_cursor.getProperty("FieldRef");
		if (fr == null) {
			if (m_wantTableVars) {
				TableReference tr = (TableReference) m_cursor.getProperty("TableRef");
				// Relationship nodes also carry TableRef, so they yield a table variable here too;
				// nodes with neither reference return null and are checked again on the next call.
				if (tr != null) m_namedVar = NamedVariable.fromData(tr.getAbsolutePath(), 'X', TABLE_COLID, null, null, 0, null, null);
			}
			return m_namedVar;
		}
		Field f = fr.getField();
		int flags = 0;
		// Flag 1 means must be aggregate and 2 means must not be, matching the metadata the data
		// store set on the node.
		if (m_cursor.getProperty(PvRelationshipDataStore.META_MUST_BE_AGGREGATE) != null) flags |= 1;
		else if (m_cursor.getProperty(PvRelationshipDataStore.META_MUST_NOT_BE_AGGREGATE) != null) flags |= 2;

		m_namedVar = NamedVariable.fromData(getNamedVarPath(arg), f.getJavaType(), m_uniqueColID--, null, null, flags, null, null);
		return m_namedVar;
	}

	/**
	 * Returns the leaf that has absolutePath
	 */
	public NamedVariable getNamedVar(String name, Object arg) {
		return GetNamedVarUIHelper.getNamedVar(this, name, (GetNamedVarUIArg) arg);
	}
	/**
	 * Returns the children of this as <Code>GetNamedVarUI</CODE>
	 *
	 * @param arg an argument which describes the state of the rest of the tree
	 */
	public GetNamedVarUI[] getNamedVarChildren(GetNamedVarUIArg arg) {
		// An empty result is cached as a zero-length array, so the cursor is walked only once.
		if (m_children == null) {
			if (!allowsNamedVarChildren(arg)) return null;
			DataCursor c = m_cursor.copyCursor();
			Vector v = new Vector();
			if (c.gotoChildNT()) {
				do {
					v.addElement(new TableVarUI(c.copyCursor(), this, m_wantTableVars));
				} while (c.gotoNextNT());
			}
			m_children = new TableVarUI[v.size()];
			v.copyInto(m_children);
		}
		return m_children;
	}
	/**
	 * Returns an icon representing this GetNamedVarUI
	 */
	public java.awt.Image getNamedVarIcon() {
		return (java.awt.Image) m_cursor.getProperty("Image");
	}
	/**
	 * Returns the name of this <Code>GetNamedVarUI</Code>
	 */
	public String getNamedVarName(GetNamedVarUIArg arg) {
		// Only the public constructor sets the alias, so it can rename the root node alone.
		if (m_alias != null) return m_alias;
		String type = (String) m_cursor.getProperty("Type");
		// Relationship nodes show the bare relationship name instead of the store's "Table
		// (relationship)" label.
		if ("RELATIONSHIP".equals(type)) {
			Relationship r = (Relationship) m_cursor.getProperty("Relationship");
			return r.getName();
		}
		return (String) m_cursor.getProperty("Name");
	}
	/**
	 * Returns the parent of this as <Code>GetNamedVarUI</CODE>
	 */
	public GetNamedVarUI getNamedVarParent() {
		return m_parent;
	}
	/**
	 * Returns the Path for this <Code>GetNamedVarUI</Code>
	 */
	public String getNamedVarPath(GetNamedVarUIArg arg) {
		return GetNamedVarUIHelper.getNamedVarPath(this, arg);
	}

	public int getOrdinal(NamedVariable nv) {
		return -1;
	}

	public boolean isFullTextSearchTable(String tableName) {
		return false;
	}

	public void setNamedVarParent(GetNamedVarUI p) {
		m_parent = p;
	}
}
