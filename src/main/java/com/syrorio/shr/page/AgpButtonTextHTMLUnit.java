/*
 * Draws a push-button preview for an AgpButtonText. layout sizes it from the label's text width
 * and font metrics plus fixed margins. draw fills a gray face, adds white and gray highlight lines
 * on the top and left and black shadow lines on the bottom and right, then writes the label. Both
 * methods fall back to the control name when the label is null or empty. draw relies on the size
 * that layout stores.
 */
package com.syrorio.shr.page;

import java.awt.Color;
import java.awt.Graphics;

@SuppressWarnings("serial")
public class AgpButtonTextHTMLUnit extends AgpControlHTMLUnitBase
{
    public static final int LEFTMARGIN = 6;
    public static final int RIGHTMARGIN = 6;
    public static final int TOPMARGIN = 4;
    public static final int BOTTOMMARGIN = 2;

    private static String[] m_DOMEvents = { "onClick" };

    @Override
    public void draw(Graphics g) {
        int w = super.m_Width;
        // The width and height come from the last layout call, so layout must run before draw.
        int h = super.m_Ascent + super.m_Descent;
        // The caller's color is saved here and restored at the end, so later drawing on g keeps
        // it.
        Color c = g.getColor();
        g.setColor(Color.lightGray);
        g.fillRect(0, 0, w - 1, h - 1);
        g.setColor(Color.gray);
        g.drawLine(0, 0, w - 1, 0);
        g.drawLine(0, 0, 0, h - 1);
        g.setColor(Color.white);
        g.drawLine(1, 1, w - 2, 1);
        g.drawLine(1, 1, 1, h - 2);
        g.setColor(Color.black);
        g.drawLine(w - 1, h - 1, 0, h - 1);
        g.drawLine(w - 1, h - 1, w - 1, 0);
        g.drawLine(w - 2, h - 2, 1, h - 2);
        g.drawLine(w - 2, h - 2, w - 2, 1);

        AgpButtonText button = (AgpButtonText)getControl();
        String label = button.getLabel();
        if(label==null || label.length() == 0)
          label = button.getName();
        // The label is padded with a space on each side to match the width measured in layout, and
        // its baseline sits BOTTOMMARGIN above the ascent.
        super.m_FontStyle.drawText(g, " " + label + " ", LEFTMARGIN,
                             super.m_Ascent - BOTTOMMARGIN);

        g.setColor(c);
    }
    @Override
    public String[] getDOMEvents() { return m_DOMEvents; }

    @Override
    public void layout(int width, int height) {
        AgpButtonText button = (AgpButtonText)getControl();
        String label = button.getLabel();
        if(label==null || label.length() == 0)
          label = button.getName();
        // For example, a padded text width of 40 gives m_Width = 40 + 6 + 6 = 52.
        super.m_Width = super.m_FontStyle.getTextWidth(" " + label + " ") +
        LEFTMARGIN + RIGHTMARGIN;
        super.m_Ascent = super.m_FontStyle.getMaxAscent() + TOPMARGIN;
        super.m_Descent = super.m_FontStyle.getMaxDescent() + BOTTOMMARGIN;
    }
}
