package com.syrorio.srv.sql;

import com.syrorio.db.api.AgiSqlQGenerator;
import com.syrorio.srv.dbutil.ConvertInfo;

import java.math.BigDecimal;
import java.sql.Types;

/**
 * The query generator of standard SQL platforms: values are converted between the server's
 * types (Integer, BigDecimal, Double, String, Boolean, java.sql dates) and the column types;
 * identifiers that are not plain names are quoted with double quotes.
 */
public class AgSqlQGenerator implements AgiSqlQGenerator
{
	public Object queryDatabase(int what, Object arg)
	{
		switch (what) {
			case 1:  // convert input objects
			case 2:  // convert output objects
				return Boolean.TRUE;
			case 3:  // a value to store
				return toColumn((ConvertInfo) arg);
			case 4:  // a value read
				return fromColumn((ConvertInfo) arg);
			case 6:  // cache insert statements
			case 9:  // the empty string is null
			case 10: // read long columns first
				return Boolean.FALSE;
			default:
				return null;
		}
	}

	/** The value as the column takes it: numbers for numeric columns, text for text columns. */
	static Object toColumn(ConvertInfo ci)
	{
		Object v = ci.getValue();
		if (v == null)
			return null;
		switch (ci.getType()) {
			case Types.BIT:
			case Types.BOOLEAN:
				if (v instanceof Boolean)
					return ((Boolean) v).booleanValue() ? Integer.valueOf(1) : Integer.valueOf(0);
				// fall through: numbers and text as integers
			case Types.TINYINT:
			case Types.SMALLINT:
			case Types.INTEGER:
				return v instanceof Number ? Integer.valueOf(((Number) v).intValue()) : Integer.valueOf(v.toString().trim());
			case Types.BIGINT:
				return v instanceof Number ? Long.valueOf(((Number) v).longValue()) : Long.valueOf(v.toString().trim());
			case Types.REAL:
			case Types.FLOAT:
			case Types.DOUBLE:
				return v instanceof Number ? Double.valueOf(((Number) v).doubleValue()) : Double.valueOf(v.toString().trim());
			case Types.NUMERIC:
			case Types.DECIMAL:
				return v instanceof BigDecimal ? v : new BigDecimal(v.toString().trim());
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
			case Types.CLOB:
				return v instanceof String ? v : v.toString();
			default:
				return v;
		}
	}

	/** The value as the server holds it. */
	static Object fromColumn(ConvertInfo ci)
	{
		Object v = ci.getValue();
		if (!(v instanceof Number))
			return v;
		Number n = (Number) v;
		switch (ci.getType()) {
			case Types.BIT:
			case Types.TINYINT:
			case Types.SMALLINT:
			case Types.INTEGER:
				return Integer.valueOf(n.intValue());
			case Types.REAL:
			case Types.FLOAT:
			case Types.DOUBLE:
				return Double.valueOf(n.doubleValue());
			case Types.NUMERIC:
			case Types.DECIMAL:
				return n instanceof BigDecimal ? n : new BigDecimal(n.toString());
			default:
				return v;
		}
	}

	public String quoteIdentifier(String name)
	{
		return quote(name);
	}

	/**
	 * A name of letters, digits and underscores that starts with a letter stays as it is; any
	 * other name is put in double quotes, with inner quotes doubled. An owner-qualified name
	 * (owner.table) is quoted part by part.
	 */
	public static String quote(String name)
	{
		if (name == null)
			return null;
		int dot = name.indexOf('.');
		if (dot > 0 && name.indexOf('"') < 0)
			return quote(name.substring(0, dot)) + "." + quote(name.substring(dot + 1));
		if (isPlain(name))
			return name;
		StringBuffer sb = new StringBuffer("\"");
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (c == '"')
				sb.append('"');
			sb.append(c);
		}
		return sb.append('"').toString();
	}

	private static boolean isPlain(String name)
	{
		if (name.length() == 0 || !Character.isLetter(name.charAt(0)))
			return false;
		for (int i = 1; i < name.length(); i++) {
			char c = name.charAt(i);
			if (!Character.isLetterOrDigit(c) && c != '_')
				return false;
		}
		return true;
	}
}
