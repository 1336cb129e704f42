package com.syrorio.rt.rteditor;

import java.awt.Graphics;

/**
 * One unit of the HTML editor's document (a control of the page), which lays itself out, draws
 * itself and can be copied into another block.
 */
public interface AgiHTMLUnit {
	public AgiHTMLUnit cloneUnit(AgiHTMLBlock block);

	public void layout(int fullWidth, int fullHeight);

	public void resize(int width, int height, int fullWidth, int fullHeight);

	public void draw(Graphics g);

	public int getWidth();

	public int getAscent();

	public int getDescent();

	public void setEditor(AgiHTMLEditor editor);

	public void setFontStyle(AgiHTMLFontStyle fontStyle);

	public AgiHTMLFontStyle getFontStyle();
}
