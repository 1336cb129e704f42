package com.syrorio.srv.api;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

/**
 * This interface provides services for building and maintaining an index for the
 * contents of a WAR or JAR file.
 */
public abstract interface AgiWarContentsHelper
{
	/**
	 * This method  add an external jarfile to this WAR or JAR file.
	 *
	 * @param paramString The path of the external jarfile.
	 *
	 * @throws java.io.IOException If reading the verifing the external jarfile fails.
	 */
    public abstract void addExternalJarFile(String paramString)
    throws IOException;

	/**
	 * This method  adds a jarfile to this WAR or JAR file.
	 *
	 * @throws java.io.IOException If reading the jarfile fails.
	 */
    public abstract void addJarFile(String paramString1, String paramString2)
    throws IOException;

	/**
	 * This method  close the contents file when it is no needed.
	 *
	 * @throws java.io.IOException If closing the contents file fails.
	 */
    public abstract void close()
    throws IOException;

	/**
	 * This method  returns true if the asset exists.
	 *
	 * @param path The base relative path of the asset to check for.
	 *
	 * @return True if the asset exists.
	 */
    public abstract boolean exists(String path);

	/**
	 * This method  stream asset as an input stream.
	 *
	 * @param path The base relative path of the asset.
	 *
	 * @return An InputStream for the asset or null if it is not found.
	 */
    public abstract InputStream getResourceAsStream(String path);

	/**
	 * This method  queries for the list of paths that exist in the contents file.
	 *
	 * @param path The base relative path to search for.
	 *
	 * @return A Set of strings for each of the entries in the contents that
	 *  begin with the given path.
	 */
    public abstract Set getResourcePaths(String path);

	/**
	 * This method  checks the contents file for a given path to see if it is a directory.
	 *
	 * @param path The base relative path to check for.
	 */
    public abstract boolean isDirectory(String path);

}
// end of interface
