package com.syrorio.rt.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the files whose names end in .zip or .jar, case aside.
 */
public class ZipJarFilter implements FilenameFilter {
	public boolean accept(File dir, String name) {
		String lower = name.toLowerCase();
		return lower.endsWith(".zip") || lower.endsWith(".jar");
	}
}
