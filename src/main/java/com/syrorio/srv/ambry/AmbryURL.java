/*
 * Builds temporary names from a fixed prefix plus the current time in GMT text, with spaces and
 * colons turned into underscores.
 */
package com.syrorio.srv.ambry;

import java.util.Date;

class AmbryURL {
	private static final String	g_underscore = "_";
	private static final String	g_tempURLPrefix = "xyzzy" + g_underscore;

	public static String generateTempURL()
	{
		Date date = new Date();
		String sdate1 = date.toGMTString();
		String sdate2 = sdate1.replace(' ', '_');
		sdate1 = sdate2.replace(':', '_');
		return g_tempURLPrefix + sdate1;
		}

	/**
	 * Puts the given integer and an underscore between the prefix and the time; a null value
	 * throws NullPointerException.
	 */
	public static String generateTempURL(Integer val)
	{
		Date date = new Date();
		String sdate1 = date.toGMTString();
		String sdate2 = sdate1.replace(' ', '_');
		sdate1 = sdate2.replace(':', '_');
		return g_tempURLPrefix + val.toString() + g_underscore + sdate1;
		}
}
