package com.syrorio.rt.html;

import com.syrorio.rt.util.AgoApiException;
import com.syrorio.rt.util.CharBuffer;

import java.util.Vector;

/**
 * Scans an HTML source into text characters and tags for a listener. While a tag is reported its
 * name and attributes can be read: attribute names upper-cased, values without their quotes, a
 * bare attribute with an empty value. A script or style element, with its content and end tag, is
 * reported as one tag; a comment is reported as text.
 */
public class HTMLScanner {
	private char[] m_chars;
	private int m_length;
	private String m_tagName;
	private final Vector m_names = new Vector();
	private final Vector m_values = new Vector();
	private int m_entityBegin;
	private int m_entityEnd;

	/**
	 * Scans the whole source.
	 *
	 * @return true once the source is scanned
	 */
	public boolean scanHTML(CharBuffer src, HTMLScannerListener listener) throws AgoApiException {
		m_chars = src.toCharArray();
		m_length = src.size();
		int pos = 0;
		while (pos < m_length) {
			char c = m_chars[pos];
			int end;
			if (c == '<' && m_length - pos > 3 && startsWith(pos, "<!--")) {
				int close = indexOf("-->", pos + 4);
				end = close < 0 ? m_length : close + 3;
				for (int i = pos; i < end; i++)
					listener.onChar(this, i, i + 1, m_chars[i]);
			} else if (c == '<' && (end = scanTag(pos)) > 0) {
				int code = HTML.translateTagCode(m_tagName);
				if (code == HTML.TAG_SCRIPT || code == HTML.TAG_STYLE) {
					int close = indexOfIgnoreCase("</" + m_tagName, end);
					if (close >= 0) {
						int gt = indexOf(">", close);
						end = gt < 0 ? m_length : gt + 1;
					}
				}
				m_entityBegin = pos;
				m_entityEnd = end;
				listener.onTag(this, pos, end, code);
			} else if (c == '&' && (end = scanEntity(pos)) > 0) {
				listener.onChar(this, pos, end, decodeEntity(pos + 1, end - 1));
			} else {
				end = pos + 1;
				listener.onChar(this, pos, end, c);
			}
			pos = end;
		}
		return true;
	}

	/** Reads the tag at pos; its end (after '>'), or 0 when no tag starts there. */
	private int scanTag(int pos) {
		int i = pos + 1;
		int nameBegin = i;
		if (i < m_length && m_chars[i] == '/')
			i++;
		if (i >= m_length || !Character.isLetter(m_chars[i]))
			return 0;
		while (i < m_length && isNameChar(m_chars[i]))
			i++;
		String name = new String(m_chars, nameBegin, i - nameBegin);
		m_names.removeAllElements();
		m_values.removeAllElements();
		while (true) {
			while (i < m_length && Character.isWhitespace(m_chars[i]))
				i++;
			if (i >= m_length)
				return 0;
			if (m_chars[i] == '>') {
				m_tagName = name;
				return i + 1;
			}
			if (m_chars[i] == '/' ) {
				i++;
				continue;
			}
			int attrBegin = i;
			while (i < m_length && !Character.isWhitespace(m_chars[i]) && m_chars[i] != '=' && m_chars[i] != '>')
				i++;
			String attr = new String(m_chars, attrBegin, i - attrBegin).toUpperCase();
			while (i < m_length && Character.isWhitespace(m_chars[i]))
				i++;
			String value = "";
			if (i < m_length && m_chars[i] == '=') {
				i++;
				while (i < m_length && Character.isWhitespace(m_chars[i]))
					i++;
				if (i < m_length && (m_chars[i] == '"' || m_chars[i] == '\'')) {
					char quote = m_chars[i];
					int close = i + 1;
					while (close < m_length && m_chars[close] != quote)
						close++;
					value = new String(m_chars, i + 1, Math.min(close, m_length) - i - 1);
					i = close + 1;
				} else {
					int valueBegin = i;
					while (i < m_length && !Character.isWhitespace(m_chars[i]) && m_chars[i] != '>')
						i++;
					value = new String(m_chars, valueBegin, i - valueBegin);
				}
			}
			m_names.addElement(new CharBuffer(attr));
			m_values.addElement(new CharBuffer(value));
		}
	}

	private static boolean isNameChar(char c) {
		return Character.isLetterOrDigit(c) || c == '-' || c == '_' || c == ':' || c == '$';
	}

	/** The end of the entity reference at pos (after ';'), or 0. */
	private int scanEntity(int pos) {
		for (int i = pos + 1; i < m_length && i < pos + 10; i++) {
			char c = m_chars[i];
			if (c == ';')
				return i > pos + 1 ? i + 1 : 0;
			if (!Character.isLetterOrDigit(c) && c != '#')
				return 0;
		}
		return 0;
	}

	private char decodeEntity(int begin, int end) {
		String name = new String(m_chars, begin, end - begin);
		try {
			if (name.startsWith("#x") || name.startsWith("#X"))
				return (char) Integer.parseInt(name.substring(2), 16);
			if (name.startsWith("#"))
				return (char) Integer.parseInt(name.substring(1));
		} catch (NumberFormatException x) {
			return '&';
		}
		String[] names = {"amp", "lt", "gt", "quot", "nbsp", "apos", "copy"};
		char[] chars = {'&', '<', '>', '"', '\u00a0', '\'', '\u00a9'};
		for (int i = 0; i < names.length; i++)
			if (names[i].equalsIgnoreCase(name))
				return chars[i];
		return '&';
	}

	private boolean startsWith(int pos, String s) {
		return pos + s.length() <= m_length && new String(m_chars, pos, s.length()).equals(s);
	}

	private int indexOf(String s, int from) {
		for (int i = from; i + s.length() <= m_length; i++)
			if (startsWith(i, s))
				return i;
		return -1;
	}

	private int indexOfIgnoreCase(String s, int from) {
		for (int i = from; i + s.length() <= m_length; i++)
			if (new String(m_chars, i, s.length()).equalsIgnoreCase(s))
				return i;
		return -1;
	}

	/** The name of the tag being reported, as written; an end tag's starts with '/'. */
	public CharBuffer getTagName() {
		return new CharBuffer(m_tagName);
	}

	public int getPropertyCount() {
		return m_names.size();
	}

	public CharBuffer getPropertyName(int i) {
		return (CharBuffer) m_names.elementAt(i);
	}

	public CharBuffer getPropertyValue(int i) {
		return (CharBuffer) m_values.elementAt(i);
	}

	/** The value of the tag's attribute (upper-case name), or null when the tag lacks it. */
	public Object getProperty(String name) {
		for (int i = 0; i < m_names.size(); i++)
			if (m_names.elementAt(i).toString().equals(name))
				return m_values.elementAt(i);
		return null;
	}

	/** The span of the tag being reported (a script or style element: the whole element). */
	public int getEntityBeginPos() {
		return m_entityBegin;
	}

	public int getEntityEndPos() {
		return m_entityEnd;
	}
}
