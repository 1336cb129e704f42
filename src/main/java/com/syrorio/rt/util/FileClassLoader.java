package com.syrorio.rt.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Loads classes from .class files given by path. The class's name is the one its file holds.
 */
public class FileClassLoader extends ClassLoader {
	private static FileClassLoader g_loader = null;

	private FileClassLoader() {
		super(FileClassLoader.class.getClassLoader());
	}

	public static synchronized FileClassLoader getLoader() {
		if (g_loader == null)
			g_loader = new FileClassLoader();
		return g_loader;
	}

	/** The class of the .class file. */
	public synchronized Class loadClass(File classFile) throws ClassNotFoundException {
		try {
			byte[] bytes = Files.readAllBytes(classFile.toPath());
			return defineClass(null, bytes, 0, bytes.length);
		} catch (IOException | ClassFormatError ex) {
			throw new ClassNotFoundException(classFile.getPath(), ex);
		}
	}
}
