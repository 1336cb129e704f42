/*
 * Keeps an object tag's nested parameter tags and closing tag as properties of the control, and
 * writes them back out after its own tag. Parameters live in a list under "$PARAMS", which
 * getParameters creates on first use; lookups and removal leave it absent when it was never made.
 * The end tag lives under "$ENDTAG" and is written last.
 */
package com.syrorio.shr.page;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

import javax.servlet.ServletException;

/**
 * Represents the &lt;OBJECT&gt; and &lt;APPLET&gt; page controls.
 */
public class AgpObject extends AgpControlBase
{
  static final long serialVersionUID = 463516979307000217L;

  public AgpObject()
  {
  }

  public void addEndTag(AgpTag tag)
  {
    setProperty("$ENDTAG",tag);
  }

  public void addParameter(AgpTag tag)
  {
    Vector v = getParameters();
    v.addElement(tag);
  }

  protected void emitParams(String strPageRef, PrintWriter out)
  throws ServletException,IOException
  {
    Vector params = getParameters();
    int numparams = params.size();
    for (int i=0;i<numparams;i++)
    {
      AgpTag param = (AgpTag)params.elementAt(i);
      // Parameters whose HTML generation is off are skipped; the rest are written one per line.
      if (param.getEnableHTMLGeneration() == false)
       continue;
      param.generateHTML(strPageRef,out);
      out.println();
    }
  }

  public AgpTag findParameter(String name)
  {
    Vector params = (Vector)getProperty("$PARAMS");
    if (params == null)
      return null;
    int numparams = params.size();
    for (int i=0;i<numparams;i++)
    {
      AgpTag param = (AgpTag)params.elementAt(i);
      String paramname = param.getStringProperty("NAME");
      if (paramname == null)
        continue;
      // Matching is exact and case-sensitive; unnamed parameters are skipped, and among duplicates
      // the first match wins.
      if (paramname.equals(name))
        return param;
    }
    return null;
  }

  public void generateHTML(String strPageRef, PrintWriter out)
  throws IOException,ServletException
  {
    if (getEnableHTMLGeneration() == false)
      return;
    super.generateHTML(strPageRef,out);
    out.println();
    emitParams(strPageRef,out);
    AgpTag endtag = (AgpTag)getProperty("$ENDTAG");
    // Without a recorded end tag, output stops after the parameters.
    if (endtag != null && endtag.getEnableHTMLGeneration())
    {
      endtag.generateHTML(strPageRef,out);
      out.println();
    }
  }

  public String getParameterValue(String name)
  {
    AgpTag p = findParameter(name);
    if (p == null)
      return null;
    return p.getStringProperty("VALUE");
  }

  public Vector getParameters()
  {
    Vector params = (Vector)getProperty("$PARAMS");
    if (params != null)
      return params;
    params = new Vector();
    setProperty("$PARAMS",params);
    return params;
  }

  public void removeParameter(String name)
  {
    Vector params = (Vector)getProperty("$PARAMS");
    if (params == null)
      return;
    AgpTag p = findParameter(name);
    if (p != null)
      params.removeElement(p);
  }

  public void setParameterValue(String name,String value)
  {
    AgpTag p = findParameter(name);
    // An unknown name appends a new parameter tag carrying NAME and VALUE; a known one only has
    // its VALUE replaced.
    if (p == null)
    {
      p = new AgpTag();
      p.setProperty("NAME",name);
      p.setProperty("VALUE",value);
      addParameter(p);
    }
    else
      p.setProperty("VALUE",value);
  }
}
