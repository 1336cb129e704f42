package com.syrorio.rt.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads a list of strings from a stream: items are separated by commas or line ends and
 * trimmed; an item in double quotes keeps commas and spaces, and "" in it stands for one quote.
 */
public class ListParser {
	private InputStream m_in;

	public ListParser(InputStream in) {
		m_in = in;
	}

	/** The items of the list, or null when the stream holds none. */
	public String[] getList() throws IOException {
		ArrayList list = new ArrayList();
		StringBuffer item = new StringBuffer();
		boolean quoted = false;
		boolean wasQuoted = false;
		int c;
		while ((c = m_in.read()) != -1) {
			if (quoted) {
				if (c == '"') {
					m_in.mark(1);
					int next = m_in.markSupported() ? m_in.read() : -1;
					if (next == '"')
						item.append('"');
					else {
						quoted = false;
						if (next != -1)
							m_in.reset();
					}
				} else
					item.append((char) c);
			} else if (c == '"' && item.toString().trim().length() == 0) {
				item.setLength(0);
				quoted = wasQuoted = true;
			} else if (c == ',' || c == '\n' || c == '\r') {
				addItem(list, item, wasQuoted, c);
				wasQuoted = false;
			} else if (!wasQuoted || (c != ' ' && c != '\t'))
				item.append((char) c);
		}
		addItem(list, item, wasQuoted, -1);
		return list.isEmpty() ? null : (String[]) list.toArray(new String[list.size()]);
	}

	private static void addItem(ArrayList list, StringBuffer item, boolean wasQuoted, int separator) {
		String s = wasQuoted ? item.toString() : item.toString().trim();
		if (wasQuoted || s.length() > 0 || separator == ',')
			list.add(s);
		item.setLength(0);
	}
}
