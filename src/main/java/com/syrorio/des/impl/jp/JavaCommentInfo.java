package com.syrorio.des.impl.jp;

import com.syrorio.rt.util.AgoEditBuffer;

/**
 * The parse information of a comment. A comment has no comments of its own.
 */
public class JavaCommentInfo extends JavaBaseInfo {
	JavaCommentInfo(ParserItem item) {
		super(item);
	}

	/**
	 * A comment still to be written at the given place of the buffer.
	 */
	public JavaCommentInfo(AgoEditBuffer buf, int startPos, int endPos, int startLine, int endLine) {
		super(new ParserItem(buf));
		m_thisItem.m_start = startPos;
		m_thisItem.m_end = endPos;
		m_thisItem.m_startline = startLine;
		m_thisItem.m_endline = endLine;
	}

	protected void expandToComments() {
	}
}
