package com.syrorio.shr.page;

import com.syrorio.rt.html.HTML;
import com.syrorio.rt.util.AgConvert;
import com.syrorio.rt.util.AgoEditBuffer;
import com.syrorio.shr.aghttp.AgoIOException;
import com.syrorio.shr.http.AgiHttpServletRequest;
import com.syrorio.shr.http.AgiHttpServletResponse;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletException;

/**
 * This is the simple tag control.  This control holds most of the tags (except
 * world exchange language tags). It is flexible because it does very little
 * except hold the data.
 * <p>
 *
 */
public class AgpTag
    implements AgiPageControl, Externalizable, AgiJavaScriptEnhanced, Cloneable
{
	static final long serialVersionUID = 849895622L;

	public static final int UNIT_AUTO = 0;
	public static final int UNIT_PIXEL = 1;
	public static final int UNIT_PERCENT = 2;
	
	public static final String NEWLINE = System.getProperty("line.separator");
	
	//
	// externalizable constants
	//
	private static final int STREAM_VERSION_1 = -1; // base version
	/**
	 * Negative so readExternal can tell it from older streams, which begin with a non-negative tag
	 * code.
	 */
	private static final int STREAM_VERSION_CUR = STREAM_VERSION_1;

	//
	// instance variables
	//
	protected transient short m_controlversion;	// get set on read
	protected transient int m_TagCode = 0;		// Internal Tag Code
	protected transient String m_TagName;		// Useable for unknown tags
	protected transient Hashtable m_Properties;	// Hashtable of properties
	private transient AgoEditBuffer m_eb;		// edit buffer for use code
	protected transient AgpPage m_Page;	// current page of this control
    
    /**
     * Bit 1 means script repaint pending, bit 2 means HTML repaint pending.
     */
    transient int m_Invalidate = 0;

    /**
        Return a unique copy of this object.
    */
    public AgiPageControl cloneControl()
    {
		try
		{
			// Shallow clone: everything except the property table is shared, including the edit
			// buffer. Hashtable.clone copies the table but not its values.
			AgpTag obj = (AgpTag)clone();
			// clone the properties
			if (m_Properties != null)
				obj.m_Properties = (Hashtable)m_Properties.clone();
			
			return obj;
		}
		catch (CloneNotSupportedException e)
		{
			// AgpTag implements Cloneable, so for it and its subclasses this branch is not
			// reached.
			return null;
		}
    }


    /*
      Write the properties of this tag (except the 'local' properties,
      which are $ or _ prefixed) to a PrintWriter.
    */
    void emitProperties(PrintWriter writer)
    {
		if (m_Properties != null)
		{
		    // write out for each element
		    Enumeration props = m_Properties.keys();
		    while(props.hasMoreElements())
		    {
			// Write out current property
		    	String prop = (String) props.nextElement();
				
				// Skip $ or _ prefixed properties
				char c = prop.charAt(0);
				// $ and _ mark local properties that never appear in markup. An empty key would
				// throw StringIndexOutOfBoundsException here.
				if ((c == '$') || (c == '_'))
					continue;
				
				writer.write(' ');
				writer.print(prop);
		
				// write the value		    	
				Object value = m_Properties.get(prop);
	    	
				// A null or empty value is written as a bare attribute such as CHECKED. That
				// matches setBoolProperty storing "".
				if (value != null)
				{
					// write it as a character string
					String strValue = AgConvert.toString(value);
					if (strValue.length() != 0)
					{
						writer.write('=');
						writer.write('"');
						// Only the value is escaped; the property name is written as stored.
						escapeHTML(writer,strValue);
						writer.write('"');
					}
				}
			} // foreach elements in properties
		}
	}

    /**
        write a string that escapes html chars via '&'.
    */
    public static void escapeHTML(PrintWriter writer,String s)
    {
        int n = s.length();
        for (int i = 0; i < n; i++)
	{
            char c = s.charAt(i);
            // Only & < > and " are replaced, so values must sit inside double quotes, as
            // emitProperties writes them. Single quotes pass through.
            if (c == '&')
	        writer.print("&amp;");
	    else if (c == '<')
	        writer.print("&lt;");
	    else if (c == '>')
	        writer.print("&gt;");
	    else if (c == '"') 
	        writer.print("&quot;");
	    else
	        writer.write(c);
        }
    }


    /**
        generate a attribute assignment in the form of:

        <pre>
            objectref.attributename="attributevalue";
        </pre>

       This is used by various controls.
    */
    protected void generateAssignment(Writer writer,String objectref,String prop,String value)
	    throws IOException
    {
	// value is written unescaped, so the caller must pass text already fit for a double-quoted
	// script string.
	writer.write(' ' + objectref);
	writer.write('.' + prop + '=' + '\"');
	writer.write(value);
	writer.write("\";");
    }


    /**
        generate the file-scope function code for this object.
    */
    public void generateFunction(String namespace,Writer writer)
	throws IOException
    {
    }


    /**
        generate the HTML output for this object.
    */
    public void generateHTML(String namespace,PrintWriter writer)
		throws IOException, ServletException
    {	
		// Hidden tags write nothing and leave the invalidation flags set.
		if (!this.getEnableHTMLGeneration())
			return;

		// update this tag if necessary
		this.updateProperties(namespace);

		// output the tag name, if there is one	
		if (m_TagName == null || m_TagName.length() == 0)
			return;
		
		// output the tag
		writer.write('<');
		writer.print(m_TagName);
		
		// output properties
		this.emitProperties(writer);
		
		// Flags are cleared only when a tag was actually written. A tag with no name keeps them.
		writer.write('>');
		
		// validate
		m_Invalidate = 0;
    }


    /**
        generate the script to repaint the object.
    */
    public void generateRepaintScript(String namespace,Writer writer,String objectref)
		throws IOException
    {
    }


    /**
        generate the constructor and related functions for this object.  This
        usually means generating code to create the attribute or the event
        function.
    */
    public void generateScriptInitializers(String namespace,Writer writer)
		throws IOException
    {
    }

    /**
	 * return the Boolean property
	 * @param prop The property to get
	 * @return true or false, or back default
	 */
    public boolean getBoolProperty(String prop)
	{
		String s = (String)getProperty(prop);
		// false if nulls or false string
		if (s == null) return false;
		// "" means a set flag and "TRUE" means true, any case. Every other string, such as a
		// colour, reads as false.
		if (s.length() == 0) return true; // flags are specified as "CHECKED" and set to string length == 0
		// flags have false property value flag...check it
		if (s.equalsIgnoreCase("TRUE")) return true;
		if (s.equalsIgnoreCase("FALSE")) return false;
		return false; // color, font, etc.
	}

		
    /**
        return the control version
    */
    protected short getControlVersion()
    {
        // writeExternal stores this value; readExternal keeps the stream's value in
        // m_controlversion.
        return 1;
    }

	
	/*
		return (ensures) edit buffer of this object.
	*/
	protected AgoEditBuffer getEditBuffer()
	{
		// Created on first use and reused afterwards.
		if (m_eb == null)
			m_eb = new AgoEditBuffer();
		return m_eb;
	}


    /**
        return true if we should generate HTML for this control.  This is
        controlled by the $HIDDEN property.
    */
    public boolean getEnableHTMLGeneration()
    {
	    return ! this.getBoolProperty("$HIDDEN");
    }


    /**
        get the name of the funciton to call for generating HTML output for
        a specific method.  This won't find the method usually because there
        are no methods unless the tag is repainted, so return null to
        generate inline instance initialization code.
    */
    public String getFunctionNameForMethod(String methodname)
    {
        return null;
    }


    /**
        get the names of all of the functions that could be generated.
    */
    public String[] getFunctionNames()
    {
        return null;
    }


    /**
	    get an int array property from the specified, assumes that the property
		is a comma-separated list of integer values.
    */
    public int[] getIntArrayProperty(String prop)
    {	
	String[] svalues = getStringArrayProperty(prop);
	if (svalues == null)
		return null;
	// parseStringArray always returns at least one element. Elements go straight to parseInt, so
	// "1,,2" or "1, 2" throws NumberFormatException.
	if (svalues.length == 0)
		return null;
	
	int[] ivalues = new int[svalues.length];
	for (int i = 0; i < svalues.length; i++)
		ivalues[i] = Integer.parseInt(svalues[i]);

	return ivalues;
    }


    /**
        get the integer value of the property. zero if not set
        or not a number.
    */
    public int getIntProperty(String prop)
    {	
		String s = (String)getProperty(prop);
		if (s == null || s.length() == 0)
	    	return 0;
		
	    // Chomp off the % sign
		int len = s.length();
		// "50%" gives 50. "%" alone leaves "", which fails parsing and gives 0.
		if (s.charAt(len - 1) == '%')
			s = s.substring(0, len - 1);

		try
		{
	    	return Integer.parseInt(s);
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
    }
    
    /**
        get the absolute or relative units (% or pixel) of the integer value.
    */
    public int getIntPropertyUnit(String prop)
    {	
	// Percent only when the last character is %. Null and empty values count as pixels.
	String s = (String)getProperty(prop);
	if (s == null)
	    return UNIT_PIXEL;
	int len = s.length();
	if (len == 0)
	    return UNIT_PIXEL;

	if (s.charAt(len-1) == '%')
	    return UNIT_PERCENT;
	else
	    return UNIT_PIXEL;
    }

    /**
        return an array of property names for this object.
    */
    public String[] getMethodNames()
    {
        return null;
    }


    /**
	Return the object value of the property.
    */
    public Object getObjectProperty(String prop)
    {
		return m_Properties == null ? null : m_Properties.get(prop);
    }


    /**
        Return the value of the property, or null if it is not set.
    */
    public Object getProperty(String prop)
    {
		return getObjectProperty(prop);
    }


    /**
        return the page this object is in (if any).
    */
    public AgpPage getPage()
    {
	    return m_Page;
    }


    /**
        return the prefix that is used on function names generated for
        this object.
    */
    public String getPrefix()
    {
	    return "Tag";
	}


    /**
        get the prefix/name of the object variable for the control that
        can be scripted (see generateRepaintScript).  This should return only
        reference-type objects.  Return null if there is not one.
    */
    public String getScriptObjectName(String namespace)
    {
		// return only certain kinds of tags
		if ((m_TagCode != 5009) && (m_TagCode != 5015) && (m_TagCode != 5017))
			return null;
		
		// The element is addressed by namespace, the same value updateProperties writes into NAME
		// for these tag codes.
		return "forms[0].elements[\"" + namespace + "\"]";
    }

	
    /**
        get a string array property.
        Assumes the property is a comma-separated list of string values.
    */
    public String[] getStringArrayProperty(String prop)
    {
	String value_string =  (String)getProperty(prop);	

	if (value_string == null)
	    return null;

	return parseStringArray(value_string);
    }


    /**
        get the string value of the property.
    */
    public String getStringProperty(String prop)
    {
	    return AgConvert.toString(getProperty(prop));
    }


    /**
        AgiPage interface.
    */
    public int getTagCode()
    {
        return m_TagCode;
    }


    /**
        invalidate the HTML portion of this control.
    */
    public void invalidateHTML()
    {
		m_Invalidate |= 2;
    }

	
    /**
        invalidate the JavaScript portion of this control.
    */
    public void invalidateScript()
    {
		m_Invalidate |= 1;
    }

	
    /**
        return whether the HTML of this control needs to be refreshed (by calling
        refreshHTML).
    */
    public boolean isHTMLRepaintPending()
    {
		// True for 2 or 3, so an HTML repaint covers a pending script repaint.
		return m_Invalidate >= 2;
    }
	

    /**
        return whether only the internal JavaScript portion of this control
        needs to be refreshed.
    */
    public boolean isJavaScriptRepaintPending()
    {
		// True only when the script bit alone is set.
		return m_Invalidate == 1;
    }
	
	
    /**
        initialize the control after this control and all of its children
        have been loaded. Not used.
    */
    public void loadProperties()
    {
    }


	/**
		initialize the control.
	*/
	public int notifyPageLoaded(AgpPage page, AgiHttpServletRequest req, AgiHttpServletResponse res)
		throws IOException, ServletException
	{
		// save this page's control
		m_Page = page;
		
		// ask for javascript handling if u want
		return 0x08;
	}


	/*
		notify page that the new get or post request has been started.
	*/
	public void notifyPageRequestBegin(AgiHttpServletRequest req, AgiHttpServletResponse resp)
		throws IOException, ServletException
	{
		
	}


	/*
		notify page that the get or post request has ended.
	*/
	public void notifyPageRequestEnd(AgiHttpServletRequest req, AgiHttpServletResponse resp)
		throws IOException, ServletException
	{
		
	}			


	/*
		notify page that a value from a form field has been detected.
	*/
	public AgiPageSubmitProcessor notifyPostValue(String full_fieldname, String field_value)
		throws IOException, ServletException
	{
		return null;
	}


	public AgiPageSubmitProcessor notifyPostValues(String full_fieldname, String[] field_values)
		throws IOException, ServletException
	{
		return null;
	}
	
	private String[]
	parseStringArray(String string)
	{
		// Splits on every comma with no trimming or quoting, and keeps empty pieces. "a,,b," gives
		// [a, "", b, ""], and "" gives [""].
		int i = 0;
		int len = string.length();		
		StringBuffer buf = new StringBuffer();
		Vector vector = new Vector();
		String nstr = null;

		// separate the comma separated values into specific string values
		for (i = 0; i < len; i++) {
				char c = string.charAt(i);
				if (c == ',')
				{
					if (buf.length() == 0)
						vector.addElement("");
					else
						vector.addElement(buf.toString());
					buf.setLength(0);
				}
				else
					buf.append(c);
		}
		if (buf.length() == 0)
			vector.addElement("");
		else
			vector.addElement(buf.toString());

		// convert the vector into an array
		int arraylen = vector.size();
		String[] array = new String[arraylen];
		for (i = 0; i < arraylen; i++)
			array[i] = (String)vector.elementAt(i);

		return array;
	}


   /**
	 * read the object from the stream
	 * @param in InputStream
	 */
	public void readExternal(ObjectInput in) 
		throws java.io.IOException, ClassNotFoundException
	{
		// read tag code and version according to recursive versioning
		m_TagCode = in.readInt();
		// A non-negative first int is the tag code of the old layout, treated as version 0. -1
		// announces a control version and tag code after it.
		if (m_TagCode >= 0) // unversioned stream: tag code comes first
		{
			m_TagName = (String)in.readObject();
			m_Properties = (Hashtable)in.readObject();
			m_controlversion = 0;
		}
		else if (m_TagCode == STREAM_VERSION_1)
		{
			m_controlversion = in.readShort();
			m_TagCode = in.readInt();
			m_TagName = (String)in.readObject();
			m_Properties = (Hashtable)in.readObject();
		}
		else
		{
			// not supported
			throw new AgoIOException(null,PageRsrc.getIC(),9,
				String.valueOf(-m_TagCode),getClass().getName());
		}
	}

    
    /**
        remove property from this container.
    */
    public void removeProperty(String prop)
    {
	if (m_Properties != null)
		m_Properties.remove(prop);
    }

    
    /**
   	    set the named boolean property.  If value is false, then
		property is removed
    */
    public void setBoolProperty(String prop,boolean value)
    {
		if (value)
			setProperty(prop,"");
		else
			removeProperty(prop);
    }


	/**
		set the name boolean property.
	*/
	public void setEnableHTMLGeneration(boolean enablehtml)
	{
		// Hidden is stored as the presence of $HIDDEN; enabling removes it.
		setBoolProperty("$HIDDEN", !enablehtml);
	}


    /**
        set the named integer property
	Note that it is always integer pixel for compatibility
    */
    public void setIntProperty(String prop,int value)
    {
		setIntProperty(prop,value,UNIT_PIXEL);
    }
    
    /**
        set the absolute or relative (%) integer property value
    */
    public void setIntProperty(String prop,int value,int unit)
    {
		// E.g. 50 with UNIT_PERCENT gives "50%". Any other unit gives "50".
		String s =  String.valueOf(value);
		if (unit == UNIT_PERCENT)
			s = s + '%';
		setProperty(prop,s);
    }


    /**
        set the named object property.
    */
    public void setObjectProperty(String prop,Object value)
    {
		if (m_Properties == null)
			m_Properties = new Hashtable();
		m_Properties.put(prop,value);
    }


    /**
	set the named value property.
	false if prop is null, true otherwise.
    */
    public boolean setProperty(String prop,Object value)
    {	
	// The table is created before the null check, so it exists even when false is returned.
	if (m_Properties == null)
	    m_Properties = new Hashtable();
		
	// If prop is null this is an internal error
	if (prop == null)
	{
	    System.out.println("Internal error: prop set to null");
	    return false;
	}

	// a null value is stored as an empty string
	if (value == null)
	{
		// Hashtable rejects null values. "" reads back as true in getBoolProperty and emits a bare
		// attribute.
		m_Properties.put(prop,"");
	    return true;
	}

	// Set the value
	m_Properties.put(prop,value);
	return true;
    }

    /**
	set the named string property.
    */
    public void setStringProperty(String prop,String value)
    {	
		// Unlike setProperty, both null and "" remove the property rather than store "".
		if (value == null)
		{
			this.removeProperty(prop);
		}
		else if (value.equals(""))
		{
			this.removeProperty(prop);
		}
		else
		{
			this.setProperty(prop,value);
		}
    }


    /** 
        Set the tag name and code.
    */
    public void setTagName(String tagname)
    {
        // The name is upper-cased but the code is looked up from the text as passed. A null
        // tagname throws NullPointerException.
        m_TagName = tagname.toUpperCase();
        m_TagCode = HTML.translateTagCode(tagname);
    }


    /**
        after the properties of this control and all of its children
        have been loaded.
    */
    public void updateProperties(String namespace)
    {
        // for named fields, set the properties name 
    	// only to the 'namespace' if the tag supports it.
		if (namespace != null)
		{
			// NAME is overwritten with the namespace on every generation for these tag codes.
			if ((	(m_TagCode == 5009) 
				|| (m_TagCode == 5015) 
				|| (m_TagCode == 5017)))
	    		this.setProperty("NAME", namespace);
		}
    }
	

    /**
        clear the invalidation flag.
    */
    public void validate()
    {
		m_Invalidate = 0;
    }
    

    /**
	write stream to external.
    */
    public void writeExternal(ObjectOutput out) 
		throws java.io.IOException
    {
		// Field order must match the version-1 branch of readExternal.
		out.writeInt(STREAM_VERSION_1);
		out.writeShort(this.getControlVersion());
		out.writeInt(m_TagCode);
		out.writeObject(m_TagName);
		out.writeObject(m_Properties);
    }
}
