package com.syrorio.rt.util;

import java.io.Serializable;

/**
 * Runs a business object on the server by its class name, with or without a parameter, and
 * gives its result.
 */
public interface AgiInvokeBusinessObject {
	Serializable invokeBusinessObject(String objectName) throws Exception;

	Serializable invokeBusinessObject(String objectName, Serializable params) throws Exception;
}
