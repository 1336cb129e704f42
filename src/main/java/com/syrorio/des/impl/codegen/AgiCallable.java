/*
 * Declares what a container callable from within the containment hierarchy must expose: its names,
 * image, help page, runtime class name, whether it is the main code container, and its method
 * metadata, plus shared metadata key strings.
 */
package com.syrorio.des.impl.codegen;

import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.MetaData;

import java.awt.Image;

/**
 * implemented by all containers which can be called from within the
 * containment hierarchy
 */
public interface AgiCallable {
	final static String META_SIMPLE_NAME = "SimpleName";
	final static String META_PROMPT = "Prompt";
	final static String META_SETVALUE = "SetValue";

	public String getName();
	public MetaData getMethodInfo() throws AgoException;
	public Image getImage();
	public String getCallableName();
	public String getRTClassName();
	public boolean isMainCodeContainer();
	public String getHelpPage();
	
	public final static String METATYPE_RETURN = "ReturnInfo";
	
	
}
