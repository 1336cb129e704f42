package com.syrorio.shr.jvm;

/**
 * A constant pool Float entry.
 */
class FloatInfo extends ConstInfo {

	float value;

	public String toString () {
		return String.valueOf(value);
	}

}
