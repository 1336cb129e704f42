/*
 * Immutable holder for one resource adapter configuration property: its name, type, value and
 * description, fixed at construction.
 */
package com.syrorio.rts.adminapi;

public class AgoResourceAdapterConfigProperty
{
	private String m_name;
	private String m_type;
	private String m_value;
	private String m_description;

	public AgoResourceAdapterConfigProperty (String name, String type, String value, String description) 
	{
		m_name = name;
		m_type = type;
		m_value = value;
		m_description = description;
	}

	public String getDescription()
	{
		return m_description;
	}

	public String getName()
	{
		return m_name;
	}
	public String getType()
	{
		return m_type;
	}
	public String getValue()
	{
		return m_value;
	}
	public String toString()
	{
		// Appends each field in the order name, value, type, description; a null field appears as
		// the text "null".
		return new StringBuffer("Property: name=").append(m_name).append(", value=").append(m_value).append(", type=").append(m_type).append(", description=").append(m_description).toString();
	}
}
