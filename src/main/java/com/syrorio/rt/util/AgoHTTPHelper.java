package com.syrorio.rt.util;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Escapes text for a URL path segment or query value: every byte of its UTF-8 form
 * outside letters, digits and "-_.*" becomes %XX (a space too, so the result fits both).
 */
public class AgoHTTPHelper
{
	private static final String SAFE = "-_.*";
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	public static String escape(String s)
	{
		if (s == null)
			return null;
		byte[] bytes;
		try
		{
			bytes = s.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException(e.getMessage());
		}
		StringBuffer out = new StringBuffer(bytes.length);
		for (int i = 0; i < bytes.length; i++)
		{
			int b = bytes[i] & 0xff;
			if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || SAFE.indexOf(b) >= 0)
				out.append((char)b);
			else
				out.append('%').append(HEX[b >> 4]).append(HEX[b & 0xf]);
		}
		return out.toString();
	}

	/** Reverses escape; a '+' reads as a space, as forms send it. */
	public static String unescape(String s)
	{
		if (s == null)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c == '%' && i + 2 < s.length())
			{
				out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			}
			else if (c == '+')
				out.write(' ');
			else
			{
				int n = (Character.isHighSurrogate(c) && i + 1 < s.length() && Character.isLowSurrogate(s.charAt(i + 1))) ? 2 : 1;
				byte[] b = s.substring(i, i + n).getBytes(java.nio.charset.StandardCharsets.UTF_8);
				i += n - 1;
				out.write(b, 0, b.length);
			}
		}
		return new String(out.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
	}
}
