package com.syrorio.shr.resourceloader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A JAR manifest read as its sections: the main section first, then one per named entry. Lines
 * that begin with a space continue the line before them.
 */
public class AgManifest
{
	public static final String MANIFEST_NAME = "META-INF/MANIFEST.MF";

	private ArrayList m_sections = new ArrayList();
	private ArrayList m_warnings = new ArrayList();

	public AgManifest(String text) throws IOException
	{
		parse(new BufferedReader(new StringReader(text)));
	}

	public AgManifest(byte[] data) throws IOException
	{
		this(new String(data, "UTF-8"));
	}

	public AgManifest(File file) throws IOException
	{
		InputStream in = new FileInputStream(file);
		try
		{
			parse(new BufferedReader(new InputStreamReader(in, "UTF-8")));
		}
		finally
		{
			in.close();
		}
	}

	public static boolean isManifestName(String name)
	{
		return MANIFEST_NAME.equalsIgnoreCase(name);
	}

	/** The sections (MessageHeader), main section first. */
	public Iterator entries()
	{
		return m_sections.iterator();
	}

	public MessageHeader getMainAttributes()
	{
		return m_sections.isEmpty() ? null : (MessageHeader) m_sections.get(0);
	}

	/** The section of the named entry, or null. */
	public MessageHeader getEntry(String name)
	{
		for (int i = 1; i < m_sections.size(); i++)
		{
			MessageHeader mh = (MessageHeader) m_sections.get(i);
			if (name.equals(mh.findValue("Name")))
				return mh;
		}
		return null;
	}

	/** The main section's Class-Path, or null. */
	public String getClasspath()
	{
		MessageHeader main = getMainAttributes();
		return main == null ? null : main.findValue("Class-Path");
	}

	/** The lines that are not "Key: Value" headers; they are left out of the sections. */
	public String[] getWarnings()
	{
		return (String[]) m_warnings.toArray(new String[m_warnings.size()]);
	}

	/** Sets the main section's Class-Path. */
	public void setClasspath(String classpath)
	{
		MessageHeader main = getMainAttributes();
		if (main == null)
		{
			main = new MessageHeader();
			m_sections.add(0, main);
		}
		main.set("Class-Path", classpath);
	}

	/** The manifest text. */
	public String toString()
	{
		java.io.StringWriter text = new java.io.StringWriter();
		java.io.PrintWriter out = new java.io.PrintWriter(text);
		for (int i = 0; i < m_sections.size(); i++)
			((MessageHeader) m_sections.get(i)).print(out);
		out.flush();
		return text.toString();
	}

	private void parse(BufferedReader in) throws IOException
	{
		MessageHeader section = null;
		String key = null;
		StringBuffer value = null;
		String line;
		while ((line = in.readLine()) != null)
		{
			if (line.startsWith(" ") && value != null)
			{
				value.append(line.substring(1));
				continue;
			}
			if (key != null)
				section.add(key, value.toString());
			key = null;
			value = null;
			if (line.length() == 0)
			{
				section = null;
				continue;
			}
			int colon = line.indexOf(':');
			if (colon <= 0)
			{
				m_warnings.add(line);
				continue;
			}
			if (section == null)
			{
				section = new MessageHeader();
				m_sections.add(section);
			}
			key = line.substring(0, colon).trim();
			value = new StringBuffer(line.substring(colon + 1).trim());
		}
		if (key != null)
			section.add(key, value.toString());
	}
}
