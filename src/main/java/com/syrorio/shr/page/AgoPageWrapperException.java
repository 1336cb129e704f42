package com.syrorio.shr.page;

import com.syrorio.shr.http.AgoServletException;

/**
 * Carries an exception of a page listener or handler out of the page's servlet methods.
 */
public class AgoPageWrapperException extends AgoServletException {
	public AgoPageWrapperException(Throwable wrapped) {
		super(wrapped, wrapped.toString());
	}
}
