package com.syrorio.des.impl.desutil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * A designer-side class loader that the code generator hands downloaded jars and class files to.
 */
public interface DesJarLoader {
	/** Whether the jar of that name is loaded already. */
	public boolean loaded(String jarname);

	public void registerZipFile(File zip) throws IOException;

	public void setClassDefinition(String className, InputStream in) throws Exception;

	/** Serves the file as the resource of that name. */
	public void putLocalResource(String name, File file) throws IOException;
}
