package com.syrorio.rt.expr;

/**
 * The order of strings in expressions: by their characters, as String.compareTo.
 */
public class AgCompare {
	/**
	 * @return a negative number, zero or a positive number as s1 sorts before, with or after s2
	 */
	public static int evaluate(String s1, String s2) {
		return s1.compareTo(s2);
	}
}
