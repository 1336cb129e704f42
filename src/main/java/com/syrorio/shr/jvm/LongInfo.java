package com.syrorio.shr.jvm;

/**
 * A constant pool Long entry.
 */
class LongInfo extends ConstInfo {

	long value;

	public String toString () {
		return String.valueOf(value);
	}

}
