package com.syrorio.shr.page;

/**
 * A control that releases what it holds when its page is done with a request.
 */
public interface AgiPageCleanup {
	public void cleanup();
}
