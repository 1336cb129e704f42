package com.syrorio.rt.inspector;

import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.Undoable;

import java.util.Vector;

/**
 * The undoable change of a property collection (the children of one type of an object's
 * metadata): the collection is kept as it was before the change and as it is after it.
 */
public class PropertyCollectionChange implements Undoable {
	private final MetaData m_meta;
	private final String m_collectionType;
	private Vector m_before;
	private Vector m_after;

	public PropertyCollectionChange(Object owner, MetaData meta, String collectionType, String property, Object value,
			PropertyEditorHelper helper) {
		m_meta = meta;
		m_collectionType = collectionType;
		m_before = copy();
	}

	private Vector copy() {
		Vector v = new Vector();
		for (MetaData c = m_meta.getFirstChild(); c != null; c = c.getNextMetaData())
			if (m_collectionType.equals(c.getType()))
				v.addElement(c.clone());
		return v;
	}

	private void restore(Vector children) {
		MetaData c = m_meta.getFirstChild();
		while (c != null) {
			MetaData next = c.getNextMetaData();
			if (m_collectionType.equals(c.getType()))
				c.remove();
			c = next;
		}
		for (int i = 0; i < children.size(); i++)
			m_meta.addChild((MetaData) ((MetaData) children.elementAt(i)).clone());
	}

	/** Called once the change is made: records the collection after it. */
	public void doIt() {
		m_after = copy();
	}

	public void undo() {
		if (m_after == null)
			m_after = copy();
		restore(m_before);
	}

	public void redo() {
		if (m_after != null)
			restore(m_after);
	}

	public boolean combine(Undoable next) {
		return false;
	}

	public void recycle() {
		m_before = null;
		m_after = null;
	}
}
