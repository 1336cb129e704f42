/*
 * Draws a checkbox preview with AWT: a doubled light-gray square with black top and left edges for
 * a sunken look, plus a black check mark when the bound AgpButtonCheck is checked. layout sizes
 * the unit as a square.
 */
package com.syrorio.shr.page;

import java.awt.Color;
import java.awt.Graphics;

@SuppressWarnings("serial")
public class AgpButtonCheckHTMLUnit extends AgpControlHTMLUnitBase {
  public static final int SIZE = 10;
  public static final int BORDER = 2;

  private static String[] m_DOMEvents = { "onClick" };

  public void draw(Graphics g) {
	Color lightGray = Color.lightGray;
    g.setColor(lightGray);
    g.drawRect(BORDER, BORDER, SIZE, SIZE);
    // The second outline is offset by one pixel, so together the two squares span x and y from 2
    // to 13.
    g.drawRect(BORDER + 1, BORDER + 1, SIZE, SIZE);
    g.setColor(Color.black);
    g.drawLine(BORDER, BORDER, BORDER + SIZE, BORDER);
    g.drawLine(BORDER, BORDER, BORDER, BORDER + SIZE);
    g.drawLine(BORDER + 1, BORDER + 1, BORDER + SIZE - 1, BORDER + 1);
    g.drawLine(BORDER + 1, BORDER + 1, BORDER + 1, BORDER + SIZE - 1);

    // The cast requires the unit to be bound to an AgpButtonCheck; any other control throws
    // ClassCastException.
    AgpButtonCheck button = (AgpButtonCheck)getControl();
    boolean state = button.getState();
    if(state) {
      // Two strokes one pixel apart thicken the check, which runs from (4,8) down to (6,10) and up
      // to (10,5).
      g.drawLine(BORDER+2, BORDER+6, BORDER+4, BORDER+8);
      g.drawLine(BORDER+4, BORDER+8, BORDER+8, BORDER+3);
      g.drawLine(BORDER+3, BORDER+6, BORDER+5, BORDER+8);
      g.drawLine(BORDER+5, BORDER+8, BORDER+9, BORDER+3);
    }
  }

  public String[] getDOMEvents() { return m_DOMEvents; }

  public void layout(int width, int height) {
	  // SIZE + 2 + BORDER = 14, just enough to cover pixels 0 to 13 reached by the offset outline.
	  super.m_Ascent = SIZE + 2 + BORDER;
      super.m_Descent = 0;
      super.m_Width = super.m_Ascent;
  }
}
