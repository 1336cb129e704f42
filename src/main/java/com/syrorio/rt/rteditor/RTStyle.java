package com.syrorio.rt.rteditor;

import java.util.StringTokenizer;

/**
 * The box of a piece of a rich-text page: its position and size, in pixels, as a CSS style
 * gives them ("left:10px;top:20px;width:100;height:40").
 */
public class RTStyle {
	public int m_Left;
	public int m_Top;
	public int m_Width;
	public int m_Height;

	/**
	 * Reads left, top, width and height from the style; other declarations, and values that are
	 * not pixel numbers, are skipped. A null style leaves the box empty.
	 */
	public void parse(String style) {
		if (style == null)
			return;
		StringTokenizer st = new StringTokenizer(style, ";");
		while (st.hasMoreTokens()) {
			String decl = st.nextToken();
			int colon = decl.indexOf(':');
			if (colon < 0)
				continue;
			String name = decl.substring(0, colon).trim().toLowerCase();
			String value = decl.substring(colon + 1).trim().toLowerCase();
			if (value.endsWith("px"))
				value = value.substring(0, value.length() - 2).trim();
			int n;
			try {
				n = Integer.parseInt(value);
			} catch (NumberFormatException x) {
				continue;
			}
			if (name.equals("left"))
				m_Left = n;
			else if (name.equals("top"))
				m_Top = n;
			else if (name.equals("width"))
				m_Width = n;
			else if (name.equals("height"))
				m_Height = n;
		}
	}
}
