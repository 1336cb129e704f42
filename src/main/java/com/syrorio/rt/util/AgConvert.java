package com.syrorio.rt.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Conversions between the value types of data columns. A toX method gives null for null and
 * for a value that does not convert. Column type codes: b boolean, B byte, s short, i int,
 * l long, f float, d double, N decimal, S and L string, D date, t time, T timestamp, U UUID.
 */
public class AgConvert {
	public static String toString(Object value) {
		return (value == null) ? null : value.toString();
	}

	/** The value's text; numbers are written with the locale's digits, without grouping. */
	public static String toString(Object value, Locale locale) {
		if (value instanceof Number && !(value instanceof BigDecimal)) {
			NumberFormat f = NumberFormat.getInstance(locale);
			f.setGroupingUsed(false);
			f.setMaximumFractionDigits(340);
			return f.format(value);
		}
		return toString(value);
	}

	public static Boolean toBoolean(Object value) {
		if (value == null || value instanceof Boolean)
			return (Boolean) value;
		if (value instanceof Number)
			return Boolean.valueOf(((Number) value).doubleValue() != 0);
		String s = value.toString().trim();
		if (s.equalsIgnoreCase("true"))
			return Boolean.TRUE;
		if (s.equalsIgnoreCase("false"))
			return Boolean.FALSE;
		return null;
	}

	public static BigDecimal toBigDecimal(Object value) {
		if (value == null || value instanceof BigDecimal)
			return (BigDecimal) value;
		try {
			if (value instanceof Boolean)
				return ((Boolean) value).booleanValue() ? BigDecimal.ONE : BigDecimal.ZERO;
			return new BigDecimal(value.toString().trim());
		} catch (NumberFormatException ex) {
			return null;
		}
	}

	public static Double toDouble(Object value) {
		BigDecimal d = toBigDecimal(value);
		return (d == null) ? null : Double.valueOf(d.doubleValue());
	}

	public static Float toFloat(Object value) {
		BigDecimal d = toBigDecimal(value);
		return (d == null) ? null : Float.valueOf(d.floatValue());
	}

	public static Long toLong(Object value) {
		BigDecimal d = toBigDecimal(value);
		return (d == null) ? null : Long.valueOf(d.longValue());
	}

	public static Integer toInteger(Object value) {
		BigDecimal d = toBigDecimal(value);
		return (d == null) ? null : Integer.valueOf(d.intValue());
	}

	public static Short toShort(Object value) {
		BigDecimal d = toBigDecimal(value);
		return (d == null) ? null : Short.valueOf(d.shortValue());
	}

	public static Byte toByte(Object value) {
		BigDecimal d = toBigDecimal(value);
		return (d == null) ? null : Byte.valueOf(d.byteValue());
	}

	/** The first character of the value's text, or null for null and empty text. */
	public static Character toChar(Object value) {
		if (value == null || value instanceof Character)
			return (Character) value;
		String s = value.toString();
		return (s.length() == 0) ? null : Character.valueOf(s.charAt(0));
	}

	/** The int of the value; 0 when it does not convert. */
	public static int toPrimitiveInteger(Object value) {
		Integer i = toInteger(value);
		return (i == null) ? 0 : i.intValue();
	}

	/** The long of the value; 0 when it does not convert. */
	public static long toPrimitiveLong(Object value) {
		Long l = toLong(value);
		return (l == null) ? 0 : l.longValue();
	}

	/** The boolean of the value; false when it does not convert. */
	public static boolean toPrimitiveBoolean(Object value) {
		Boolean b = toBoolean(value);
		return b != null && b.booleanValue();
	}

	/** Equal after conversion of the second value to the first one's class. */
	public static boolean equals(Object a, Object b) {
		if (a == null || b == null)
			return a == b;
		try {
			return a.equals(toClassInstance(b, a.getClass()));
		} catch (IllegalArgumentException ex) {
			return false;
		}
	}

	/**
	 * The value as an instance of the class: String, Boolean, Character, a Number type,
	 * BigDecimal, UUID or a java.sql date type.
	 * @throws IllegalArgumentException when the value does not convert
	 */
	public static Object toClassInstance(Object value, Class type) {
		if (value == null || type.isInstance(value))
			return value;
		Object result;
		if (type == String.class)
			result = value.toString();
		else if (type == Boolean.class)
			result = toBoolean(value);
		else if (type == Character.class)
			result = toChar(value);
		else if (type == Byte.class)
			result = toByte(value);
		else if (type == Short.class)
			result = toShort(value);
		else if (type == Integer.class)
			result = toInteger(value);
		else if (type == Long.class)
			result = toLong(value);
		else if (type == Float.class)
			result = toFloat(value);
		else if (type == Double.class)
			result = toDouble(value);
		else if (type == BigDecimal.class)
			result = toBigDecimal(value);
		else if (type == UUID.class)
			result = UUID.generateUUIDFromString(value.toString());
		else if (type == java.sql.Date.class)
			result = (value instanceof java.util.Date) ? new java.sql.Date(((java.util.Date) value).getTime())
				: java.sql.Date.valueOf(value.toString().trim());
		else if (type == Time.class)
			result = (value instanceof java.util.Date) ? new Time(((java.util.Date) value).getTime())
				: Time.valueOf(value.toString().trim());
		else if (type == Timestamp.class)
			result = (value instanceof java.util.Date) ? new Timestamp(((java.util.Date) value).getTime())
				: Timestamp.valueOf(value.toString().trim());
		else
			result = null;
		if (result == null)
			throw new IllegalArgumentException(value + " is no " + type.getName());
		return result;
	}

	/** The value converted to the column type code; other codes leave it as it is. */
	public static Object toType(Object value, char type) {
		return toType(value, type, null, null);
	}

	/**
	 * The value converted to the column type code. Text for a date, time or timestamp is read
	 * in the locale's medium format and the time zone when they are given, else in JDBC escape
	 * form.
	 */
	public static Object toType(Object value, char type, Locale locale, String zone) {
		if (value instanceof String && locale != null && (type == 'D' || type == 't' || type == 'T')) {
			DateFormat f = (type == 'D') ? DateFormat.getDateInstance(DateFormat.MEDIUM, locale)
				: (type == 't') ? DateFormat.getTimeInstance(DateFormat.MEDIUM, locale)
				: DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
			if (zone != null)
				f.setTimeZone(TimeZone.getTimeZone(zone));
			try {
				value = f.parse((String) value);
			} catch (ParseException ex) {
				// left to the JDBC escape form below
			}
		}
		switch (type) {
		case 'b': return toClassInstance(value, Boolean.class);
		case 'B': return toClassInstance(value, Byte.class);
		case 's': return toClassInstance(value, Short.class);
		case 'i': return toClassInstance(value, Integer.class);
		case 'l': return toClassInstance(value, Long.class);
		case 'f': return toClassInstance(value, Float.class);
		case 'd': return toClassInstance(value, Double.class);
		case 'N': return toClassInstance(value, BigDecimal.class);
		case 'S':
		case 'L': return toClassInstance(value, String.class);
		case 'D': return toClassInstance(value, java.sql.Date.class);
		case 't': return toClassInstance(value, Time.class);
		case 'T': return toClassInstance(value, Timestamp.class);
		case 'U': return toClassInstance(value, UUID.class);
		default: return value;
		}
	}

	/** The bytes of the serialized object. */
	public static byte[] serializableToByteArray(Object obj) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject((Serializable) obj);
		out.close();
		return bytes.toByteArray();
	}
}
