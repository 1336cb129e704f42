/*
 * Describes a navigation path from a root table through an ordered list of relationships to a
 * destination table. Each constructor supplies two of the three parts or a dotted path, derives
 * the missing table by calling getOtherTable once per relationship, and passes all three to init.
 * The static factories parse strings of the form "Root.rel1.rel2" into these constructors, and the
 * getters and toString turn the stored parts back into text.
 */
package com.syrorio.des.impl.desutil;

import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.Assert;
import com.syrorio.rt.util.Misc;
import com.syrorio.rt.util.VectorMisc;
import com.syrorio.rts.rtsutil.Relationship;
import com.syrorio.rts.rtsutil.Table;
import com.syrorio.rts.rtsutil.WebBase;

import java.util.Enumeration;
import java.util.Vector;

public final class TableReference {
	private Table m_rootTable;

	/**
	 * Holds the vector passed in or built by a constructor, not a copy; getRelationships returns
	 * this same vector, so changes made by callers alter the reference.
	 */
	private Vector m_relationships;

	private Table m_destTable;

	public TableReference(Table rootTable) {
		// With no relationships the root is also the destination.
		this.init(rootTable, new Vector<>(), rootTable);
	}

	public TableReference(Table rootTable, String tableRelativePath) throws AgoException {
		Table table = rootTable;
		Vector relationships = new Vector<>();
		Relationship r;
		String rel;

		Assert.isTrue(tableRelativePath.length() > 0, "empty tableRelativePath");

		String path = tableRelativePath;
		// Each segment before a '.' names a relationship of the table reached so far. From root
		// Customers, "Orders.Order_Details" follows Orders inside the loop, and the remaining
		// "Order_Details" is resolved after it.
		while (true) {
			int i = path.indexOf('.');
			if (i == -1) {
				break;
			}

			rel = path.substring(0, i);
			path = path.substring(i + 1);
			r = table.getRelationship(rel);
			relationships.addElement(r);
			table = r.getOtherTable(table);
		}

		r = table.getRelationship(path);
		relationships.addElement(r);
		table = r.getOtherTable(table);

		init(rootTable, relationships, table);
	}

	public TableReference(Table rootTable, Vector relationships) {
		Table table = rootTable;
		if (relationships != null) {
			int count = relationships.size();
			for (int i = 0; i < count; i++) {
				Relationship r = (Relationship) relationships.elementAt(i);
				table = r.getOtherTable(table);
			}
		}

		init(rootTable, relationships, table);
	}

	public TableReference(Vector relationships, Table destTable) {
		Table table = destTable;
		if (relationships != null) {
			int count = relationships.size();
			// Walking the relationships from last to first recovers the root from the destination.
			for (int i = count - 1; i >= 0; i--) {
				Relationship r = (Relationship) relationships.elementAt(i);
				table = r.getOtherTable(table);
			}
		}

		init(table, relationships, destTable);
	}

	public static final TableReference buildAggregateTableRef(WebBase webbase, String atrString) throws AgoException {
		// E.g. "Customers.Orders.Order_Details.Main"
		// or "Customers"

		int index = atrString.indexOf('.');
		if (index == -1) {
			return new TableReference(webbase.getTable(atrString));
		}
		String rootTableName = atrString.substring(0, index);
		Table rootTable = webbase.getTable(rootTableName);
		String relsString = atrString.substring(index + 1);

		Table table = rootTable;

		String path = relsString;
		String tableRelativePath = "";
		// Relationships are kept only while each is aggregate from the current table's side; the
		// walk stops at the first name that fails lookup or is not aggregate and keeps the prefix
		// so far. For "Customers.Orders.Main", if Orders is aggregate and Main is not found, the
		// path becomes "Orders".
		while (true) {
			String relName;

			index = path.indexOf('.');
			if (index == -1) {
				relName = path;
			} else {
				relName = path.substring(0, index);
			}

			Relationship relationship;
			try {
				relationship = table.getRelationship(relName);
			} catch (AgoException te) {
				break;
			}
			if (relationship.isAggregate(table) == false) {
				break;
			}
			if (tableRelativePath.length() == 0) {
				tableRelativePath = tableRelativePath + relName;
			} else {
				tableRelativePath = tableRelativePath + "." + relName;
			}
			if (index == -1) {
				break;
			}
			path = path.substring(index + 1);
			table = relationship.getOtherTable(table);
		}

		// If the first relationship is already rejected, the empty path reaches the constructor's
		// non-empty assertion.
		return new TableReference(rootTable, tableRelativePath);
	}

	public boolean equals(Object obj) {
		if ((obj != null) && (obj instanceof TableReference)) {
			TableReference ref = (TableReference) obj;
			return Misc.equals(m_rootTable, ref.m_rootTable) && VectorMisc.equals(m_relationships, ref.m_relationships) && Misc.equals(m_destTable, ref.m_destTable);
		}
		return false;
	}

	public static TableReference fromAbsolutePath(WebBase webbase, String absolutePath) throws AgoException {
		// E.g. "Customers.Orders.Order_Details.Main"

		int index = absolutePath.indexOf('.');
		if (index == -1) {
			return new TableReference(webbase.getTable(absolutePath));
		}

		String rootTableName = absolutePath.substring(0, index);
		Table rootTable = webbase.getTable(rootTableName);
		String relsString = absolutePath.substring(index + 1);
		return new TableReference(rootTable, relsString);
	}

	public String getAbsolutePath() {
		String root = m_rootTable.getName();
		String path = getTableRelativePath();
		// getTableRelativePath returns null, not "", when there are no relationships.
		if (path == null) {
			return root;
		}

		return root + "." + path;
	}

	public Table getDestTable() {
		return m_destTable;
	}

	public Vector getRelationships() {
		return m_relationships;
	}

	public Table getRootTable() {
		return m_rootTable;
	}

	public String getTableRelativePath() {
		String path = null;
		for (Enumeration e = m_relationships.elements(); e.hasMoreElements();) {
			Relationship r = (Relationship) e.nextElement();
			if (path == null) {
				path = r.getName();
				continue;
			}
			path = path + "." + r.getName();
		}

		return path;
	}

	private void init(Table rootTable, Vector relationships, Table destTable) {
		m_rootTable = rootTable;
		m_relationships = relationships;
		m_destTable = destTable;

		if (m_relationships == null) {
			m_relationships = new Vector();
		}
	}

	public boolean isAggregate() {
		Table table = m_rootTable;
		int count = m_relationships.size();
		for (int i = 0; i < count; i++) {
			Relationship r = (Relationship) m_relationships.elementAt(i);
			// isAggregate is passed the table reached so far, not the root; with no relationships
			// the result is false.
			if (r.isAggregate(table)) {
				return true;
			}
			table = r.getOtherTable(table);
		}

		return false;
	}

	public String toString() {
		String s = m_rootTable.getName();
		int count = m_relationships.size();
		for (int i = 0; i < count; i++) {
			Relationship r = (Relationship) m_relationships.elementAt(i);
			s = s + "." + r.getName();
		}

		// Unlike getAbsolutePath, this appends the destination table's name after the relationship
		// names, so only a root-only reference prints as the bare root name.
		if (count > 0) {
			s = s + "." + m_destTable.getName();
		}

		return s;
	}
}
