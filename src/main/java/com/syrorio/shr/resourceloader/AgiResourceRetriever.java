/*
 * Declares what each source of classes and resources answers: its source names and the names of
 * its resources and classes; whether it holds one; a resource or class as a stream, as bytes or as
 * a RetrieverResource; and a resource's MIME type, source name, URL and last-modified time.
 */
package com.syrorio.shr.resourceloader;

import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.MalformedMetaDataException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A source of classes and resources: a directory, a jar, bytes in memory, or a chain of them.
 */
public interface AgiResourceRetriever
{
	String[] getSourceNames();

	String[] getResourceNames() throws AgoException, IOException, MalformedMetaDataException;

	String[] getClassNames() throws IOException, AgoException, MalformedMetaDataException;

	boolean hasResource(String resourceName);

	boolean hasClass(String className);

	/**
	 * The stream and contents methods declare Exception, so callers must be ready for any checked
	 * failure, not only IOException.
	 */
	InputStream getResourceAsInputStream(String resourceName) throws Exception;

	InputStream getClassAsInputStream(String className) throws Exception;

	byte[] getResourceContents(String resourceName) throws Exception;

	byte[] getClassContents(String className) throws Exception;

	RetrieverResource getRetrieverResource(String resourceName)
		throws ResourceNotFoundException, AgoException, IOException, MalformedMetaDataException;

	String getResourceMimeType(String resourceName)
		throws AgoException, IOException, ResourceNotFoundException, MalformedMetaDataException;

	String getResourceSourceName(String resourceName);

	String getClassSourceName(String className);

	URL getSourceOfResource(String resourceName);

	URL getSourceOfClass(String className);

	long getLastModified(String resourceName);

	boolean isJarLoaded(String jarName);

	/**
	 * Builds a MultiSrcResourceRetriever from a cache directory and this source's URL; it can fail
	 * for security, URL, format or I/O reasons.
	 */
	MultiSrcResourceRetriever getClosureRetriever(File cacheDir, URL thisURL)
		throws AgoUnrecoverableSystemException, AgoSecurityException, MalformedURLException, AgoException,
		IOException, MalformedMetaDataException;
}
