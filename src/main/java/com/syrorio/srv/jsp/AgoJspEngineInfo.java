package com.syrorio.srv.jsp;

import javax.servlet.jsp.JspEngineInfo;

/**
 * Tells which JSP specification the runtime implements.
 */
public class AgoJspEngineInfo extends JspEngineInfo
{
	public String getSpecificationVersion()
	{
		return "2.0";
	}
}
