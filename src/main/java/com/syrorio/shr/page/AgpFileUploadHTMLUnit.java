/*
 * Lays out and paints an editor preview of a file input: a white bevelled text box with a Browse
 * button on its right, sized from the control's SIZE property. Layout must run before draw or
 * resize, since both read the button width it computes. Resizing turns a pixel width back into a
 * character count, sets it on the control and records the old and new sizes, which undo and redo
 * reapply.
 */
package com.syrorio.shr.page;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

public class AgpFileUploadHTMLUnit extends AgpControlHTMLUnitBase {
	public static final int LEFTMARGIN = 6;
	public static final int RIGHTMARGIN = 6;
	public static final int TOPMARGIN = 4;
	public static final int BOTTOMMARGIN = 2;

	private static String m_DOMEvents[] = { 
		"onBlur", 
		"onFocus", 
	};

	/**
	 * Keeps the width from the inherited layout before this layout replaces it; draw uses it to
	 * centre the name.
	 */
	transient int m_LabelWidth;
	transient int m_buttonwidth;
	transient int m_buttontextoffset;

	public AgpFileUploadHTMLUnit() {
	}

	public void draw(Graphics g) {
		// The box ends where the button begins, so the button fills the rightmost m_buttonwidth
		// pixels.
		int w = super.m_Width - m_buttonwidth;
		int h = super.m_Ascent + super.m_Descent;

		Color c = g.getColor();

		g.setColor(Color.white);
		g.fillRect(0, 0, w - 1, h - 1);

		g.setColor(Color.black);
		g.drawLine(0, 0, w - 1, 0);
		g.drawLine(0, 0, 0, h - 1);

		g.drawLine(1, 1, w - 2, 1);
		g.drawLine(1, 1, 1, h - 2);
		g.setColor(Color.lightGray);

		g.drawLine(w-1, h-1, 0, h-1);
		g.drawLine(w-1, h-1, w-1, 0);

		g.drawLine(w-2, h-2, 1, h-2);
		g.drawLine(w-2, h-2, w-2, 1);

		AgpFileUpload file = (AgpFileUpload)getControl();
		String value = file.getName();

		if (value != null) {
			super.m_FontStyle.drawText(g, value, (w - m_LabelWidth) / 2, super.m_Ascent - 2);
		}

		Rectangle R = new Rectangle(w, 0, m_buttonwidth, h);

		AgpHTMLUnitHelper.drawButton(g, w, 0, m_buttonwidth, h);

		super.m_FontStyle.drawText(g, "Browse ...", w + m_buttontextoffset, super.m_Ascent);

		g.setColor(c);
	}

	public String[] getDOMEvents() {
		return m_DOMEvents;
	}
	
	public void layout(int width, int height) {
		super.layout(width, height);

		m_LabelWidth = super.m_Width;

		AgpFileUpload file = (AgpFileUpload)getControl();

		int size = file.getSize();

		// A SIZE of 0 is laid out as 20 characters.
		if (size == 0) {
			size = 20;
		}

		m_buttonwidth = super.m_FontStyle.getTextWidth("    Browse ...    ");

		int w = super.m_FontStyle.getTextWidth("Browse ...");
		this.m_buttontextoffset = (m_buttonwidth - w) / 2;

		int avgwidth = super.m_FontStyle.getTextWidth("ABCDEFGHIJabcdefghij0123456789");

		// For example, size 20 with a 180-pixel sample string adds 20*180/30 = 120 pixels to the
		// margins and button.
		super.m_Width = LEFTMARGIN + RIGHTMARGIN + m_buttonwidth + (size * avgwidth) / 30;
		super.m_Ascent = super.m_FontStyle.getMaxAscent() + TOPMARGIN;
		super.m_Descent = super.m_FontStyle.getMaxDescent() + BOTTOMMARGIN;
	}
	
	public void redo(AgpHTMLUndoable undo) {
		int[] oldvalues = (int[]) undo.m_Values;
		AgpFileUpload file = (AgpFileUpload)getControl();

		file.setSize(oldvalues[1]);
	}

	public void resize(int newwidth, int newheight, int final_width, int final_height) {
		int avgwidth = super.m_FontStyle.getTextWidth("ABCDEFGHIJabcdefghij0123456789");
		// Reverses layout's width formula: a 120-pixel field with a 180-pixel sample gives
		// 120*30/180 = 20, with integer division rounding down.
		int textfield_width = newwidth - LEFTMARGIN - RIGHTMARGIN - m_buttonwidth;
		// the sample text is 30 characters wide
		int size = textfield_width * 30 / avgwidth;

		AgpFileUpload file = (AgpFileUpload)getControl();

		// Index 0 holds the old size for undo, index 1 the new size for redo.
		int[] values = new int[2];
		values[0] = file.getSize();
		values[1] = size;

		file.setSize(size);

		AgpHTMLUndoable undo = new AgpHTMLUndoable(this, values);
		super.m_Editor.notifyUndoableChange(undo);
	}
	
	public void undo(AgpHTMLUndoable undo) {
		int[] oldvalues = (int[]) undo.m_Values;
		AgpFileUpload file = (AgpFileUpload)getControl();

		file.setSize(oldvalues[0]);
	}

}
