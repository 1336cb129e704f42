package com.syrorio.rt.util;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;

/**
 * Resource manager of one message bundle. The bundle is the class path resource
 * classBase + name, where "%1" in the name stands for the locale suffix ("_en_US", "_en", or
 * nothing). A bundle is read as a properties file keyed by message id. When no bundle is on the
 * class path, a message is a placeholder made of the bundle name, the id and the arguments.
 */
public class AgoRsrcMgr {
	private static Locale g_locale = null;

	private String m_classBase;
	private String m_name;
	private URL m_contextBase;
	private Hashtable m_bundles = new Hashtable();

	/**
	 * @param classBase resource folder of the bundle, ending with "/"
	 * @param name bundle file name, "%1" standing for the locale suffix
	 */
	public AgoRsrcMgr(String classBase, String name) {
		m_classBase = classBase;
		m_name = name;
	}

	/**
	 * A manager of the resources that lie under a base URL, such as a webbase's.
	 */
	public AgoRsrcMgr(URL contextBase) {
		this("", "");
		m_contextBase = contextBase;
	}

	public URL getContextBase() {
		return m_contextBase;
	}

	/** The path, relative to the context base, of the named resource in the folder. */
	public String getResourcePath(String name, String folder) {
		return (folder.length() == 0 || folder.endsWith("/")) ? folder + name : folder + "/" + name;
	}

	public static Locale getRsrcLocale() {
		return (g_locale != null) ? g_locale : Locale.getDefault();
	}

	public static void setRsrcLocale(Locale locale) {
		g_locale = locale;
	}

	/**
	 * Opens a class path resource through the loader, or the system loader when it is null.
	 * @return the stream, or null when there is no such resource
	 */
	public static InputStream getResourceAsStream(ClassLoader loader, String name) {
		if (name.startsWith("/"))
			name = name.substring(1);
		return (loader != null) ? loader.getResourceAsStream(name) : ClassLoader.getSystemResourceAsStream(name);
	}

	public String getClassBase() {
		return m_classBase;
	}

	/** The bundle name without locale placeholder and extension. */
	private String getBundleName() {
		int end = m_name.indexOf('%');
		if (end < 0)
			end = m_name.lastIndexOf('.');
		return (end < 0) ? m_name : m_name.substring(0, end);
	}

	private Properties getBundle(Locale locale) {
		Properties bundle = (Properties) m_bundles.get(locale);
		if (bundle == null) {
			bundle = new Properties();
			String[] suffixes = { "_" + locale, "_" + locale.getLanguage(), "" };
			for (int i = 0; i < suffixes.length; i++) {
				InputStream in = getResourceAsStream(getClass().getClassLoader(),
					m_classBase + StringMisc.replaceString(m_name, "%1", suffixes[i]));
				if (in != null) {
					try {
						bundle.load(in);
						in.close();
					} catch (IOException ex) {
						bundle.clear();
					}
					break;
				}
			}
			m_bundles.put(locale, bundle);
		}
		return bundle;
	}

	public String getString(int id) {
		return buildMessage(id, getRsrcLocale(), null, null);
	}

	public String getString(int id, Locale locale) {
		return buildMessage(id, locale, null, null);
	}

	public String buildMessage(int id, Object arg1) {
		return buildMessage(id, getRsrcLocale(), arg1, null);
	}

	public String buildMessage(int id, Object arg1, Object arg2) {
		return buildMessage(id, getRsrcLocale(), arg1, arg2);
	}

	/**
	 * The message of the id in the locale's bundle with %1 and %2 replaced by the arguments, or
	 * the placeholder "bundle#id" followed by the arguments that are not null.
	 */
	public String buildMessage(int id, Locale locale, Object arg1, Object arg2) {
		String text = getBundle((locale != null) ? locale : getRsrcLocale()).getProperty(String.valueOf(id));
		if (text == null) {
			text = getBundleName() + "#" + id;
			if (arg1 != null || arg2 != null)
				text += ": " + ((arg1 != null) ? (arg2 != null ? arg1 + ", " + arg2 : arg1.toString()) : arg2.toString());
			return text;
		}
		text = StringMisc.replaceString(text, "%1", String.valueOf(arg1));
		return StringMisc.replaceString(text, "%2", String.valueOf(arg2));
	}

	/** An image resource of the bundle: the file that the bundle names under "image.id", or null. */
	public Image getImage(int id) {
		String file = getBundle(getRsrcLocale()).getProperty("image." + id);
		URL url = (file != null) ? getClass().getClassLoader().getResource(m_classBase + file) : null;
		return (url != null) ? Toolkit.getDefaultToolkit().getImage(url) : null;
	}

	/** The tool tip of an image: the bundle's "imagetip.id", or a placeholder. */
	public String getImageTip(int id) {
		String tip = getBundle(getRsrcLocale()).getProperty("imagetip." + id);
		return (tip != null) ? tip : getBundleName() + "#image" + id;
	}

	/** A data file that lies beside the bundle, or null. */
	public InputStream getRsrcDataStream(String name) {
		return getResourceAsStream(getClass().getClassLoader(), m_classBase + name);
	}
}
