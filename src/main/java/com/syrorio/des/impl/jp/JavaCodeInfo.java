package com.syrorio.des.impl.jp;

/**
 * The parse information of a code block, braces included.
 */
public class JavaCodeInfo extends JavaBaseInfo {
	JavaCodeInfo(ParserItem item) {
		super(item);
	}

	/**
	 * The line of the first statement of the block, or 0 when it has none.
	 */
	public int getFirstCodeLine() {
		for (ParserItem child = (ParserItem) m_thisItem.getHead(); child != null; child = (ParserItem) child.getNext())
			if (!child.isToken())
				return child.m_startline;
		return 0;
	}

	/**
	 * Whether anything but white space stands between the braces.
	 */
	public boolean hasContent() {
		String s = getString();
		return s.length() > 2 && s.substring(1, s.length() - 1).trim().length() > 0;
	}
}
