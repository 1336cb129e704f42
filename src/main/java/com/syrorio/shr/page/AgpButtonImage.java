package com.syrorio.shr.page;

import com.syrorio.shr.http.AgiHttpServletResponse;

import javax.servlet.http.HttpServletResponse;

public class AgpButtonImage extends AgpButton {
	static final long serialVersionUID = 5348748537968861608L;
	transient String [] m_URLSet;

	/**
	 * Constructor
	 */
	public AgpButtonImage() {
		super();
	}

	/**
	 * Gets alignment of image in button
	 * @return Alignment of image as a string
	 */
	public String getAlign() { return getStringProperty("ALIGN"); }

	/**
	 * Gets border (in pixels)
	 * @return border width in pixels
	 */
	public int getBorder() { return getIntProperty("BORDER"); }

	/**
	 * Gets the object default name prefix
	 * @return prefix for generated object name
	 */
	public String getPrefix() { return "Image"; }

	public String getSrc() { return getStringProperty("SRC"); }

	/**
	 * Selects an image based on the specified index.
	 * @param ix The index of image within the button's source array.
	 */
	public void selectImage(int ix)
    {
	   // The URLs are cached on first use because setSrc overwrites SRC. Without the copy,
	   // selecting image 0 after image 1 could not restore the original source.
	   if(m_URLSet==null) {
		   m_URLSet = new String[2];
		   m_URLSet[0] = getStringProperty("SRC");
		   m_URLSet[1] = getStringProperty("$SELECTEDSRC");
	   }
	   // ix must not be negative. A value of 2 or more leaves SRC unchanged.
	   if(ix< m_URLSet.length)
	   	   setSrc(m_URLSet[ix]);
    }
	/**
	 * Sets alignment of image within button.
	 * @param align alignment values using HTML alignment keywords
	 */
	public void setAlign(String align) { setStringProperty("ALIGN",align); }

	/**
	 * Sets width of the border around the image
	 * @param width Width in pixels.  The default setting for this is 0
	 */
	public void setBorder(int width) { setIntProperty("BORDER",width); }

	public void setSrc(String value) { setStringProperty("SRC",value); }

	/**
	 * Selects the appropriate image.
	 * @param state if <code>true</code>, the second of two images is selected,
	 * otherwise the first image is selected.
	 */
	public void setState(boolean state) 
    {
	   if(state)
	   	  selectImage(1);
	   else
	   	  selectImage(0);
    }
    /**
     * Runs before output: it forces the tag to INPUT with TYPE IMAGE, and names it after the
     * control.
     */
    public void updateProperties(String master_namespace)
    {
       setProperty("NAME",getName());
       setTagName("INPUT"); 
       setProperty("TYPE","IMAGE");
       // The response is cast to HttpServletResponse, so it must implement that interface.
       AgiHttpServletResponse resp = getPage().getCurrentResponse();
       String src = (String )getProperty("SRC");
       if(src!=null && src.length()>0) {
          // Passed through encodeURL so the servlet container can add session tracking to the URL.
          // Null or empty sources are left untouched.
          src = ((HttpServletResponse )resp).encodeURL(src);
          setProperty("SRC",src);
       }
       // The mouse-over image gets the same encoding as SRC.
       src = (String )getProperty("$MOUSEOVERSRC");
       if(src!=null && src.length()>0) {
          src = ((HttpServletResponse )resp).encodeURL(src);
          setProperty("$MOUSEOVERSRC",src);
       }
    }
}
