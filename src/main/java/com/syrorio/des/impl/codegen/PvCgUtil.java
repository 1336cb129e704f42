package com.syrorio.des.impl.codegen;

/**
 * Helpers of the code generators.
 */
public class PvCgUtil {
	private static final String[][] CONVERT_METHODS = {
		{"String", "toString"}, {"Boolean", "toBoolean"}, {"BigDecimal", "toBigDecimal"},
		{"Double", "toDouble"}, {"Float", "toFloat"}, {"Long", "toLong"}, {"Integer", "toInteger"},
		{"Short", "toShort"}, {"Byte", "toByte"}, {"Character", "toChar"},
		{"int", "toPrimitiveInteger"}, {"long", "toPrimitiveLong"}, {"boolean", "toPrimitiveBoolean"}
	};
	private static int g_counter;

	/**
	 * The AgConvert method that converts a value to the type (a simple or qualified class name,
	 * or a primitive), or null when it has none.
	 */
	public static String getAgConvertMethod(String type) {
		String simple = type.substring(type.lastIndexOf('.') + 1);
		for (int i = 0; i < CONVERT_METHODS.length; i++)
			if (CONVERT_METHODS[i][0].equals(simple))
				return CONVERT_METHODS[i][1];
		return null;
	}

	/** A new number on each call, for unique generated names. */
	public static synchronized String getCodeGenCounter() {
		return String.valueOf(++g_counter);
	}
}
