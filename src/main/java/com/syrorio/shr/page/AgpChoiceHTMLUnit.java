/*
 * Sizes and paints a choice control in the editor as a bordered box with a down button drawn in
 * its lower right corner. Layout has to run before draw, because draw uses the width, ascent and
 * descent that layout stores.
 */
package com.syrorio.shr.page;

import java.awt.Graphics;

/**
 * Draws an AgpChoice control
 */
public class AgpChoiceHTMLUnit extends AgpControlHTMLUnitBase {

    static private String[] m_DOMEvents = { "onFocus", "onBlur", "onChange" };

    public void draw(Graphics g) {
      int w = m_Width;
      int h = m_Ascent + m_Descent;

      AgpHTMLUnitHelper.drawBorder(g, w, h);
      AgpHTMLUnitHelper.drawDownButton(g, w - 18, h - 18, 16, 16);
    }

    public String[] getDOMEvents() {
      return m_DOMEvents;
    }

    public void layout(int width, int height) {
      m_Width = 0;
      AgpChoice choice = (AgpChoice)getControl();
      int n = choice.getItemCount();
      for (int i = 0; i < n; i++) {
        Object item = choice.getItem(i);
        String value;
        if (item == null)
          value = "";
        else if (item instanceof String)
          value = (String)item;
        else
          value = item.toString();
        int w = m_FontStyle.getTextWidth(value);
        if (w > m_Width)
          m_Width = w;
      }
      // Width is the widest item text plus 20, or 40 when no item has any measured width; for
      // example, items 30 and 55 pixels wide give 75.
      if (m_Width == 0)
        m_Width = 20;
      m_Width += 20;
      // One extra pixel above and below the font's maximum extents leaves room for the border.
      m_Descent = m_FontStyle.getMaxDescent() + 1;
      m_Ascent = m_FontStyle.getMaxAscent() + 1;
    }
}
