package com.syrorio.shr.page;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;

/**
 * This class represents an HTML unit for a label.
 */
public class AgpLabelHTMLUnit extends AgpControlHTMLUnitBase {

	/** Extra space between the label and the border */
	public static final int BORDER = 2;

	/** Image to paint */
	private Image m_image;

	//----------------------------------------------------------------------
	/**
	 * Draw the label.
	 */
	public void draw(Graphics g) {
		AgpLabel label = (AgpLabel) getControl();
		g.setColor(Color.lightGray);
		// The box is ascent plus descent tall. layout must run first, and setImage must be called
		// before both draw and layout.
		g.fillRect(0, 0, m_Width - 1, m_Ascent + m_Descent - 1);
		g.setColor(Color.gray);
		g.drawRect(0, 0, m_Width - 1, m_Ascent + m_Descent - 1);

		// Show label text
		String name = label.getName();
		if (name != null) {
			// The text starts just right of the icon, on the baseline at m_Ascent.
			m_FontStyle.drawText(g, name, m_image.getWidth(null), m_Ascent);
		}

		// Show icon
		g.drawImage(m_image, 0, m_Ascent - m_image.getHeight(null), null);
	}
	//----------------------------------------------------------------------
	/**
	 * Do size calculation
	 */
	public void layout(int width, int height) {
		AgpLabel label = (AgpLabel) getControl();

		String name = label.getName();
		if (name != null) {
			// Real width is based on text width + width of icon
			m_Width = m_FontStyle.getTextWidth(name) + m_image.getWidth(null);
		} else {
			// Real width is based on width of icon
			m_Width = m_image.getWidth(null);
		}
		// Add a little bit of border space
		m_Width += (BORDER * 2);
	
		m_Ascent = m_FontStyle.getMaxAscent();
		m_Descent = m_FontStyle.getMaxDescent();
		// Keep a minimum ascent of 16 pixels
		if (m_Ascent < 16) {
			m_Ascent = 16;
		}
	}
	//----------------------------------------------------------------------
	/**
	 * Set the image.
	 */
	public void setImage(Image image) {
		m_image = image;
	}
}
