package com.syrorio.rt.util;

import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.text.ParsePosition;
import java.util.Date;
import java.util.Locale;

/**
 * Reads values of a data type from text, by pattern or styles, locale and time zone (see
 * AgFormatStructBase for the codes). Dates also read in JDBC escape form. Text that does not
 * read throws IllegalArgumentException; empty text gives null.
 */
public class AgParse {
	public static Object parse(int datatype, String s, String pattern) {
		return parse(datatype, s, pattern, -1, -1, null, null, null, null);
	}

	public static Object parse(int datatype, String s, String pattern, int style1, int style2, Locale locale, String timeZoneID) {
		return parse(datatype, s, pattern, style1, style2, locale, timeZoneID, null, null);
	}

	/**
	 * @param decimalSymbols symbols that replace the locale's in a number format, or null
	 * @param dateSymbols symbols that replace the locale's in a date format, or null
	 */
	public static Object parse(int datatype, String s, String pattern, int style1, int style2, Locale locale,
		String timeZoneID, DecimalFormatSymbols decimalSymbols, DateFormatSymbols dateSymbols) {
		if (s == null || s.trim().length() == 0)
			return null;
		s = s.trim();
		if (datatype == 'N') {
			if (decimalSymbols == null)
				return AgBigDecimalParse.parse(s, pattern, style1, (locale != null) ? locale : Locale.getDefault());
		} else if (datatype == 'b') {
			Boolean b = AgConvert.toBoolean(s);
			if (b == null)
				throw invalid(s);
			return b;
		} else if (datatype == 'U') {
			return AgConvert.toClassInstance(s, UUID.class);
		} else if (!isNumberType(datatype) && !AgFormatStructBase.isDateType(datatype)) {
			return s;
		}
		Format f = AgFormat.getFormat(datatype, pattern, style1, style2, locale, timeZoneID);
		if (decimalSymbols != null && f instanceof DecimalFormat) {
			f = (Format) f.clone();
			((DecimalFormat) f).setDecimalFormatSymbols(decimalSymbols);
		}
		if (dateSymbols != null && f instanceof java.text.SimpleDateFormat) {
			f = (Format) f.clone();
			((java.text.SimpleDateFormat) f).setDateFormatSymbols(dateSymbols);
		}
		ParsePosition pos = new ParsePosition(0);
		Object value;
		synchronized (f) {
			if (f instanceof DecimalFormat && datatype == 'N')
				((DecimalFormat) f).setParseBigDecimal(true);
			value = f.parseObject(s, pos);
			if (f instanceof DecimalFormat)
				((DecimalFormat) f).setParseBigDecimal(false);
		}
		if (value == null || pos.getIndex() != s.length()) {
			if (AgFormatStructBase.isDateType(datatype))
				return parseJdbcEscape(datatype, s);
			Object exp = parseExponentialNotation(datatype, s, locale, timeZoneID);
			if (exp == null)
				throw invalid(s);
			return exp;
		}
		return convert(datatype, value);
	}

	/**
	 * Reads a number in exponential notation such as 1.5E3, with the locale's decimal separator.
	 * @return the number of the data type, or null when the text is not in that notation
	 */
	public static Object parseExponentialNotation(int datatype, String s, Locale locale, String timeZoneID) {
		char sep = DecimalFormatSymbols.getInstance((locale != null) ? locale : Locale.getDefault()).getDecimalSeparator();
		String t = s.trim().replace(sep, '.');
		if (!t.matches("[+-]?(\\d+\\.?\\d*|\\.\\d+)[eE][+-]?\\d+"))
			return null;
		return convert(datatype, new BigDecimal(t.startsWith("+") ? t.substring(1) : t));
	}

	private static boolean isNumberType(int datatype) {
		return datatype == 'B' || datatype == 's' || datatype == 'i' || datatype == 'l' || datatype == 'f'
			|| datatype == 'd' || datatype == 'N';
	}

	private static Object convert(int datatype, Object value) {
		if (value instanceof Date) {
			long time = ((Date) value).getTime();
			return (datatype == 'D') ? new java.sql.Date(time) : (datatype == 't') ? (Object) new Time(time) : new Timestamp(time);
		}
		Object result = AgConvert.toType(value, (char) datatype);
		if (result == null)
			throw invalid(String.valueOf(value));
		return result;
	}

	private static Object parseJdbcEscape(int datatype, String s) {
		try {
			return (datatype == 'D') ? java.sql.Date.valueOf(s) : (datatype == 't') ? (Object) Time.valueOf(s) : Timestamp.valueOf(s);
		} catch (IllegalArgumentException ex) {
			throw invalid(s);
		}
	}

	private static IllegalArgumentException invalid(String s) {
		return new IllegalArgumentException(UtilStrings.getIC().buildMessage(29, s, null));
	}
}
