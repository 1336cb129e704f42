package com.syrorio.shr.page;

/**
 * Told when the event link of a label is followed.
 */
public interface AgiEventLinkListener {
	public void eventLinkPerformed(AgpEventLinkEvent event) throws Exception;
}
