/*
 * Paints a design-time picture of a single-line input: a white box with dark top and left edges,
 * light bottom and right edges, and the field's value drawn inside. The value is masked with
 * asterisks unless the field type is TEXT. layout derives the box from the field size and font
 * metrics. resize turns a new width back into a size and records the old and new sizes as an
 * undoable change for undo and redo.
 */
package com.syrorio.shr.page;

import java.awt.Color;
import java.awt.Graphics;

public class AgpTextFieldHTMLUnit extends AgpControlHTMLUnitBase
{
	public static final int LEFTMARGIN = 1;
	public static final int RIGHTMARGIN = 1;
	public static final int TOPMARGIN = 1;
	public static final int BOTTOMMARGIN = 1;

	private static String[] m_DOMEvents = {"onBlur", "onChange", "onFocus", "onSelect"};

	/**
	 * Holds the masked string last returned; it is reused when the value's length matches, because
	 * masking depends only on length.
	 */
	transient String m_CacheValue;

	public void draw(Graphics g)
	{
		int w = m_Width, h = m_Ascent + m_Descent;

		Color c = g.getColor();

		g.setColor(Color.white);
		g.fillRect(0, 0, w - 1, h - 1);

		g.setColor(Color.black);
		g.drawLine(0, 0, w - 1, 0);
		g.drawLine(0, 0, 0, h - 1);
		g.drawLine(1, 1, w - 2, 1);
		g.drawLine(1, 1, 1, h - 2);

		g.setColor(Color.lightGray);
		g.drawLine(w - 1, h - 1, 0, h - 1);
		g.drawLine(w - 1, h - 1, w - 1, 0);
		g.drawLine(w - 2, h - 2, 1, h - 2);
		g.drawLine(w - 2, h - 2, w - 2, 1);

		String value = getDisplayValue();
		if (value != null)
			m_FontStyle.drawText(g, value, LEFTMARGIN, m_Ascent);

		g.setColor(c);
	}

	public String[] getDOMEvents()
	{
		return m_DOMEvents;
	}

	public String getDisplayValue()
	{
		AgpTextField text = (AgpTextField)getControl();

		String value = text.getValue();
		if (value == null)
			return "";
		if (text.getType().equalsIgnoreCase("TEXT"))
			return value;

		if (m_CacheValue != null && m_CacheValue.length() == value.length())
			return m_CacheValue;

		// Cache masked display text for non-TEXT type field
		StringBuffer buf = new StringBuffer();
		for (int i = 0, n = value.length(); i < n; i++)
			buf.append('*');
		m_CacheValue = buf.toString();

		return m_CacheValue;
	}

	public void layout(int width, int height)
	{
		AgpTextField text = (AgpTextField)getControl();

		int size = text.getSize();
		// A size of 0 is drawn 20 characters wide.
		if (size == 0)
			size = 20;

		int avgwidth = m_FontStyle.getTextWidth("ABCDEFGHIJabcdefghij0123456789");
		// With avgwidth 210 for the 30-character sample, size 20 gives 20*210/30 = 140, plus 2
		// margin pixels, for 142.
		m_Width = size * avgwidth / 30 + LEFTMARGIN + RIGHTMARGIN;

		m_Ascent = m_FontStyle.getMaxAscent() + TOPMARGIN;
		m_Descent = m_FontStyle.getMaxDescent() + BOTTOMMARGIN;
	}

	public void redo(AgpHTMLUndoable undoable)
	{
		int[] values = (int[])undoable.m_Values;

		AgpTextField text = (AgpTextField)getControl();
		text.setSize(values[1]);
	}

	public void resize(int width, int height, int full_width, int full_height)
	{
		int avgwidth = m_FontStyle.getTextWidth("ABCDEFGHIJabcdefghij0123456789");
		// Unlike layout, this does not subtract the margins; 142 pixels at avgwidth 210 gives
		// 142*30/210 = 20 by integer division.
		int size = width * 30 / avgwidth;

		AgpTextField text = (AgpTextField)getControl();

		int[] values = new int[2];
		values[0] = text.getSize();
		values[1] = size;

		text.setSize(size);

		AgpHTMLUndoable undoable = new AgpHTMLUndoable(this, values);
		m_Editor.notifyUndoableChange(undoable);
	}

	public void undo(AgpHTMLUndoable undoable)
	{
		int[] values = (int[])undoable.m_Values;

		AgpTextField text = (AgpTextField)getControl();
		text.setSize(values[0]);
	}

}
