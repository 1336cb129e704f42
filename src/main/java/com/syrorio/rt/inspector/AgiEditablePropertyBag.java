package com.syrorio.rt.inspector;

import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.MetaData;

/**
 * An object whose properties are edited through their descriptions: the property metadata holds
 * a "Property" child (or a "BAND" of them) for each property, with its Storage name and its get
 * and set methods.
 */
public interface AgiEditablePropertyBag {
	public MetaData getPropertyMetaData() throws AgoException;
}
