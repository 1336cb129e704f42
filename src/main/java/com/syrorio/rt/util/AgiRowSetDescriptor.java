package com.syrorio.rt.util;

import java.awt.Image;
import java.util.Enumeration;

/**
 * Interface to structural information for a Result Set BUT it is broader than managed relatively static meta data
 * It distinguishes between a RowSet's static meta[a] data from static meta[b] data and non-static meta data
 * Clients should store it rather than the RowSet
 * Consequently don't fail on arrivals of updated Descriptors
 */
public interface AgiRowSetDescriptor
{
	/**
	 * An Enumeration cannot be restarted, so call again to walk the bands a second time.
	 */
	public abstract Enumeration getBandDescriptors();
	// point to image defining RowSet's appearance at design time
	public abstract Image getRowSetImage();
	public abstract String getRowSetName();
}
