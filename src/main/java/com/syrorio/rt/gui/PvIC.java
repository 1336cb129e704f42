package com.syrorio.rt.gui;

import com.syrorio.rt.util.AgoRsrcMgr;

/**
 * The resource manager of a GUI package's bundle: strings, images and image tips.
 */
public class PvIC extends AgoRsrcMgr {
	public PvIC(String classBase, String name) {
		super(classBase, name);
	}
}
