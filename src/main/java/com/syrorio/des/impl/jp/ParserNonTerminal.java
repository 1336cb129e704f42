package com.syrorio.des.impl.jp;

/**
 * A nonterminal of a grammar: its id (its index in the parser's nonterminal names) and its name.
 */
class ParserNonTerminal {
	final int m_id;
	final String m_name;

	ParserNonTerminal(int id, String name) {
		m_id = id;
		m_name = name;
	}

	public String toString() {
		return m_name;
	}
}
