package com.syrorio.rt.util;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Describes a format, so that AgFormatHelper can keep one format for equal descriptions: the
 * data type code, a pattern or styles, the locale and the time zone.
 * Data types are the column type codes as ints: 'B' 66, 's' 115, 'i' 105, 'l' 108 (integers),
 * 'f' 102, 'd' 100, 'N' 78 (decimals), 'D' 68 (date), 't' 116 (time), 'T' 84 (timestamp).
 * Number styles: 0 number, 1 currency, 2 percent. Date styles: 0 full, 1 long, 2 medium,
 * 3 short, 100 short with a four-digit year. -1 is no style.
 */
class AgFormatStructBase {
	private int m_datatype;
	private String m_pattern;
	private int m_style1;
	private int m_style2;
	private Locale m_locale;
	private String m_timeZoneID;
	private Format m_format;

	AgFormatStructBase(int datatype, String pattern, int style1, int style2, Locale locale, String timeZoneID) {
		m_datatype = datatype;
		m_pattern = pattern;
		m_style1 = style1;
		m_style2 = style2;
		m_locale = (locale != null) ? locale : Locale.getDefault();
		m_timeZoneID = timeZoneID;
	}

	static boolean isDateType(int datatype) {
		return datatype == 'D' || datatype == 't' || datatype == 'T';
	}

	Format getFormat() {
		return m_format;
	}

	/** Builds the format that the description gives and keeps it. */
	Format createFormatApplyPattern() {
		if (isDateType(m_datatype)) {
			DateFormat f;
			if (m_pattern != null)
				f = new SimpleDateFormat(m_pattern, m_locale);
			else if (m_datatype == 'D')
				f = DateFormat.getDateInstance(dateStyle(m_style1), m_locale);
			else if (m_datatype == 't')
				f = DateFormat.getTimeInstance(dateStyle(m_style1), m_locale);
			else
				f = DateFormat.getDateTimeInstance(dateStyle(m_style1), dateStyle(m_style2), m_locale);
			if (m_pattern == null && (m_style1 == 100 || m_style2 == 100) && f instanceof SimpleDateFormat) {
				String p = ((SimpleDateFormat) f).toPattern();
				if (p.indexOf("yyyy") < 0)
					((SimpleDateFormat) f).applyPattern(p.replaceFirst("y+", "yyyy"));
			}
			f.setLenient(false);
			if (m_timeZoneID != null)
				f.setTimeZone(TimeZone.getTimeZone(m_timeZoneID));
			m_format = f;
		} else {
			NumberFormat f;
			if (m_pattern != null)
				f = new DecimalFormat(m_pattern, DecimalFormatSymbols.getInstance(m_locale));
			else if (m_style1 == 1)
				f = NumberFormat.getCurrencyInstance(m_locale);
			else if (m_style1 == 2)
				f = NumberFormat.getPercentInstance(m_locale);
			else
				f = NumberFormat.getNumberInstance(m_locale);
			if (m_datatype == 'B' || m_datatype == 's' || m_datatype == 'i' || m_datatype == 'l')
				f.setParseIntegerOnly(true);
			m_format = f;
		}
		return m_format;
	}

	private static int dateStyle(int style) {
		return (style >= DateFormat.FULL && style <= DateFormat.SHORT) ? style
			: (style == 100) ? DateFormat.SHORT : DateFormat.MEDIUM;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof AgFormatStructBase))
			return false;
		AgFormatStructBase o = (AgFormatStructBase) obj;
		return o.m_datatype == m_datatype && Misc.equals(o.m_pattern, m_pattern) && o.m_style1 == m_style1
			&& o.m_style2 == m_style2 && o.m_locale.equals(m_locale) && Misc.equals(o.m_timeZoneID, m_timeZoneID);
	}

	public int hashCode() {
		return m_datatype ^ m_style1 ^ m_locale.hashCode();
	}
}
