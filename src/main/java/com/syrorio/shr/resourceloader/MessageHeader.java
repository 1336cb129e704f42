package com.syrorio.shr.resourceloader;

import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * One section of a manifest: its "Key: Value" pairs in file order.
 */
public class MessageHeader
{
	private ArrayList m_keys = new ArrayList();
	private ArrayList m_values = new ArrayList();

	public void add(String key, String value)
	{
		m_keys.add(key);
		m_values.add(value);
	}

	/** Replaces the value of the key (ignoring case), or adds the pair. */
	public void set(String key, String value)
	{
		for (int i = 0; i < m_keys.size(); i++)
		{
			if (getKey(i).equalsIgnoreCase(key))
			{
				m_values.set(i, value);
				return;
			}
		}
		add(key, value);
	}

	public int getKeyValuePairCount()
	{
		return m_keys.size();
	}

	public String getKey(int i)
	{
		return (String) m_keys.get(i);
	}

	public String getValue(int i)
	{
		return (String) m_values.get(i);
	}

	/** The value of the first key equal to the given one ignoring case, or null. */
	public String findValue(String key)
	{
		for (int i = 0; i < m_keys.size(); i++)
			if (getKey(i).equalsIgnoreCase(key))
				return getValue(i);
		return null;
	}

	/** True when the section marks its entry as an enterprise bean ("Enterprise-Bean: True"). */
	public boolean isEnterpriseJavaBean()
	{
		return "true".equalsIgnoreCase(findValue("Enterprise-Bean"));
	}

	/** True when the section marks its entry as a JavaBean ("Java-Bean: True"). */
	public boolean isJavaBean()
	{
		return "true".equalsIgnoreCase(findValue("Java-Bean"));
	}

	/** Writes the section in manifest form, ending with a blank line. */
	public void print(PrintWriter out)
	{
		for (int i = 0; i < m_keys.size(); i++)
			out.print(getKey(i) + ": " + getValue(i) + "\r\n");
		out.print("\r\n");
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer("{");
		for (int i = 0; i < m_keys.size(); i++)
			sb.append(i > 0 ? ", " : "").append(getKey(i)).append(": ").append(getValue(i));
		return sb.append('}').toString();
	}
}
