package com.syrorio.rt.util;

import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.util.Hashtable;
import java.util.Vector;

/**
 * An image producer that obtains its pixel data by carving up
 * pixel data produced by another image producer.  This class 
 * keeps a Vector of the consumers that are the target of the image
 * producer.
 */
class AgoCarvedImageSource implements ImageProducer {
	AgoImageCarver m_carver;
	int m_xoffset, m_yoffset;
	int m_width, m_height;
	/**
	 * Guarded by synchronizing on the vector itself; every membership check goes through
	 * isConsumer.
	 */
	Vector m_consumers = new Vector();

	/**
	 * Create an image producer with the specified carving parameters
	 *
	 * @param carver The carver that supplies the pixel data
	 * @param xoffset The horizontal offset of the carved region
	 * @param yoffset The vertical offset of the carved region
	 * @param width The width of the image to adopt
	 * @param height The height of the image to adopt
	 */
	public AgoCarvedImageSource(AgoImageCarver carver, int xoffset, int yoffset, int width, int height)
	{
		m_carver = carver;
		m_xoffset = xoffset;
		m_yoffset = yoffset;
		m_width = width;
		m_height = height;
	}

    /**
     * Adds an ImageConsumer to the list of consumers interested
     * in data for this image.
     */
    public void addConsumer(ImageConsumer ic) { 
                  
    	// The consumer is registered before setCarvingParameters, so the carver's callback into
    	// setParameters passes the isConsumer checks.
    	synchronized (m_consumers) {
	        if (m_consumers.contains(ic)) { // already exists...
	        	return;
	        }
	        m_consumers.addElement(ic);
    	}

    	try {
    		
	    	// remember how the consumer wants to be notified...
	    	m_carver.setCarvingParameters (this, ic, m_width, m_height);
    		
    	}
    	catch (Exception exc) { 
		     
             // Report the failure only to a consumer that is still registered.
             if (isConsumer (ic))
                ic.imageComplete (ImageConsumer.IMAGEERROR);
		}
    }
    
	/**
	 * Set the parameters.
	 */ 
    void setParameters (ImageConsumer ic, Object pixels,
				     	boolean topdown, 
				     	int width, int height,
	     				ColorModel model, 
	     				Hashtable props)
    {
    	// A null buffer fails the consumer at once, without the membership check.
    	if (pixels == null) { 
    		ic.imageComplete (ImageConsumer.IMAGEERROR);
    		return;
    	}
    	
    	// When topdown is true the buffer is read from its origin; otherwise the carved offsets
    	// index into it.
    	int xorg = topdown ? 0 : m_xoffset;
    	int yorg = topdown ? 0 : m_yoffset;
    	// Clip the carved region to the supplied buffer, e.g. m_width 50, width 100, xorg 80 gives
    	// cwidth 20.
    	int cwidth = Math.min (m_width, width - xorg);
    	int cheight = Math.min (m_height, height - yorg);
        
    	try {
    			
    		// Membership is rechecked before each callback because a consumer may call
    		// removeConsumer from inside any of them.
    		if (isConsumer (ic))
	        	ic.setDimensions (cwidth, cheight);
	    
	    	if (isConsumer (ic))
				ic.setHints (ImageConsumer.TOPDOWNLEFTRIGHT |
							ImageConsumer.COMPLETESCANLINES |
							ImageConsumer.SINGLEPASS |
							ImageConsumer.SINGLEFRAME);
					            
			if (isConsumer (ic))
				ic.setProperties (props);
		    
			if (isConsumer (ic))
				ic.setColorModel (model);
			 
			// Start of the first carved pixel, with width as the scanline length, e.g. xorg 10,
			// yorg 5, width 100 gives 510.
			int offset = xorg + yorg * width;
				
	    	// Only byte[] and int[] buffers are handled; anything else fails the cast and is
	    	// reported as IMAGEERROR below.
	    	if (isConsumer (ic)) 
	        	if (pixels instanceof byte[])
					ic.setPixels (0, 0, cwidth, cheight, model, (byte[]) pixels, offset, width);
	        	else
					ic.setPixels (0, 0, cwidth, cheight, model, (int[]) pixels, offset, width);
			
	        if (isConsumer (ic)) {
				ic.imageComplete (ImageConsumer.STATICIMAGEDONE);
				
				if (isConsumer (ic)) {
					ic.imageComplete (ImageConsumer.IMAGEERROR);
					removeConsumer (ic);
				}
	        }
        
    	} 
    	catch (Exception exc) { 

             if (isConsumer (ic))
                ic.imageComplete (ImageConsumer.IMAGEERROR);
    	}    
    }
    
     public boolean isConsumer(ImageConsumer ic) { 
     	
    	synchronized (m_consumers) {
		  	return m_consumers.contains (ic);
    	}
	 }
	 
     public void removeConsumer (ImageConsumer ic) {
     	
     	synchronized (m_consumers) {
	        m_consumers.removeElement (ic); 
     	}
	  }
	 
	  public void startProduction (ImageConsumer ic) {
        addConsumer (ic);
	  }
	 
     public void requestTopDownLeftRightResend (ImageConsumer ic) {
     }

	  public String toString() { 
             String retval = super.toString();
             retval = retval.substring (17) + "[" + m_carver.m_name + "/" + m_xoffset + ", " 
               + m_yoffset + ", " + m_width + ", " + m_height + "]";
             return retval;
	  } 
}
