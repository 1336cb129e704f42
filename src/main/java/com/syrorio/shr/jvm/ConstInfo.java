package com.syrorio.shr.jvm;

/**
 * One entry of a class file's constant pool; tag is the entry's constant pool tag.
 */
public abstract class ConstInfo {

	public byte tag;

}
