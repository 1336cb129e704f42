package com.syrorio.shr.jvm;

/**
 * A constant pool Utf8 entry.
 */
class StringInfo extends ConstInfo {

	String value;

	public String toString () {
		return String.valueOf(value);
	}

}
