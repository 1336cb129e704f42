package com.syrorio.rt.gui;

import com.syrorio.rt.util.AgoRsrcMgr;

import java.awt.Image;

/**
 * The shared bundle of the GUI: common strings and images.
 */
public class SysImages {
	private static PvIC m_IC = null;

	public static synchronized AgoRsrcMgr getIC() {
		if (m_IC == null)
			m_IC = new PvIC("com/syrorio/rt/gui/", "SysImages%1.123");
		return m_IC;
	}

	public static String getString(int id) {
		return getIC().getString(id);
	}

	public static Image getImage(int id) {
		return getIC().getImage(id);
	}
}
