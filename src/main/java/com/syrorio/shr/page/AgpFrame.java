package com.syrorio.shr.page;

import com.syrorio.shr.http.AgiHttpServletResponse;

import javax.servlet.http.HttpServletResponse;

public class AgpFrame extends AgpControlBase {
    static final long serialVersionUID = 815325359707482693L;

	/**
	 * Get the prefix of this control.
	 *
	 * @return prefix used for title of this control
	 */
	public String getPrefix() {
		return "HTMLControl";
	}

	/**
	 * Updates the properties and URL-encodes the SRC property
	 * with the current response.
	 */
	public void updateProperties(String s) {
		super.updateProperties(s);

		String ref = (String)getProperty("SRC");

		// A missing or empty SRC is left unchanged. Otherwise it is passed through the current
		// response's encodeURL after the base update.
		if (ref != null && ref.length() > 0) {
			AgiHttpServletResponse resp = getPage().getCurrentResponse();
			setProperty("SRC", ((HttpServletResponse)resp).encodeURL(ref));
		}
	}
	
}
