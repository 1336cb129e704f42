package com.syrorio.rts.adminapi;

/**
 * Immutable object properties.
 *
 */
public interface AgiAdmElementBase
{
	/**
	 * Deletes the options object associated with this configuration element.
	 */
	public void delete()
		throws com.syrorio.rt.util.AgoUnrecoverableSystemException,
			   com.syrorio.rt.util.AgoSecurityException;

	/**
	 * Get the name of the configuration object with which this element is associated.
	 */
	public String getElementName();

	/**
	 * Returns the value of the object's name property.
	 */
	public String getName();

	/**
	 * Get the subtype of this element.
	 */
	public String getSubtype();

	/**
	 * Get the type of this element.
	 */
	public String getType();

	/**
	 * Get the unique name of this element - which is the name of the options
	 * object that this element represents.
	 *
	 * @see #getElementName
	 */
	public String getUniqueName();
}
