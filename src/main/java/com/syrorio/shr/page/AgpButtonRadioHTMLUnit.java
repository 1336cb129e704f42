/*
 * Draws a radio button preview with AWT: light-gray concentric circles, black arcs on their
 * upper-left half for a sunken edge, and a filled dot when the bound AgpButtonRadio reports it is
 * selected.
 */
package com.syrorio.shr.page;

import java.awt.Color;
import java.awt.Graphics;

@SuppressWarnings("serial")
public class AgpButtonRadioHTMLUnit extends AgpControlHTMLUnitBase {

  public static final int SIZE = 10;
  public static final int BORDER = 2;

  private static String[] m_DOMEvents = { "onClick" };

  public void draw(Graphics g) {
    Color lightGray = Color.lightGray;
    g.setColor(lightGray);

    g.drawOval(BORDER, BORDER, SIZE, SIZE);
    g.drawOval(BORDER + 1, BORDER + 1, SIZE - 2, SIZE - 2);
    g.setColor(Color.black);
    // The arc starts at -135 degrees and sweeps -180 clockwise through 9 and 12 o'clock, covering
    // the upper-left half.
    g.drawArc(BORDER, BORDER, SIZE, SIZE, -135, -180);
    g.drawArc(BORDER + 1, BORDER + 1, SIZE - 2, SIZE - 2, -135, -180);
    AgpButtonRadio button = (AgpButtonRadio)getControl();
    boolean state = button.getState();

    if(state) {
      // The dot spans 5 to 10 and sits roughly centered in the circle spanning 2 to 12.
      g.fillOval(BORDER + 3, BORDER + 3, SIZE - 5, SIZE - 5);
    }
  }

  public String[] getDOMEvents() { return m_DOMEvents;  }

  public void layout(int width, int height) {
      // The ascent and width are 14 pixels, which holds the circle drawn at an offset of 2.
      super.m_Ascent = SIZE + 2 + BORDER;
      super.m_Descent = 0;
      super.m_Width = super.m_Ascent;
  }
}
