package com.syrorio.shr.jvm;

/**
 * This info class defines a ConstInfo with a single index.
 */

class IndexInfo extends ConstInfo {

	/**
	 * The index of the entry corresponding to this ConstInfo.
	 */
	
	int index;
	
	/**
	 * Human readable form of the ConstInfo.
	 */
	
	public String toString () {
		// Index 5 prints as "[5]".
		return("[" + String.valueOf(index) + "]");
	}

}
