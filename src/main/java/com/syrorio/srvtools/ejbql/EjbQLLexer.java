/*
 * Splits EJB QL text into tokens for an ANTLR parser. nextToken skips blanks, counts line breaks
 * and hands the first character of each token to scan, which picks its type from that character
 * and up to three characters of look-ahead; string literals and numbers have their own scanners.
 * Identifiers are looked up in the keyword table the constructor fills, so a keyword in any case
 * gets its own type.
 */
package com.syrorio.srvtools.ejbql;

import antlr.ANTLRHashString;
import antlr.CharBuffer;
import antlr.CharScanner;
import antlr.CharStreamException;
import antlr.InputBuffer;
import antlr.LexerSharedInputState;
import antlr.NoViableAltForCharException;
import antlr.Token;
import antlr.TokenStream;
import antlr.TokenStreamException;
import antlr.TokenStreamIOException;
import antlr.TokenStreamRecognitionException;

import java.io.Reader;

/**
 * The EjbQL scanner that EjbQLRecognizer reads: keywords (in any case), identifiers, string
 * literals in single quotes ('' stands for a quote), integer and floating point numbers, input
 * parameters (?1) and the operators, with the token codes of EjbQLTokenTypes. White space and
 * newlines are skipped.
 */
public class EjbQLLexer extends CharScanner implements EjbQLTokenTypes, TokenStream
{
	/**
	 * KEYWORDS and KEYWORD_TYPES are parallel: the word at each index gets the token type at that
	 * index, so both must keep the same length and order.
	 */
	private static final String[] KEYWORDS = { "from", "in", "as", "select", "distinct", "object",
		"where", "or", "and", "not", "between", "like", "escape", "is", "null", "empty", "member",
		"of", "true", "false", "concat", "substring", "length", "locate", "abs", "sqrt" };
	private static final int[] KEYWORD_TYPES = { LITERAL_from, LITERAL_in, LITERAL_as, LITERAL_select,
		LITERAL_distinct, LITERAL_object, LITERAL_where, LITERAL_or, LITERAL_and, LITERAL_not,
		LITERAL_between, LITERAL_like, LITERAL_escape, LITERAL_is, LITERAL_null, LITERAL_empty,
		LITERAL_member, LITERAL_of, LITERAL_true, LITERAL_false, LITERAL_concat, LITERAL_substring,
		LITERAL_length, LITERAL_locate, LITERAL_abs, LITERAL_sqrt };

	public EjbQLLexer(Reader in)
	{
		this(new CharBuffer(in));
	}

	public EjbQLLexer(InputBuffer ib)
	{
		this(new LexerSharedInputState(ib));
	}

	public EjbQLLexer(LexerSharedInputState state)
	{
		super(state);
		// With caseSensitiveLiterals off, the literals table matches identifier text ignoring
		// case, so SELECT and Select both give LITERAL_select.
		caseSensitiveLiterals = false;
		setCaseSensitive(true);
		literals = new java.util.Hashtable();
		for (int i = 0; i < KEYWORDS.length; i++)
			literals.put(new ANTLRHashString(KEYWORDS[i], this), Integer.valueOf(KEYWORD_TYPES[i]));
	}

	public Token nextToken() throws TokenStreamException
	{
		try
		{
			for (;;)
			{
				// Clearing text here keeps skipped blanks out of the next token's text.
				resetText();
				char c = LA(1);
				if (c == EOF_CHAR)
				{
					return makeToken(Token.EOF_TYPE);
				}
				if (c == '\n' || c == '\r')
				{
					consume();
					if (c == '\r' && LA(1) == '\n')
						consume();
					newline();
					continue;
				}
				if (Character.isWhitespace(c))
				{
					consume();
					continue;
				}
				return token(scan(c));
			}
		}
		catch (antlr.RecognitionException e)
		{
			throw new TokenStreamRecognitionException(e);
		}
		catch (CharStreamException e)
		{
			throw new TokenStreamIOException(new java.io.IOException(e.getMessage()));
		}
	}

	private Token token(int type)
	{
		Token t = makeToken(type);
		t.setText(new String(text.getBuffer(), 0, text.length()));
		return t;
	}

	/** Scans one token starting with c and returns its type. */
	private int scan(char c) throws antlr.RecognitionException, CharStreamException
	{
		switch (c)
		{
		case ',': consume(); return COMMA;
		case '(': consume(); return LPAREN;
		case ')': consume(); return RPAREN;
		case '=': consume(); return EQUAL;
		case '+': consume(); return PLUS;
		case '-': consume(); return MINUS;
		case '*': consume(); return STAR;
		case '/': consume(); return DIV;
		case '>':
			consume();
			if (LA(1) == '=') { consume(); return GE; }
			return GT;
		case '<':
			consume();
			if (LA(1) == '=') { consume(); return LE; }
			if (LA(1) == '>') { consume(); return NOT_EQUAL; }
			return LT;
		case '\'':
			return stringLiteral();
		case '?':
			consume();
			// A ? must be followed by at least one digit, as in ?1; a bare ? is an error.
			if (!Character.isDigit(LA(1)))
				throw new NoViableAltForCharException(LA(1), this);
			while (Character.isDigit(LA(1)))
				consume();
			return INPUT_PARAMETER;
		case '.':
			// LA(1) is still the dot, so LA(2) decides: .5 is a number, while a dot before
			// anything else is a path separator.
			if (Character.isDigit(LA(2)))
				return number();
			consume();
			return DOT;
		}
		if (Character.isDigit(c))
			return number();
		if (Character.isJavaIdentifierStart(c))
		{
			while (Character.isJavaIdentifierPart(LA(1)))
				consume();
			return testLiteralsTable(IDENT);
		}
		throw new NoViableAltForCharException(c, this);
	}

	private int stringLiteral() throws antlr.RecognitionException, CharStreamException
	{
		consume();
		for (;;)
		{
			char c = LA(1);
			if (c == EOF_CHAR || c == '\n' || c == '\r')
				throw new NoViableAltForCharException(c, this);
			consume();
			if (c == '\'')
			{
				// A quote followed by another quote is an escaped quote: in 'it''s' both are
				// consumed and the scan goes on; a lone quote closes the literal.
				if (LA(1) != '\'')
					return STRING_LITERAL;
				consume();
			}
		}
	}

	/** An integer (decimal, or hex with 0x, with an optional L) or a floating point number. */
	private int number() throws antlr.RecognitionException, CharStreamException
	{
		// Hex digits include f and d, so 0x1f stays an integer; only an L suffix is checked after
		// them.
		if (LA(1) == '0' && (LA(2) == 'x' || LA(2) == 'X'))
		{
			consume();
			consume();
			while (Character.digit(LA(1), 16) >= 0)
				consume();
			return integerSuffix();
		}
		boolean isFloat = false;
		while (Character.isDigit(LA(1)))
			consume();
		// A dot belongs to the number when a digit or a non-identifier character follows: 1.5 and
		// 1.) scan as floats 1.5 and 1., while 1.x gives the integer 1 and leaves the dot.
		if (LA(1) == '.' && Character.isDigit(LA(2)) || LA(1) == '.' && !Character.isJavaIdentifierStart(LA(2)))
		{
			isFloat = true;
			consume();
			while (Character.isDigit(LA(1)))
				consume();
		}
		// The exponent needs a digit, optionally after a sign: 2e5 and 2e-5 are floats, while in
		// 2e the e is left for the next token.
		if ((LA(1) == 'e' || LA(1) == 'E')
			&& (Character.isDigit(LA(2)) || (LA(2) == '+' || LA(2) == '-') && Character.isDigit(LA(3))))
		{
			isFloat = true;
			consume();
			if (LA(1) == '+' || LA(1) == '-')
				consume();
			while (Character.isDigit(LA(1)))
				consume();
		}
		char s = LA(1);
		if (s == 'f' || s == 'F' || s == 'd' || s == 'D')
		{
			consume();
			return NUM_FLOAT;
		}
		return isFloat ? NUM_FLOAT : integerSuffix();
	}

	private int integerSuffix() throws CharStreamException
	{
		if (LA(1) == 'l' || LA(1) == 'L')
			consume();
		return NUM_INT;
	}
}
