package com.syrorio.shr.page;

import com.syrorio.rt.event.AgoEvent;

/**
 * Told as a view panel generates the HTML of each row.
 */
public interface AgiHTMLViewListener {
	public void rowGenerateBegin(AgoEvent event) throws Exception;
}
