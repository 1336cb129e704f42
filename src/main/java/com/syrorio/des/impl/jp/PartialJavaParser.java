/*
 * Specializes JavaParser with its own grammar table and name tables for parsing fragments of Java.
 * It is reached through a lazily created shared instance. main reads a statement and an offset
 * from standard input in a loop until the statement is "done", then prints the parse tree or the
 * parser stack on error.
 */
package com.syrorio.des.impl.jp;

import com.syrorio.rt.util.AgoEditBuffer;

import java.io.DataInputStream;

public class PartialJavaParser extends JavaParser {
	private static PartialJavaParser m_partialParser;

	public static void main(String[] args) {
		int offset;

		try {
			AgoEditBuffer input = new AgoEditBuffer();
			DataInputStream stdin = new DataInputStream(System.in);
			Parser parser = PartialJavaParser.getPartialParser();
			ParserItem testItem;
			String str;
			while (true) {
				System.out.print("Enter java statement: ");
				if ( (str = stdin.readLine()).equals("done"))
					break;
				input.reset(str);
				System.out.print("Enter offset into input buffer: ");
				String offsetStr = stdin.readLine();

				try {
					// A non-numeric offset is reported and the loop asks for the next statement.
					offset = Integer.parseInt(offsetStr, 10);
					testItem = parser.parse(input, offset, 1);
					if (testItem != null) {
						Parser.showTree(testItem, 0);
					}
					else
						System.out.println("Unable to parse input!");
				}
				catch (JavaParserException e) {
					parser.showStack("JavaParserException(" + e.getLineNum() + "): " + e.getMessage());
				}
				catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.exit(0);
	}


	private PartialJavaParser() throws Exception {
		super("partial_java_grammar.tbl", JPPartialNames.terminal, JPPartialNames.nonterminal);
	}

	/**
	 * Creates the instance on first use. If construction fails, it prints the error and returns
	 * null, and the next call tries again.
	 */
	public static PartialJavaParser getPartialParser() {
		if (m_partialParser == null) {
			try {
				m_partialParser = new PartialJavaParser();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return m_partialParser;
	}

	/**
	 * On a parse error, it raises the parser status unless token 38 is already on the stack. It
	 * always returns -10 to the base parser.
	 */
	protected int recover(Token inToken, int state) {
		if(g_debug)
			showStack("partialParser:recover");
		if(!isTokenOnStack(38))
			setMoreSevereStatus(-6);

		return -10;
	}
}
