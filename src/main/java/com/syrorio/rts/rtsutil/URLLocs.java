package com.syrorio.rts.rtsutil;

import com.syrorio.rt.util.AGC;

/**
 * Paths of a database's resources, relative to the database URL (the ini settings that AGC reads).
 */
public class URLLocs
{
	public static final String TABLES_REL_PATH = AGC.getTablesPath();
	public static final String WEBBASES_REL_PATH = AGC.getWebbasesPath();
	public static final String OBJECTS_REL_PATH = AGC.getMediaPath();
	public static final String PAGES_REL_PATH = AGC.getPagesPath();
}
