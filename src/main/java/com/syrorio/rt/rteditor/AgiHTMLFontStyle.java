package com.syrorio.rt.rteditor;

import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * The font that the HTML editor lays out and draws a unit's text in.
 */
public interface AgiHTMLFontStyle {
	/** The measures of the font. */
	public FontMetrics getFont();

	public int getTextWidth(String text);

	public int getMaxAscent();

	public int getMaxDescent();

	/** Draws the text with its baseline at y. */
	public void drawText(Graphics g, String text, int x, int y);
}
