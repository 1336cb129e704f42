/*
 * Walks the DATASET children of a MetaData node through SubMetaDataEnumeration and returns, for
 * each one, the object stored under "/AmbryDataSet".
 */
package com.syrorio.srv.ambry;

import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.SubMetaDataEnumeration;

import java.util.Enumeration;

/**
 *	A wrapper master class enumerator over a sub list of sub DataSets
 */
class SubDataSetEnumeration 
	implements Enumeration
{
	private SubMetaDataEnumeration		m_enumeration;

	SubDataSetEnumeration( MetaData metaData )
	{
		m_enumeration = new SubMetaDataEnumeration
			( metaData, "DATASET" );
	}

	public boolean hasMoreElements()
	{
		return m_enumeration.hasMoreElements();
	}

	public Object nextElement()
	{
		// A null from the underlying enumeration passes through as null; a stored object that is
		// not an AmbryDataSet makes the cast throw.
		MetaData retNode = (MetaData)m_enumeration.nextElement();
		if (retNode != null)
		{
			return (AmbryDataSet)retNode.getObjectValue(
				"/AmbryDataSet" );
		}
		else
		{
			return null;
		}
	}
}
