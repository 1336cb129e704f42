package com.syrorio.rt.util;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;

/**
 * Writes a MetaData tree in the text form read by MetaTextParser.
 * <pre>
 *   // AgMetaText Version C
 *   "Type" class com.x.Y {        (the class is written only when it is not MetaData)
 *     Name = "text";               String
 *     Count = 5;                   Integer (also Short and Byte)
 *     Size = 5L;                   Long
 *     Ratio = 1.5D;                Double (also Float)
 *     Flag = true;                 Boolean
 *     List = ints [1, 2];          int[]
 *     Names = strings ["a", "b"];  String[]
 *     Data = bytes 0a0b;           byte[] in hex
 *     Tint = color ff0000;         Color as RGB hex
 *     Thing = object aced0005...;  any other Serializable, serialized, in hex
 *     "Child" {
 *     }
 *   }
 * </pre>
 * Names and types are quoted (with backslash escapes) unless they are plain words. The compact
 * form writes the same tokens on one line.
 */
public class MetaTextStreamer extends MetaDataStreamer
{
	static final String STREAM_HDR_TXT = "// AgMetaText Version C\r\n";
	public static final String MIME_TYPE = "text/x-silver-metatext";

	private boolean m_compact;
	private Writer m_out;
	private int m_depth;
	private boolean m_lineStarted;

	public MetaTextStreamer(boolean compact)
	{
		m_compact = compact;
	}

	public static String getMimeType()
	{
		return MIME_TYPE;
	}

	public void init(OutputStream out, AgiMetaStreamFilter filter, int mode)
	{
		super.init(out, filter, mode);
		try
		{
			m_out = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
		}
		catch (java.io.UnsupportedEncodingException e)
		{
			m_out = new BufferedWriter(new OutputStreamWriter(out));
		}
	}

	public void putStreamHeader() throws IOException
	{
		m_out.write(STREAM_HDR_TXT);
	}

	public void putStreamTrailer() throws IOException
	{
		m_out.write("\r\n");
		m_out.flush();
	}

	public void putObjectHeader(String className, String type) throws IOException
	{
		startLine();
		if (type != null && type.length() > 0)
		{
			writeString(type);
			m_out.write(' ');
		}
		if (className != null && !className.equals(MetaData.METADATA_BASECLASS))
		{
			m_out.write("class ");
			m_out.write(className);
			m_out.write(' ');
		}
		m_out.write('{');
		m_depth++;
	}

	public void putObjectTrailer() throws IOException
	{
		m_depth--;
		startLine();
		m_out.write('}');
	}

	public void putProperty(String name, Object value) throws IOException
	{
		startLine();
		writeName(name);
		m_out.write(" = ");
		if (value == null)
			m_out.write("null");
		else if (value instanceof String)
			writeString((String)value);
		else if (value instanceof Integer || value instanceof Short || value instanceof Byte)
			m_out.write(Integer.toString(((Number)value).intValue()));
		else if (value instanceof Long)
			m_out.write(value + "L");
		else if (value instanceof Double || value instanceof Float)
			m_out.write(Double.toString(((Number)value).doubleValue()) + "D");
		else if (value instanceof Boolean)
			m_out.write(value.toString());
		else if (value instanceof int[])
		{
			int[] ar = (int[])value;
			m_out.write("ints [");
			for (int i = 0; i < ar.length; i++)
				m_out.write((i > 0 ? ", " : "") + ar[i]);
			m_out.write(']');
		}
		else if (value instanceof String[])
		{
			String[] ar = (String[])value;
			m_out.write("strings [");
			for (int i = 0; i < ar.length; i++)
			{
				if (i > 0)
					m_out.write(", ");
				writeString(ar[i]);
			}
			m_out.write(']');
		}
		else if (value instanceof byte[])
			writeHex("bytes ", (byte[])value);
		else if (value instanceof Color)
		{
			String hex = Integer.toHexString(((Color)value).getRGB() & 0xffffff);
			m_out.write("color " + "000000".substring(hex.length()) + hex);
		}
		else if (value instanceof Serializable)
			writeHex("object ", MetaData.serializeObject((Serializable)value));
		else
			writeString(value.toString());
		m_out.write(';');
	}

	private void startLine() throws IOException
	{
		if (m_lineStarted)
			m_out.write(m_compact ? " " : "\r\n");
		m_lineStarted = true;
		if (m_compact)
			return;
		for (int i = 0; i < m_depth; i++)
			m_out.write("  ");
	}

	private void writeHex(String keyword, byte[] data) throws IOException
	{
		m_out.write(keyword);
		if (data.length == 0)
			m_out.write('-');
		for (int i = 0; i < data.length; i++)
		{
			m_out.write(Character.forDigit((data[i] >> 4) & 0xf, 16));
			m_out.write(Character.forDigit(data[i] & 0xf, 16));
		}
	}

	private void writeName(String name) throws IOException
	{
		if (isWord(name))
			m_out.write(name);
		else
			writeString(name);
	}

	/** A plain word is written without quotes: letters, digits and _ - . / $ : only. */
	static boolean isWord(String s)
	{
		if (s.length() == 0)
			return false;
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (!(Character.isLetterOrDigit(c) || "_-./$:".indexOf(c) >= 0) || c > 0x7e)
				return false;
		}
		return !s.equals("class") && !s.equals("null");
	}

	private void writeString(String s) throws IOException
	{
		m_out.write('"');
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
			case '"': m_out.write("\\\""); break;
			case '\\': m_out.write("\\\\"); break;
			case '\n': m_out.write("\\n"); break;
			case '\r': m_out.write("\\r"); break;
			case '\t': m_out.write("\\t"); break;
			default:
				if (c < 0x20 || c == 0x7f)
				{
					String hex = Integer.toHexString(c);
					m_out.write("\\u" + "0000".substring(hex.length()) + hex);
				}
				else
					m_out.write(c);
			}
		}
		m_out.write('"');
	}
}
