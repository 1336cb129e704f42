/*
 * Turns metadata text into a tree of MetaData objects by recursive descent. getMetaData reads each
 * top-level token and hands it to parseObject, which creates the object, fills its properties
 * through parseValue and recurses for nested objects. next() is the tokenizer, built on read() and
 * the one-character lookahead of peek(); it leaves the token in m_tok and m_text and can give it
 * back once through m_pushedBack. Every syntax or number error goes through fatal.
 */
package com.syrorio.rt.util;

import java.awt.Color;
import java.io.IOException;
import java.io.Reader;
import java.util.Vector;

/**
 * Parses the text form of metadata written by MetaTextStreamer (see there for the syntax). The
 * header was already read by MetaDataParser; the version tells which header was found (1, 2 or 3,
 * 3 also for text without a header) and is named in error messages. Text after "//" up to the end
 * of a line is a comment.
 */
public class MetaTextParser
{
	/**
	 * The token codes are negative so they never clash with a character code, which next() returns
	 * as the token for punctuation.
	 */
	private static final int EOF = -1;
	private static final int WORD = -2;
	private static final int STRING = -3;

	private Reader m_in;
	private TreeNode m_root;
	private boolean m_rootsupplied;
	private int m_version;
	private Object m_arg;
	private int m_line = 1;
	/**
	 * -2 means nothing is peeked; -1 cannot serve because it is EOF.
	 */
	private int m_peekChar = -2;

	// the current token: a punctuation character, WORD, STRING or EOF, and its text
	private int m_tok;
	private String m_text;
	private boolean m_pushedBack;

	MetaTextParser(Reader in, TreeNode root, int version)
	{
		m_in = in;
		m_version = version;
		m_rootsupplied = (root != null);
		m_root = m_rootsupplied ? root : new MetaData();
	}

	MetaData getMetaData(Object arg) throws AgoException, IOException, MalformedMetaDataException
	{
		m_arg = arg;
		int tok;
		while ((tok = next()) != EOF)
			parseObject(m_root, tok, m_text);
		// With a supplied root the parsed objects stay under it and its head is returned.
		// Otherwise exactly one top-level object is taken out, and zero or several give null.
		if (m_rootsupplied)
			return (MetaData)m_root.getHead();
		TreeNode child = m_root.getHead();
		if (child != null && child == m_root.getTail())
			return (MetaData)child.remove();
		return null;
	}

	/**
	 * Object: ["Type"] [class name] '{' (property | object)* '}'. The first token (tok, with its
	 * text) is already read.
	 */
	private void parseObject(TreeNode parent, int tok, String text) throws IOException, MalformedMetaDataException
	{
		String type = "";
		String className = null;
		if (tok == STRING)
		{
			type = text;
			tok = next();
			text = m_text;
		}
		if (tok == WORD && text.equals("class"))
		{
			expect(WORD, "a class name");
			className = m_text;
			tok = next();
		}
		if (tok != '{')
			fatal("expected '{' to begin an object");

		// The object is created, prepared and appended before its body is read, so nested objects
		// land under an object already in the tree; postparse runs only after its closing brace.
		MetaData obj = MetaData.createMetaData(className);
		obj.preparse(m_arg);
		parent.appendTail(obj);
		obj.setType(type);

		while ((tok = next()) != '}')
		{
			if (tok == EOF)
				fatal("unexpected end of input in an object of type \"" + type + "\"");
			if (tok == WORD || tok == STRING)
			{
				String name = m_text;
				if (next() == '=')
				{
					obj.setValue(name, parseValue());
					expect(';', "';' after the value of " + name);
					continue;
				}
				// a child object: its type (or "class") was read, and the token after it is given back
				m_pushedBack = true;
				// Only a quoted type or the word class can open a child; a bare word must be a
				// property. For "Child" {, the '{' is pushed back and becomes parseObject's next
				// token.
				if (tok == WORD && !name.equals("class"))
					fatal("expected '=' after property name " + name);
				parseObject(obj, tok, name);
				continue;
			}
			// Any other token, such as '{' for an object with no type, starts a child with an
			// empty type; a stray ';' fails there with the '{' error.
			parseObject(obj, tok, m_text);
		}
		obj.postparse(m_arg);
	}

	private Object parseValue() throws IOException, MalformedMetaDataException
	{
		int tok = next();
		if (tok == STRING)
			return m_text;
		if (tok != WORD)
			fatal("expected a value");
		String w = m_text;
		try
		{
			if (w.equals("null"))
				return null;
			if (w.equals("true") || w.equals("false"))
				return Boolean.valueOf(w);
			if (w.equals("ints"))
			{
				Vector v = parseList(false);
				int[] ar = new int[v.size()];
				for (int i = 0; i < ar.length; i++)
					ar[i] = Integer.parseInt((String)v.elementAt(i));
				return ar;
			}
			if (w.equals("strings"))
			{
				Vector v = parseList(true);
				String[] ar = new String[v.size()];
				v.copyInto(ar);
				return ar;
			}
			if (w.equals("bytes"))
				return parseHex();
			if (w.equals("object"))
				return MetaData.deserializeObject(parseHex());
			if (w.equals("color"))
			{
				expect(WORD, "an RGB value");
				return new Color(Integer.parseInt(m_text, 16));
			}
			// The suffix picks the type: 5L gives Long 5, 1.5D gives Double 1.5, and 5 gives
			// Integer 5. A bad number becomes a NumberFormatException and then fatal.
			char last = w.charAt(w.length() - 1);
			if (last == 'L')
				return Long.valueOf(w.substring(0, w.length() - 1));
			if (last == 'D')
				return Double.valueOf(w.substring(0, w.length() - 1));
			return Integer.valueOf(w);
		}
		catch (NumberFormatException e)
		{
			fatal("bad number: " + e.getMessage());
			// fatal always throws; Java still needs a return on this path.
			return null;
		}
	}

	private Vector parseList(boolean strings) throws IOException, MalformedMetaDataException
	{
		Vector v = new Vector();
		expect('[', "'['");
		int tok = next();
		while (tok != ']')
		{
			if (tok != (strings ? STRING : WORD))
				fatal(strings ? "expected a string in the list" : "expected a number in the list");
			v.addElement(m_text);
			tok = next();
			// A comma may also come before the closing bracket, so [1, 2,] reads as two items, and
			// [] gives an empty list.
			if (tok == ',')
				tok = next();
			else if (tok != ']')
				fatal("expected ',' or ']' in the list");
		}
		return v;
	}

	private byte[] parseHex() throws IOException, MalformedMetaDataException
	{
		expect(WORD, "hex digits");
		// An empty array is written as -, since an empty word cannot be a token; 0a0b gives the
		// bytes 0x0a and 0x0b.
		String hex = m_text.equals("-") ? "" : m_text;
		if (hex.length() % 2 != 0)
			fatal("odd number of hex digits");
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++)
		{
			int hi = Character.digit(hex.charAt(2 * i), 16);
			int lo = Character.digit(hex.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0)
				fatal("bad hex digit");
			data[i] = (byte)((hi << 4) | lo);
		}
		return data;
	}

	private void expect(int tok, String what) throws IOException, MalformedMetaDataException
	{
		if (next() != tok)
			fatal("expected " + what);
	}

	/** Reads the next token into m_tok and m_text, or hands back the one pushed back. */
	private int next() throws IOException, MalformedMetaDataException
	{
		if (m_pushedBack)
		{
			m_pushedBack = false;
			return m_tok;
		}
		int c = read();
		while (true)
		{
			while (c != EOF && Character.isWhitespace((char)c))
				c = read();
			// A comment starts only where a token would. The second slash sits in peek and the
			// next read consumes it, and the loop then skips the newline as whitespace.
			if (c == '/' && peek() == '/')
			{
				while (c != EOF && c != '\n')
					c = read();
				continue;
			}
			break;
		}
		m_text = null;
		if (c == EOF || "{}[]=;,".indexOf(c) >= 0)
			return m_tok = c;
		if (c == '"')
		{
			StringBuffer sb = new StringBuffer();
			while ((c = read()) != '"')
			{
				// A raw line end inside quotes is an error; a newline in a value must be written
				// as the escape backslash n.
				if (c == EOF || c == '\n')
					fatal("unterminated string");
				if (c == '\\')
				{
					c = read();
					switch (c)
					{
					case 'n': c = '\n'; break;
					case 'r': c = '\r'; break;
					case 't': c = '\t'; break;
					case 'u':
						char[] hex = new char[4];
						for (int i = 0; i < 4; i++)
							hex[i] = (char)read();
						try { c = Integer.parseInt(new String(hex), 16); }
						catch (NumberFormatException e) { fatal("bad \\u escape"); }
						break;
					case '"': case '\\': break;
					default: fatal("bad escape in string");
					}
				}
				sb.append((char)c);
			}
			m_text = sb.toString();
			return m_tok = STRING;
		}
		StringBuffer sb = new StringBuffer();
		while (true)
		{
			sb.append((char)c);
			// The word ends before whitespace, punctuation or a quote. The check uses peek so the
			// stopping character stays for the next token: 5L; yields the word 5L and then ';'.
			int p = peek();
			if (p == EOF || Character.isWhitespace((char)p) || "{}[]=;,\"".indexOf(p) >= 0)
				break;
			c = read();
		}
		m_text = sb.toString();
		return m_tok = WORD;
	}

	private int read() throws IOException
	{
		int c;
		// A peeked character is handed out first. Newlines are counted here on reading and never
		// in peek, so none is counted twice.
		if (m_peekChar != -2)
		{
			c = m_peekChar;
			m_peekChar = -2;
		}
		else
			c = m_in.read();
		if (c == '\n')
			m_line++;
		return c;
	}

	private int peek() throws IOException
	{
		if (m_peekChar == -2)
			m_peekChar = m_in.read();
		return m_peekChar;
	}

	private void fatal(String msg) throws MalformedMetaDataException
	{
		throw new MalformedMetaDataException("Text metadata (version " + m_version + "), line " + m_line + ": " + msg);
	}
}
