/*
 * Integer codes for the parser's data types, token categories and individual terminals (keywords,
 * literals, separators, operators, comment kinds), plus a reverse table from code to constant
 * name. The first constructed instance fills the static name table by reflecting over the public
 * int constants. getTerminalName then maps any code back to its name through that table. An
 * instance must be constructed before getTerminalName is called, because the table stays null
 * until then and reading its length would throw a NullPointerException.
 */
package com.syrorio.des.impl.jp;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Vector;

public class JPConst
{
	/**
	 * Its 9999 % 1000 gives slot 999, so this public constant makes the name table 1000 entries
	 * long and is stored at the last index.
	 */
	public static final int	ACCEPT_PARSE			= 9999;

	/**
	 * Flag bits carried by the numeric data types, so a mask test can classify a DT_ code, e.g.
	 * DT_INT is 0x10 | 0x03 = 0x13 and DT_FLOAT is 0x20 | 0x06 = 0x26.
	 */
	public static final int DTF_INTEGRAL 			= 0x10;
	public static final int DTF_FLOATING 			= 0x20;

	public static final int DT_BYTE					= DTF_INTEGRAL | 0x01;
	public static final int DT_SHORT				= DTF_INTEGRAL | 0x02;
	public static final int DT_INT					= DTF_INTEGRAL | 0x03;
	public static final int DT_LONG					= DTF_INTEGRAL | 0x04;
	public static final int DT_CHAR					= DTF_INTEGRAL | 0x05;
	public static final int DT_FLOAT				= DTF_FLOATING | 0x06;
	public static final int DT_DOUBLE				= DTF_FLOATING | 0x07;
	/**
	 * 8 and 9 have neither 0x10 nor 0x20 set, so boolean and reference types fail both the
	 * integral and the floating mask tests.
	 */
	public static final int DT_BOOLEAN				= 8;
	public static final int DT_REFERENCE			= 9;

	/**
	 * Category bases in steps of 1000; each terminal code below is its base plus an offset, and
	 * the name table indexes by that offset (code % 1000).
	 */
	public static final int TT_IDENTIFIER			= 1000;
	public static final int TT_LITERAL				= 2000;
	public static final int TT_KEYWORD				= 3000;
	public static final int TT_SEPARATOR			= 4000;
	public static final int TT_OPERATOR				= 5000;
	public static final int TT_COMMENT				= 6000;

	public static final int ID_IDENTIFIER			= TT_IDENTIFIER + 0;

	public static final int LT_BOOLEAN				= TT_LITERAL + 1;
	public static final int LT_CHARACTER			= TT_LITERAL + 2;
	public static final int LT_FLOAT				= TT_LITERAL + 3;
	public static final int LT_INTEGER				= TT_LITERAL + 4;
	public static final int LT_NON_TERM_STRING		= TT_LITERAL + 5;
	public static final int LT_NULL					= TT_LITERAL + 6;
	public static final int LT_STRING				= TT_LITERAL + 7;
	public static final int LT_BAD_NUMBER			= TT_LITERAL + 8;

	public static final int KW_ABSTRACT				= TT_KEYWORD + 8;
	public static final int KW_BOOLEAN				= TT_KEYWORD + 9;
	public static final int KW_BREAK				= TT_KEYWORD + 10;
	public static final int KW_BYTE					= TT_KEYWORD + 11;
	public static final int KW_CASE					= TT_KEYWORD + 12;
	public static final int KW_CATCH				= TT_KEYWORD + 13;
	public static final int KW_CHAR					= TT_KEYWORD + 14;
	public static final int KW_CLASS				= TT_KEYWORD + 15;
	public static final int KW_CONST				= TT_KEYWORD + 16;
	public static final int KW_CONTINUE				= TT_KEYWORD + 17;
	public static final int KW_DEFAULT				= TT_KEYWORD + 18;
	public static final int KW_DO					= TT_KEYWORD + 19;
	public static final int KW_DOUBLE				= TT_KEYWORD + 20;
	public static final int KW_ELSE					= TT_KEYWORD + 21;
	public static final int KW_EXTENDS				= TT_KEYWORD + 22;
	public static final int KW_FALSE				= TT_KEYWORD + 23;
	public static final int KW_FINAL				= TT_KEYWORD + 24;
	public static final int KW_FINALLY				= TT_KEYWORD + 25;
	public static final int KW_FLOAT				= TT_KEYWORD + 26;
	public static final int KW_FOR					= TT_KEYWORD + 27;
	public static final int KW_GOTO					= TT_KEYWORD + 28;
	public static final int KW_IF					= TT_KEYWORD + 29;
	public static final int KW_IMPLEMENTS			= TT_KEYWORD + 30;
	public static final int KW_IMPORT				= TT_KEYWORD + 31;
	public static final int KW_INSTANCEOF			= TT_KEYWORD + 32;
	public static final int KW_INT					= TT_KEYWORD + 33;
	public static final int KW_INTERFACE			= TT_KEYWORD + 34;
	public static final int KW_LONG					= TT_KEYWORD + 35;
	public static final int KW_NATIVE				= TT_KEYWORD + 36;
	public static final int KW_NEW					= TT_KEYWORD + 37;
	public static final int KW_NULL					= TT_KEYWORD + 38;
	public static final int KW_PACKAGE				= TT_KEYWORD + 39;
	public static final int KW_PRIVATE				= TT_KEYWORD + 40;
	public static final int KW_PROTECTED			= TT_KEYWORD + 41;
	public static final int KW_PUBLIC				= TT_KEYWORD + 42;
	public static final int KW_RETURN				= TT_KEYWORD + 43;
	public static final int KW_SHORT				= TT_KEYWORD + 44;
	public static final int KW_STATIC				= TT_KEYWORD + 45;
	public static final int KW_STRICTFP				= TT_KEYWORD + 46;
	public static final int KW_SUPER				= TT_KEYWORD + 47;
	public static final int KW_SWITCH				= TT_KEYWORD + 48;
	public static final int KW_SYNCHRONIZED			= TT_KEYWORD + 49;
	public static final int KW_THIS					= TT_KEYWORD + 50;
	public static final int KW_THROW				= TT_KEYWORD + 51;
	public static final int KW_THROWS				= TT_KEYWORD + 52;
	public static final int KW_TRANSIENT			= TT_KEYWORD + 53;
	public static final int KW_TRUE					= TT_KEYWORD + 54;
	public static final int KW_TRY					= TT_KEYWORD + 55;
	public static final int KW_VOID					= TT_KEYWORD + 56;
	public static final int KW_VOLATILE				= TT_KEYWORD + 57;
	public static final int KW_WHILE				= TT_KEYWORD + 58;

	public static final int SP_LPAREN				= TT_SEPARATOR + 59;
	public static final int SP_RPAREN				= TT_SEPARATOR + 60;
	public static final int SP_LBRACE				= TT_SEPARATOR + 61;
	public static final int SP_RBRACE				= TT_SEPARATOR + 62;
	public static final int SP_LBRACKET				= TT_SEPARATOR + 63;
	public static final int SP_RBRACKET				= TT_SEPARATOR + 64;
	public static final int SP_SEMI					= TT_SEPARATOR + 65;
	public static final int SP_COMMA				= TT_SEPARATOR + 66;
	public static final int SP_PERIOD				= TT_SEPARATOR + 67;
	public static final int SP_NEWLINE				= TT_SEPARATOR + 68;
	public static final int SP_ENDOFINPUT			= TT_SEPARATOR + 69;

	public static final int OP_ADD					= TT_OPERATOR + 70;
	public static final int OP_SUB					= TT_OPERATOR + 71;
	public static final int OP_MUL					= TT_OPERATOR + 72;
	public static final int OP_DIV					= TT_OPERATOR + 73;
	public static final int OP_MOD					= TT_OPERATOR + 74;
	public static final int OP_AND					= TT_OPERATOR + 75;
	public static final int OP_OR					= TT_OPERATOR + 76;
	public static final int OP_XOR					= TT_OPERATOR + 77;
	public static final int OP_COMP					= TT_OPERATOR + 78;
	public static final int OP_NOT					= TT_OPERATOR + 79;
	public static final int OP_INC					= TT_OPERATOR + 80;
	public static final int OP_DEC					= TT_OPERATOR + 81;
	public static final int OP_ANDIF				= TT_OPERATOR + 82;
	public static final int OP_ORIF					= TT_OPERATOR + 83;
	public static final int OP_EQ					= TT_OPERATOR + 84;
	public static final int OP_NE					= TT_OPERATOR + 85;
	public static final int OP_LE					= TT_OPERATOR + 86;
	public static final int OP_LT					= TT_OPERATOR + 87;
	public static final int OP_GE					= TT_OPERATOR + 88;
	public static final int OP_GT					= TT_OPERATOR + 89;
	public static final int OP_HOOK					= TT_OPERATOR + 90;
	public static final int OP_COLON				= TT_OPERATOR + 91;
	public static final int OP_LSH					= TT_OPERATOR + 92;
	public static final int OP_RSH					= TT_OPERATOR + 93;
	public static final int OP_URSH					= TT_OPERATOR + 94;
	public static final int OP_ASSIGN				= TT_OPERATOR + 95;
	public static final int OP_ADDASN				= TT_OPERATOR + 96;
	public static final int OP_SUBASN				= TT_OPERATOR + 97;
	public static final int OP_MULASN				= TT_OPERATOR + 98;
	public static final int OP_DIVASN				= TT_OPERATOR + 99;
	public static final int OP_ANDASN				= TT_OPERATOR + 100;
	public static final int OP_ORASN				= TT_OPERATOR + 101;
	public static final int OP_XORASN				= TT_OPERATOR + 109;
	public static final int OP_MODASN				= TT_OPERATOR + 102;
	public static final int OP_LSHASN				= TT_OPERATOR + 103;
	public static final int OP_RSHASN				= TT_OPERATOR + 104;
	public static final int OP_URSHASN				= TT_OPERATOR + 105;

	public static final int CM_CSTYLE				= TT_COMMENT + 106;
	public static final int CM_LINEEND				= TT_COMMENT + 107;
	public static final int CM_DOC					= TT_COMMENT + 108;

	/**
	 * Name table indexed by code % 1000, shared by all instances; null until the first constructor
	 * call fills it, and slots with no constant stay null.
	 */
	private static String[]	m_byvalue				= null;

	public JPConst()
	{
		if (null == m_byvalue)
			initTerminalNames();
	}

	/**
	 * Reads every public constant of the class directly below Object, so a subclass instance still
	 * reflects over that class; for a JPConst instance the loop does not run, because Object has
	 * no superclass.
	 */
	private void initTerminalNames()
	{
		// Walk up to the class directly below Object, which declares the constants.
		Class cls = getClass();
		Class superCls = cls.getSuperclass();

		while (null != superCls.getSuperclass())
		{
			cls = superCls;
			superCls = cls.getSuperclass();
		}

		try
		{
			Vector<String>	theNames = new Vector<String>();
			int				vecSize = 0;
			Field[]			flds = cls.getDeclaredFields();

			for (int f = 0; f < flds.length; ++f)
			{
				Field	fld = flds[f];
				String	name = fld.getName();

				// Category bases and data-type codes are skipped so they do not take slots meant
				// for terminals, e.g. TT_IDENTIFIER 1000 would land in slot 0 beside
				// ID_IDENTIFIER, and DT_BYTE 0x11 = 17 would land in slot 17 beside KW_CONTINUE
				// 3017.
				if (name.startsWith("TT_") || name.startsWith("DT"))
					continue;

				// Besides ignoring non-constants, this keeps getInt away from the private String[]
				// table, which would throw.
				if (!Modifier.isPublic(fld.getModifiers()))
					continue;

				// A null target reads the static value; a public field that is not an int would
				// throw and end in the catch below.
				int	val = fld.getInt(null);

				// Strips the category base, e.g. KW_IF 3029 becomes slot 29.
				val %= 1000;

				vecSize = Math.max(vecSize, val + 1);

				// Grows the vector with null entries up to the highest slot seen so far, so
				// setElementAt never goes out of range.
				theNames.setSize(vecSize);
				theNames.setElementAt(name, val);
			}

			m_byvalue = new String[vecSize];

			theNames.copyInto(m_byvalue);
		}
		catch (Exception e)
		{
			// Any reflection failure prints the exception and ends the whole JVM with status 0.
			System.out.println("Yikes: " + e);
			System.exit(0);
		}
	}

	/**
	 * Accepts either a full code or a bare offset, since both reduce to the same slot, e.g. OP_ADD
	 * 5070 → 70 → "OP_ADD"; returns null for unused slots.
	 */
	public static String getTerminalName(int value)
	{
		value = value % 1000;

		// Java's % keeps the sign, so a negative code gives a negative slot and yields null here
		// rather than an index error.
		if (value < 0 || value >= m_byvalue.length)
			return null;

		return m_byvalue[value];
	}
}
