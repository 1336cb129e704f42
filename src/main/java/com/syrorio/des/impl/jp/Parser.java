/*
 * Turns a source buffer into a tree of ParserItem nodes: the Lexer cuts the text into tokens,
 * mapToken turns each token code into an action-table column, and run drives a shift/reduce loop
 * over tables that Tables builds once per grammar name and getTables caches for all later parsers.
 * Each reduction goes through reduce, where a reflected action or a default builds the node before
 * it is pushed with its goto state. The stack, errors, status and comments belong to the current
 * parse and run resets them, so one parser can parse many buffers in turn.
 */
package com.syrorio.des.impl.jp;

import com.syrorio.rt.util.AgoEditBuffer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The table-driven LALR(1) parser base. The tables are built once per grammar from the grammar
 * file that a subclass names (a resource beside this class; the format is described at the top of
 * java_grammar.tbl). Each reduction calls the public method of the subclass that is named after
 * the reduced nonterminal, with the reduction as {lhs, rhs symbols...}; without such a method a
 * one-symbol reduction hands its item on and a longer one becomes a node holding its items.
 * STACK(i) reads the i-th symbol of the reduction in progress, STACK(-i) the i-th item from the
 * top of the stack.
 */
public class Parser {
	/**
	 * Turns on the stack dump at each syntax error and the table statistics printed when a grammar
	 * is built; main sets it from -d.
	 */
	public static boolean g_debug = false;

	/**
	 * Action entries: 0 is an error, t + 1 shifts to state t, -(p + 1) reduces by production p,
	 * and this value accepts; it is negative too, so run tests it before the reduce case.
	 */
	private static final int ACCEPT = Integer.MIN_VALUE;
	private static final int MAX_ERRORS_WITHOUT_SHIFT = 200;
	/**
	 * Keyed by grammar file name only: the symbol name arrays passed with the first request for a
	 * name build the tables that every later parser of that name shares.
	 */
	private static final Map<String, Tables> g_tables = new HashMap<String, Tables>();

	protected Lexer m_lexer;
	private final Tables m_tab;
	/**
	 * One slot per nonterminal index; an m_actions entry is null when the subclass has no action
	 * of that name and reduce falls back to the default.
	 */
	private final ParserNonTerminal[] m_nonterminals;
	private final Method[] m_actions;
	/**
	 * Each item carries in m_state the parser state reached once it was pushed.
	 */
	private final ArrayList<ParserItem> m_stack = new ArrayList<ParserItem>();
	private final Vector<JavaParserException> m_errors = new Vector<JavaParserException>();
	/**
	 * Comments of the last parse in source order, filled only when setReturnComments(true) came
	 * before it.
	 */
	private final ArrayList<ParserItem> m_comments = new ArrayList<ParserItem>();
	private AgoEditBuffer m_buf;
	private Token m_token;
	/**
	 * Stack index of the first right-hand symbol of the reduction in progress, so STACK(0) reads
	 * that symbol.
	 */
	private int m_base;
	/**
	 * 0 for a clean parse, otherwise the lowest value passed to setMoreSevereStatus.
	 */
	private int m_status;
	private boolean m_completed;
	private boolean m_returnComments;
	private boolean m_partial;

	protected Parser() throws Exception {
		this("java_grammar.tbl", JPNames.terminal, JPNames.nonterminal);
	}

	protected Parser(String grammarName, String[] terminalNames, String[] nonterminalNames) throws Exception {
		m_tab = getTables(grammarName, terminalNames, nonterminalNames);
		m_nonterminals = new ParserNonTerminal[nonterminalNames.length];
		m_actions = new Method[nonterminalNames.length];
		for (int i = 0; i < nonterminalNames.length; i++) {
			m_nonterminals[i] = new ParserNonTerminal(i, nonterminalNames[i]);
			try {
				// getMethod finds only public methods, so an action must be public, take the int[]
				// reduction and return a ParserItem or subclass; a method of that name with
				// another return type is ignored.
				Method m = getClass().getMethod(nonterminalNames[i], int[].class);
				if (ParserItem.class.isAssignableFrom(m.getReturnType()))
					m_actions[i] = m;
			} catch (NoSuchMethodException x) {
				// no action: the default reduction applies
			}
		}
	}

	/**
	 * Parses the files and the .java files under the directories given, with a parser of the given
	 * class, and prints each one's status and errors; -t also prints the parse trees.
	 */
	public static void main(Class parserClass, String[] args) {
		boolean tree = false;
		List<File> files = new ArrayList<File>();
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-t"))
				tree = true;
			else if (args[i].equals("-d"))
				g_debug = true;
			else
				collect(new File(args[i]), files);
		}
		if (files.isEmpty()) {
			System.out.println("Usage: " + parserClass.getName() + " [-t] [-d] file|dir...");
			return;
		}
		try {
			// The constructor may be protected, as Parser's own is, so it is made accessible; the
			// single instance is reused for every file.
			Constructor c = parserClass.getDeclaredConstructor();
			c.setAccessible(true);
			Parser parser = (Parser) c.newInstance();
			int failed = 0;
			for (File f : files) {
				AgoEditBuffer buf = new AgoEditBuffer();
				FileReader r = new FileReader(f);
				buf.insertFromReader(r, 0);
				r.close();
				ParserItem item = null;
				// The thrown error ends this file only; an error at that token is already in the
				// list printed next.
				try {
					item = parser.parse(buf);
				} catch (JavaParserException x) {
					// the error is in the list below
				}
				System.out.println(f + ": " + parser.getStatusString());
				JavaParserException[] errors = parser.getErrors();
				for (int i = 0; i < errors.length; i++)
					System.out.println("JavaParserException(" + errors[i].getLineNum() + "): " + errors[i].getMessage());
				// A file counts as failed when any error was recorded, even if recovery let the
				// parse finish.
				if (errors.length > 0)
					failed++;
				if (tree && item != null)
					showTree(item, 1);
			}
			System.out.println(files.size() + " file(s) parsed, " + failed + " with errors");
		} catch (Exception x) {
			x.printStackTrace();
		}
	}

	private static void collect(File f, List<File> files) {
		if (f.isDirectory()) {
			// Entries are sorted so the output order is stable; inside a directory only .java
			// files and subdirectories are taken, while a file named on the command line is taken
			// whatever its name.
			String[] names = f.list();
			Arrays.sort(names);
			for (int i = 0; i < names.length; i++) {
				File child = new File(f, names[i]);
				if (child.isDirectory() || names[i].endsWith(".java"))
					collect(child, files);
			}
		} else
			files.add(f);
	}

	public static void showTree(ParserItem item, int indent) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < indent; i++)
			sb.append("  ");
		System.out.println(sb.toString() + item);
		for (ParserItem child = (ParserItem) item.getHead(); child != null; child = (ParserItem) child.getNext())
			showTree(child, indent + 1);
	}

	public void showStack(String message) {
		System.out.println(message);
		for (int i = 0; i < m_stack.size(); i++)
			System.out.println("  [" + i + "] " + m_stack.get(i));
	}

	public void setReturnComments(boolean returnComments) {
		m_returnComments = returnComments;
	}

	/**
	 * Parses the whole buffer. Syntax errors are recovered from (see recover) and listed by
	 * getErrors; an error that cannot be recovered from is thrown.
	 */
	public ParserItem parse(AgoEditBuffer buf) throws JavaParserException {
		return run(buf, 0, 1, false);
	}

	/**
	 * Parses a prefix of the buffer from the offset (on the given line): the parse ends at the
	 * first token that the grammar cannot take after a complete start symbol.
	 */
	public ParserItem parse(AgoEditBuffer buf, int offset, int line) throws JavaParserException {
		return run(buf, offset, line, true);
	}

	private ParserItem run(AgoEditBuffer buf, int offset, int line, boolean partial) throws JavaParserException {
		m_buf = buf;
		m_partial = partial;
		// Resetting all per-parse state lets the same parser take another buffer.
		m_stack.clear();
		m_errors.clear();
		m_comments.clear();
		m_status = 0;
		m_completed = false;
		m_lexer = new Lexer(buf, offset, line, m_returnComments ? m_comments : null);
		int input = nextToken();
		int lastErrorStart = -1;
		int errorsWithoutShift = 0;
		while (true) {
			// An empty stack stands for the start state 0.
			int state = stackEmpty() ? 0 : TOS().m_state;
			int act = m_tab.action[state][input];
			// In a partial parse, a token with no action, in a state where end of input would
			// reduce or accept, is read as end of input: the pending reductions run and the parse
			// can accept, leaving that token and the rest of the buffer unread.
			if (act == 0 && m_partial && m_tab.action[state][JPConst.SP_ENDOFINPUT % 1000] < 0)
				act = m_tab.action[state][JPConst.SP_ENDOFINPUT % 1000];
			if (act == ACCEPT) {
				m_completed = true;
				// The augmented production is never reduced, so accepting returns the item on top
				// of the stack.
				return m_stack.isEmpty() ? null : m_stack.get(m_stack.size() - 1);
			} else if (act > 0) {
				ParserItem item = new ParserItem(buf, m_token);
				// The table stores the target state plus one.
				item.m_state = act - 1;
				m_stack.add(item);
				errorsWithoutShift = 0;
				input = nextToken();
			} else if (act < 0) {
				// -act - 1 gives back p; a reduction reads no token, so the same input is looked
				// up again in the new state.
				reduce(-act - 1);
			} else {
				String text = m_token.m_tokenid == JPConst.SP_ENDOFINPUT ? "unexpected end of input"
						: "syntax error at '" + m_token.getIdentifier() + "'";
				JavaParserException x = new JavaParserException(text, m_token.m_line);
				// Recovery can meet an error at the same token more than once; only the first
				// error at a token's start offset is recorded.
				if (m_token.m_start != lastErrorStart) {
					m_errors.addElement(x);
					lastErrorStart = m_token.m_start;
				}
				if (g_debug)
					showStack("error: " + text + " (line " + m_token.m_line + ")");
				// Past MAX_ERRORS_WITHOUT_SHIFT errors with no shift in between, a negative value
				// forces the give-up below; otherwise the recover hook picks the terminal to go on
				// with.
				input = ++errorsWithoutShift > MAX_ERRORS_WITHOUT_SHIFT ? -11 : recover(m_token, input);
				// A negative result sets status -5 and throws the current error to the caller.
				if (input < 0) {
					setMoreSevereStatus(-5);
					throw x;
				}
			}
		}
	}

	private void reduce(int p) {
		// For A -> B C with five items on the stack, len is 2, m_base is 3, and STACK(0), STACK(1)
		// are items 3 and 4.
		int[] reduction = m_tab.reductions[p];
		int len = reduction.length - 1;
		m_base = m_stack.size() - len;
		// Terminals are numbered first, so subtracting nTerm gives the nonterminal index that
		// m_actions and go use.
		int lhs = reduction[0] - m_tab.nTerm;
		ParserItem result;
		if (m_actions[lhs] != null) {
			try {
				result = (ParserItem) m_actions[lhs].invoke(this, new Object[] {reduction});
			} catch (InvocationTargetException x) {
				// An exception from an action escapes run unchecked instead of being recorded as a
				// syntax error.
				throw new RuntimeException(x.getTargetException());
			} catch (IllegalAccessException x) {
				throw new RuntimeException(x);
			}
		} else if (len == 1)
			result = STACK(0);
		else
			result = reduceAsNode(reduction);
		// merge runs while the right-hand items are still on the stack, because STACK reads them
		// through m_base.
		for (int i = 0; i < len; i++)
			result.merge(STACK(i));
		for (int i = 0; i < len; i++)
			m_stack.remove(m_stack.size() - 1);
		// The goto entry comes from the state left on top after the pop, or state 0 when the stack
		// is empty.
		int state = stackEmpty() ? 0 : TOS().m_state;
		result.m_state = m_tab.go[state][lhs];
		m_stack.add(result);
	}

	/**
	 * Called on a syntax error at the token; returns the terminal to go on with, or a negative
	 * value to give the parse up. This base skips the token.
	 */
	protected int recover(Token token, int input) {
		// The base recovery records status -3 and skips the offending token; at end of input there
		// is nothing to skip, so it gives up.
		setMoreSevereStatus(-3);
		if (token.m_tokenid == JPConst.SP_ENDOFINPUT)
			return -11;
		return nextToken();
	}

	protected int nextToken() {
		m_token = m_lexer.next();
		return mapToken(m_token);
	}

	protected int mapToken(Token token) {
		// Malformed numbers and characters the lexer cannot place map to the last column, the
		// error terminal that Tables adds after the named terminals.
		if (token.m_tokenid == JPConst.LT_BAD_NUMBER)
			return m_tab.nTerm - 1;
		return token.m_tokenid % 1000;
	}

	protected ParserItem STACK(int i) {
		// Non-negative i counts from m_base; negative i counts from the top, -1 being the top.
		return m_stack.get(i >= 0 ? m_base + i : m_stack.size() + i);
	}

	protected ParserItem TOS() {
		return STACK(-1);
	}

	protected ParserItem pop() {
		return m_stack.remove(m_stack.size() - 1);
	}

	protected boolean stackEmpty() {
		return m_stack.isEmpty();
	}

	protected int stackSize() {
		return m_stack.size();
	}

	protected ParserItem newNode(int[] reduction) {
		return new ParserItem(m_buf, m_nonterminals[reduction[0] - m_tab.nTerm]);
	}

	/** A node of the reduced nonterminal holding all the symbols of the reduction. */
	protected ParserItem reduceAsNode(int[] reduction) {
		ParserItem node = newNode(reduction);
		for (int i = 0; i < reduction.length - 1; i++)
			node.appendTail(STACK(i));
		return node;
	}

	/** A node of the reduced nonterminal holding only the symbol at the position. */
	protected ParserItem newNodeWithChild(int[] reduction, int position) {
		ParserItem node = newNode(reduction);
		node.appendTail(STACK(position));
		return node;
	}

	/** X -> Y makes a node; X -> X Y appends Y to the X node, so the list stays flat. */
	protected ParserItem newNodeOrRecurse(int[] reduction) {
		// Length 2 means one right-hand symbol. For X -> X Y the length is 3 and STACK(1) is Y,
		// appended to the list node in STACK(0), which is returned again.
		if (reduction.length == 2)
			return reduceAsNode(reduction);
		ParserItem list = STACK(0);
		list.appendTail(STACK(reduction.length - 2));
		return list;
	}

	/** X -> Y makes a node; X -> X , Y appends Y to the X node and drops the separator. */
	protected ParserItem newNodeOrList(int[] reduction) {
		if (reduction.length == 2)
			return reduceAsNode(reduction);
		ParserItem list = STACK(0);
		// For X -> X , Y the length is 4 and STACK(2) is Y; the separator in STACK(1) is left out
		// of the list.
		list.appendTail(STACK(2));
		return list;
	}

	protected ParserItem removeLastElement(ParserItem item) {
		if (item.getTail() != null)
			item.getTail().remove();
		return item;
	}

	/** Status values only get more severe during a parse: 0 is a clean parse. */
	protected void setMoreSevereStatus(int status) {
		// Lower is more severe: after -3 then -5 the status is -5, and a later -3 leaves it at -5.
		if (status < m_status)
			m_status = status;
	}

	public int getStatus() {
		return m_status;
	}

	public String getStatusString() {
		switch (m_status) {
		case 0:
			return "parsed without errors";
		case -3:
			return "syntax errors were recovered from";
		case -4:
			return "a closing brace was missing or misplaced";
		case -5:
			return "the parse was given up";
		case -6:
			return "no method declaration at the position";
		default:
			return "status " + m_status;
		}
	}

	public boolean isCompletedParse() {
		return m_completed;
	}

	public JavaParserException[] getErrors() {
		JavaParserException[] errors = new JavaParserException[m_errors.size()];
		m_errors.copyInto(errors);
		return errors;
	}

	/** The comment of the last parse that ends just before the item, with only white space between. */
	public ParserItem getPrecedingComment(ParserItem item) {
		ParserItem found = null;
		for (ParserItem c : m_comments) {
			if (c.m_buf != item.m_buf || c.m_end > item.m_start)
				break;
			if (isBlank(c.m_end, item.m_start, true))
				found = c;
		}
		return found;
	}

	/** The comment of the last parse that follows the item on its last line. */
	public ParserItem getFollowingComment(ParserItem item) {
		for (ParserItem c : m_comments) {
			// With no line break allowed in the gap, only a comment on the item's last line
			// counts; the first such comment in source order is returned.
			if (c.m_buf == item.m_buf && c.m_start >= item.m_end && isBlank(item.m_end, c.m_start, false))
				return c;
		}
		return null;
	}

	/**
	 * Reads m_buf, the buffer of the last parse; newlines decides whether '\n' and '\r' count as
	 * blank.
	 */
	private boolean isBlank(int from, int to, boolean newlines) {
		for (int i = from; i < to; i++) {
			char c = m_buf.charAt(i);
			if (c != ' ' && c != '\t' && !(newlines && (c == '\n' || c == '\r')))
				return false;
		}
		return true;
	}

	private static synchronized Tables getTables(String grammarName, String[] terminalNames, String[] nonterminalNames)
			throws Exception {
		// The first request for a name reads the resource beside Parser as UTF-8 and builds the
		// tables; later requests get the same Tables object.
		Tables t = g_tables.get(grammarName);
		if (t == null) {
			InputStream in = Parser.class.getResourceAsStream(grammarName);
			if (in == null)
				throw new Exception("grammar not found: " + grammarName);
			t = new Tables(new BufferedReader(new InputStreamReader(in, "UTF-8")), terminalNames, nonterminalNames);
			in.close();
			if (g_debug)
				System.out.println(grammarName + ": " + t.action.length + " states, " + t.conflicts + " conflicts");
			g_tables.put(grammarName, t);
		}
		return t;
	}

	/**
	 * The LALR(1) tables of a grammar, built by the lookahead propagation method: LR(0) states,
	 * then the lookaheads of their kernel items, then shift, reduce and goto entries.
	 */
	static final class Tables {
		/**
		 * Symbol numbers below nTerm are terminals; nTerm + i is nonterminal i.
		 */
		final int nTerm;
		final int nNonterm;
		/**
		 * reductions[p] is production p as {lhs, rhs...}; action is indexed by state and terminal,
		 * go by state and nonterminal index.
		 */
		int[][] reductions;
		int[][] action;
		int[][] go;
		/**
		 * Counts table cells claimed by two different actions.
		 */
		int conflicts;

		private final List<int[]> m_prods = new ArrayList<int[]>();
		/**
		 * m_prodsOf[s] lists the productions with left side s; a terminal's FIRST set is the
		 * terminal itself.
		 */
		private List<Integer>[] m_prodsOf;
		private BitSet[] m_first;
		private boolean[] m_nullable;

		Tables(BufferedReader in, String[] terminalNames, String[] nonterminalNames) throws Exception {
			nTerm = terminalNames.length + 1; // the last column is the error terminal
			nNonterm = nonterminalNames.length + 1; // the last nonterminal is the augmented start
			Map<String, Integer> symbols = new HashMap<String, Integer>();
			for (int i = 0; i < terminalNames.length; i++)
				symbols.put(terminalNames[i], i);
			for (int i = 0; i < nonterminalNames.length; i++)
				symbols.put(nonterminalNames[i], nTerm + i);
			int start = -1;
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#"))
					continue;
				StringTokenizer st = new StringTokenizer(line);
				String first = st.nextToken();
				if (first.equals("%start")) {
					start = symbol(symbols, st.nextToken());
					continue;
				}
				if (!st.hasMoreTokens() || !st.nextToken().equals("->"))
					throw new Exception("bad grammar line: " + line);
				int lhs = symbol(symbols, first);
				List<int[]> alternatives = new ArrayList<int[]>();
				alternatives.add(new int[] {lhs});
				while (st.hasMoreTokens()) {
					String word = st.nextToken();
					// A trailing '?' marks an optional symbol and doubles the alternatives: 'A ->
					// B C? D?' adds A -> B, A -> B D, A -> B C, A -> B C D in that order, which
					// decides reduce/reduce conflicts. A lone '?' stays the terminal '?'.
					boolean optional = word.length() > 1 && word.endsWith("?");
					int sym = symbol(symbols, optional ? word.substring(0, word.length() - 1) : word);
					List<int[]> next = new ArrayList<int[]>();
					for (int[] alt : alternatives) {
						if (optional)
							next.add(alt);
						int[] longer = Arrays.copyOf(alt, alt.length + 1);
						longer[alt.length] = sym;
						next.add(longer);
					}
					alternatives = next;
				}
				m_prods.addAll(alternatives);
			}
			if (start < 0)
				throw new Exception("grammar has no %start");
			// The augmented production goes last, so index nProds - 1 marks acceptance; its left
			// side is the extra nonterminal after the named ones.
			m_prods.add(new int[] {nTerm + nNonterm - 1, start});
			reductions = m_prods.toArray(new int[m_prods.size()][]);
			build();
		}

		private int symbol(Map<String, Integer> symbols, String name) throws Exception {
			Integer sym = symbols.get(name);
			if (sym == null)
				throw new Exception("unknown grammar symbol: " + name);
			return sym;
		}

		private boolean isNonterm(int sym) {
			return sym >= nTerm;
		}

		private int item(int prod, int dot) {
			// The dot sits in the low 8 bits, so a right-hand side must stay under 256 symbols;
			// the dot counts right-hand symbols passed, so the next symbol is prod[dot + 1].
			return (prod << 8) | dot;
		}

		@SuppressWarnings("unchecked")
		private void build() {
			int nProds = m_prods.size();
			int nSyms = nTerm + nNonterm;
			m_prodsOf = new List[nSyms];
			for (int i = 0; i < nSyms; i++)
				m_prodsOf[i] = new ArrayList<Integer>();
			for (int p = 0; p < nProds; p++)
				m_prodsOf[m_prods.get(p)[0]].add(p);

			// nullable and FIRST sets (over terminals)
			m_nullable = new boolean[nSyms];
			m_first = new BitSet[nSyms];
			for (int s = 0; s < nSyms; s++) {
				m_first[s] = new BitSet();
				if (!isNonterm(s))
					m_first[s].set(s);
			}
			// Each pass adds FIRST of the right-hand symbols up to the first non-nullable one, and
			// marks the left side nullable when all are nullable, an empty right side included;
			// passes repeat until one changes nothing.
			for (boolean changed = true; changed;) {
				changed = false;
				for (int[] prod : m_prods) {
					int lhs = prod[0];
					BitSet before = (BitSet) m_first[lhs].clone();
					boolean allNullable = true;
					for (int i = 1; i < prod.length && allNullable; i++) {
						m_first[lhs].or(m_first[prod[i]]);
						allNullable = m_nullable[prod[i]];
					}
					if (allNullable && !m_nullable[lhs]) {
						m_nullable[lhs] = true;
						changed = true;
					}
					if (!before.equals(m_first[lhs]))
						changed = true;
				}
			}

			// LR(0) states, each a sorted array of kernel items
			List<int[]> kernels = new ArrayList<int[]>();
			Map<String, Integer> index = new HashMap<String, Integer>();
			List<int[]> trans = new ArrayList<int[]>();
			int[] k0 = {item(nProds - 1, 0)};
			kernels.add(k0);
			// States are keyed by their sorted kernel, so two transitions reaching the same item
			// set share one state.
			index.put(Arrays.toString(k0), 0);
			for (int s = 0; s < kernels.size(); s++) {
				int[] row = new int[nSyms];
				// -1 marks no transition, and go keeps these entries.
				Arrays.fill(row, -1);
				Map<Integer, List<Integer>> moves = new HashMap<Integer, List<Integer>>();
				// Transitions are numbered in first-seen closure order rather than HashMap order,
				// so state numbers come out the same on every build.
				List<Integer> order = new ArrayList<Integer>();
				for (int it : closure0(kernels.get(s))) {
					int[] prod = m_prods.get(it >> 8);
					int dot = it & 0xff;
					if (dot + 1 < prod.length) {
						int x = prod[dot + 1];
						List<Integer> l = moves.get(x);
						if (l == null) {
							moves.put(x, l = new ArrayList<Integer>());
							order.add(x);
						}
						l.add(item(it >> 8, dot + 1));
					}
				}
				for (int x : order) {
					List<Integer> l = moves.get(x);
					int[] k = new int[l.size()];
					for (int i = 0; i < k.length; i++)
						k[i] = l.get(i);
					Arrays.sort(k);
					String key = Arrays.toString(k);
					Integer target = index.get(key);
					if (target == null) {
						target = kernels.size();
						kernels.add(k);
						index.put(key, target);
					}
					row[x] = target;
				}
				trans.add(row);
			}

			// kernel lookaheads: spontaneous ones and propagation links
			int nStates = kernels.size();
			// nTerm is one past the last terminal column, so it can be the propagation marker
			// without clashing with a real lookahead.
			int hash = nTerm; // the marker lookahead of the propagation method
			BitSet[][] la = new BitSet[nStates][];
			for (int s = 0; s < nStates; s++) {
				la[s] = new BitSet[kernels.get(s).length];
				for (int k = 0; k < la[s].length; k++)
					la[s][k] = new BitSet();
			}
			// The augmented kernel item looks ahead to end of input.
			la[0][0].set(JPConst.SP_ENDOFINPUT % 1000);
			List<int[]> links = new ArrayList<int[]>();
			for (int s = 0; s < nStates; s++) {
				int[] kernel = kernels.get(s);
				for (int k = 0; k < kernel.length; k++) {
					Map<Integer, BitSet> seed = new HashMap<Integer, BitSet>();
					BitSet h = new BitSet();
					h.set(hash);
					seed.put(kernel[k], h);
					// Closing one kernel item under the marker shows where its lookaheads go: an
					// advanced item still holding the marker inherits them through a link; the
					// other terminals arise there on their own and are added at once.
					for (Map.Entry<Integer, BitSet> e : closure1(seed).entrySet()) {
						int it = e.getKey();
						int[] prod = m_prods.get(it >> 8);
						int dot = it & 0xff;
						if (dot + 1 >= prod.length)
							continue;
						int target = trans.get(s)[prod[dot + 1]];
						// Kernels are sorted, so binary search finds the advanced item's slot in
						// the target kernel.
						int tk = Arrays.binarySearch(kernels.get(target), item(it >> 8, dot + 1));
						BitSet l = (BitSet) e.getValue().clone();
						if (l.get(hash)) {
							links.add(new int[] {s, k, target, tk});
							l.clear(hash);
						}
						la[target][tk].or(l);
					}
				}
			}
			// Sets only grow and are bounded by the terminals, so following the links ends.
			for (boolean changed = true; changed;) {
				changed = false;
				for (int[] link : links) {
					BitSet to = la[link[2]][link[3]];
					int before = to.cardinality();
					to.or(la[link[0]][link[1]]);
					if (to.cardinality() != before)
						changed = true;
				}
			}

			// the tables
			action = new int[nStates][nTerm];
			go = new int[nStates][nNonterm];
			for (int s = 0; s < nStates; s++) {
				int[] row = trans.get(s);
				for (int n = 0; n < nNonterm; n++)
					go[s][n] = row[nTerm + n];
				int[] kernel = kernels.get(s);
				Map<Integer, BitSet> seed = new HashMap<Integer, BitSet>();
				for (int k = 0; k < kernel.length; k++)
					seed.put(kernel[k], la[s][k]);
				for (Map.Entry<Integer, BitSet> e : closure1(seed).entrySet()) {
					int it = e.getKey();
					int p = it >> 8;
					int[] prod = m_prods.get(p);
					int dot = it & 0xff;
					if (dot + 1 < prod.length) {
						if (!isNonterm(prod[dot + 1]))
							setAction(s, prod[dot + 1], row[prod[dot + 1]] + 1);
					} else {
						BitSet l = e.getValue();
						// The bound t < nTerm leaves out the marker; the augmented production
						// accepts instead of reducing.
						for (int t = l.nextSetBit(0); t >= 0 && t < nTerm; t = l.nextSetBit(t + 1))
							setAction(s, t, p == nProds - 1 ? ACCEPT : -(p + 1));
					}
				}
			}
		}

		/** Shift wins over reduce; of two reductions the earlier production wins. */
		private void setAction(int s, int t, int act) {
			int old = action[s][t];
			if (old == 0 || old == act) {
				action[s][t] = act;
				return;
			}
			// A shift replaces any entry, a reduce never displaces a shift, of two reductions the
			// lower production number stays because -(p + 1) is larger for smaller p, and accept
			// and a reduction keep whichever came first.
			conflicts++;
			if (act > 0 || (old < 0 && old != ACCEPT && act != ACCEPT && act > old))
				action[s][t] = act;
		}

		private List<Integer> closure0(int[] kernel) {
			List<Integer> items = new ArrayList<Integer>();
			BitSet added = new BitSet();
			for (int it : kernel)
				items.add(it);
			for (int i = 0; i < items.size(); i++) {
				int it = items.get(i);
				int[] prod = m_prods.get(it >> 8);
				int dot = it & 0xff;
				// Each nonterminal after a dot adds its start items once per state.
				if (dot + 1 < prod.length && isNonterm(prod[dot + 1]) && !added.get(prod[dot + 1])) {
					added.set(prod[dot + 1]);
					for (int q : m_prodsOf[prod[dot + 1]])
						items.add(item(q, 0));
				}
			}
			return items;
		}

		/** The LR(1) closure: items with their lookahead sets. */
		private Map<Integer, BitSet> closure1(Map<Integer, BitSet> seed) {
			Map<Integer, BitSet> items = new HashMap<Integer, BitSet>();
			LinkedList<Integer> work = new LinkedList<Integer>();
			for (Map.Entry<Integer, BitSet> e : seed.entrySet()) {
				items.put(e.getKey(), (BitSet) e.getValue().clone());
				work.add(e.getKey());
			}
			while (!work.isEmpty()) {
				int it = work.removeFirst();
				int[] prod = m_prods.get(it >> 8);
				int dot = it & 0xff;
				if (dot + 1 >= prod.length || !isNonterm(prod[dot + 1]))
					continue;
				BitSet first = new BitSet();
				boolean restNullable = true;
				// For A -> α . B β with lookahead L, items B -> . γ get FIRST(β), plus L when β is
				// empty or all nullable.
				for (int i = dot + 2; i < prod.length && restNullable; i++) {
					first.or(m_first[prod[i]]);
					restNullable = m_nullable[prod[i]];
				}
				if (restNullable)
					first.or(items.get(it));
				for (int q : m_prodsOf[prod[dot + 1]]) {
					int qi = item(q, 0);
					BitSet l = items.get(qi);
					if (l == null) {
						items.put(qi, (BitSet) first.clone());
						work.add(qi);
					} else {
						int before = l.cardinality();
						l.or(first);
						// An item is queued again whenever its set grows, so the new lookaheads
						// reach the items closed from it.
						if (l.cardinality() != before)
							work.add(qi);
					}
				}
			}
			return items;
		}
	}

	/**
	 * The Java lexer: hands out tokens with their JPConst codes, keeps the comments when asked to,
	 * and gives back a pushed-back token first.
	 */
	protected static class Lexer {
		private static final Map<String, Integer> g_words = new HashMap<String, Integer>();
		private static final Map<String, Integer> g_operators = new HashMap<String, Integer>();
		static {
			String[] names = JPNames.terminal;
			// Codes are built from the kind plus the slot in JPNames.terminal; '^=' sits at slot
			// 109, outside these runs, so it is added on its own.
			for (int i = 8; i <= 58; i++)
				g_words.put(names[i], JPConst.TT_KEYWORD + i);
			for (int i = 59; i <= 67; i++)
				g_operators.put(names[i], JPConst.TT_SEPARATOR + i);
			for (int i = 70; i <= 105; i++)
				g_operators.put(names[i], JPConst.TT_OPERATOR + i);
			g_operators.put("^=", JPConst.OP_XORASN);
		}

		private final AgoEditBuffer m_buf;
		private final String m_text;
		private final List<ParserItem> m_comments;
		private final LinkedList<Token> m_pushedBack = new LinkedList<Token>();
		private int m_pos;
		private int m_line;

		Lexer(AgoEditBuffer buf, int offset, int line, List<ParserItem> comments) {
			m_buf = buf;
			// The buffer is copied to a string once; positions are offsets into it.
			m_text = buf.substring(0, buf.length());
			m_pos = offset;
			m_line = line;
			m_comments = comments;
		}

		/** The token is given out again by the next call, as it is now. */
		public void pushBackToken(Token token) {
			// Pushed-back tokens come out most recent first, as copies unaffected by later changes
			// to the caller's token.
			m_pushedBack.addFirst(token.copy());
		}

		public Token next() {
			if (!m_pushedBack.isEmpty())
				return m_pushedBack.removeFirst();
			while (true) {
				skipWhite();
				if (m_pos >= m_text.length())
					return new Token(m_buf, JPConst.SP_ENDOFINPUT, m_text.length(), 0, m_line);
				int start = m_pos;
				int line = m_line;
				char c = m_text.charAt(m_pos);
				if (c == '/' && m_text.startsWith("/*", m_pos)) {
					int end = m_text.indexOf("*/", m_pos + 2);
					end = end < 0 ? m_text.length() : end + 2;
					int id = m_text.startsWith("/**", start) && end - start > 4 ? JPConst.CM_DOC : JPConst.CM_CSTYLE;
					advanceTo(end);
					comment(id, start, line);
					continue;
				}
				if (c == '/' && m_text.startsWith("//", m_pos)) {
					// The line comment stops before its '\n', which skipWhite then counts.
					int end = m_text.indexOf('\n', m_pos);
					advanceTo(end < 0 ? m_text.length() : end);
					comment(JPConst.CM_LINEEND, start, line);
					continue;
				}
				int id;
				if (Character.isJavaIdentifierStart(c)) {
					while (m_pos < m_text.length() && Character.isJavaIdentifierPart(m_text.charAt(m_pos)))
						m_pos++;
					Integer kw = g_words.get(m_text.substring(start, m_pos));
					id = kw != null ? kw.intValue() : JPConst.ID_IDENTIFIER;
				} else if (Character.isDigit(c) || (c == '.' && m_pos + 1 < m_text.length() && Character.isDigit(m_text.charAt(m_pos + 1))))
					id = number();
				else if (c == '"' || c == '\'')
					id = quoted(c);
				else {
					id = JPConst.LT_BAD_NUMBER;
					// Longest match first, so '>>>=' wins over '>>>', '>>' and '>'; a character
					// that starts no operator becomes a one-character LT_BAD_NUMBER token.
					for (int n = 4; n > 0; n--) {
						if (m_pos + n <= m_text.length()) {
							Integer op = g_operators.get(m_text.substring(m_pos, m_pos + n));
							if (op != null) {
								id = op.intValue();
								m_pos += n - 1;
								break;
							}
						}
					}
					// With n - 1 above this moves past all n characters of the operator, or past
					// one character when none matched.
					m_pos++;
				}
				return new Token(m_buf, id, start, m_pos - start, line);
			}
		}

		private void skipWhite() {
			while (m_pos < m_text.length()) {
				char c = m_text.charAt(m_pos);
				// Only '\n' advances the line count; '\r' is plain white space, so CRLF counts
				// once.
				if (c == '\n')
					m_line++;
				else if (!Character.isWhitespace(c))
					break;
				m_pos++;
			}
		}

		private void advanceTo(int end) {
			for (; m_pos < end; m_pos++)
				if (m_text.charAt(m_pos) == '\n')
					m_line++;
		}

		private void comment(int id, int start, int line) {
			if (m_comments != null) {
				ParserItem item = new ParserItem(m_buf, new Token(m_buf, id, start, m_pos - start, line));
				// The item ends on the current line, after advanceTo has counted the comment's
				// line breaks.
				item.m_endline = m_line;
				m_comments.add(item);
			}
		}

		private int number() {
			boolean floating = false;
			boolean bad = false;
			// A hex literal needs at least one hex digit; d and f are hex digits, so they are read
			// as digits, not as suffixes.
			if (m_text.startsWith("0x", m_pos) || m_text.startsWith("0X", m_pos)) {
				m_pos += 2;
				int digits = m_pos;
				while (m_pos < m_text.length() && Character.digit(m_text.charAt(m_pos), 16) >= 0)
					m_pos++;
				bad = m_pos == digits;
			} else {
				// An exponent must have digits: '.5' and '1.' are floating, '1e' is bad.
				digits();
				if (m_pos < m_text.length() && m_text.charAt(m_pos) == '.') {
					floating = true;
					m_pos++;
					digits();
				}
				if (m_pos < m_text.length() && (m_text.charAt(m_pos) == 'e' || m_text.charAt(m_pos) == 'E')) {
					floating = true;
					m_pos++;
					if (m_pos < m_text.length() && (m_text.charAt(m_pos) == '+' || m_text.charAt(m_pos) == '-'))
						m_pos++;
					int digits = m_pos;
					digits();
					bad = m_pos == digits;
				}
			}
			if (m_pos < m_text.length()) {
				char s = m_text.charAt(m_pos);
				// f, F, d or D makes the literal floating, so '2f' is a float; l or L keeps it
				// integral.
				if ("fFdD".indexOf(s) >= 0) {
					floating = true;
					m_pos++;
				} else if (s == 'l' || s == 'L')
					m_pos++;
			}
			// Identifier characters right after the literal join it into one bad token: '12abc' is
			// one LT_BAD_NUMBER, not a number and a name.
			if (m_pos < m_text.length() && Character.isJavaIdentifierPart(m_text.charAt(m_pos))) {
				bad = true;
				while (m_pos < m_text.length() && Character.isJavaIdentifierPart(m_text.charAt(m_pos)))
					m_pos++;
			}
			return bad ? JPConst.LT_BAD_NUMBER : floating ? JPConst.LT_FLOAT : JPConst.LT_INTEGER;
		}

		private void digits() {
			while (m_pos < m_text.length() && Character.isDigit(m_text.charAt(m_pos)))
				m_pos++;
		}

		private int quoted(char quote) {
			m_pos++;
			while (m_pos < m_text.length()) {
				char c = m_text.charAt(m_pos);
				if (c == '\n')
					break;
				m_pos++;
				// A backslash takes the next character along unless it is a line break, so an
				// escaped quote does not close the literal.
				if (c == '\\' && m_pos < m_text.length() && m_text.charAt(m_pos) != '\n')
					m_pos++;
				else if (c == quote)
					return quote == '"' ? JPConst.LT_STRING : JPConst.LT_CHARACTER;
			}
			// A line break or the end of text before the closing quote gives LT_NON_TERM_STRING,
			// for single quotes too; the line break is left for skipWhite.
			return JPConst.LT_NON_TERM_STRING;
		}
	}
}
