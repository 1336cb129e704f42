package com.syrorio.rt.util;

/**
 * Loads and instantiates classes for AGC.createObjectInstanceT in place of the context class
 * loader and the no-argument constructor.
 */
public interface AgiObjectCreator {
	Class classForName(String className) throws ClassNotFoundException;

	Object createInstance(Class c) throws InstantiationException, IllegalAccessException;
}
