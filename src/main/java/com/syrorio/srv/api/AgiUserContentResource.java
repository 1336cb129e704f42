package com.syrorio.srv.api;

/**
 * Handle for user content created through AgiDatabase.createUserContentResource. Calling
 * markModified forces the resource to be regenerated.
 */
public abstract interface AgiUserContentResource
{
	/**
	 * This method will delete an existing user content resource.
	 */
    public void delete();

	/**
	 * The method will get the URL for resource.
	 *
	 * @return The resource's URL.
	 */
    public String getURL();

	/**
	 *  This method marks the resource as having been modifed and forces it to be regenerated.
	 */
    public void markModified();
}
