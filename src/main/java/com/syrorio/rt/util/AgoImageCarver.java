package com.syrorio.rt.util;

import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.PixelGrabber;

/**
 * Cuts images out of one source image: the source's pixels are read once, and each carved
 * image producer serves its region of them.
 */
public class AgoImageCarver {
	String m_name;
	private ImageProducer m_source;
	private int[] m_pixels;
	private int m_width;
	private int m_height;

	/**
	 * @param name the name of the source image, shown by the carved producers' toString
	 * @param source the producer of the whole image
	 */
	public AgoImageCarver(String name, ImageProducer source) {
		m_name = name;
		m_source = source;
	}

	/** A producer of the region of the source image. */
	public ImageProducer carve(int x, int y, int width, int height) {
		return new AgoCarvedImageSource(this, x, y, width, height);
	}

	/** Reads the source image once and hands its pixels to the carved producer for the consumer. */
	void setCarvingParameters(AgoCarvedImageSource carved, ImageConsumer ic, int width, int height)
		throws InterruptedException {
		synchronized (this) {
			if (m_pixels == null) {
				PixelGrabber grabber = new PixelGrabber(Toolkit.getDefaultToolkit().createImage(m_source), 0, 0, -1, -1, true);
				if (!grabber.grabPixels())
					throw new InterruptedException("image not read: " + m_name);
				m_pixels = (int[]) grabber.getPixels();
				m_width = grabber.getWidth();
				m_height = grabber.getHeight();
			}
		}
		carved.setParameters(ic, m_pixels, false, m_width, m_height, ColorModel.getRGBdefault(), null);
	}
}
