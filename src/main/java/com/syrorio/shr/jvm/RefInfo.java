package com.syrorio.shr.jvm;

/**
 * This class represents any ConstInfo that has a class index and a nameAndType
 * index. These ConstInfos are normalized into this class. These include
 * FieldId Refs, MethodId Refs, and Interface Method Id Refs.
 */

public class RefInfo extends ConstInfo {

	/**
	 * The index in the constant pool of the class of the reference.
	 */
	
	public int classIndex;
	
	/**
	 * The index in the constant pool of the name and type blob of the reference.
	 */
	
	public int nameAndTypeIndex;
	
	/**
	 * Human readable form of the ConstInfo.
	 */
	
	public String toString () {
		// classIndex 3 and nameAndTypeIndex 12 print as "[3, 12]". ClassReferences reads only
		// classIndex.
		return("[" + String.valueOf(classIndex) + ", " + nameAndTypeIndex + "]");
	}

}
