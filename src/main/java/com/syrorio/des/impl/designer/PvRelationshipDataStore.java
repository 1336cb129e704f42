/*
 * Builds a tree of a table's fields and relationships for a designer view, and grows it one level
 * each time a relationship node is expanded. The constructor's init adds a table node, then field
 * nodes, then relationship nodes, all as siblings. Each node carries Name, Type and Image, plus a
 * field or table reference whose path is the chain of Relationship properties on its ancestor
 * nodes. Expanding a relationship node through gotoChild creates a nested store for the table on
 * the other side. That store's flags come from this store's flags and from whether the
 * relationship is an aggregate.
 */
package com.syrorio.des.impl.designer;

import com.syrorio.des.impl.desutil.FieldReference;
import com.syrorio.des.impl.desutil.TableReference;
import com.syrorio.rt.gui.PvIC;
import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoTransientSystemException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.Assert;
import com.syrorio.rt.util.DataCursor;
import com.syrorio.rt.util.TreeDataStore;
import com.syrorio.rts.rtsutil.Field;
import com.syrorio.rts.rtsutil.Relationship;
import com.syrorio.rts.rtsutil.Table;

import java.util.Enumeration;
import java.util.Vector;

public class PvRelationshipDataStore extends TreeDataStore {
	/**
	 * The SHOW_* bits choose which node groups appear, while the two higher bits only tag field
	 * nodes with aggregate metadata; SHOW_ALL covers the five display bits but neither tagging
	 * bit.
	 */
	public static final int SHOW_NON_AGGREGATES = 0X0001;
	public static final int SHOW_NON_AGGREGATES_FIELDS = 0X0002;
	public static final int SHOW_AGGREGATES = 0X0004;
	public static final int SHOW_AGGREGATES_FIELDS = 0X0008;
	public static final int SHOW_FIELDS = 0X0010;
	public static final int SHOW_ALL = 0X001f;
	public static final int FIELDS_MUST_BE_AGGREGATES = 0X0020;
	public static final int THIS_LEVEL_FIELDS_MUST_NOT_BE_AGGREGATES = 0X0040;
	public static final String META_MUST_BE_AGGREGATE = "_Ag_MustBeAggregate";
	public static final String META_MUST_NOT_BE_AGGREGATE = "_Ag_MustNotBeAggregate";
	private Table m_table;
	private int m_flags;
	/**
	 * Bits removed from the flags handed to child stores; children are built with no strip bits of
	 * their own, so removed bits stay off deeper down only because the flags are inherited.
	 */
	private int m_stripFlagsForChildren;

	private PvIC m_IC = DesImplResources.getIC();

	public PvRelationshipDataStore(Table table, DataCursor parent, int flags) throws AgoException {
		this(table, parent, flags, 0);
	}

	public PvRelationshipDataStore(Table table, DataCursor parent, int flags, int stripFlagsForChildren) throws AgoException {
		super(parent);
		m_flags = flags;
		m_stripFlagsForChildren = stripFlagsForChildren;
		// Zero flags fall back to 0x0013 (table node, fields, non-aggregate relationships); a
		// child whose derived flags reach zero gets the same default.
		if (m_flags == 0) m_flags = SHOW_FIELDS | SHOW_NON_AGGREGATES_FIELDS | SHOW_NON_AGGREGATES;
		m_table = table;
		init(parent);
	}
	/**
	 * Inserts one sibling per relationship whose aggregate status equals aggregates, each after
	 * the one before, so they keep the enumeration order; the cursor ends on the last inserted
	 * node, so a second call appends after the first call's nodes.
	 */
	private void addRels(DataCursor cursor, boolean aggregates)	throws AgoException {
		for (Enumeration e = m_table.getRelationships(); e.hasMoreElements();) {
          Relationship r = (Relationship) e.nextElement();
          boolean isAggregate = r.isAggregate(m_table);
          // True exactly when the relationship's aggregate status and the requested kind agree.
          if (!(isAggregate ^ aggregates)) {
				Table otherTable = r.getOtherTable(m_table);
				cursor.insertAfter();
				cursor.gotoNext();
				cursor.setProperty("Name", new StringBuffer(String.valueOf(otherTable.getName())).append(" (").append(r.getName()).append(")").toString());
				cursor.setProperty("Type", "RELATIONSHIP");
				if (isAggregate) {
					cursor.setProperty(META_MUST_BE_AGGREGATE, Boolean.TRUE);
					cursor.setProperty("Image", ((AgoRsrcMgr) m_IC).getImage(DesImplResources.SmallOneManyRelationshipImage));
				} else if (r.getType() == 1) {
					cursor.setProperty("Image", ((AgoRsrcMgr) m_IC).getImage(DesImplResources.SmallOneOneRelationshipImage));
				} else {
					cursor.setProperty("Image", ((AgoRsrcMgr) m_IC).getImage(DesImplResources.SmallManyOneRelationshipImage));
				}
				cursor.setProperty("Relationship", r);
				Vector v = new Vector();
				v.addElement(r);
				Table rootTable = m_table;
          		// Walks the ancestors to put the relationship path in root-first order, stepping
          		// rootTable back across each relationship so the reference starts from the table
          		// at the top of the tree.
          		for(DataCursor p = cursor.copyCursor();p.gotoParent();) {
          			r = (Relationship)p.getProperty("Relationship");
          			if (r != null) {
              			rootTable = r.getOtherTable(rootTable);
		  				v.insertElementAt(r, 0);
          			}
          		}

				cursor.setProperty("TableRef",  new TableReference(rootTable, v));

          }
        }
	}
		/**
		 * Determines whether this tree node may have child nodes.
		 */
	public boolean allowsChildren(DataCursor cursor) {
		return "RELATIONSHIP".equals(cursor.getProperty("Type"));
	}
			/**
		 * Moves the specified cursor to point at the first child of its current
		 * record and returns true if the move was successful. Otherwise, leaves
		 * the cursor unchanged and returns false.
		 */
	public boolean gotoChild(DataCursor cursor) throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException {
		// A child store attached by an earlier expansion is reused; only the first expansion
		// builds one.
		if (super.gotoChild(cursor)) return true;
		if (!"RELATIONSHIP".equals(cursor.getProperty("Type"))) return false;
		try {

			Relationship r = (Relationship) cursor.getProperty("Relationship");
			Table table1 = r.getTable1();
			Table table2 = r.getTable2();
			Assert.isTrue(table1.getName().equals(m_table.getName()) || table2.getName().equals(m_table.getName()), "Bad relationship");
			// The destination is the table on the far side of the relationship from this store's
			// table.
			Table destTable = m_table == table1 ? table2 : table1;
			int newFlags = m_flags;
			// The top-level-only tag is dropped, so it tags fields of the first level only.
			newFlags &= ~THIS_LEVEL_FIELDS_MUST_NOT_BE_AGGREGATES;
			// Example: under SHOW_ALL (0x1f) an aggregate relationship gives 0x3f and keeps fields
			// because SHOW_AGGREGATES_FIELDS is set; from 0x17 it gives 0x27, which hides the
			// child's fields.
			if (cursor.getProperty(META_MUST_BE_AGGREGATE) != null) {
				newFlags |= FIELDS_MUST_BE_AGGREGATES;
				if ((m_flags & SHOW_AGGREGATES_FIELDS) == 0) newFlags &= ~SHOW_FIELDS;
			} else if ((m_flags & SHOW_NON_AGGREGATES_FIELDS) == 0) newFlags &= ~SHOW_FIELDS;
			newFlags &= ~m_stripFlagsForChildren;

			try {
				// Broadcast is suspended while the child store is built and attached, and the
				// finally block restores it even if construction throws.
				disableBroadcast();
				PvRelationshipDataStore ds = new PvRelationshipDataStore(destTable, cursor, newFlags);
				setChildDataStore(cursor, ds);
			} finally {
				enableBroadcast();
			}

			return super.gotoChild(cursor);
		} catch (AgoException ex) {
			AGC.printStackTrace(ex);
			return false;
		}
	}

	private void init(DataCursor parent) throws AgoException {
		if (m_table == null) return;

		Vector rels = null;

		// Collects relationships from the parent node upwards until a node has none, inserting at
		// index 0 so rels is root-first; rels stays null for a top-level store.
		if (parent != null) {
			DataCursor p = parent.copyCursor();
			do {
				Relationship r = (Relationship) p.getProperty("Relationship");
				if (r == null) break;
				if (rels == null) rels = new Vector();
				rels.insertElementAt(r, 0);
			} while (p.gotoParent());
		}

		DataCursor cursor = getCursor();

		if ((m_flags & SHOW_FIELDS) != 0) {
			// The table node is the first child of the store root, and fields follow it as
			// siblings rather than as its children.
			cursor.appendChild();
			cursor.gotoChild();
			cursor.setProperty("Name", m_table.getName());
			cursor.setProperty("Type", "_Table");
			cursor.setProperty("Image", ((AgoRsrcMgr) m_IC).getImage(DesImplResources.SmallTableImage));
			cursor.setProperty("TableRef", new TableReference(rels, m_table));

			for (Enumeration e = m_table.getFields(); e.hasMoreElements();) {
				Field f = (Field) e.nextElement();
				// Fields in state 2 are left out of the tree.
				if (f.getState() == 2) continue;
				cursor.insertAfter();
				cursor.gotoNext();
				cursor.setProperty("Name", f.getName());
				cursor.setProperty("Type", "Field");
				cursor.setProperty("Image", ((AgoRsrcMgr) m_IC).getImage(DesImplResources.SmallFieldImage));
				cursor.setProperty("FieldRef", new FieldReference(rels, f));
				// Must-be-aggregate wins when both tagging bits are set.
				if ((m_flags & FIELDS_MUST_BE_AGGREGATES) != 0) {
					cursor.setProperty(META_MUST_BE_AGGREGATE, Boolean.TRUE);
				} else if ((m_flags & THIS_LEVEL_FIELDS_MUST_NOT_BE_AGGREGATES) != 0) {
					cursor.setProperty(META_MUST_NOT_BE_AGGREGATE, Boolean.TRUE);
				}
			}
		}

		// Non-aggregate relationships go before aggregate ones, and both come after any field
		// nodes.
		if ((m_flags & SHOW_NON_AGGREGATES) != 0) addRels(cursor, false);

		if ((m_flags & SHOW_AGGREGATES) != 0) addRels(cursor, true);

	}
}
