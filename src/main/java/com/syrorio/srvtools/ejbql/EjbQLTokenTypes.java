/*
 * Integer codes for the EJB QL token kinds, one per keyword, operator, punctuation mark, literal
 * class or lexical piece; code compares token types against these values. Implementing the
 * interface brings the names into scope unqualified. Each value must stay distinct, since two
 * kinds sharing a code could not be told apart.
 */
package com.syrorio.srvtools.ejbql;

public interface EjbQLTokenTypes {
	/**
	 * No constant takes the value 2; the numbering jumps from EOF at 1 to 3.
	 */
	public final static int EOF = 1;
	public final static int NULL_TREE_LOOKAHEAD = 3;
	public final static int COLLECTION_MEMBER_DECLARATION = 4;
	public final static int RANGE_VARIABLE_DECLARATION = 5;
	public final static int NOT_EMPTY = 6;
	public final static int NOT_MEMBER = 7;
	public final static int NOT_NULL = 8;
	public final static int UNARY_MINUS = 9;
	/**
	 * Constants prefixed LITERAL_ carry the keyword's lower-case spelling in their names, while
	 * operators and punctuation such as COMMA or EQUAL use descriptive names.
	 */
	public final static int LITERAL_from = 10;
	public final static int COMMA = 11;
	public final static int LITERAL_in = 12;
	public final static int LPAREN = 13;
	public final static int RPAREN = 14;
	public final static int LITERAL_as = 15;
	public final static int IDENT = 16;
	public final static int DOT = 17;
	public final static int LITERAL_select = 18;
	public final static int LITERAL_distinct = 19;
	public final static int LITERAL_object = 20;
	public final static int LITERAL_where = 21;
	public final static int LITERAL_or = 22;
	public final static int LITERAL_and = 23;
	public final static int LITERAL_not = 24;
	public final static int LITERAL_between = 25;
	public final static int STRING_LITERAL = 26;
	public final static int LITERAL_like = 27;
	public final static int LITERAL_escape = 28;
	public final static int LITERAL_is = 29;
	public final static int LITERAL_null = 30;
	public final static int LITERAL_empty = 31;
	public final static int LITERAL_member = 32;
	public final static int LITERAL_of = 33;
	public final static int EQUAL = 34;
	public final static int GT = 35;
	public final static int GE = 36;
	public final static int LT = 37;
	public final static int LE = 38;
	public final static int NOT_EQUAL = 39;
	public final static int PLUS = 40;
	public final static int MINUS = 41;
	public final static int STAR = 42;
	public final static int DIV = 43;
	public final static int LITERAL_true = 44;
	public final static int LITERAL_false = 45;
	public final static int LITERAL_concat = 46;
	public final static int LITERAL_substring = 47;
	public final static int LITERAL_length = 48;
	public final static int LITERAL_locate = 49;
	public final static int LITERAL_abs = 50;
	public final static int LITERAL_sqrt = 51;
	public final static int INPUT_PARAMETER = 52;
	/**
	 * Numeric literals get two codes, integer and floating, so the two can be told apart by type
	 * code alone.
	 */
	public final static int NUM_INT = 53;
	public final static int NUM_FLOAT = 54;
	public final static int LNOT = 55;
	public final static int WS = 56;
	public final static int NEWLINE = 57;
	public final static int HEX_DIGIT = 58;
	public final static int EXPONENT = 59;
	public final static int FLOAT_SUFFIX = 60;
}
