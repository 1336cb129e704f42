/*
 * Sizes and paints a design-time picture of a text area from its row and column counts. It also
 * turns a drag-resize back into those counts, recording the old and new values as an undoable
 * change that undo and redo replay.
 */
package com.syrorio.shr.page;

import java.awt.Graphics;

public class AgpTextAreaHTMLUnit extends AgpControlHTMLUnitBase
{
	private int m_RowHeight;

	private static String[] m_DOMEvents = {"onBlur", "onChange", "onFocus", "onSelect"};

	public void draw(Graphics g)
	{
		int w = m_Width, h = m_Ascent + m_Descent;
		AgpHTMLUnitHelper.drawBorder(g,w,h);
		AgpHTMLUnitHelper.drawBothScrollBars(g,w,h);
	}

	public String[] getDOMEvents()
	{
		return m_DOMEvents;
	}

	public void layout(int width, int height)
	{
		AgpTextArea textarea = (AgpTextArea)this.getControl();

		m_RowHeight = m_FontStyle.getFont().getHeight();
		m_Descent = m_FontStyle.getMaxDescent();
		// Ascent plus descent equals rows times font height plus 4; for example, 10 rows of 16
		// pixels give 164.
		m_Ascent = m_RowHeight * textarea.getRowCount() + 4 - m_Descent;

		int avgwidth = m_FontStyle.getTextWidth("ABCDEFGHIJabcdefghij0123456789");
		// The sample string has 30 characters, so each column is avgwidth/30 wide; 40 columns at
		// avgwidth 210 give 280, plus two border pixels, for 282.
		m_Width = textarea.getColumnCount() * avgwidth / 30 + 1 + 1;
	}

	public void redo(AgpHTMLUndoable undoable)
	{
		int[] values = (int[])undoable.m_Values;

		AgpTextArea textarea = (AgpTextArea)this.getControl();
		textarea.setRowCount(values[2]);
		textarea.setColumnCount(values[3]);
	}

	public void resize(int width, int height, int full_width, int full_height)
	{
		int avgwidth = m_FontStyle.getTextWidth("ABCDEFGHIJabcdefghij0123456789");
		// This inverts layout: (282-2)*30/210 = 40 columns. m_RowHeight is set only by layout, so
		// layout must run first.
		int columncount = (width - 1 - 1) * 30 / avgwidth;
		int rowcount = (height - 4 + m_Descent) / m_RowHeight;

		AgpTextArea textarea = (AgpTextArea)this.getControl();

		// Slots 0 and 1 hold the old rows and columns for undo; slots 2 and 3 hold the new ones
		// for redo.
		int[] values = new int[4];
		values[0] = textarea.getRowCount();
		values[1] = textarea.getColumnCount();
		values[2] = rowcount;
		values[3] = columncount;

		textarea.setRowCount(rowcount);
		textarea.setColumnCount(columncount);

		AgpHTMLUndoable undoable = new AgpHTMLUndoable(this, values);
		m_Editor.notifyUndoableChange(undoable);
	}

	public void undo(AgpHTMLUndoable undoable)
	{
		int[] values = (int[])undoable.m_Values;

		AgpTextArea textarea = (AgpTextArea)this.getControl();
		textarea.setRowCount(values[0]);
		textarea.setColumnCount(values[1]);
	}

}
