package com.syrorio.rt.util;

import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.Format;
import java.util.Date;
import java.util.Locale;

/**
 * Formats values for display by data type, pattern or styles, locale and time zone (see
 * AgFormatStructBase for the codes). Formats are built once for each description.
 */
public class AgFormat {
	private static final AgFormatHelper g_formats = new AgFormatHelper();

	/** The format for the description; a caller must not change it. */
	public static Format getFormat(int datatype, String pattern, int style1, int style2, Locale locale, String timeZoneID) {
		return g_formats.lookupAndCreate(new AgFormatStructBase(datatype, pattern, style1, style2, locale, timeZoneID));
	}

	public static String format(Object value, String pattern) {
		return format(value, pattern, -1, -1, null, null);
	}

	public static String format(Object value, String pattern, int style1, int style2) {
		return format(value, pattern, style1, style2, null, null);
	}

	/**
	 * The value's text: numbers and dates through the format of their type, anything else as
	 * its own text; null gives null.
	 */
	public static String format(Object value, String pattern, int style1, int style2, Locale locale, String timeZoneID) {
		int datatype = getDatatype(value);
		if (datatype == 0)
			return (value == null) ? null : value.toString();
		Format f = getFormat(datatype, pattern, style1, style2, locale, timeZoneID);
		synchronized (f) {
			return f.format(value);
		}
	}

	/** The type code of a value's class, or 0 for one that is not formatted. */
	private static int getDatatype(Object value) {
		if (value instanceof BigDecimal)
			return 'N';
		if (value instanceof Double || value instanceof Float)
			return 'd';
		if (value instanceof Number)
			return 'l';
		if (value instanceof java.sql.Date)
			return 'D';
		if (value instanceof Time)
			return 't';
		if (value instanceof Timestamp || value instanceof Date)
			return 'T';
		return 0;
	}
}
