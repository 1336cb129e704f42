package com.syrorio.rt.util;

import java.io.IOException;
import java.io.OutputStream;

/** Streams a MetaData object into an OutputStream as a data stream.  Implementations are required to have a default constructor.
 */
public interface AgiMetaDataStreamer
{
	/** This is called (once) to initialize the various data structures for this
	 * object.  It's called after the default no-arg constructor is called, but
	 * before toStream is called.
	 * 
	 * @param stm Output stream
	 * @param filter Filter object used to reduce scope of what's to be written.
	 * @param hints Usually obtained from filter object.
	 */
	public void init(OutputStream stm,
				  AgiMetaStreamFilter filter,
				  int hints);
	/**
	 * Write a metadata object into an output stream.    
	 * @param root
	 * @throws IOException
	 */
	public void toStream(MetaData root)
			throws IOException;

}
