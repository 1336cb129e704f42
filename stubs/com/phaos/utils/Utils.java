// Stand-in for the com.phaos toolkit's Utils: hex and Base64 conversions.
package com.phaos.utils;

import java.util.Base64;

public class Utils
{
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	public static String toHexString(byte[] bytes)
	{
		StringBuffer sb = new StringBuffer(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++)
			sb.append(HEX[(bytes[i] >> 4) & 0xf]).append(HEX[bytes[i] & 0xf]);
		return sb.toString();
	}

	/** The bytes of a hex string; characters other than hex digits (such as '-') are skipped. */
	public static byte[] fromHexString(String s)
	{
		StringBuffer digits = new StringBuffer();
		for (int i = 0; i < s.length(); i++)
			if (Character.digit(s.charAt(i), 16) >= 0)
				digits.append(s.charAt(i));
		byte[] bytes = new byte[digits.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte)Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
		return bytes;
	}

	/** Decodes Base64 text; line breaks are allowed. */
	public static byte[] fromBase64(String s)
	{
		return Base64.getMimeDecoder().decode(s);
	}
}
