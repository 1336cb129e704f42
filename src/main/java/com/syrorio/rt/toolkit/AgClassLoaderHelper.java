package com.syrorio.rt.toolkit;

import java.io.InputStream;
import java.net.URL;
import java.security.Permissions;

/**
 * Supplies an AgClassLoader with the bytes of classes and resources, the URL they come from and
 * the permissions they get.
 */
public interface AgClassLoaderHelper
{
	/** The class's data; its raw bytes are dropped once the loader has defined the class. */
	AgClassLoaderInfo findClassData(String className) throws ClassNotFoundException;

	InputStream getResourceAsStream(String name);

	URL getCodeSourceUrl();

	Permissions getPermissions();
}
