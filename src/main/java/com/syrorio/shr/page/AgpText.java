package com.syrorio.shr.page;

import com.syrorio.shr.http.AgiHttpServletRequest;
import com.syrorio.shr.http.AgiHttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * This is the text control.
 * <p>
 *
 */
public class AgpText
    implements AgiPageControl,
	       AgiJavaScriptEnhanced
{
    //
    // instance variables
    //
    private AgpPage m_Page;	// page to control out of
    /**
     * Offset into the page source; -1 means no entity has been added yet.
     */
    private int m_BeginPos;	// first character of entity chain
    /**
     * Used as an exclusive end: generateHTML writes m_EndPos - m_BeginPos characters.
     */
    private int m_EndPos;	// last character of entity chain
    private boolean m_EnableHTMLGeneration = true;


    /**
        build an object with an empty text range.
    */
    public AgpText()
    {
		m_BeginPos = -1;
		m_EndPos = -1;
    }


    /**
		extend the text range to cover the given entity.
	*/
	public void addEntity(int beginpos,int endpos)
	{
		// Only the first entity sets the start, and later ones only move the end. The range
		// therefore spans everything between them and assumes entities arrive in source order.
		if (m_BeginPos == -1)
			m_BeginPos = beginpos;
		m_EndPos = endpos;
	}


// methods from AgiJavaScriptEnhanced

    /**
        generate the function that will pass data back and forth to this
        control.  Not used
    */
    public void generateFunction(String namespace, Writer out)
	    throws IOException
    {
    }


    /**
        generate the html for this control.
    */
    public void generateHTML(String namespace, PrintWriter out)
	throws IOException
    {
        // setPage must have been called first, since the text is read from the page source.
        if (! m_EnableHTMLGeneration)
	    return;

		// write the entity out
        out.write(m_Page.getSource(),m_BeginPos,m_EndPos-m_BeginPos);
    }


    /**
        generate the script to repaint this control.  Not used
    */
    public void generateRepaintScript(String namespace,Writer out,String objectref)
	    throws IOException
    {
    }


    /**
        generate the javascript to run when this control is loaded.
		Not used
    */
    public void generateScriptInitializers(String namespace, Writer out)
	    throws IOException
    {
    }


    /**
        return the html generation status.
    */
    public boolean getEnableHTMLGeneration()
    {
		return m_EnableHTMLGeneration;
    }


    /**
        return the function name that goes with a javascript reference method
		name string.
    */
    public String getFunctionNameForMethod(String metharg)
    {
		return null;
    }


    /**
        return a string array of function names
    */
    public String[] getFunctionNames()
    {
		return null;
    }


    /**
        return a string[] array of javascript reference method names for
		this object.
    */
    public String[] getMethodNames()
    {
		return null;
    }


    /**
        return a prefix name used for the methods and functions
		for this kind of object in javascript.
    */
    public String getPrefix()
    {
		return null;
    }


    /**
        get the script object name for this control.  This is null, as
		we can't be repainted
    */
    public String getScriptObjectName(String base_namespace)
    {
		return null;
    }


    /**
        return whether the HTML of this control needs to be refreshed (by calling
        refreshHTML).
    */
    public boolean isHTMLRepaintPending()
    {
		// Always false: text comes straight from the source and is never repainted.
		return false;
    }


    /**
        return whether the JavaScript of this control needs to be refreshed (by calling
        refreshJavaScript).
    */
    public boolean isJavaScriptRepaintPending()
    {
		return false;
    }


	/**
		called after the page parses the lines coming in from the
		data stream and all the objects have been loaded, but before
		generation process and HTML evaluation (including customparse
		begin).
	*/
	public int notifyPageLoaded(AgpPage parentpage,AgiHttpServletRequest req, AgiHttpServletResponse res)
	{
		// indicate interest in javascript
		return 0x08;
	}
	

    /**
        notify that a new request has been received.  We don't care
    */
    public void notifyPageRequestBegin(AgiHttpServletRequest req,AgiHttpServletResponse res)
    {
    }
    
    /**
        notify that the request has ended.  We don't care
    */
    public void notifyPageRequestEnd(AgiHttpServletRequest req,AgiHttpServletResponse res)
    {
    }


    /**
		handle the posted value from the form.  We don't care
		because text isn't posted.
    */
    public AgiPageSubmitProcessor notifyPostValue(String name, String value)
    {
		return null;
    }


    /**
		handle the posted values from a list.  We don't care
		because text labels aren't posted.
    */
    public AgiPageSubmitProcessor notifyPostValues(String name, String[] values)
    {
		return null;
    }


    /**
		set the enable status.
    */
    public void setEnableHTMLGeneration(boolean enable)
    {
		// Kept in a field rather than a $HIDDEN property as AgpTag does, so it does not appear in
		// any property table.
		m_EnableHTMLGeneration = enable;
    }


    /**
        assigns the page to this control.
    */
    public void setPage(AgpPage page)
    {
        m_Page = page;
    }

}
