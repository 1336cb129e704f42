/*
 * Resolves designer strings, images and image tips by integer id through one lazily created PvIC
 * that every getter shares. The string ids (0 to 8) and the image ids (2 to 12) overlap; BandName
 * and STR_ADD_NEW_VALIDATION are both 3, for example, so a number's meaning depends on which
 * getter receives it.
 */
package com.syrorio.des.impl.designer;

import com.syrorio.rt.gui.PvIC;
import com.syrorio.rt.util.AgoRsrcMgr;

import java.awt.Image;

public class DesImplResources {
	public static final int STR_ADD_NEW_EXP = 0;
	public static final int STR_COLUMN_EXP = 1;
	public static final int STR_ADD_NEW_ORDERBY = 2;
	public static final int STR_ADD_NEW_VALIDATION = 3;
	public static final int TABLE_CHANGE_WARNING = 4;
	public static final int SCRIPT_EDITOR_TITLE = 5;
	public static final int UNEXPECTED_ERROR = 6;
	public static final int ERROR_CLASSNOTFOUND = 7;
	public static final int CANT_FIND_ASSOCIATED_CLASS = 8;
	public static final int SmallOneManyRelationshipImage = 10;
	public static final int SmallManyOneRelationshipImage = 11;
	public static final int BandName = 3;
	public static final int SmallOneOneRelationshipImage = 9;
	public static final int ControlName = 5;
	public static final int ColumnName = 2;
	public static final int SmallFieldImage = 8;
	public static final int ValueName = 4;
	public static final int SmallDSOImage = 12;
	public static final int SmallTableImage = 7;
	private static PvIC m_IC = null;

	/**
	 * Synchronized so that concurrent first calls build only one PvIC; later calls return the
	 * cached instance.
	 */
	public static synchronized PvIC getIC() {
		if (m_IC == null) {
			m_IC = new PvIC(
				"com/syrorio/des/impl/designer/",
				"DesImplResources%1.123");
		}
		return m_IC;
	}

	public static Image getImage(int num) {
		// Each getter casts the shared PvIC to AgoRsrcMgr to do the lookup.
		return ((AgoRsrcMgr) getIC()).getImage(num);
	}

	public static String getImageTip(int num) {
		return ((AgoRsrcMgr) getIC()).getImageTip(num);
	}

	public static String getString(int id) {
		return ((AgoRsrcMgr) getIC()).getString(id);
	}
}
