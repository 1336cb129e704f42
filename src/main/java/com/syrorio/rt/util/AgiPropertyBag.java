package com.syrorio.rt.util;

/**
 * An object that holds named properties.
 */
public interface AgiPropertyBag {
	Object getProperty(String name);

	/**
	 * @return true when the property was set
	 */
	boolean setProperty(String name, Object value);
}
