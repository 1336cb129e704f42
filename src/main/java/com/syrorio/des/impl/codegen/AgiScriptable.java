package com.syrorio.des.impl.codegen;

import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.MetaData;

import java.awt.Image;

/**
 * For any object which can be scripted
 */
public interface AgiScriptable extends AgiEventInfo {
	/**
	 * Redeclared from AgiEventInfo, so one method in an implementing class satisfies both
	 * interfaces.
	 */
	public String getName();
	public Image getImage();
	/**
	 * Returns the meta data which was used to palce the control or container here
	 * Houses the name, classname and most properties of the component
	 */
	public MetaData getMetaData();
	/**
	 * Get the event meta data for the drop, this references the MESSAGEFORM type
	 */
	public MetaData getEventInfo() throws AgoException;
}
