/*
 * Parses the expression once, at construction, by recursive descent into a tree of Nodes, then
 * evaluates that tree for each argument. m_pos is the parse cursor shared by the parse methods and
 * matters only while the constructor runs. Operators bind from '!' through '&' to '|', so a|b&c
 * parses as OR(a, AND(b, c)).
 */
package com.syrorio.shr.util;

import java.util.ArrayList;

/**
 * A boolean expression over name patterns, such as "*.class|*.gif" or "(a*|b*)&!*.tmp".
 * <pre>
 *   expr := and ('|' and)*
 *   and  := not ('&amp;' not)*
 *   not  := '!' not | '(' expr ')' | term
 * </pre>
 * A term is a pattern (white space around it is dropped); a null expression is "*". eval hands
 * each term to a PviExprEvaluator. A malformed expression throws IllegalArgumentException.
 */
public class ExprEvaluator
{
	private static final int OR = 0, AND = 1, NOT = 2, TERM = 3;

	private String m_expr;
	private int m_pos;
	private Node m_root;

	private static class Node
	{
		int op;
		String term;
		ArrayList kids = new ArrayList();

		Node(int op) { this.op = op; }
	}

	public ExprEvaluator(String expr)
	{
		m_expr = expr == null ? "*" : expr;
		m_root = parseOr();
		// The whole text must be consumed: for a) parseOr stops at ')', and this reports
		// unexpected ')'.
		if (m_pos < m_expr.length())
			error("unexpected '" + m_expr.charAt(m_pos) + "'");
	}

	public boolean eval(PviExprEvaluator handler, Object arg)
	{
		return eval(m_root, handler, arg);
	}

	public String toString()
	{
		return m_expr;
	}

	/**
	 * AND and OR short-circuit, so the handler is not called for terms after the deciding one; the
	 * default branch handles OR.
	 */
	private boolean eval(Node node, PviExprEvaluator handler, Object arg)
	{
		switch (node.op)
		{
		case TERM:
			return handler.eval(node.term, arg);
		case NOT:
			return !eval((Node) node.kids.get(0), handler, arg);
		case AND:
			for (int i = 0; i < node.kids.size(); i++)
				if (!eval((Node) node.kids.get(i), handler, arg))
					return false;
			return true;
		default:
			for (int i = 0; i < node.kids.size(); i++)
				if (eval((Node) node.kids.get(i), handler, arg))
					return true;
			return false;
		}
	}

	private Node parseOr()
	{
		Node first = parseAnd();
		// A single operand is returned unwrapped, so OR and AND nodes always have two or more
		// kids.
		if (!peek('|'))
			return first;
		Node node = new Node(OR);
		node.kids.add(first);
		while (accept('|'))
			node.kids.add(parseAnd());
		return node;
	}

	private Node parseAnd()
	{
		Node first = parseNot();
		if (!peek('&'))
			return first;
		Node node = new Node(AND);
		node.kids.add(first);
		while (accept('&'))
			node.kids.add(parseNot());
		return node;
	}

	private Node parseNot()
	{
		if (accept('!'))
		{
			Node node = new Node(NOT);
			node.kids.add(parseNot());
			return node;
		}
		if (accept('('))
		{
			Node node = parseOr();
			if (!accept(')'))
				error("missing ')'");
			return node;
		}
		skipWhite();
		int start = m_pos;
		// A term runs up to the next operator or parenthesis, so those five characters can never
		// be part of a pattern; inner spaces stay, as in a b.
		while (m_pos < m_expr.length() && "|&!()".indexOf(m_expr.charAt(m_pos)) < 0)
			m_pos++;
		String term = m_expr.substring(start, m_pos).trim();
		// Empty text, or an operator with nothing after it as in a|, reports a missing pattern.
		if (term.length() == 0)
			error("missing pattern");
		Node node = new Node(TERM);
		node.term = term;
		return node;
	}

	private void skipWhite()
	{
		while (m_pos < m_expr.length() && Character.isWhitespace(m_expr.charAt(m_pos)))
			m_pos++;
	}

	private boolean peek(char c)
	{
		skipWhite();
		return m_pos < m_expr.length() && m_expr.charAt(m_pos) == c;
	}

	private boolean accept(char c)
	{
		if (!peek(c))
			return false;
		m_pos++;
		return true;
	}

	private void error(String msg)
	{
		// The position in the message is the character index where parsing stopped.
		throw new IllegalArgumentException("Filter pattern error at " + m_pos + " in \"" + m_expr + "\": " + msg);
	}
}
