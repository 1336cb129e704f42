/*
 * Declares a property bag that also returns string properties and is initialized from an
 * AmbryWebbase and a Hashtable.
 */
package com.syrorio.srv.ambry;

import com.syrorio.rt.util.AgiPropertyBag;

import java.util.Hashtable;

interface IBaseObject extends AgiPropertyBag{
	public String getStringProperty(String keyValue);
	public void initialize(AmbryWebbase ambryServer, Hashtable propertyBag);
}
