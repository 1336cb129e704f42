package com.syrorio.rt.util;

import java.io.IOException;

/** Interface used to apply processing to individual nodes when streaming out
 * a MetaData tree into a stream.  Implementations are required to have a default constructor.
 */
public interface AgiMetaStreamFilter
{
	// hints defined
	int HINT_FILTERS_NODES=1;		// implements the okToEmitNode()
	/**
	 * Hints are bit flags combined with OR. For example, 1|4 = 5 means the filter checks both
	 * nodes and properties.
	 */
	int HINT_EMITS_PROPERTIES=2;	// implements the emitProperties
	int HINT_FILTERS_PROPERTIES=4;	// implements the okToEmitProperty()
	
	/**
	 * Return the hints for the implementation class.
	 */
	int getHints();

	// called while streaming, if HINT_FILTERS_NODES is true.
	
	boolean okToEmitNode(MetaData md);

	// called while streaming, if HINT_EMITS_PROPERTIES is true.
	
	void emitProperties(MetaDataStreamer streamer, MetaData md) throws IOException;
	
	// called while streaming, if HINT_FILTERS_PROPERTIES is true.
	
	boolean okToEmitProperty(MetaData md, String propertyName);
}
