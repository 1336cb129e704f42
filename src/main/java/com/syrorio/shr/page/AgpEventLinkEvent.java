package com.syrorio.shr.page;

import com.syrorio.shr.http.AgiHttpServletRequest;

import java.util.EventObject;

/**
 * An event link of a label was followed, by the request.
 */
public class AgpEventLinkEvent extends EventObject {
	private final transient AgiHttpServletRequest m_request;

	public AgpEventLinkEvent(Object source, AgiHttpServletRequest request) {
		super(source);
		m_request = request;
	}

	public AgiHttpServletRequest getRequest() {
		return m_request;
	}
}
