package com.syrorio.rt.util;

/**
 * An object that a PatternEnumeration matches by its name.
 */
public interface PviPatternMatchObject {
	String getName();
}
