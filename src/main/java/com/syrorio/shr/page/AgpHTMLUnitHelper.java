package com.syrorio.shr.page;

import java.awt.Color;
import java.awt.Graphics;

/**
 * Draws the parts of form controls (borders, buttons, scroll bars) for the page designer.
 */
class AgpHTMLUnitHelper {
	static final int SCROLLBAR = 16;

	/** A sunken border around the w by h box. */
	static void drawBorder(Graphics g, int w, int h) {
		Color c = g.getColor();
		g.setColor(Color.white);
		g.fillRect(0, 0, w, h);
		g.setColor(Color.gray);
		g.drawLine(0, 0, w - 1, 0);
		g.drawLine(0, 0, 0, h - 1);
		g.setColor(Color.lightGray);
		g.drawLine(w - 1, 0, w - 1, h - 1);
		g.drawLine(0, h - 1, w - 1, h - 1);
		g.setColor(c);
	}

	/** A raised button in the box at x, y. */
	static void drawButton(Graphics g, int x, int y, int w, int h) {
		Color c = g.getColor();
		g.setColor(Color.lightGray);
		g.fill3DRect(x, y, w, h, true);
		g.setColor(c);
	}

	/** A button with a downward arrow. */
	static void drawDownButton(Graphics g, int x, int y, int w, int h) {
		drawButton(g, x, y, w, h);
		Color c = g.getColor();
		g.setColor(Color.black);
		int cx = x + w / 2;
		int cy = y + h / 2;
		g.fillPolygon(new int[] {cx - 4, cx + 4, cx}, new int[] {cy - 2, cy - 2, cy + 2}, 3);
		g.setColor(c);
	}

	/** A vertical scroll bar at the right edge, its thumb sized to the visible rows out of n. */
	static void drawVScrollBar(Graphics g, int w, int h, int n, int visibleRows) {
		int x = w - SCROLLBAR;
		Color c = g.getColor();
		g.setColor(Color.lightGray);
		g.fillRect(x, 0, SCROLLBAR, h);
		int thumb = (n <= visibleRows || n == 0) ? h : Math.max(SCROLLBAR, h * visibleRows / n);
		g.fill3DRect(x, 0, SCROLLBAR, thumb, true);
		g.setColor(c);
	}

	/** Vertical and horizontal scroll bars at the right and bottom edges. */
	static void drawBothScrollBars(Graphics g, int w, int h) {
		drawVScrollBar(g, w, h - SCROLLBAR, 1, 1);
		Color c = g.getColor();
		g.setColor(Color.lightGray);
		g.fill3DRect(0, h - SCROLLBAR, w - SCROLLBAR, SCROLLBAR, true);
		g.fillRect(w - SCROLLBAR, h - SCROLLBAR, SCROLLBAR, SCROLLBAR);
		g.setColor(c);
	}
}
