package com.syrorio.rt.html;

import java.util.Hashtable;

/**
 * The codes of the HTML tags that the page runtime tells apart. A start tag's code is odd and its
 * end tag's code is one more; the thousands group the tags (0 document, 1000 text, 3000 lists,
 * 4000 images, 5000 forms and objects, 6000 tables, 7000 scripts and the page designer's own
 * tags). Other tags have the code 0.
 */
public class HTML {
	private static final Object[] TAGS = {
		"HTML", 1, "TITLE", 3, "BODY", 5, "HEAD", 7, "META", 9, "LINK", 11, "BASE", 13, "STYLE", 15,
		"SPAN", 1001, "A", 1003, "B", 1005, "I", 1007, "U", 1009, "FONT", 1011, "EM", 1013, "STRONG", 1015,
		"BR", 1017, "P", 1019, "DIV", 1021, "CENTER", 1023, "PRE", 1025, "HR", 1027, "BLOCKQUOTE", 1029,
		"H1", 1031, "H2", 1033, "H3", 1035, "H4", 1037, "H5", 1039, "H6", 1041,
		"UL", 3001, "OL", 3003, "LI", 3005, "DD", 3007, "DL", 3019, "DT", 3021,
		"AREA", 4003, "IMG", 4005, "MAP", 4007,
		"FORM", 5001, "FRAMESET", 5003, "FRAME", 5005, "IFRAME", 5007, "INPUT", 5009, "BUTTON", 5011,
		"LABEL", 5013, "SELECT", 5015, "TEXTAREA", 5017, "APPLET", 5019, "PARAM", 5021, "OPTION", 5023,
		"OBJECT", 5025, "EMBED", 5027,
		"CAPTION", 6001, "THEAD", 6003, "TBODY", 6005, "TFOOT", 6007, "TABLE", 6009, "COL", 6011, "TD", 6013,
		"COLGROUP", 6015, "TH", 6017, "TR", 6021,
		"SCRIPT", 7005, "NOSCRIPT", 7007, "AGCONTROL", 7013, "AGINCLUDE", 7015
	};
	private static final Hashtable CODES = new Hashtable();
	static {
		for (int i = 0; i < TAGS.length; i += 2) {
			CODES.put(TAGS[i], TAGS[i + 1]);
			CODES.put("/" + TAGS[i], Integer.valueOf(((Integer) TAGS[i + 1]).intValue() + 1));
		}
	}

	public static final int TAG_SCRIPT = 7005;
	public static final int TAG_STYLE = 15;

	/**
	 * The code of a tag name, any case; an end tag's name starts with '/'. 0 for an unknown tag.
	 */
	public static int translateTagCode(String tagname) {
		Integer code = (Integer) CODES.get(tagname.toUpperCase());
		return code == null ? 0 : code.intValue();
	}
}
