package com.syrorio.shr.jvm;

/**
 * A constant pool Double entry.
 */
class DoubleInfo extends ConstInfo {

	double value;

	public String toString () {
		return String.valueOf(value);
	}

}
