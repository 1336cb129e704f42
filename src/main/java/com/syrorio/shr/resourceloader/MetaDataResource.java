package com.syrorio.shr.resourceloader;

import com.syrorio.rt.util.MetaData;

/**
 * A cached metadata tree with the modification date it was read at.
 */
public class MetaDataResource
{
	private MetaData m_meta;
	private String m_modifiedDateStr;

	public MetaDataResource(MetaData meta, String modifiedDateStr)
	{
		m_meta = meta;
		m_modifiedDateStr = modifiedDateStr;
	}

	public MetaData getMeta() { return m_meta; }

	public void setMeta(MetaData meta) { m_meta = meta; }

	public String getModifiedDateStr() { return m_modifiedDateStr; }

	public void setModifiedDateStr(String modifiedDateStr) { m_modifiedDateStr = modifiedDateStr; }
}
