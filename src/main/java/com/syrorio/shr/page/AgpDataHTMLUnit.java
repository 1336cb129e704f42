/*
 * Draws a data control as its image, inset by BORDER pixels, or as a 20-pixel blue square when no
 * image is set. setImage should run before layout so that the size matches what draw paints.
 */
package com.syrorio.shr.page;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;

/**
 * Draws an AgpData control
 */
public class AgpDataHTMLUnit extends AgpControlHTMLUnitBase {

    public static final int BORDER = 2;

    private Image m_image;
    
    public void draw(Graphics g) {
      if (m_image == null) {
        g.setColor(Color.blue);
        g.fillRect(0, 0, 20, 20);
      }
      else
        g.drawImage(m_image, BORDER, BORDER, null);
    }

    public void layout(int width, int height) {
      // With no image, the descent keeps whatever value it had before.
      if (m_image == null) {
        m_Ascent = 20;
        m_Width = 20;
      }
      else {
        // A 32 by 24 image gives a width of 36, an ascent of 24 and a descent of 0; no border is
        // added to the height.
        m_Width = m_image.getWidth(null) + 2*BORDER;
        m_Ascent = m_image.getHeight(null);
        m_Descent = 0;
      }
    }

    public void setImage(Image i) {
      m_image = i;
    }
}
