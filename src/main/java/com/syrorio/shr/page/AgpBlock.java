package com.syrorio.shr.page;

import java.util.Vector;

/**
 * A tag that holds a run of the page's controls: a table cell, a list item, or (as an
 * AgpContainer) a table or list of such blocks. m_BeginIndex is the index of the block's own tag
 * in the page's control list and m_EndIndex that of its end tag; the controls between them are
 * the block's content, and m_Controls lists those that belong to it directly.
 */
public class AgpBlock extends AgpTag {
	static final long serialVersionUID = 5863028360577003324L;

	public transient int m_BeginIndex;
	public transient int m_EndIndex;
	public transient Vector m_Controls = new Vector();

	public void addControl(AgiPageControl control) {
		m_Controls.addElement(control);
	}

	public Vector getControls() {
		return m_Controls;
	}
}
