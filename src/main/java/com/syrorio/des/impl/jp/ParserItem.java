/*
 * Holds one parse-tree node: a token leaf, a nonterminal branch, or a marker when neither is set.
 * It records the character and line span the node covers in a shared edit buffer. merge widens a
 * branch's span from its children, and offset, insertText and deleteText keep the span and the
 * token's own position in step with buffer edits. The lookups walk the child list inherited from
 * TreeNode through getHead and getNext.
 */
package com.syrorio.des.impl.jp;

import com.syrorio.rt.util.AgoEditBuffer;
import com.syrorio.rt.util.TreeNode;

class ParserItem extends TreeNode {
	transient Token m_token;
	transient ParserNonTerminal m_nonterminal;
	transient int m_state;
	transient int m_startline;
	transient int m_endline;
	/**
	 * Character span in m_buf, start inclusive and end exclusive, since getString returns
	 * substring(m_start, m_end); merge reads an m_end of 0 as no span yet.
	 */
	transient int m_start;
	transient int m_end;
	transient AgoEditBuffer m_buf;

	public ParserItem(AgoEditBuffer b) {
		m_buf = b;
	}

	public ParserItem(AgoEditBuffer b, Token t) {
		this(b);
		m_token = t;
		m_start = m_token.m_start;
		m_end = m_start + m_token.m_length;
		m_startline = m_endline = m_token.m_line;
	}

	public ParserItem(AgoEditBuffer b, ParserNonTerminal nonterm) {
		this(b);
		m_nonterminal = nonterm;
	}

	/**
	 * Widens this span to cover item's span, e.g. [5,10) merged with [2,8) gives [2,10). With no
	 * span yet, it copies item's span; an item whose m_end is 0 changes nothing.
	 */
	public void merge(ParserItem item) {
		if (item.m_end != 0) {
			if (m_end == 0) {
				m_start = item.m_start;
				m_end = item.m_end;
				m_startline = item.m_startline;
				m_endline = item.m_endline;
			}
			else {
				m_start = Math.min(m_start, item.m_start);
				m_end = Math.max(m_end, item.m_end);
				m_startline = Math.min(m_startline, item.m_startline);
				m_endline = Math.max(m_endline, item.m_endline);
			}
		}
	}

	// Adjust this item's start/end char and line by the given differences.
	// Offsets are only performed when item is after pos.
	void offset(int pos_, int line_, int chars_) {
		// Start moves only for edits strictly before it, while end moves for edits at or before
		// it, so text inserted exactly at m_start grows the item. Example: with span [10,15),
		// inserting 3 chars at 10 gives [10,18), at 5 gives [13,18), and at 20 leaves it
		// unchanged.
		if (pos_ < m_start) {
			m_start += chars_;
			m_startline += line_;
		}

		if (pos_ <= m_end) {
			m_end += chars_;
			m_endline += line_;
		}

		// Copies the adjusted span back into the token so its start, line and length match the
		// item.
		if (isToken()) {
			m_token.m_start = m_start;
			m_token.m_line = m_startline;
			m_token.m_length = m_end - m_start;
		}
	}

	/**
	 * Edits the buffer but moves only this item's span; other items sharing m_buf are not shifted
	 * by this call.
	 */
	void deleteText(int pos, int line, int chars) {
		m_buf.delete(pos, chars);
		offset(pos, -line, -chars);
	}

	void insertText(int pos, String str, int line, int chars) {
		m_buf.insert(pos, str);
		offset(pos, line,chars);
		return;
	}

	String getIndentString() {
		return getIndentString(m_start);
	}

	/**
	 * Scans back to the previous newline and returns the index after it, or 0 on the buffer's
	 * first line.
	 */
	int getStartLinePos() {
		int lineStart = m_start - 1;
		char c;
		while (lineStart >= 0 && (c = m_buf.charAt(lineStart)) != '\n')
			lineStart--;
		return lineStart + 1;
	}

	/**
	 * Returns the run of spaces and tabs that begins the line holding m_start.
	 */
	String getIndentString(int start) {
		int lineStart = getStartLinePos();
		int lineFirstText = lineStart;
		char c;
		while( (c = m_buf.charAt(lineFirstText)) == ' ' || c == '\t')
			lineFirstText++;

		return m_buf.substring(lineStart, lineFirstText);
	}

	boolean isToken() {
		return m_token != null;
	}

	boolean isNonTerminal() {
		return m_nonterminal != null;
	}

	int getType() {
		if (isNonTerminal())
			return m_nonterminal.m_id;
		return -1;
	}

	int getTokenId() {
		if (isToken())
			return m_token.m_tokenid;
		return -1;
	}

	String getString() {
		return m_buf.substring(m_start, m_end);
	}

	/**
	 * Checks all direct children before descending depth-first into nonterminal children, so a
	 * direct child wins over a deeper match.
	 */
	ParserItem findChild(int type, boolean recurse) {
		ParserItem treeNode = (ParserItem) getHead(), siblingNode;
		while (treeNode != null) {
			if (treeNode.m_nonterminal != null && treeNode.m_nonterminal.m_id == type) {
				return treeNode;
			}
			treeNode = (ParserItem) treeNode.getNext();
		}

		if (recurse) {
			treeNode = (ParserItem) getHead();
			while (treeNode != null) {
				if (treeNode.m_nonterminal != null) {
					siblingNode = treeNode.findChild(type, true);
					if (siblingNode != null)
						return siblingNode;
				}
				treeNode = (ParserItem) treeNode.getNext();
			}
		}

		return null;
	}

	/**
	 * Same two passes, matching token children by buffer text and descending into every non-token
	 * child, markers included.
	 */
	ParserItem findChild(String str, boolean recurse) {
		ParserItem treeNode = (ParserItem) getHead(), siblingNode;
		while (treeNode != null) {
			if (treeNode.isToken() && str.equals(treeNode.getString())) {
				return treeNode;
			}
			treeNode = (ParserItem) treeNode.getNext();
		}

		if (recurse) {
			treeNode = (ParserItem) getHead();
			while (treeNode != null) {
				if (!treeNode.isToken()) {
					siblingNode = treeNode.findChild(str, true);
					if (siblingNode != null)
						return siblingNode;
				}
				treeNode = (ParserItem) treeNode.getNext();
			}
		}

		return null;
	}

	ParserItem findNthChild(int n) {
		if (n < 0)
			return null;
		ParserItem treeNode = (ParserItem) getHead();
		int i = 0;
		while (i < n && treeNode != null) {
			treeNode = (ParserItem) treeNode.getNext();
			i++;
		}
		return treeNode;
	}

	/**
	 * Zero-based over children without a nonterminal, so markers count. Example: for children [NT,
	 * a, NT, b] with n=1 it returns b; it returns null if the children run out first.
	 */
	ParserItem findNthChildToken(int n) {
		if (n < 0)
			return null;
		int i = 0;
		ParserItem treeNode = (ParserItem) getHead();
		ParserItem lastToken = null;
		while (i <= n) {
			// Skip all branches
			while (treeNode != null && treeNode.m_nonterminal != null) {
				treeNode = (ParserItem) treeNode.getNext();
			}
			lastToken = treeNode;
			if (treeNode != null) {
				treeNode = (ParserItem) treeNode.getNext();
			}
			i++;
		}
		return lastToken;
	}

	ParserItem findChildToken(int which) {
		int nth = 0;
		ParserItem tkvThis;
		// Each step rescans from the first child, so the cost grows with the square of the child
		// count. Returns the first token child with the given id, or null.
		while ( (tkvThis = findNthChildToken(nth)) != null) {
			if (tkvThis.isToken() && tkvThis.m_token.m_tokenid == which) {
				return tkvThis;
			}
			nth++;
		}
		return null;
	}

	/**
	 * Prints, for example, name[s=3, startCh=10, endCh =40, l={2, 5}], or <MARKER> for an item
	 * with neither a token nor a nonterminal.
	 */
	public String toString() {
		AgoEditBuffer print = new AgoEditBuffer();
		if (m_token != null) {
			print.append(m_token.getIdentifier());
		}
		else if (m_nonterminal != null) {
			print.append(m_nonterminal.m_name);
		}
		else
			return "<MARKER>";
		print.append("[s=");
		print.append(m_state);
		print.append(", startCh=" + m_start + ", endCh =" + m_end);
		if (m_startline != m_endline) {
			print.append(", l={");
			print.append(m_startline);
			print.append(", ");
			print.append(m_endline);
			print.append('}');
		}
		else {
			print.append(", l=");
			print.append(m_startline);
		}
		print.append(']');

		return print.toString();
	}
}
