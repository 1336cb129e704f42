package com.syrorio.des.impl.jp;

/**
 * A grammar specific parser class for the java grammar. This is the class which should be used to parse java source(s).
 */
public class JavaParser extends Parser {
	/**
	 * Self typed command line main interface to this class. Essentially calls <span nowrap>Parser.main()</span> with the same arguments.
	 * 
	 * @param args
	 *            the command line arguments.
	 */
	public static void main(String[] args) {
		Parser.main(javaParserClass == null ? (javaParserClass = loadClass("com.syrorio.des.impl.jp.JavaParser")) : javaParserClass, args);
	}

	private JavaParser() throws Exception {
		super();
		// Only the shared parser returns comments; the protected constructor leaves this setting
		// as the base class has it.
		setReturnComments(true);
	}

	protected JavaParser(String grammarName, String[] terminalNames, String[] nonterminalNames) throws Exception {
		super(grammarName, terminalNames, nonterminalNames);
	}

	public ParserItem QualifiedName(int reduction[]) {
		// Position 1 of the reduction is not kept; the item at position 2 is appended after
		// position 0.
		ParserItem p = STACK(0);
		p.appendTail(STACK(2));
		return p;
	}

	public ParserItem Name(int reduction[]) {
		ParserItem p = TOS();
		// A nonterminal is returned as it is, so it is not wrapped in a second node.
		if (p.m_nonterminal != null) {
			return p;
		}
		return reduceAsNode(reduction);
	}

	public ParserItem PackageDeclaration(int reduction[]) {
		return newNodeWithChild(reduction, 1);
	}

	public ParserItem ImportDeclarations(int reduction[]) {
		return newNodeOrRecurse(reduction);
	}

	public ParserItem TypeDeclarations(int reduction[]) {
		return newNodeOrRecurse(reduction);
	}

	public ParserItem Modifiers(int reduction[]) {
		return newNodeOrRecurse(reduction);
	}

	public ParserItem ClassBodyDeclarations(int reduction[]) {
		return newNodeOrRecurse(reduction);
	}

	public ParserItem InterfaceMemberDeclarations(int reduction[]) {
		return newNodeOrRecurse(reduction);
	}

	public ParserItem VariableDeclarators(int reduction[]) {
		return newNodeOrList(reduction);
	}

	public ParserItem VariableInitializers(int reduction[]) {
		return newNodeOrList(reduction);
	}

	public ParserItem FormalParameterList(int reduction[]) {
		return newNodeOrList(reduction);
	}

	public ParserItem ArrayInitializer(int reduction[]) {
		return newNodeWithChild(reduction, 1);
	}

	public ParserItem FieldDeclaration(int reduction[]) {
		return removeLastElement(reduceAsNode(reduction));
	}

	public ParserItem VariableDeclarator(int reduction[]) {
		ParserItem p = newNodeWithChild(reduction, 0);
		// Only the four-symbol form has a child at position 2.
		if (reduction.length == 4) {
			p.appendTail(STACK(2));
		}
		return p;
	}

	public ParserItem Expression(int reduction[]) {
		return reduceAsNode(reduction);
	}

	public ParserItem ExplicitConstructorInvocation(int reduction[]) {
		ParserItem recursion = newNodeWithChild(reduction, 0);
		// Only the six-symbol form has a child at position 2.
		if (reduction.length == 6) {
			recursion.appendTail(STACK(2));
		}
		return recursion;
	}

	public ParserItem ArgumentList(int reduction[]) {
		return newNodeOrList(reduction);
	}

	public ParserItem InterfaceTypeList(int reduction[]) {
		return newNodeOrList(reduction);
	}

	public ParserItem ClassTypeList(int reduction[]) {
		return newNodeOrList(reduction);
	}

	/**
	 * Return a reference to the shared instance of this type, creating it on first use.
	 * 
	 * @return the shared instance of this type, or null if it could not be created.
	 */
	public static JavaParser getParser() {
		// A failed construction leaves m_parser null, so the next call tries again.
		if (m_parser == null) {
			try {
				m_parser = new JavaParser();
			} catch (Exception x) {
				x.printStackTrace();
			}
		}
		return m_parser;
	}

	static Class javaParserClass;
	private static JavaParser m_parser;

	/**
	 * Recover from parse errors using custom Java methods.
	 */
	/*
	 * 1. Discard items from the end of the stack until a curly brace or a recognised construct is on top.
	 * 2. At end of input: if a '{' is still open, turn the token into a '}', otherwise return -11 as a fatal error.
	 * 3. Otherwise try to parse a method declaration with the PartialJavaParser; if one is found while a '{' is open,
	 *    push the token back onto the lexer and supply a '}' instead.
	 * 4. Otherwise continue with the mapped token if something was popped, or with the next token.
	 */
	protected int recover(Token token, int input) {
		ParserItem method;
		int ret;
		try {
			setMoreSevereStatus(-3);
			if (g_debug) {
				System.out.println("JavaParser.recover START parser (" + this + ") token: " + token);
				showStack("");
			}

			boolean poppedSomething = false;
			// Popped items are also removed from the tree. An item that is neither a token nor a
			// nonterminal stops the popping.
			popping: while (!stackEmpty()) {
				ParserItem item = STACK(-1);
				if (item.isToken()) {
					// stop at '{' (4061) or '}' (4062)
					if (item.m_token.m_tokenid == 4061 || item.m_token.m_tokenid == 4062) {
						break;
					}
				} else if (item.isNonTerminal()) {
					switch (item.getType()) {
					case 56:
					case 59:
					case 61:
					case 60:
					case 28:
					case 30:
					case 29:
					case 24:
					case 31:
					case 8:
					case 9:
					case 43:
					case 15:
					case 47:
					case 46:
					case 48:
					case 32:
					case 40:
					case 19:
					case 16:
					case 52:
					case 50:
					case 53:
					case 10:
					case 44:
					case 39:
					case 37:
					case 38:
					case 18:
					case 45:
					case 21:
					case 17:
						break popping;

					default:
						break;
					}
				} else {
					break;
				}
				pop();
				item.remove();
				if (g_debug) {
					System.out.println("JavaParser.recover parser (" + this + ") popped item: " + item);
				}
				poppedSomething = true;
			}

			// end of input (4069)
			if (token.m_tokenid == 4069) {
				setMoreSevereStatus(-4);
				// looks like we're missing a close curly
				if (isOpenLeftCurlyOnStack()) {
					if (g_debug) {
						System.out.println("JavaParser.recover parser(" + this + ") saw { so adding missing }");
					}
					// The end-of-input token itself becomes the '}', so each call supplies at most
					// one closing brace.
					token.m_tokenid = 4062;
					return mapToken(token);
				}
				setMoreSevereStatus(-5);
				ret = -11;
				return ret;
			}

			if (g_debug) {
				System.out.println("JavaParser.recover parser(" + this + ") no EOI so parsing method with token: " + token + "tokenid = " + token.m_tokenid);
			}
			try {
				// Parsing starts at the token's buffer offset and line. A JavaParserException
				// falls through to ordinary recovery.
				method = PartialJavaParser.getPartialParser().parse(token.m_buf, token.m_start, token.m_line);
				// Only a partial parse result of type 31 causes a '}' to be supplied, and only
				// while a '{' is still open.
				if (method != null && method.getType() == 31) {
					if (g_debug) {
						System.out.println("JavaParser.recover parser(" + this + ") found unexpected method");
					}
					if (isOpenLeftCurlyOnStack()) {
						// The original token is pushed back so it is read again after the '}'
						// supplied here.
						m_lexer.pushBackToken(token);
						token.m_tokenid = 4062;
						return mapToken(token);
					}
				}
			} catch (JavaParserException x) {
				// method parsing failed
			}

			// A '}' that still fails records -4 rather than -3.
			if (token.m_tokenid == 4062) {
				setMoreSevereStatus(-4);
			} else {
				setMoreSevereStatus(-3);
			}
			// After popping, the same token is retried against the shorter stack. Otherwise it is
			// skipped and the next token is read.
			if (poppedSomething) {
				return mapToken(token);
			}
			ret = nextToken();
			return ret;
		} finally {
			if (g_debug) {
				System.out.println("JavaParser.recover parser(" + this + ") END");
			}
		}
	}

	/**
	 * Walks from the top of the stack down, so a '}' is counted before the '{' it closes. An
	 * unmatched '{' is reported as soon as opens outnumber the closes seen above it.
	 */
	protected boolean isOpenLeftCurlyOnStack() {
		int nopens = 0;
		int ncloses = 0;
		for (int i = 1; i <= stackSize(); i++) {
			ParserItem p = STACK(-i);
			if (p.isToken()) {
				if (p.m_token.m_tokenid == 4061) {
					if (++nopens > ncloses) {
						return true;
					}
				} else if (p.m_token.m_tokenid == 4062) {
					ncloses++;
				}
			}
		}
		return nopens > ncloses;
	}

	protected boolean isTokenOnStack(int askedfor) {
		for (int i = 1; i <= stackSize(); i++) {
			ParserItem p = STACK(-i);
			if (p.isToken()) {
				if (p.m_token.m_tokenid == askedfor) {
					return true;
				}
			}
		}
		return false;
	}

	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException x) {
			// Turns the checked exception into an error so the static caller needs no handler.
			throw new NoClassDefFoundError(x.getMessage());
		}
	}
}
