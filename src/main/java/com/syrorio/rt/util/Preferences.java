package com.syrorio.rt.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The user's tool preferences: one MetaData tree with a child per section (COMPILER,
 * RMI_COMPILER, DEPLOYER, ...), kept as text metadata in the file Preferences.meta under the
 * application root, or under the user's home when there is none.
 */
public class Preferences {
	private static final String FILE_NAME = "Preferences.meta";
	private static MetaData g_prefs = null;

	private static File getFile() {
		File root = AGC.getApplicationRoot();
		return new File((root != null) ? root : new File(System.getProperty("user.home")), FILE_NAME);
	}

	/**
	 * Reads the preferences if they are not read yet.
	 * @param appName the section of the application that reads them
	 * @return true when they had to be read
	 */
	public static synchronized boolean needsInitialization(String appName) {
		if (g_prefs != null)
			return false;
		getPreferences();
		return true;
	}

	/** The whole preferences tree; an empty one when the file does not exist or does not read. */
	public static synchronized MetaData getPreferences() {
		if (g_prefs == null) {
			File f = getFile();
			g_prefs = f.isFile() ? MetaDataParser.fromFileNE(f.getPath()) : null;
			if (g_prefs == null)
				g_prefs = new MetaData();
		}
		return g_prefs;
	}

	/** The section of the given type, added empty when it is missing. */
	public static synchronized MetaData getPreferences(String section) {
		MetaData prefs = getPreferences();
		MetaData child = prefs.findChild(section, null, null);
		if (child == null)
			child = prefs.addChild(new MetaData(section));
		return child;
	}

	/** Writes the preferences to their file. */
	public static synchronized void savePreferences() throws IOException {
		OutputStream out = new FileOutputStream(getFile());
		try {
			MetaDataStreamer.toStream(getPreferences(), out, null, MetaDataStreamer.TO_TEXT);
		} finally {
			out.close();
		}
	}
}
