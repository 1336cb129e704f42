package com.syrorio.rt.toolkit;

/**
 * A class loader that gets the classes it cannot find in the system from a helper.
 */
public interface AgiClassLoader
{
	ClassLoader getClassLoader();

	AgClassLoaderHelper getHelper();

	void setHelper(AgClassLoaderHelper helper);
}
