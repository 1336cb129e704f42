/*
 * Lets a metadata stream keep only the nodes whose given property equals one of a set of values,
 * while passing every property of a kept node. okToEmitNode reads the property and compares it
 * with each candidate in turn, and emitProperties adds nothing.
 */
package com.syrorio.rts.rtsutil;

import com.syrorio.rt.util.AgiMetaStreamFilter;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataStreamer;

import java.io.IOException;

/**
 * Implements <CODE>AgiMetaStreamFilter</CODE> to conditionally include
 * <CODE>MetaData</CODE> nodes from the metadata stream based upon specified
 * criteria.
 */
public class AgMetaIncludeNodeByPropertyFilter
  implements AgiMetaStreamFilter
{
// PRIVATE VARIABLES

    String m_property;
    Object[] m_values;
    int      m_valueCount;

// CONSTRUCTORS

    public AgMetaIncludeNodeByPropertyFilter(String property, Object value)
	{
	m_property = property;
	m_values = new Object[1];
	m_values[0] = value;
	m_valueCount = 1;
    }

    /**
     * The array is kept as given, and its length at construction fixes how many entries are
     * checked.
     */
    public AgMetaIncludeNodeByPropertyFilter(String property, Object[] values)
	{
	m_property = property;
	m_values = values;
	m_valueCount = m_values.length;
    }

// PUBLIC METHODS

    public void emitProperties(MetaDataStreamer streamer, MetaData meta)
	throws IOException
	{
    }

    public int getHints()
	{
	return 1;
    }

    public boolean okToEmitNode(MetaData meta)
	{
	Object value = meta.getObjectValue(m_property);

	// A node that lacks the property, or holds null for it, is never kept.
	if (value == null)
	    {
		return false; // property not found
	    }

	for (int ii = 0; ii < m_valueCount; ++ii)
	    {
		// Matching calls equals on the node's value, so a null candidate never matches.
		if (value.equals(m_values[ii]) == true)
		    {
			return true;
		    }
	    }
	return false;
    }

    public boolean okToEmitProperty(MetaData meta, String propname)
	{
	return true;
    }
    
}
