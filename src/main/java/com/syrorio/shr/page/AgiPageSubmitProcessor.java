package com.syrorio.shr.page;

import com.syrorio.shr.http.AgoServletException;

/**
 * A control that acts on a page submit once all the posted values have been handed to the
 * page's controls (a pressed button, a view panel's changed rows).
 */
public interface AgiPageSubmitProcessor {
	public void notifySubmit() throws AgoServletException;
}
