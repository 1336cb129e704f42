package com.syrorio.shr.resourceloader;

/**
 * A resource held in memory by a retriever: its name, MIME type (may be null) and contents.
 */
public class RetrieverResource
{
	private String m_name;
	private String m_mimeType;
	private byte[] m_contents;

	public RetrieverResource(String name, String mimeType, byte[] contents)
	{
		m_name = name;
		m_mimeType = mimeType;
		m_contents = contents;
	}

	public String getName() { return m_name; }

	public void setName(String name) { m_name = name; }

	public String getMimeType() { return m_mimeType; }

	public byte[] getContents() { return m_contents; }

	/** True for a bean stored as a serialized prototype (a .ser resource). */
	public boolean isSerializedBean()
	{
		return m_name.endsWith(".ser");
	}

	public String toString()
	{
		return m_name;
	}
}
