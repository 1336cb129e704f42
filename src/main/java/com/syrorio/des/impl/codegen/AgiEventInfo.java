package com.syrorio.des.impl.codegen;

import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.MetaData;

/**
 * For any object which can be scripted
 */
public interface AgiEventInfo {
	/**
	 * Get the event meta data for the drop, this references the MESSAGEFORM type
	 */
	public MetaData getEventInfo() throws AgoException;
	/**
	 * Also declared by AgiCodeGen and AgiScriptable; one implementing method satisfies all three.
	 */
	public String getName();
	public MetaData getMetaData();

}
