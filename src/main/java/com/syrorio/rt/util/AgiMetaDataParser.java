package com.syrorio.rt.util;

import java.io.IOException;
import java.io.InputStream;

/** Parses an incoming data stream and returns the MetaData object representation of
 * that stream.  Implementations are required to have a default constructor.
 */
public interface AgiMetaDataParser
{
	/** This is called (once) to initialize the various data structures for this
	 * object.  It's called after the default no-arg constructor is called, but
	 * before getMetaData is called.
	 * 
	 * @param stm Input stream
	 * @param prefs Preferences that are used for sizing the data structure to hold the data.
	 */
	void init(InputStream stm,
				  TreeNode prefs,
				  Object userContext);
	/** Returns a MetaData object that represents the input data stream.
	 * @param context Any context object the caller desires to be passed to the call.
	 */
	public MetaData getMetaData(Object context)
			throws AgoException, IOException, MalformedMetaDataException;
}
