package com.syrorio.rt.util;

import com.syrorio.shr.aghttp.AgoURLStreamHandlerFactory;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Miscellaneous functions.
 *
 *
 */

public final class AgMisc {
	/**
	 * Constructor
	 */
	private AgMisc() {
		/* noop */
	}
	// ------------- private methods ------------------

	/**
	 * private method that return a URL
	 * @param databaseURL The url to the database that this common will be
	 * associated with.
	 * @param path the working path to a repository
	 * @throws MalformedURLException  if URL is malformed.
	 * @return A URL object that represents a repository.
	 */
	private static URL getDirectory(URL databaseURL, String path)
		throws MalformedURLException {

		// Element 1 of the split is the base that the repository path is appended to, joined with
		// "/".
		String[] webbaseParts = AgoURLHelper.splitWebbaseURL(databaseURL);
		// Construct connection string up to start of webbase
		String strpath = webbaseParts[1] + "/" + path;

		// The path is resolved against the database URL. The handler is chosen from that URL's
		// protocol and used instead of the default lookup.
		return new URL(databaseURL, strpath, AgoURLStreamHandlerFactory.getURLStreamHandler(databaseURL.getProtocol()));
	}

	// ------------- public methods ------------------
	/**
	 * return a URL for the General repository
	 * @param databaseURL the URL to the database used in part to calculate the URL.
	 * @throws MalformedURLException
	 * @return a full URL for the general repository.
	 */
	public static URL getGeneralDirectory(URL databaseURL)
		throws MalformedURLException {
		// The public getters differ only in the repository path taken from AGC. A malformed result
		// throws MalformedURLException.
		return getDirectory(databaseURL, AGC.getGeneralPath());
	}
	/**
	 * return a URL for the Images repository.
	 * @param databaseURL the URL to the database used in part to calculate the URL.
	 * @throws MalformedURLException
	 * @return a full URL for the images repository.

	 */
	public static URL getImagesDirectory(URL databaseURL)
		throws MalformedURLException {
		return getDirectory(databaseURL, AGC.getImagesPath());
	}

	/**
	 * return a URL pointing to JAR repository.
	 * @param databaseURL the URL to the database used in part to calculate the URL.
	 * @throws MalformedURLException
	 * @return a full URL for the jar repository.
	 */
	public static URL getJarsDirectory(URL databaseURL)
		throws MalformedURLException {
		return getDirectory(databaseURL, AGC.getJarsPath());
	}

	/**
	 * return a URL for the Sounds repository.
	 * @param databaseURL the URL to the database used in part to calculate the URL.
	 * @throws MalformedURLException
	 * @return a full URL for the sound repository.
	 */
	public static URL getSoundsDirectory(URL databaseURL)
		throws MalformedURLException {
		return getDirectory(databaseURL, AGC.getSoundsPath());
	}
}
