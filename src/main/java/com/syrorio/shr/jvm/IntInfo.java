package com.syrorio.shr.jvm;

/**
 * A constant pool Integer entry.
 */
class IntInfo extends ConstInfo {

	int value;

	public String toString () {
		return String.valueOf(value);
	}

}
