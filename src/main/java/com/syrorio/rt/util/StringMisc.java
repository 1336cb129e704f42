package com.syrorio.rt.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * String helpers: emptiness, case-blind comparison, splitting and joining, escapes, file and
 * package names, encodings and long strings on data streams.
 */
public class StringMisc {
	public static final String[] m_emptyStrArray = new String[0];

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/** True when the string is null or holds only white space. */
	public static boolean isWhitespace(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static boolean startsWithIgnoreCase(String s, String prefix) {
		return s.regionMatches(true, 0, prefix, 0, prefix.length());
	}

	public static boolean endsWithIgnoreCase(String s, String suffix) {
		return s.regionMatches(true, s.length() - suffix.length(), suffix, 0, suffix.length());
	}

	public static boolean containsIgnoreCase(String[] list, String s) {
		for (int i = 0; list != null && i < list.length; i++)
			if (list[i] != null && list[i].equalsIgnoreCase(s))
				return true;
		return false;
	}

	/** True when both arrays are null or hold the same strings, case aside, in the same order. */
	public static boolean equalsIgnoreCase(String[] a, String[] b) {
		if (a == null || b == null)
			return a == b;
		if (a.length != b.length)
			return false;
		for (int i = 0; i < a.length; i++)
			if (a[i] == null ? b[i] != null : !a[i].equalsIgnoreCase(b[i]))
				return false;
		return true;
	}

	/** The index of the first character of s that is one of chars, or -1. */
	public static int containsAnyChar(String s, String chars) {
		return findAnyChar(s, chars, 0);
	}

	/** The index, from start on, of the first character of s that is one of chars, or -1. */
	public static int findAnyChar(String s, String chars, int start) {
		for (int i = start; i < s.length(); i++)
			if (chars.indexOf(s.charAt(i)) >= 0)
				return i;
		return -1;
	}

	/** The index of the first character at or after start that is not white space. */
	public static int skipWhite(String s, int start) {
		while (start < s.length() && Character.isWhitespace(s.charAt(start)))
			start++;
		return start;
	}

	/** The index of the last character at or before start that is not white space, or -1. */
	public static int revSkipWhite(String s, int start) {
		while (start >= 0 && Character.isWhitespace(s.charAt(start)))
			start--;
		return start;
	}

	/** The string without any of the characters in chars. */
	public static String stripChars(String s, String chars) {
		StringBuffer b = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++)
			if (chars.indexOf(s.charAt(i)) < 0)
				b.append(s.charAt(i));
		return b.toString();
	}

	/** The string with only letters, digits and the characters in allowed. */
	public static String removeBadCharacters(String s, String allowed) {
		StringBuffer b = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (Character.isLetterOrDigit(c) || allowed.indexOf(c) >= 0)
				b.append(c);
		}
		return b.toString();
	}

	/** Every occurrence of from replaced by to. */
	public static String replaceString(String s, String from, String to) {
		if (s == null || from.length() == 0)
			return s;
		StringBuffer b = new StringBuffer(s.length());
		int start = 0;
		int i;
		while ((i = s.indexOf(from, start)) >= 0) {
			b.append(s, start, i).append(to);
			start = i + from.length();
		}
		return b.append(s.substring(start)).toString();
	}

	/** Puts a backslash before each character of s that is one of chars. */
	public static String escape(String s, String chars) {
		StringBuffer b = new StringBuffer(s.length() + 8);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (chars.indexOf(c) >= 0)
				b.append('\\');
			b.append(c);
		}
		return b.toString();
	}

	/** Drops the escape character from each pair it starts; the reverse of escape. */
	public static String unescape(String s, String escapeChars) {
		StringBuffer b = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (escapeChars.indexOf(c) >= 0 && i + 1 < s.length())
				c = s.charAt(++i);
			b.append(c);
		}
		return b.toString();
	}

	/** The string as the body of a Java string literal. */
	public static String javaEscape(String s) {
		StringBuffer b = new StringBuffer(s.length() + 8);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\\': b.append("\\\\"); break;
			case '"': b.append("\\\""); break;
			case '\n': b.append("\\n"); break;
			case '\r': b.append("\\r"); break;
			case '\t': b.append("\\t"); break;
			default:
				if (c < ' ' || c > '~')
					b.append("\\u").append(Integer.toHexString(0x10000 | c).substring(1));
				else
					b.append(c);
			}
		}
		return b.toString();
	}

	/** The tokens of s between any of the delimiter characters. */
	public static String[] split(String s, String delims) {
		ArrayList list = new ArrayList();
		split(s, delims, list);
		return (String[]) list.toArray(new String[list.size()]);
	}

	/** Adds the tokens of s between any of the delimiter characters to the list. */
	public static void split(String s, String delims, List list) {
		if (s == null)
			return;
		StringTokenizer t = new StringTokenizer(s, delims);
		while (t.hasMoreTokens())
			list.add(t.nextToken());
	}

	/** The strings of the array with the separator between them. */
	public static String join(Object[] parts, String separator) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; parts != null && i < parts.length; i++) {
			if (i > 0)
				b.append(separator);
			b.append(parts[i]);
		}
		return b.toString();
	}

	public static String join(Collection parts, String separator) {
		return join(parts.toArray(), separator);
	}

	/** The lines of s, or null for null. */
	public static Vector stringToVector(String s) {
		if (s == null)
			return null;
		Vector v = new Vector();
		StringTokenizer t = new StringTokenizer(s, "\r\n");
		while (t.hasMoreTokens())
			v.addElement(t.nextToken());
		return v;
	}

	/** A one-element array of the string. */
	public static String[] toStringArray(String s) {
		return new String[] { s };
	}

	public static Vector stringArrayToVector(String[] a) {
		Vector v = new Vector();
		for (int i = 0; a != null && i < a.length; i++)
			v.addElement(a[i]);
		return v;
	}

	public static ArrayList stringArrayToArrayList(String[] a) {
		ArrayList list = new ArrayList();
		for (int i = 0; a != null && i < a.length; i++)
			list.add(a[i]);
		return list;
	}

	public static String[] clone(String[] a) {
		return (a == null) ? null : a.clone();
	}

	/** The part of s after the last separator, or s when it holds none. */
	public static String lastPart(String s, char separator) {
		return s.substring(s.lastIndexOf(separator) + 1);
	}

	/** The part of s before the first separator, or s when it holds none. */
	public static String firstPart(String s, char separator) {
		int i = s.indexOf(separator);
		return (i < 0) ? s : s.substring(0, i);
	}

	/** The extension of a file name without the dot, or null when it has none. */
	public static String getExtension(String name) {
		int dot = name.lastIndexOf('.');
		if (dot < 0 || dot < name.lastIndexOf('/') || dot < name.lastIndexOf(File.separatorChar))
			return null;
		return name.substring(dot + 1);
	}

	public static String removeExtension(String name) {
		String ext = getExtension(name);
		return (ext == null) ? name : name.substring(0, name.length() - ext.length() - 1);
	}

	/** The file name of a path without folder and extension. */
	public static String getBaseName(String path) {
		String name = removeExtension(path);
		return name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf(File.separatorChar)) + 1);
	}

	public static String removeTrailingSlash(String s) {
		return (s.endsWith("/") || s.endsWith("\\")) ? s.substring(0, s.length() - 1) : s;
	}

	public static String removeTrailingFileSeparator(String s) {
		return s.endsWith(File.separator) ? s.substring(0, s.length() - File.separator.length()) : s;
	}

	public static String removeLeadingSeparator(String s, char separator) {
		return (s.length() > 0 && s.charAt(0) == separator) ? s.substring(1) : s;
	}

	public static String addTrailingSeparator(String s, char separator) {
		return (s.length() > 0 && s.charAt(s.length() - 1) == separator) ? s : s + separator;
	}

	/** a.b.C to a/b/C with the given separator. */
	public static String packageNameToFilePath(String name, char separator) {
		return name.replace('.', separator);
	}

	/** a/b/C or a\b\C to a.b.C. */
	public static String filePathToPackageName(String path) {
		return path.replace('/', '.').replace('\\', '.');
	}

	/** The encoding that a text needs, in lower case: iso-8859-1 when each character fits in it, else utf-16. */
	public static String getEncoding(String text) {
		return Charset.forName("ISO-8859-1").newEncoder().canEncode(text) ? "iso-8859-1" : "utf-16";
	}

	/** The name under which Java knows a character encoding given by any of its names. */
	public static String getEncodingName(String encoding) {
		return Charset.forName(encoding).name();
	}

	/** Writes a string of any length: its UTF-8 byte count, then the bytes. */
	public static void writeLongString(String s, DataOutput out) throws IOException {
		byte[] bytes = s.getBytes("UTF-8");
		out.writeInt(bytes.length);
		out.write(bytes);
	}

	/** Reads a string that writeLongString wrote. */
	public static String readLongString(DataInput in) throws IOException {
		byte[] bytes = new byte[in.readInt()];
		in.readFully(bytes);
		return new String(bytes, "UTF-8");
	}
}
