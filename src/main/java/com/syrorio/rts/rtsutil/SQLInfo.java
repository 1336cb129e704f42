package com.syrorio.rts.rtsutil;

import java.sql.JDBCType;
import java.sql.Types;

/**
 * SQL type names and codes, the value type letter of each SQL type, and the names of the
 * system columns of a version table.
 */
public class SQLInfo
{
	private static final String VERSION_COLUMN = "VERSION";
	private static final String VERSION_DATE_COLUMN = "VERSION_DATE";
	private static final String VERSION_USER_COLUMN = "VERSION_USER";

	/**
	 * The name of a java.sql.Types code ("INTEGER", "VARCHAR"...).
	 */
	public static String getSQLTypeString(int sqlType)
	{
		try {
			return JDBCType.valueOf(sqlType).getName();
		} catch (IllegalArgumentException ex) {
			return "OTHER";
		}
	}

	/**
	 * The java.sql.Types code of a type name, as getSQLTypeString writes it; an unknown or
	 * null name gives Types.OTHER.
	 */
	public static int getJavaSQLTypeFromSQLString(String name)
	{
		if (name == null)
			return Types.OTHER;
		try {
			return JDBCType.valueOf(name.trim().toUpperCase()).getVendorTypeNumber().intValue();
		} catch (IllegalArgumentException ex) {
			return Types.OTHER;
		}
	}

	/**
	 * The value type letter of a SQL type, the letters of the data streams: 'S' string,
	 * 'i' integer, 'N' decimal, 'D' date, 't' time, 'T' timestamp...; 'X' for any other.
	 */
	public static char getJavaTypeForSQLType(int sqlType)
	{
		switch (sqlType) {
		case Types.BIT:
		case Types.BOOLEAN:
			return 'b';
		case Types.TINYINT:
			return 'B';
		case Types.SMALLINT:
			return 's';
		case Types.INTEGER:
			return 'i';
		case Types.BIGINT:
			return 'l';
		case Types.REAL:
			return 'f';
		case Types.FLOAT:
		case Types.DOUBLE:
			return 'd';
		case Types.NUMERIC:
		case Types.DECIMAL:
			return 'N';
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
			return 'S';
		case Types.DATE:
			return 'D';
		case Types.TIME:
			return 't';
		case Types.TIMESTAMP:
			return 'T';
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
			return 'y';
		case Types.CLOB:
			return 'Z';
		case Types.BLOB:
			return 'z';
		default:
			return 'X';
		}
	}

	public static String getVersionVersionName()
	{
		return VERSION_COLUMN;
	}

	public static String getVersionDateName()
	{
		return VERSION_DATE_COLUMN;
	}

	public static String getVersionUserName()
	{
		return VERSION_USER_COLUMN;
	}

	/**
	 * True for the system columns that a version table adds to its base table.
	 */
	public static boolean isVersionColumn(String name)
	{
		return VERSION_COLUMN.equalsIgnoreCase(name) || VERSION_DATE_COLUMN.equalsIgnoreCase(name)
			|| VERSION_USER_COLUMN.equalsIgnoreCase(name);
	}
}
