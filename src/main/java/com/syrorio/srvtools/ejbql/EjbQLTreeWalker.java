/*
 * Checks an already parsed query tree (from, select and an optional where) against a symbol table,
 * and builds a copy of that tree in which some operators are retyped to show what kind of operands
 * they compare. Walking starts at ejbql, which descends into the from, select and where subtrees.
 * Each rule matches one node and walks its children through further rules. It then leaves its
 * output subtree in returnAST and the next input sibling in _retTree for its caller. Path
 * expressions resolve names through symTab, which setSymbolTable must set before any walk, and
 * yield Symbol objects whose kind and type name decide whether an operand counts as numeric,
 * string, boolean, datetime or entity bean. For = and <>, comparison_expression tries the string,
 * boolean, datetime and entity bean readings of the left operand in that order under
 * inputState.guessing, and falls back to arithmetic.
 */
package com.syrorio.srvtools.ejbql;

import antlr.ASTPair;
import antlr.CommonAST;
import antlr.NoViableAltException;
import antlr.RecognitionException;
import antlr.SemanticException;
import antlr.TreeParser;
import antlr.collections.AST;
import antlr.collections.impl.BitSet;

/**
 * Every rule shares the inherited fields returnAST, _retTree, astFactory and inputState, and each
 * rule reads a result that the rule it just called left in those fields, so calls on one instance
 * must not overlap and one instance walks one tree at a time.
 */
public class EjbQLTreeWalker extends TreeParser implements EjbQLTreeTokenTypes {

	/**
	 * Every name lookup made by identification_variable, single_valued_cmr_field and
	 * cmp_or_single_valued_cmr_field goes through this table; it stays null until setSymbolTable
	 * runs, and a lookup before then throws NullPointerException.
	 */
	SymbolTable symTab;

	/**
	 * Indexed by token type, so the entry at position n names the token whose type is n; the base
	 * class reads these names through tokenNames when it formats recognition errors, which is why
	 * the array must keep the same order as the token type numbers.
	 */
	public static final String[] _tokenNames = {
		"<0>",
		"EOF",
		"<2>",
		"NULL_TREE_LOOKAHEAD",
		"COLLECTION_MEMBER_DECLARATION",
		"RANGE_VARIABLE_DECLARATION",
		"NOT_EMPTY",
		"NOT_MEMBER",
		"NOT_NULL",
		"UNARY_MINUS",
		"\"from\"",
		"COMMA",
		"\"in\"",
		"LPAREN",
		"RPAREN",
		"\"as\"",
		"IDENT",
		"DOT",
		"\"select\"",
		"\"distinct\"",
		"\"object\"",
		"\"where\"",
		"\"or\"",
		"\"and\"",
		"\"not\"",
		"\"between\"",
		"STRING_LITERAL",
		"\"like\"",
		"\"escape\"",
		"\"is\"",
		"\"null\"",
		"\"empty\"",
		"\"member\"",
		"\"of\"",
		"EQUAL",
		"GT",
		"GE",
		"LT",
		"LE",
		"NOT_EQUAL",
		"PLUS",
		"MINUS",
		"STAR",
		"DIV",
		"\"true\"",
		"\"false\"",
		"\"concat\"",
		"\"substring\"",
		"\"length\"",
		"\"locate\"",
		"\"abs\"",
		"\"sqrt\"",
		"INPUT_PARAMETER",
		"NUM_INT",
		"NUM_FLOAT",
		"LNOT",
		"WS",
		"NEWLINE",
		"HEX_DIGIT",
		"EXPONENT",
		"FLOAT_SUFFIX",
		"STRING_EQUAL",
		"STRING_NOT_EQUAL",
		"BOOLEAN_EQUAL",
		"BOOLEAN_NOT_EQUAL",
		"DATETIME_EQUAL",
		"DATETIME_NOT_EQUAL",
		"DATETIME_GT",
		"DATETIME_LT",
		"ENTITY_BEAN_EQUAL",
		"ENTITY_BEAN_NOT_EQUAL",
		"EXISTS",
		"NOT_EXISTS",
		"ENTITY_BEAN_NULL",
		"ENTITY_BEAN_NOT_NULL",
		"IN_SELECT",
		"SELECT_ALL"
	};

	/**
	 * Built once when the class loads; comparison_expression tests membership in this set before
	 * it tries the datetime reading, so an operator outside the set never reaches that trial.
	 */
	public static final BitSet _tokenSet_0 = new BitSet(mk_tokenSet_0());

	/**
	 * Only the token names are installed here; the symbol table is not, so setSymbolTable has to
	 * follow before ejbql is called.
	 */
	public EjbQLTreeWalker() {
		tokenNames = _tokenNames;
	}

	/**
	 * Accepts one IDENT whose input node already carries a symbol of abstract schema kind. The
	 * symbol is read from the input node, not looked up in symTab, so the tree handed to this
	 * walker must already have it attached. A missing symbol or one of another kind fails before
	 * match runs, so the error reported is ExpectedAbstractSchemaNameException even when the node
	 * is not an IDENT.
	 */
	public final void abstract_schema_name(AST _t) throws RecognitionException {

		EjbQLAST abstract_schema_name_AST_in = (EjbQLAST)_t;
		// Every rule clears returnAST first, so a caller never picks up a stale subtree left by an
		// earlier rule if this one fails before it sets its result.
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST abstract_schema_name_AST = null;

		// A null _t would throw NullPointerException here, because this rule does not substitute
		// ASTNULL before reading the node.
		Symbol sym = ((EjbQLAST)_t).getSymbol();

		if (sym == null || sym.getKind() != Symbol.ABSTRACT_SCHEMA_NAME) {
			throw new ExpectedAbstractSchemaNameException(_t.getText());
		}

		EjbQLAST tmp8_AST = null;
		EjbQLAST tmp8_AST_in = null;
		// The input node is copied into a new output node and added at the current output level;
		// every node the walker returns is such a copy, so the input tree keeps its own types and
		// the output can be retyped freely.
		tmp8_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
		tmp8_AST_in = (EjbQLAST)_t;
		astFactory.addASTChild(currentAST, tmp8_AST);
		// match verifies the input node is an IDENT and throws a mismatch otherwise; the copy has
		// already been added by then, but returnAST stays null because the exception leaves before
		// it is set.
		match(_t,IDENT);
		_t = _t.getNextSibling();
		// With one child added to an empty pair, the root is that copied IDENT, which becomes this
		// rule's whole output.
		abstract_schema_name_AST = (EjbQLAST)currentAST.root;
		returnAST = abstract_schema_name_AST;
		_retTree = _t;
	}

	/**
	 * Walks an arithmetic subtree. PLUS and MINUS nodes take two arithmetic_expression children
	 * each, and every other numeric start token is handed to arithmetic_term, which deals with
	 * STAR and DIV and then descends to factors and primaries. Because each binary operator
	 * recurses into arithmetic_expression for both operands, precedence comes from the shape of
	 * the input tree, not from this walker; PLUS(1, STAR(2, 3)) and STAR(PLUS(1, 2), 3) are both
	 * accepted.
	 */
	public final void arithmetic_expression(AST _t) throws RecognitionException {

		EjbQLAST arithmetic_expression_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST arithmetic_expression_AST = null;

		// An absent node becomes ASTNULL, whose type is NULL_TREE_LOOKAHEAD, so the switch still
		// runs and a missing operand ends in NoViableAltException instead of a
		// NullPointerException.
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		// None of these can begin a PLUS or MINUS tree, so the same node is passed unchanged to
		// arithmetic_term, which chooses again among them.
		case UNARY_MINUS:
		case DOT:
		case STAR:
		case DIV:
		case 48: // "length"
		case 49: // "locate"
		case 50: // "abs"
		case 51: // "sqrt"
		case INPUT_PARAMETER:
		case NUM_INT:
		case NUM_FLOAT:
		{
			arithmetic_term(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			arithmetic_expression_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case PLUS:
		{
			// The input root is saved so the walk can return to it after its children. The
			// operator is copied into the output, and that copy is then made the root of a new
			// level, so the two operand subtrees walked next become its children.
			AST __t98 = _t;
			EjbQLAST tmp31_AST = null;
			EjbQLAST tmp31_AST_in = null;
			tmp31_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
			tmp31_AST_in = (EjbQLAST)_t;
			astFactory.addASTChild(currentAST, tmp31_AST);
			// The copied pair keeps the caller's level and is restored after the children, which
			// gives the output the same parent and child shape as the input.
			ASTPair __currentAST98 = currentAST.copy();
			currentAST.root = currentAST.child;
			currentAST.child = null;
			match(_t,PLUS);
			_t = _t.getFirstChild();
			// Both operands are required: the first call consumes the left child and returns its
			// next sibling through _retTree, and the second call walks that sibling; a missing
			// right child arrives as ASTNULL and fails.
			arithmetic_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			arithmetic_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			currentAST = __currentAST98;
			// Returning to the saved operator node and taking its sibling resumes the caller after
			// the whole subtree, however deep the children went; any extra children after the
			// second are never looked at.
			_t = __t98;
			_t = _t.getNextSibling();
			arithmetic_expression_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case MINUS:
		{
			// Same two-operand walk as PLUS; binary MINUS is a separate token type from
			// UNARY_MINUS, which arithmetic_factor handles with a single operand.
			AST __t99 = _t;
			EjbQLAST tmp32_AST = null;
			EjbQLAST tmp32_AST_in = null;
			tmp32_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
			tmp32_AST_in = (EjbQLAST)_t;
			astFactory.addASTChild(currentAST, tmp32_AST);
			ASTPair __currentAST99 = currentAST.copy();
			currentAST.root = currentAST.child;
			currentAST.child = null;
			match(_t,MINUS);
			_t = _t.getFirstChild();
			arithmetic_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			arithmetic_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			currentAST = __currentAST99;
			_t = __t99;
			_t = _t.getNextSibling();
			arithmetic_expression_AST = (EjbQLAST)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		// These two assignments are how every rule hands back its result: returnAST holds the
		// output subtree, which the caller attaches with addASTChild, and _retTree holds the next
		// input node, which the caller continues from.
		returnAST = arithmetic_expression_AST;
		_retTree = _t;
	}

	/**
	 * Handles a unary minus over exactly one operand, or a bare primary. The operand of
	 * UNARY_MINUS goes to arithmetic_primary, not to arithmetic_expression, so UNARY_MINUS(PLUS(a,
	 * b)) is rejected with NoViableAltException because PLUS is not a primary start token.
	 */
	public final void arithmetic_factor(AST _t) throws RecognitionException {

		EjbQLAST arithmetic_factor_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST arithmetic_factor_AST = null;

		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case UNARY_MINUS:
		{
			// Same subtree pattern as the binary operators, but only one child is walked before
			// the walk returns to the UNARY_MINUS node.
			AST __t104 = _t;
			EjbQLAST tmp43_AST = null;
			EjbQLAST tmp43_AST_in = null;
			tmp43_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
			tmp43_AST_in = (EjbQLAST)_t;
			astFactory.addASTChild(currentAST, tmp43_AST);
			ASTPair __currentAST104 = currentAST.copy();
			currentAST.root = currentAST.child;
			currentAST.child = null;
			match(_t,UNARY_MINUS);
			_t = _t.getFirstChild();
			arithmetic_primary(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			currentAST = __currentAST104;
			_t = __t104;
			_t = _t.getNextSibling();
			arithmetic_factor_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case DOT:
		case 48: // "length"
		case 49: // "locate"
		case 50: // "abs"
		case 51: // "sqrt"
		case INPUT_PARAMETER:
		case NUM_INT:
		case NUM_FLOAT:
		{
			arithmetic_primary(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			arithmetic_factor_AST = (EjbQLAST)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		returnAST = arithmetic_factor_AST;
		_retTree = _t;
	}

	/**
	 * Accepts an INPUT_PARAMETER node whose symbol has a numeric type name. The type is read after
	 * match, from the symbol on the output copy. Outside a guess, a failed test becomes
	 * ExpectedNumericQuantityException carrying the parameter's symbol. During a guess the plain
	 * SemanticException is rethrown, so the enclosing trial in comparison_expression simply fails.
	 */
	public final void arithmetic_input_parameter(AST _t) throws RecognitionException {

		EjbQLAST arithmetic_input_parameter_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST arithmetic_input_parameter_AST = null;
		EjbQLAST i = null;
		EjbQLAST i_AST = null;

		try {
			i = (EjbQLAST)_t;
			EjbQLAST i_AST_in = null;
			i_AST = (EjbQLAST)astFactory.create(i);
			astFactory.addASTChild(currentAST, i_AST);
			match(_t,INPUT_PARAMETER);
			_t = _t.getNextSibling();
			// A parameter whose symbol has type name int or java.lang.Integer passes, while
			// java.lang.String throws; if getSymbol returns null, the call throws
			// NullPointerException, which the catch below does not convert.
			if ( !(isNumeric(i_AST.getSymbol().getType()))) {
				throw new SemanticException("isNumeric(i_AST.getSymbol().getType())");
			}
			arithmetic_input_parameter_AST = (EjbQLAST)currentAST.root;
		}
		catch (SemanticException ex) {
			// guessing is above zero only inside a syntactic trial, where the specific message
			// would be wasted because the trial swallows the failure and moves on.
			if (inputState.guessing==0) {
				throw new ExpectedNumericQuantityException (
					i_AST.getSymbol());
			} else {
				throw ex;
			}
		}
		returnAST = arithmetic_input_parameter_AST;
		_retTree = _t;
	}

	/**
	 * Chooses among four kinds of numeric operand by start token: a DOT path whose final field
	 * must be numeric, one of the numeric functions, a numeric input parameter, or an integer or
	 * floating literal. A string literal, a boolean literal or a bare IDENT in this position ends
	 * in NoViableAltException.
	 */
	public final void arithmetic_primary(AST _t) throws RecognitionException {

		EjbQLAST arithmetic_primary_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST arithmetic_primary_AST = null;

		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case DOT:
		{
			arithmetic_single_valued_path_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			arithmetic_primary_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case 48: // "length"
		case 49: // "locate"
		case 50: // "abs"
		case 51: // "sqrt"
		{
			functions_returning_numerics(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			arithmetic_primary_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case INPUT_PARAMETER:
		{
			arithmetic_input_parameter(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			arithmetic_primary_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case NUM_INT:
		case NUM_FLOAT:
		{
			literal(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			arithmetic_primary_AST = (EjbQLAST)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		returnAST = arithmetic_primary_AST;
		_retTree = _t;
	}

	/**
	 * Single-valued path expression whose type must be numeric.
	 * The semantic predicate only checks the type of the resulting symbol.
	 */
	public final void arithmetic_single_valued_path_expression(AST _t) throws RecognitionException {

		EjbQLAST arithmetic_single_valued_path_expression_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST arithmetic_single_valued_path_expression_AST = null;

		// sym stays null until the path resolves, so if the path itself fails, the numeric test
		// below is never reached.
		Symbol sym = null;

		try {
			sym=single_valued_path_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			// For a path o.age, single_valued_path_expression returns the symbol for age itself; a
			// type name of double or java.lang.Double passes, and java.lang.String throws the
			// SemanticException that the catch translates.
			if ( !(isNumeric(sym.getType()))) {
				throw new SemanticException("isNumeric(sym.getType())");
			}
			arithmetic_single_valued_path_expression_AST = (EjbQLAST)currentAST.root;
		}
		catch (SemanticException ex) {
			// Translating only outside a guess keeps the datetime and other trials in
			// comparison_expression able to fail quietly when they happen to reach a numeric path.
			if (inputState.guessing==0) {
				throw new ExpectedNumericQuantityException (sym);
			} else {
				throw ex;
			}
		}
		returnAST = arithmetic_single_valued_path_expression_AST;
		_retTree = _t;
	}

	/**
	 * Handles STAR and DIV, each with two operands walked by arithmetic_expression, and passes
	 * every other numeric start token down to arithmetic_factor. PLUS and MINUS are absent from
	 * the first case list, so a sum can sit under STAR only as an operand, never as the term
	 * itself; arithmetic_expression has already dealt with PLUS and MINUS before calling here.
	 */
	public final void arithmetic_term(AST _t) throws RecognitionException {

		EjbQLAST arithmetic_term_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST arithmetic_term_AST = null;

		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case UNARY_MINUS:
		case DOT:
		case 48: // "length"
		case 49: // "locate"
		case 50: // "abs"
		case 51: // "sqrt"
		case INPUT_PARAMETER:
		case NUM_INT:
		case NUM_FLOAT:
		{
			arithmetic_factor(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			arithmetic_term_AST = (EjbQLAST)currentAST.root;
			break;
		}
		// The operands recurse into arithmetic_expression, not arithmetic_factor, so STAR(PLUS(a,
		// b), c) is accepted and keeps the grouping given by the tree.
		case STAR:
		{
			AST __t101 = _t;
			EjbQLAST tmp41_AST = null;
			EjbQLAST tmp41_AST_in = null;
			tmp41_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
			tmp41_AST_in = (EjbQLAST)_t;
			astFactory.addASTChild(currentAST, tmp41_AST);
			ASTPair __currentAST101 = currentAST.copy();
			currentAST.root = currentAST.child;
			currentAST.child = null;
			match(_t,STAR);
			_t = _t.getFirstChild();
			arithmetic_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			arithmetic_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			currentAST = __currentAST101;
			_t = __t101;
			_t = _t.getNextSibling();
			arithmetic_term_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case DIV:
		{
			AST __t102 = _t;
			EjbQLAST tmp42_AST = null;
			EjbQLAST tmp42_AST_in = null;
			tmp42_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
			tmp42_AST_in = (EjbQLAST)_t;
			astFactory.addASTChild(currentAST, tmp42_AST);
			ASTPair __currentAST102 = currentAST.copy();
			currentAST.root = currentAST.child;
			currentAST.child = null;
			match(_t,DIV);
			_t = _t.getFirstChild();
			arithmetic_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			arithmetic_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			currentAST = __currentAST102;
			_t = __t102;
			_t = _t.getNextSibling();
			arithmetic_term_AST = (EjbQLAST)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		returnAST = arithmetic_term_AST;
		_retTree = _t;
	}

	/**
	 * Left operand of an arithmetic comparison: only a numeric path or a numeric function is
	 * accepted. A literal or an input parameter on the left is rejected, even though
	 * arithmetic_expression accepts both on the right.
	 */
	public final void arithmetic_value(AST _t) throws RecognitionException {

		EjbQLAST arithmetic_value_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST arithmetic_value_AST = null;

		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		// The path must resolve to a numeric field; for o.price > 10 the walk checks price with
		// isNumeric and then walks 10 as an arithmetic_expression.
		case DOT:
		{
			arithmetic_single_valued_path_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			arithmetic_value_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case 48: // "length"
		case 49: // "locate"
		case 50: // "abs"
		case 51: // "sqrt"
		{
			functions_returning_numerics(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			arithmetic_value_AST = (EjbQLAST)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		returnAST = arithmetic_value_AST;
		_retTree = _t;
	}

	/**
	 * Walks a between node with exactly three arithmetic_expression children; all three go through
	 * the numeric checks, so a string path or string literal in any of them fails.
	 */
	public final void between_expression(AST _t) throws RecognitionException {

		EjbQLAST between_expression_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST between_expression_AST = null;

		AST __t36 = _t;
		EjbQLAST tmp15_AST = null;
		EjbQLAST tmp15_AST_in = null;
		tmp15_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
		tmp15_AST_in = (EjbQLAST)_t;
		astFactory.addASTChild(currentAST, tmp15_AST);
		ASTPair __currentAST36 = currentAST.copy();
		// The copied between node becomes the root of a new output level, so the three operand
		// copies walked next are attached as its children.
		currentAST.root = currentAST.child;
		currentAST.child = null;
		match(_t,25); // "between"
		_t = _t.getFirstChild();
		arithmetic_expression(_t);
		_t = _retTree;
		astFactory.addASTChild(currentAST, returnAST);
		arithmetic_expression(_t);
		_t = _retTree;
		astFactory.addASTChild(currentAST, returnAST);
		// The third child is required; with only two, this call sees ASTNULL and throws
		// NoViableAltException.
		arithmetic_expression(_t);
		_t = _retTree;
		astFactory.addASTChild(currentAST, returnAST);
		currentAST = __currentAST36;
		// Children beyond the third are never examined, because the walk returns to the between
		// node and steps to its sibling.
		_t = __t36;
		_t = _t.getNextSibling();
		between_expression_AST = (EjbQLAST)currentAST.root;
		returnAST = between_expression_AST;
		_retTree = _t;
	}

	/**
	 * Walks = or <> with a boolean path on the left and a boolean_expression on the right, then
	 * retypes the output copy to BOOLEAN_EQUAL or BOOLEAN_NOT_EQUAL. e and n keep the input node
	 * so it can be copied and later retyped. The retype is skipped while guessing, so a trial
	 * leaves node types alone.
	 */
	public final void boolean_comparison(AST _t) throws RecognitionException {

		EjbQLAST boolean_comparison_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST boolean_comparison_AST = null;
		EjbQLAST e = null;
		EjbQLAST e_AST = null;
		EjbQLAST n = null;
		EjbQLAST n_AST = null;

		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case EQUAL:
		{
			// This is the usual subtree pattern, except that the copy is held in e_AST so that its
			// type can be changed after both children are walked.
			AST __t86 = _t;
			e = _t==ASTNULL ? null :(EjbQLAST)_t;
			EjbQLAST e_AST_in = null;
			e_AST = (EjbQLAST)astFactory.create(e);
			astFactory.addASTChild(currentAST, e_AST);
			ASTPair __currentAST86 = currentAST.copy();
			currentAST.root = currentAST.child;
			currentAST.child = null;
			match(_t,EQUAL);
			_t = _t.getFirstChild();
			boolean_value(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			boolean_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			// Only the output copy is retyped; the input node keeps EQUAL, which matters because
			// comparison_expression's trials test the input node for EQUAL again after rewinding.
			if ( inputState.guessing==0 ) {
				((CommonAST)e_AST).setType(BOOLEAN_EQUAL);
			}
			currentAST = __currentAST86;
			_t = __t86;
			_t = _t.getNextSibling();
			boolean_comparison_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case NOT_EQUAL:
		{
			AST __t87 = _t;
			n = _t==ASTNULL ? null :(EjbQLAST)_t;
			EjbQLAST n_AST_in = null;
			n_AST = (EjbQLAST)astFactory.create(n);
			astFactory.addASTChild(currentAST, n_AST);
			ASTPair __currentAST87 = currentAST.copy();
			currentAST.root = currentAST.child;
			currentAST.child = null;
			match(_t,NOT_EQUAL);
			_t = _t.getFirstChild();
			boolean_value(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			boolean_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			if ( inputState.guessing==0 ) {
				((CommonAST)n_AST).setType(BOOLEAN_NOT_EQUAL);
			}
			currentAST = __currentAST87;
			_t = __t87;
			_t = _t.getNextSibling();
			boolean_comparison_AST = (EjbQLAST)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		returnAST = boolean_comparison_AST;
		_retTree = _t;
	}

	/**
	 * Right operand of a boolean comparison: a boolean path, the literals true and false, or a
	 * boolean input parameter. The literals are copied without any type check, while the path and
	 * parameter forms test their symbols with isBoolean.
	 */
	public final void boolean_expression(AST _t) throws RecognitionException {

		EjbQLAST boolean_expression_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST boolean_expression_AST = null;

		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case DOT:
		{
			boolean_single_valued_path_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			boolean_expression_AST = (EjbQLAST)currentAST.root;
			break;
		}
		// The literal is copied as a leaf and the walk moves to its sibling; no symbol is looked
		// up for it.
		case 44: // "true"
		{
			EjbQLAST tmp34_AST = null;
			EjbQLAST tmp34_AST_in = null;
			tmp34_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
			tmp34_AST_in = (EjbQLAST)_t;
			astFactory.addASTChild(currentAST, tmp34_AST);
			match(_t,44);
			_t = _t.getNextSibling();
			boolean_expression_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case 45: // "false"
		{
			EjbQLAST tmp35_AST = null;
			EjbQLAST tmp35_AST_in = null;
			tmp35_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
			tmp35_AST_in = (EjbQLAST)_t;
			astFactory.addASTChild(currentAST, tmp35_AST);
			match(_t,45);
			_t = _t.getNextSibling();
			boolean_expression_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case INPUT_PARAMETER:
		{
			boolean_input_parameter(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			boolean_expression_AST = (EjbQLAST)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		returnAST = boolean_expression_AST;
		_retTree = _t;
	}

	/**
	 * Follows the same steps as arithmetic_input_parameter, with isBoolean as the test. A
	 * parameter whose symbol type is boolean, java.lang.Boolean or the text Boolean.TYPE passes;
	 * one typed java.lang.String raises ExpectedBooleanQuantityException outside a guess and a
	 * plain SemanticException inside one.
	 */
	public final void boolean_input_parameter(AST _t) throws RecognitionException {

		EjbQLAST boolean_input_parameter_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST boolean_input_parameter_AST = null;
		EjbQLAST i = null;
		EjbQLAST i_AST = null;

		try {
			i = (EjbQLAST)_t;
			EjbQLAST i_AST_in = null;
			i_AST = (EjbQLAST)astFactory.create(i);
			astFactory.addASTChild(currentAST, i_AST);
			match(_t,INPUT_PARAMETER);
			_t = _t.getNextSibling();
			// The type is read from the symbol on the output copy, after match has confirmed the
			// node is an INPUT_PARAMETER.
			if ( !(isBoolean(i_AST.getSymbol().getType()))) {
				throw new SemanticException("isBoolean(i_AST.getSymbol().getType())");
			}
			boolean_input_parameter_AST = (EjbQLAST)currentAST.root;
		}
		catch (SemanticException ex) {
			if (inputState.guessing==0) {
				throw new ExpectedBooleanQuantityException (
					i_AST.getSymbol());
			} else {
				throw ex;
			}
		}
		returnAST = boolean_input_parameter_AST;
		_retTree = _t;
	}

	/**
	 * Resolves the path and requires its final symbol to pass isBoolean. During a guess the
	 * SemanticException leaves unchanged, which is how the boolean trial in comparison_expression
	 * fails quietly for a non-boolean left operand.
	 */
	public final void boolean_single_valued_path_expression(AST _t) throws RecognitionException {

		EjbQLAST boolean_single_valued_path_expression_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST boolean_single_valued_path_expression_AST = null;

		Symbol sym = null;

		try {
			sym=single_valued_path_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			// For o.active with type name java.lang.Boolean this passes; with java.lang.String it
			// throws, and outside a guess the catch reports ExpectedBooleanQuantityException with
			// the resolved symbol.
			if ( !(isBoolean(sym.getType()))) {
				throw new SemanticException("isBoolean(sym.getType())");
			}
			boolean_single_valued_path_expression_AST = (EjbQLAST)currentAST.root;
		}
		catch (SemanticException ex) {
			if (inputState.guessing==0) {
				throw new ExpectedBooleanQuantityException (sym);
			} else {
				throw ex;
			}
		}
		returnAST = boolean_single_valued_path_expression_AST;
		_retTree = _t;
	}

	/**
	 * Left operand of a boolean comparison, limited to a boolean path. Unlike boolean_expression
	 * it takes no literal or parameter, so the boolean trial succeeds only when the left child is
	 * a DOT path of boolean type.
	 */
	public final void boolean_value(AST _t) throws RecognitionException {

		EjbQLAST boolean_value_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST boolean_value_AST = null;

		boolean_single_valued_path_expression(_t);
		_t = _retTree;
		astFactory.addASTChild(currentAST, returnAST);
		boolean_value_AST = (EjbQLAST)currentAST.root;
		returnAST = boolean_value_AST;
		_retTree = _t;
	}

	/**
	 * Looks up the last name of a path in the scope given by the symbol from the left part of the
	 * path, and accepts kind 1 or kind 2. It returns the field symbol itself, which callers test
	 * for its type name or its CMR class. The lookup and the kind check run before match, so an
	 * unknown name fails with ExpectedCMPorSingleValuedCMRFieldException even when the node is not
	 * an IDENT.
	 */
	public final Symbol  cmp_or_single_valued_cmr_field(AST _t,
		 Symbol scope
	) throws RecognitionException {
		Symbol retVal = null;

		EjbQLAST cmp_or_single_valued_cmr_field_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST cmp_or_single_valued_cmr_field_AST = null;
		EjbQLAST s = null;
		EjbQLAST s_AST = null;

		String name = _t.getText();
		// The two-argument lookup confines the name to the given scope, so for o.name the name is
		// looked up in the schema that o stands for.
		Symbol sym = symTab.lookupSymbol(
			name, scope);

		// kind 1 or 2: CMP field or single-valued CMR field
		if (sym == null ||
			sym.getKind() != 1 &&
			sym.getKind() != 2) {
			// A null result from the lookup and a symbol of kind 3 or 4 are both reported with
			// this same exception, using the node's text.
			throw new ExpectedCMPorSingleValuedCMRFieldException(_t.getText());
		}

		s = (EjbQLAST)_t;
		EjbQLAST s_AST_in = null;
		s_AST = (EjbQLAST)astFactory.create(s);
		astFactory.addASTChild(currentAST, s_AST);
		match(_t,IDENT);
		_t = _t.getNextSibling();
		// The resolved symbol is attached to the output copy only outside a guess, so the produced
		// tree records which field each IDENT resolved to, while trial walks leave their copies
		// unannotated.
		if ( inputState.guessing==0 ) {
			s_AST.setSymbol(sym);
		}
		cmp_or_single_valued_cmr_field_AST = (EjbQLAST)currentAST.root;
		returnAST = cmp_or_single_valued_cmr_field_AST;
		_retTree = _t;
		// Unlike single_valued_cmr_field, this returns the field's own symbol rather than its
		// abstract schema, because the callers need the field's type.
		retVal = sym;
		return retVal;
	}

	/**
	 * Walks a declaration node whose children are a collection path and then an identification
	 * variable. The variable must already be in symTab with kind 4, because nothing in this walker
	 * adds symbols; the declaration is only checked.
	 */
	public final void collection_member_declaration(AST _t) throws RecognitionException {

		EjbQLAST collection_member_declaration_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST collection_member_declaration_AST = null;

		AST __t9 = _t;
		EjbQLAST tmp5_AST = null;
		EjbQLAST tmp5_AST_in = null;
		tmp5_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
		tmp5_AST_in = (EjbQLAST)_t;
		astFactory.addASTChild(currentAST, tmp5_AST);
		ASTPair __currentAST9 = currentAST.copy();
		currentAST.root = currentAST.child;
		currentAST.child = null;
		match(_t,COLLECTION_MEMBER_DECLARATION);
		_t = _t.getFirstChild();
		// The collection path goes first, and its last step must carry a kind 3 symbol on its
		// node.
		collection_valued_path_expression(_t);
		_t = _retTree;
		astFactory.addASTChild(currentAST, returnAST);
		// The variable's returned schema symbol is not kept; only its output copy is attached.
		identification_variable(_t);
		_t = _retTree;
		astFactory.addASTChild(currentAST, returnAST);
		currentAST = __currentAST9;
		_t = __t9;
		_t = _t.getNextSibling();
		collection_member_declaration_AST = (EjbQLAST)currentAST.root;
		returnAST = collection_member_declaration_AST;
		_retTree = _t;
	}

	/**
	 * Handles member and NOT_MEMBER with the same children: a candidate that is an identification
	 * variable, a single-valued navigation or an input parameter, followed by a collection path.
	 * The output copy keeps the operator's original type, and the input parameter form is copied
	 * without the symbol check that the typed parameter rules make.
	 */
	public final void collection_member_expression(AST _t) throws RecognitionException {

		EjbQLAST collection_member_expression_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST collection_member_expression_AST = null;
		Symbol sym = null;

		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case NOT_MEMBER:
		{
			AST __t53 = _t;
			EjbQLAST tmp23_AST = null;
			EjbQLAST tmp23_AST_in = null;
			tmp23_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
			tmp23_AST_in = (EjbQLAST)_t;
			astFactory.addASTChild(currentAST, tmp23_AST);
			ASTPair __currentAST53 = currentAST.copy();
			currentAST.root = currentAST.child;
			currentAST.child = null;
			match(_t,NOT_MEMBER);
			_t = _t.getFirstChild();
			{
			// The inner switch picks the candidate's form by its start token; after it, _t sits on
			// the collection path that must follow.
			if (_t==null) _t=ASTNULL;
			switch ( _t.getType()) {
			case IDENT:
			{
				sym=identification_variable(_t);
				_t = _retTree;
				astFactory.addASTChild(currentAST, returnAST);
				break;
			}
			case DOT:
			{
				sym=single_valued_navigation(_t);
				_t = _retTree;
				astFactory.addASTChild(currentAST, returnAST);
				break;
			}
			// The parameter is copied as a leaf; no isString, isNumeric or similar test is applied
			// here.
			case INPUT_PARAMETER:
			{
				EjbQLAST tmp24_AST = null;
				EjbQLAST tmp24_AST_in = null;
				tmp24_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
				tmp24_AST_in = (EjbQLAST)_t;
				astFactory.addASTChild(currentAST, tmp24_AST);
				match(_t,INPUT_PARAMETER);
				_t = _t.getNextSibling();
				break;
			}
			default:
			{
				throw new NoViableAltException(_t);
			}
			}
			}
			collection_valued_path_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			currentAST = __currentAST53;
			_t = __t53;
			_t = _t.getNextSibling();
			collection_member_expression_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case 32: // "member"
		{
			AST __t51 = _t;
			EjbQLAST tmp21_AST = null;
			EjbQLAST tmp21_AST_in = null;
			tmp21_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
			tmp21_AST_in = (EjbQLAST)_t;
			astFactory.addASTChild(currentAST, tmp21_AST);
			ASTPair __currentAST51 = currentAST.copy();
			currentAST.root = currentAST.child;
			currentAST.child = null;
			match(_t,32);
			_t = _t.getFirstChild();
			{
			if (_t==null) _t=ASTNULL;
			switch ( _t.getType()) {
			case IDENT:
			{
				sym=identification_variable(_t);
				_t = _retTree;
				astFactory.addASTChild(currentAST, returnAST);
				break;
			}
			case DOT:
			{
				sym=single_valued_navigation(_t);
				_t = _retTree;
				astFactory.addASTChild(currentAST, returnAST);
				break;
			}
			case INPUT_PARAMETER:
			{
				EjbQLAST tmp22_AST = null;
				EjbQLAST tmp22_AST_in = null;
				tmp22_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
				tmp22_AST_in = (EjbQLAST)_t;
				astFactory.addASTChild(currentAST, tmp22_AST);
				match(_t,INPUT_PARAMETER);
				_t = _t.getNextSibling();
				break;
			}
			default:
			{
				throw new NoViableAltException(_t);
			}
			}
			}
			collection_valued_path_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			currentAST = __currentAST51;
			_t = __t51;
			_t = _t.getNextSibling();
			collection_member_expression_AST = (EjbQLAST)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		returnAST = collection_member_expression_AST;
		_retTree = _t;
	}

	/**
	 * Accepts an IDENT whose input node already carries a kind 3 symbol. Like
	 * abstract_schema_name, it reads the symbol from the node instead of asking symTab, so the
	 * scope produced by the left part of the path plays no part in this check.
	 */
	public final void collection_valued_cmr_field(AST _t) throws RecognitionException {

		EjbQLAST collection_valued_cmr_field_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST collection_valued_cmr_field_AST = null;

		// A node with no symbol, or with a symbol of any kind other than 3, fails before match
		// with ExpectedCollectionValuedCMRFieldException.
		Symbol sym = ((EjbQLAST)_t).getSymbol();

		// kind 3: collection-valued CMR field
		if (sym == null ||
			sym.getKind() != 3) {
			throw new ExpectedCollectionValuedCMRFieldException(_t.getText());
		}

		EjbQLAST tmp11_AST = null;
		EjbQLAST tmp11_AST_in = null;
		tmp11_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
		tmp11_AST_in = (EjbQLAST)_t;
		astFactory.addASTChild(currentAST, tmp11_AST);
		match(_t,IDENT);
		_t = _t.getNextSibling();
		collection_valued_cmr_field_AST = (EjbQLAST)currentAST.root;
		returnAST = collection_valued_cmr_field_AST;
		_retTree = _t;
	}

	/**
	 * Walks DOT(left, field), where left is an identification variable or a chain of single-valued
	 * navigations and field must be a collection-valued CMR field. For DOT(DOT(o, customer),
	 * orders), single_valued_navigation checks customer as kind 2, then
	 * collection_valued_cmr_field checks orders by the symbol on its own node.
	 */
	public final void collection_valued_path_expression(AST _t) throws RecognitionException {

		EjbQLAST collection_valued_path_expression_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST collection_valued_path_expression_AST = null;

		AST __t19 = _t;
		EjbQLAST tmp7_AST = null;
		EjbQLAST tmp7_AST_in = null;
		tmp7_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
		tmp7_AST_in = (EjbQLAST)_t;
		astFactory.addASTChild(currentAST, tmp7_AST);
		ASTPair __currentAST19 = currentAST.copy();
		currentAST.root = currentAST.child;
		currentAST.child = null;
		match(_t,DOT);
		_t = _t.getFirstChild();
		{
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case IDENT:
		{
			// The schema symbol returned by the left side is dropped here, because the field check
			// below relies on the symbol already attached to the field node rather than a scoped
			// lookup.
			identification_variable(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			break;
		}
		case DOT:
		{
			single_valued_navigation(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		}
		// After the left side, _t is the second child of the DOT node; a DOT with only one child
		// reaches this call with a null node.
		collection_valued_cmr_field(_t);
		_t = _retTree;
		astFactory.addASTChild(currentAST, returnAST);
		currentAST = __currentAST19;
		_t = __t19;
		_t = _t.getNextSibling();
		collection_valued_path_expression_AST = (EjbQLAST)currentAST.root;
		returnAST = collection_valued_path_expression_AST;
		_retTree = _t;
	}

	/**
	 * Decides which kind of comparison a relational node is and passes it to the rule that checks
	 * and retypes it. GE and LE take the arithmetic form in the first two cases and never reach
	 * the typed trials. Every other operator falls to the default branch, which tries the string,
	 * boolean, datetime and entity bean readings in that order and then arithmetic. Each trial
	 * walks only the operator and its left child under inputState.guessing, treats any
	 * RecognitionException as a miss, and rewinds _t before the chosen rule walks the node for
	 * real.
	 */
	public final void comparison_expression(AST _t) throws RecognitionException {

		EjbQLAST comparison_expression_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST comparison_expression_AST = null;

		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		// For GE and LE the left side must be a numeric path or function and the right any
		// arithmetic expression; the output keeps GE or LE as its type, since only the typed
		// comparison rules retype.
		case GE:
		{
			AST __t78 = _t;
			EjbQLAST tmp25_AST = null;
			EjbQLAST tmp25_AST_in = null;
			tmp25_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
			tmp25_AST_in = (EjbQLAST)_t;
			astFactory.addASTChild(currentAST, tmp25_AST);
			ASTPair __currentAST78 = currentAST.copy();
			currentAST.root = currentAST.child;
			currentAST.child = null;
			match(_t,GE);
			_t = _t.getFirstChild();
			arithmetic_value(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			arithmetic_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			currentAST = __currentAST78;
			_t = __t78;
			_t = _t.getNextSibling();
			comparison_expression_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case LE:
		{
			AST __t80 = _t;
			EjbQLAST tmp26_AST = null;
			EjbQLAST tmp26_AST_in = null;
			tmp26_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
			tmp26_AST_in = (EjbQLAST)_t;
			astFactory.addASTChild(currentAST, tmp26_AST);
			ASTPair __currentAST80 = currentAST.copy();
			currentAST.root = currentAST.child;
			currentAST.child = null;
			match(_t,LE);
			_t = _t.getFirstChild();
			arithmetic_value(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			arithmetic_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			currentAST = __currentAST80;
			_t = __t80;
			_t = _t.getNextSibling();
			comparison_expression_AST = (EjbQLAST)currentAST.root;
			break;
		}
		default:
		{
			// string comparison
			boolean synPredMatched59 = false;
			// The flag starts false, so an operator other than = and <> skips this trial and goes
			// on to the next reading.
			if (((_t.getType()==EQUAL||_t.getType()==NOT_EQUAL))) {
				AST __t59 = _t;
				synPredMatched59 = true;
				// Saving the node allows a rewind after the trial; raising guessing makes the
				// rules below rethrow raw SemanticExceptions and skip their retypes and symbol
				// attachment.
				inputState.guessing++;
				try {
					if (_t==null) _t=ASTNULL;
					switch ( _t.getType()) {
					case EQUAL:
					{
						AST __t57 = _t;
						ASTPair __currentAST57 = currentAST.copy();
						currentAST.root = currentAST.child;
						currentAST.child = null;
						match(_t,EQUAL);
						_t = _t.getFirstChild();
						// Only the left operand is tried: a left child that is a java.lang.String
						// path, or a concat or substring call, makes this a string comparison
						// whatever the right side holds.
						string_value(_t);
						_t = _retTree;
						currentAST = __currentAST57;
						_t = __t57;
						_t = _t.getNextSibling();
						break;
					}
					case NOT_EQUAL:
					{
						AST __t58 = _t;
						ASTPair __currentAST58 = currentAST.copy();
						currentAST.root = currentAST.child;
						currentAST.child = null;
						match(_t,NOT_EQUAL);
						_t = _t.getFirstChild();
						string_value(_t);
						_t = _retTree;
						currentAST = __currentAST58;
						_t = __t58;
						_t = _t.getNextSibling();
						break;
					}
					default:
					{
						throw new NoViableAltException(_t);
					}
					}
				}
				catch (RecognitionException pe) {
					// Any recognition failure during the trial, including the SemanticException
					// from a path that is not a string, marks this reading as a miss without
					// reporting anything.
					synPredMatched59 = false;
				}
				// The rewind and the decrement sit after the try, so they run whether the trial
				// passed or failed, and the real walk starts again at the operator node.
				_t = __t59;
				inputState.guessing--;
			}
			if ( synPredMatched59 ) {
				// The real walk repeats the left operand with guessing back at its outer level and
				// also checks the right operand; if the right side is wrong now, a real error is
				// raised and no later reading is tried.
				string_comparison(_t);
				_t = _retTree;
				astFactory.addASTChild(currentAST, returnAST);
				comparison_expression_AST = (EjbQLAST)currentAST.root;
				break;
			}
			// boolean comparison
			boolean synPredMatched63 = false;
			// For o.active = true, with active of type java.lang.Boolean, the string trial fails
			// inside string_single_valued_path_expression, this trial succeeds, and
			// boolean_comparison retypes the copy to BOOLEAN_EQUAL.
			if (((_t.getType()==EQUAL||_t.getType()==NOT_EQUAL))) {
				AST __t63 = _t;
				synPredMatched63 = true;
				inputState.guessing++;
				try {
					if (_t==null) _t=ASTNULL;
					switch ( _t.getType()) {
					case EQUAL:
					{
						AST __t61 = _t;
						ASTPair __currentAST61 = currentAST.copy();
						currentAST.root = currentAST.child;
						currentAST.child = null;
						match(_t,EQUAL);
						_t = _t.getFirstChild();
						// boolean_value accepts only a boolean path, so a true or false literal on
						// the left never selects this reading.
						boolean_value(_t);
						_t = _retTree;
						currentAST = __currentAST61;
						_t = __t61;
						_t = _t.getNextSibling();
						break;
					}
					case NOT_EQUAL:
					{
						AST __t62 = _t;
						ASTPair __currentAST62 = currentAST.copy();
						currentAST.root = currentAST.child;
						currentAST.child = null;
						match(_t,NOT_EQUAL);
						_t = _t.getFirstChild();
						boolean_value(_t);
						_t = _retTree;
						currentAST = __currentAST62;
						_t = __t62;
						_t = _t.getNextSibling();
						break;
					}
					default:
					{
						throw new NoViableAltException(_t);
					}
					}
				}
				catch (RecognitionException pe) {
					synPredMatched63 = false;
				}
				_t = __t63;
				inputState.guessing--;
			}
			if ( synPredMatched63 ) {
				// The boolean literals and parameters that boolean_expression allows are checked
				// only now, on the right side, after the left side has fixed the reading.
				boolean_comparison(_t);
				_t = _retTree;
				astFactory.addASTChild(currentAST, returnAST);
				comparison_expression_AST = (EjbQLAST)currentAST.root;
				break;
			}
			// datetime comparison
			boolean synPredMatched71 = false;
			// The datetime trial is gated by _tokenSet_0 rather than by an EQUAL or NOT_EQUAL
			// test; the switch inside also lists GE and LE, but the first two cases of the outer
			// switch have already taken those operators.
			if (((_tokenSet_0.member(_t.getType())))) {
				AST __t71 = _t;
				synPredMatched71 = true;
				inputState.guessing++;
				try {
					if (_t==null) _t=ASTNULL;
					switch ( _t.getType()) {
					case EQUAL:
					{
						AST __t65 = _t;
						ASTPair __currentAST65 = currentAST.copy();
						currentAST.root = currentAST.child;
						currentAST.child = null;
						match(_t,EQUAL);
						_t = _t.getFirstChild();
						// A left path whose type name is java.sql.Timestamp selects this reading;
						// for a GT node, o.created > parameter with created of that type ends as
						// DATETIME_GT if the parameter's type is also a timestamp.
						datetime_value(_t);
						_t = _retTree;
						currentAST = __currentAST65;
						_t = __t65;
						_t = _t.getNextSibling();
						break;
					}
					case GT:
					{
						AST __t67 = _t;
						ASTPair __currentAST67 = currentAST.copy();
						currentAST.root = currentAST.child;
						currentAST.child = null;
						match(_t,GT);
						_t = _t.getFirstChild();
						datetime_value(_t);
						_t = _retTree;
						currentAST = __currentAST67;
						_t = __t67;
						_t = _t.getNextSibling();
						break;
					}
					case GE:
					{
						AST __t68 = _t;
						ASTPair __currentAST68 = currentAST.copy();
						currentAST.root = currentAST.child;
						currentAST.child = null;
						match(_t,GE);
						_t = _t.getFirstChild();
						datetime_value(_t);
						_t = _retTree;
						currentAST = __currentAST68;
						_t = __t68;
						_t = _t.getNextSibling();
						break;
					}
					case LT:
					{
						AST __t69 = _t;
						ASTPair __currentAST69 = currentAST.copy();
						currentAST.root = currentAST.child;
						currentAST.child = null;
						match(_t,LT);
						_t = _t.getFirstChild();
						datetime_value(_t);
						_t = _retTree;
						currentAST = __currentAST69;
						_t = __t69;
						_t = _t.getNextSibling();
						break;
					}
					case LE:
					{
						AST __t70 = _t;
						ASTPair __currentAST70 = currentAST.copy();
						currentAST.root = currentAST.child;
						currentAST.child = null;
						match(_t,LE);
						_t = _t.getFirstChild();
						datetime_value(_t);
						_t = _retTree;
						currentAST = __currentAST70;
						_t = __t70;
						_t = _t.getNextSibling();
						break;
					}
					case NOT_EQUAL:
					{
						AST __t66 = _t;
						ASTPair __currentAST66 = currentAST.copy();
						currentAST.root = currentAST.child;
						currentAST.child = null;
						match(_t,NOT_EQUAL);
						_t = _t.getFirstChild();
						datetime_value(_t);
						_t = _retTree;
						currentAST = __currentAST66;
						_t = __t66;
						_t = _t.getNextSibling();
						break;
					}
					default:
					{
						throw new NoViableAltException(_t);
					}
					}
				}
				catch (RecognitionException pe) {
					synPredMatched71 = false;
				}
				_t = __t71;
				inputState.guessing--;
			}
			if ( synPredMatched71 ) {
				// If the right side is neither a timestamp path nor a timestamp parameter,
				// datetime_comparison now throws a real error instead of letting the arithmetic
				// fallback try.
				datetime_comparison(_t);
				_t = _retTree;
				astFactory.addASTChild(currentAST, returnAST);
				comparison_expression_AST = (EjbQLAST)currentAST.root;
				break;
			}
			// entity bean comparison
			boolean synPredMatched75 = false;
			// The entity bean reading comes after the three typed readings, so it is reached by
			// left operands that none of them accept, such as a bare identification variable.
			if (((_t.getType()==EQUAL||_t.getType()==NOT_EQUAL))) {
				AST __t75 = _t;
				synPredMatched75 = true;
				inputState.guessing++;
				try {
					if (_t==null) _t=ASTNULL;
					switch ( _t.getType()) {
					case EQUAL:
					{
						AST __t73 = _t;
						ASTPair __currentAST73 = currentAST.copy();
						currentAST.root = currentAST.child;
						currentAST.child = null;
						match(_t,EQUAL);
						_t = _t.getFirstChild();
						// For o = p with both identification variables, the string, boolean and
						// datetime value rules reject a bare IDENT, while entity_bean_value
						// accepts it, so the copy is retyped ENTITY_BEAN_EQUAL.
						entity_bean_value(_t);
						_t = _retTree;
						currentAST = __currentAST73;
						_t = __t73;
						_t = _t.getNextSibling();
						break;
					}
					case NOT_EQUAL:
					{
						AST __t74 = _t;
						ASTPair __currentAST74 = currentAST.copy();
						currentAST.root = currentAST.child;
						currentAST.child = null;
						match(_t,NOT_EQUAL);
						_t = _t.getFirstChild();
						entity_bean_value(_t);
						_t = _retTree;
						currentAST = __currentAST74;
						_t = __t74;
						_t = _t.getNextSibling();
						break;
					}
					default:
					{
						throw new NoViableAltException(_t);
					}
					}
				}
				catch (RecognitionException pe) {
					synPredMatched75 = false;
				}
				_t = __t75;
				inputState.guessing--;
			}
			if ( synPredMatched75 ) {
				// The right side may be a variable, a navigation ending at an abstract schema, or
				// an input parameter; anything else fails with ExpectedEntityBeanException outside
				// a guess.
				entity_bean_comparison(_t);
				_t = _retTree;
				astFactory.addASTChild(currentAST, returnAST);
				comparison_expression_AST = (EjbQLAST)currentAST.root;
				break;
			}
			// arithmetic comparisons
			if ((_t.getType()==EQUAL)) {
				// Reached only when no typed reading matched; the left side must then be numeric,
				// and the EQUAL copy keeps its original type in the output.
				AST __t76 = _t;
				EjbQLAST tmp27_AST = null;
				EjbQLAST tmp27_AST_in = null;
				tmp27_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
				tmp27_AST_in = (EjbQLAST)_t;
				astFactory.addASTChild(currentAST, tmp27_AST);
				ASTPair __currentAST76 = currentAST.copy();
				currentAST.root = currentAST.child;
				currentAST.child = null;
				match(_t,EQUAL);
				_t = _t.getFirstChild();
				arithmetic_value(_t);
				_t = _retTree;
				astFactory.addASTChild(currentAST, returnAST);
				arithmetic_expression(_t);
				_t = _retTree;
				astFactory.addASTChild(currentAST, returnAST);
				currentAST = __currentAST76;
				_t = __t76;
				_t = _t.getNextSibling();
				comparison_expression_AST = (EjbQLAST)currentAST.root;
				break;
			}
			// GT and LT fall through to here when the datetime trial misses, so o.age > 3 with a
			// numeric age keeps type GT.
			if ((_t.getType()==GT)) {
				AST __t77 = _t;
				EjbQLAST tmp28_AST = null;
				EjbQLAST tmp28_AST_in = null;
				tmp28_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
				tmp28_AST_in = (EjbQLAST)_t;
				astFactory.addASTChild(currentAST, tmp28_AST);
				ASTPair __currentAST77 = currentAST.copy();
				currentAST.root = currentAST.child;
				currentAST.child = null;
				match(_t,GT);
				_t = _t.getFirstChild();
				arithmetic_value(_t);
				_t = _retTree;
				astFactory.addASTChild(currentAST, returnAST);
				arithmetic_expression(_t);
				_t = _retTree;
				astFactory.addASTChild(currentAST, returnAST);
				currentAST = __currentAST77;
				_t = __t77;
				_t = _t.getNextSibling();
				comparison_expression_AST = (EjbQLAST)currentAST.root;
				break;
			}
			if ((_t.getType()==LT)) {
				AST __t79 = _t;
				EjbQLAST tmp29_AST = null;
				EjbQLAST tmp29_AST_in = null;
				tmp29_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
				tmp29_AST_in = (EjbQLAST)_t;
				astFactory.addASTChild(currentAST, tmp29_AST);
				ASTPair __currentAST79 = currentAST.copy();
				currentAST.root = currentAST.child;
				currentAST.child = null;
				match(_t,LT);
				_t = _t.getFirstChild();
				arithmetic_value(_t);
				_t = _retTree;
				astFactory.addASTChild(currentAST, returnAST);
				arithmetic_expression(_t);
				_t = _retTree;
				astFactory.addASTChild(currentAST, returnAST);
				currentAST = __currentAST79;
				_t = __t79;
				_t = _t.getNextSibling();
				comparison_expression_AST = (EjbQLAST)currentAST.root;
				break;
			}
			if ((_t.getType()==NOT_EQUAL)) {
				AST __t81 = _t;
				EjbQLAST tmp30_AST = null;
				EjbQLAST tmp30_AST_in = null;
				tmp30_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
				tmp30_AST_in = (EjbQLAST)_t;
				astFactory.addASTChild(currentAST, tmp30_AST);
				ASTPair __currentAST81 = currentAST.copy();
				currentAST.root = currentAST.child;
				currentAST.child = null;
				match(_t,NOT_EQUAL);
				_t = _t.getFirstChild();
				arithmetic_value(_t);
				_t = _retTree;
				astFactory.addASTChild(currentAST, returnAST);
				arithmetic_expression(_t);
				_t = _retTree;
				astFactory.addASTChild(currentAST, returnAST);
				currentAST = __currentAST81;
				_t = __t81;
				_t = _t.getNextSibling();
				comparison_expression_AST = (EjbQLAST)currentAST.root;
				break;
			}
			// Reached only for a node that is none of =, >, < and <>, since each of those has an
			// arithmetic fallback above; simple_cond_expression never sends such a node.
			throw new NoViableAltException(_t);
		}
		}
		returnAST = comparison_expression_AST;
		_retTree = _t;
	}

	/**
	 * Top of a where condition: an or node takes two conditional_expression children, and every
	 * other condition start token is passed to conditional_term. Because the children of both and
	 * and or recurse to conditional_expression, an and may sit under an or and the reverse, in
	 * whatever shape the input tree has.
	 */
	public final void conditional_expression(AST _t) throws RecognitionException {

		EjbQLAST conditional_expression_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST conditional_expression_AST = null;

		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		// This list holds every token that can begin a term, including and and not; any other
		// node, such as a bare path or literal, ends in NoViableAltException.
		case NOT_EMPTY:
		case NOT_MEMBER:
		case NOT_NULL:
		case 12: // "in"
		case 23: // "and"
		case 24: // "not"
		case 25: // "between"
		case 27: // "like"
		case 30: // "null"
		case 31: // "empty"
		case 32: // "member"
		case EQUAL:
		case GT:
		case GE:
		case LT:
		case LE:
		case NOT_EQUAL:
		{
			conditional_term(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			conditional_expression_AST = (EjbQLAST)currentAST.root;
			break;
		}
		// Same two-child pattern as PLUS; a third child under or would be skipped without being
		// examined.
		case 22: // "or"
		{
			AST __t28 = _t;
			EjbQLAST tmp12_AST = null;
			EjbQLAST tmp12_AST_in = null;
			tmp12_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
			tmp12_AST_in = (EjbQLAST)_t;
			astFactory.addASTChild(currentAST, tmp12_AST);
			ASTPair __currentAST28 = currentAST.copy();
			currentAST.root = currentAST.child;
			currentAST.child = null;
			match(_t,22);
			_t = _t.getFirstChild();
			conditional_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			conditional_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			currentAST = __currentAST28;
			_t = __t28;
			_t = _t.getNextSibling();
			conditional_expression_AST = (EjbQLAST)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		returnAST = conditional_expression_AST;
		_retTree = _t;
	}

	/**
	 * Handles not over a single conditional_primary, or a primary alone. The child of not goes to
	 * conditional_primary, whose start tokens exclude and, or and not, so not over any of those is
	 * rejected.
	 */
	public final void conditional_factor(AST _t) throws RecognitionException {

		EjbQLAST conditional_factor_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST conditional_factor_AST = null;

		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case NOT_EMPTY:
		case NOT_MEMBER:
		case NOT_NULL:
		case 12: // "in"
		case 25: // "between"
		case 27: // "like"
		case 30: // "null"
		case 31: // "empty"
		case 32: // "member"
		case EQUAL:
		case GT:
		case GE:
		case LT:
		case LE:
		case NOT_EQUAL:
		{
			conditional_primary(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			conditional_factor_AST = (EjbQLAST)currentAST.root;
			break;
		}
		// The output keeps the not node with its one child; no attempt is made to fold it into
		// NOT_NULL or similar types.
		case 24: // "not"
		{
			AST __t32 = _t;
			EjbQLAST tmp14_AST = null;
			EjbQLAST tmp14_AST_in = null;
			tmp14_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
			tmp14_AST_in = (EjbQLAST)_t;
			astFactory.addASTChild(currentAST, tmp14_AST);
			ASTPair __currentAST32 = currentAST.copy();
			currentAST.root = currentAST.child;
			currentAST.child = null;
			match(_t,24);
			_t = _t.getFirstChild();
			conditional_primary(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			currentAST = __currentAST32;
			_t = __t32;
			_t = _t.getNextSibling();
			conditional_factor_AST = (EjbQLAST)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		returnAST = conditional_factor_AST;
		_retTree = _t;
	}

	/**
	 * Passes the node unchanged to simple_cond_expression and returns that rule's output subtree
	 * as its own.
	 */
	public final void conditional_primary(AST _t) throws RecognitionException {

		EjbQLAST conditional_primary_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST conditional_primary_AST = null;

		simple_cond_expression(_t);
		_t = _retTree;
		astFactory.addASTChild(currentAST, returnAST);
		conditional_primary_AST = (EjbQLAST)currentAST.root;
		returnAST = conditional_primary_AST;
		_retTree = _t;
	}

	/**
	 * Handles and with two conditional_expression children and passes every other start token to
	 * conditional_factor. or is absent from the list because conditional_expression, the only
	 * caller shown, deals with or before calling here.
	 */
	public final void conditional_term(AST _t) throws RecognitionException {

		EjbQLAST conditional_term_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST conditional_term_AST = null;

		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case NOT_EMPTY:
		case NOT_MEMBER:
		case NOT_NULL:
		case 12: // "in"
		case 24: // "not"
		case 25: // "between"
		case 27: // "like"
		case 30: // "null"
		case 31: // "empty"
		case 32: // "member"
		case EQUAL:
		case GT:
		case GE:
		case LT:
		case LE:
		case NOT_EQUAL:
		{
			conditional_factor(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			conditional_term_AST = (EjbQLAST)currentAST.root;
			break;
		}
		// Both children are full conditional_expressions, so and(or(a, b), c) is accepted with the
		// grouping of the tree.
		case 23: // "and"
		{
			AST __t30 = _t;
			EjbQLAST tmp13_AST = null;
			EjbQLAST tmp13_AST_in = null;
			tmp13_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
			tmp13_AST_in = (EjbQLAST)_t;
			astFactory.addASTChild(currentAST, tmp13_AST);
			ASTPair __currentAST30 = currentAST.copy();
			currentAST.root = currentAST.child;
			currentAST.child = null;
			match(_t,23);
			_t = _t.getFirstChild();
			conditional_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			conditional_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			currentAST = __currentAST30;
			_t = __t30;
			_t = _t.getNextSibling();
			conditional_term_AST = (EjbQLAST)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		returnAST = conditional_term_AST;
		_retTree = _t;
	}

	/**
	 * Walks =, >, < or <> with a timestamp path on the left and a timestamp path or parameter on
	 * the right. Outside a guess it retypes the copy to DATETIME_EQUAL, DATETIME_GT, DATETIME_LT
	 * or DATETIME_NOT_EQUAL. For > and < the retype runs after the pair is restored, which has the
	 * same effect because g_AST and l_AST still point at the copied operator.
	 */
	public final void datetime_comparison(AST _t) throws RecognitionException {

		EjbQLAST datetime_comparison_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST datetime_comparison_AST = null;
		EjbQLAST e = null;
		EjbQLAST e_AST = null;
		EjbQLAST n = null;
		EjbQLAST n_AST = null;
		EjbQLAST g = null;
		EjbQLAST g_AST = null;
		EjbQLAST l = null;
		EjbQLAST l_AST = null;

		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case EQUAL:
		{
			AST __t89 = _t;
			e = _t==ASTNULL ? null :(EjbQLAST)_t;
			EjbQLAST e_AST_in = null;
			e_AST = (EjbQLAST)astFactory.create(e);
			astFactory.addASTChild(currentAST, e_AST);
			ASTPair __currentAST89 = currentAST.copy();
			currentAST.root = currentAST.child;
			currentAST.child = null;
			match(_t,EQUAL);
			_t = _t.getFirstChild();
			datetime_value(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			datetime_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			if ( inputState.guessing==0 ) {
				((CommonAST)e_AST).setType(DATETIME_EQUAL);
			}
			currentAST = __currentAST89;
			_t = __t89;
			_t = _t.getNextSibling();
			datetime_comparison_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case GT:
		{
			AST __t91 = _t;
			g = _t==ASTNULL ? null :(EjbQLAST)_t;
			EjbQLAST g_AST_in = null;
			g_AST = (EjbQLAST)astFactory.create(g);
			astFactory.addASTChild(currentAST, g_AST);
			ASTPair __currentAST91 = currentAST.copy();
			currentAST.root = currentAST.child;
			currentAST.child = null;
			match(_t,GT);
			_t = _t.getFirstChild();
			datetime_value(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			datetime_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			currentAST = __currentAST91;
			_t = __t91;
			_t = _t.getNextSibling();
			// g_AST was attached to the caller's level before the pair was switched, so changing
			// its type here still changes the node that ends up as this rule's root.
			if ( inputState.guessing==0 ) {
				((CommonAST)g_AST).setType(DATETIME_GT);
			}
			datetime_comparison_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case LT:
		{
			AST __t92 = _t;
			l = _t==ASTNULL ? null :(EjbQLAST)_t;
			EjbQLAST l_AST_in = null;
			l_AST = (EjbQLAST)astFactory.create(l);
			astFactory.addASTChild(currentAST, l_AST);
			ASTPair __currentAST92 = currentAST.copy();
			currentAST.root = currentAST.child;
			currentAST.child = null;
			match(_t,LT);
			_t = _t.getFirstChild();
			datetime_value(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			datetime_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			currentAST = __currentAST92;
			_t = __t92;
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				((CommonAST)l_AST).setType(DATETIME_LT);
			}
			datetime_comparison_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case NOT_EQUAL:
		{
			AST __t90 = _t;
			n = _t==ASTNULL ? null :(EjbQLAST)_t;
			EjbQLAST n_AST_in = null;
			n_AST = (EjbQLAST)astFactory.create(n);
			astFactory.addASTChild(currentAST, n_AST);
			ASTPair __currentAST90 = currentAST.copy();
			currentAST.root = currentAST.child;
			currentAST.child = null;
			match(_t,NOT_EQUAL);
			_t = _t.getFirstChild();
			datetime_value(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			datetime_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			if ( inputState.guessing==0 ) {
				((CommonAST)n_AST).setType(DATETIME_NOT_EQUAL);
			}
			currentAST = __currentAST90;
			_t = __t90;
			_t = _t.getNextSibling();
			datetime_comparison_AST = (EjbQLAST)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		returnAST = datetime_comparison_AST;
		_retTree = _t;
	}

	/**
	 * Right side of a datetime comparison: a path or an input parameter, each checked with
	 * isDatetime. There is no literal form, so a string literal on the right fails with
	 * NoViableAltException.
	 */
	public final void datetime_expression(AST _t) throws RecognitionException {

		EjbQLAST datetime_expression_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST datetime_expression_AST = null;

		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case DOT:
		{
			datetime_single_valued_path_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			datetime_expression_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case INPUT_PARAMETER:
		{
			datetime_input_parameter(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			datetime_expression_AST = (EjbQLAST)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		returnAST = datetime_expression_AST;
		_retTree = _t;
	}

	/**
	 * Applies the same check as the other parameter rules, using isDatetime, which accepts only
	 * the type name java.sql.Timestamp; a parameter typed java.util.Date fails here.
	 */
	public final void datetime_input_parameter(AST _t) throws RecognitionException {

		EjbQLAST datetime_input_parameter_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST datetime_input_parameter_AST = null;
		EjbQLAST i = null;
		EjbQLAST i_AST = null;

		try {
			i = (EjbQLAST)_t;
			EjbQLAST i_AST_in = null;
			i_AST = (EjbQLAST)astFactory.create(i);
			astFactory.addASTChild(currentAST, i_AST);
			match(_t,INPUT_PARAMETER);
			_t = _t.getNextSibling();
			// A failed test outside a guess becomes ExpectedDatetimeQuantityException with the
			// parameter's symbol; inside a guess the SemanticException is rethrown unchanged.
			if ( !(isDatetime(i_AST.getSymbol().getType()))) {
				throw new SemanticException("isDatetime(i_AST.getSymbol().getType())");
			}
			datetime_input_parameter_AST = (EjbQLAST)currentAST.root;
		}
		catch (SemanticException ex) {
			if (inputState.guessing==0) {
				throw new ExpectedDatetimeQuantityException (
					i_AST.getSymbol());
			} else {
				throw ex;
			}
		}
		returnAST = datetime_input_parameter_AST;
		_retTree = _t;
	}

	/**
	 * Resolves the path and tests the final symbol's type name with isDatetime, so during a guess
	 * a left operand that is not a timestamp fails the datetime trial quietly.
	 */
	public final void datetime_single_valued_path_expression(AST _t) throws RecognitionException {

		EjbQLAST datetime_single_valued_path_expression_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST datetime_single_valued_path_expression_AST = null;

		Symbol sym = null;

		try {
			sym=single_valued_path_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			if ( !(isDatetime(sym.getType()))) {
				throw new SemanticException("isDatetime(sym.getType())");
			}
			datetime_single_valued_path_expression_AST = (EjbQLAST)currentAST.root;
		}
		catch (SemanticException ex) {
			if (inputState.guessing==0) {
				throw new ExpectedDatetimeQuantityException (sym);
			} else {
				throw ex;
			}
		}
		returnAST = datetime_single_valued_path_expression_AST;
		_retTree = _t;
	}

	/**
	 * Left operand of a datetime comparison, restricted to a timestamp path; literals and
	 * parameters are accepted only on the right.
	 */
	public final void datetime_value(AST _t) throws RecognitionException {

		EjbQLAST datetime_value_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST datetime_value_AST = null;

		datetime_single_valued_path_expression(_t);
		_t = _retTree;
		astFactory.addASTChild(currentAST, returnAST);
		datetime_value_AST = (EjbQLAST)currentAST.root;
		returnAST = datetime_value_AST;
		_retTree = _t;
	}

	/**
	 * Entry rule: walks the from, select and optional where subtrees as consecutive siblings
	 * starting at the given node. The from clause is walked first, but it only checks declarations
	 * that symTab already holds, so every name must be present in the table before the walk
	 * starts. If a sibling follows select it must be where, and anything after where is left
	 * unexamined.
	 */
	public final void ejbql(AST _t) throws RecognitionException {

		EjbQLAST ejbql_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST ejbql_AST = null;

		// The first node must be the from node; any other type fails inside from_clause's match.
		from_clause(_t);
		_t = _retTree;
		astFactory.addASTChild(currentAST, returnAST);
		select_clause(_t);
		_t = _retTree;
		astFactory.addASTChild(currentAST, returnAST);
		{
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		// _t became ASTNULL above when select has no sibling, which is how a query without a where
		// clause ends normally.
		case NULL_TREE_LOOKAHEAD:
		{
			break;
		}
		// The where subtree is added as a third top-level output node beside the from and select
		// copies.
		case 21: // "where"
		{
			where_clause(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		}
		ejbql_AST = (EjbQLAST)currentAST.root;
		returnAST = ejbql_AST;
		_retTree = _t;
	}

	/**
	 * Walks empty or NOT_EMPTY over one collection-valued path; the output keeps the operator's
	 * original type, and the path's last step must carry a kind 3 symbol.
	 */
	public final void empty_collection_comparison_expression(AST _t) throws RecognitionException {

		EjbQLAST empty_collection_comparison_expression_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST empty_collection_comparison_expression_AST = null;

		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case NOT_EMPTY:
		{
			AST __t49 = _t;
			EjbQLAST tmp20_AST = null;
			EjbQLAST tmp20_AST_in = null;
			tmp20_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
			tmp20_AST_in = (EjbQLAST)_t;
			astFactory.addASTChild(currentAST, tmp20_AST);
			ASTPair __currentAST49 = currentAST.copy();
			currentAST.root = currentAST.child;
			currentAST.child = null;
			match(_t,NOT_EMPTY);
			_t = _t.getFirstChild();
			collection_valued_path_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			currentAST = __currentAST49;
			_t = __t49;
			_t = _t.getNextSibling();
			empty_collection_comparison_expression_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case 31: // "empty"
		{
			AST __t48 = _t;
			EjbQLAST tmp19_AST = null;
			EjbQLAST tmp19_AST_in = null;
			tmp19_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
			tmp19_AST_in = (EjbQLAST)_t;
			astFactory.addASTChild(currentAST, tmp19_AST);
			ASTPair __currentAST48 = currentAST.copy();
			currentAST.root = currentAST.child;
			currentAST.child = null;
			match(_t,31);
			_t = _t.getFirstChild();
			collection_valued_path_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			currentAST = __currentAST48;
			_t = __t48;
			_t = _t.getNextSibling();
			empty_collection_comparison_expression_AST = (EjbQLAST)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		returnAST = empty_collection_comparison_expression_AST;
		_retTree = _t;
	}

	/**
	 * Walks = or <> with an entity bean value on the left and an entity bean expression on the
	 * right. Outside a guess it retypes the copy to ENTITY_BEAN_EQUAL or ENTITY_BEAN_NOT_EQUAL.
	 * The right side may also be an input parameter, which is copied without a type check.
	 */
	public final void entity_bean_comparison(AST _t) throws RecognitionException {

		EjbQLAST entity_bean_comparison_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST entity_bean_comparison_AST = null;
		EjbQLAST e = null;
		EjbQLAST e_AST = null;
		EjbQLAST n = null;
		EjbQLAST n_AST = null;

		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case EQUAL:
		{
			AST __t94 = _t;
			e = _t==ASTNULL ? null :(EjbQLAST)_t;
			EjbQLAST e_AST_in = null;
			e_AST = (EjbQLAST)astFactory.create(e);
			astFactory.addASTChild(currentAST, e_AST);
			ASTPair __currentAST94 = currentAST.copy();
			currentAST.root = currentAST.child;
			currentAST.child = null;
			match(_t,EQUAL);
			_t = _t.getFirstChild();
			entity_bean_value(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			entity_bean_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			if ( inputState.guessing==0 ) {
				((CommonAST)e_AST).setType(ENTITY_BEAN_EQUAL);
			}
			currentAST = __currentAST94;
			_t = __t94;
			_t = _t.getNextSibling();
			entity_bean_comparison_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case NOT_EQUAL:
		{
			AST __t95 = _t;
			n = _t==ASTNULL ? null :(EjbQLAST)_t;
			EjbQLAST n_AST_in = null;
			n_AST = (EjbQLAST)astFactory.create(n);
			astFactory.addASTChild(currentAST, n_AST);
			ASTPair __currentAST95 = currentAST.copy();
			currentAST.root = currentAST.child;
			currentAST.child = null;
			match(_t,NOT_EQUAL);
			_t = _t.getFirstChild();
			entity_bean_value(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			entity_bean_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			if ( inputState.guessing==0 ) {
				((CommonAST)n_AST).setType(ENTITY_BEAN_NOT_EQUAL);
			}
			currentAST = __currentAST95;
			_t = __t95;
			_t = _t.getNextSibling();
			entity_bean_comparison_AST = (EjbQLAST)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		returnAST = entity_bean_comparison_AST;
		_retTree = _t;
	}

	/**
	 * Accepts an identification variable, a navigation ending at an abstract schema, or an input
	 * parameter. Only a NoViableAltException is turned into ExpectedEntityBeanException, and only
	 * outside a guess; other failures from entity_bean_value leave with their own types.
	 */
	public final void entity_bean_expression(AST _t) throws RecognitionException {

		EjbQLAST entity_bean_expression_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST entity_bean_expression_AST = null;

		try {
			if (_t==null) _t=ASTNULL;
			switch ( _t.getType()) {
			case IDENT:
			case DOT:
			{
				entity_bean_value(_t);
				_t = _retTree;
				astFactory.addASTChild(currentAST, returnAST);
				entity_bean_expression_AST = (EjbQLAST)currentAST.root;
				break;
			}
			// The parameter is copied as a leaf with no symbol test, unlike the string, numeric,
			// boolean and datetime parameter rules.
			case INPUT_PARAMETER:
			{
				EjbQLAST tmp36_AST = null;
				EjbQLAST tmp36_AST_in = null;
				tmp36_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
				tmp36_AST_in = (EjbQLAST)_t;
				astFactory.addASTChild(currentAST, tmp36_AST);
				match(_t,INPUT_PARAMETER);
				_t = _t.getNextSibling();
				entity_bean_expression_AST = (EjbQLAST)currentAST.root;
				break;
			}
			default:
			{
				throw new NoViableAltException(_t);
			}
			}
		}
		catch (NoViableAltException ex) {
			if (inputState.guessing==0) {
				// _t still points at the node this rule started on, which is ASTNULL when the
				// right operand is missing.
				throw new ExpectedEntityBeanException(_t);
			} else {
				throw ex;
			}
		}
		returnAST = entity_bean_expression_AST;
		_retTree = _t;
	}

	/**
	 * Requires the result of a single-valued navigation to be an abstract schema symbol.
	 * single_valued_navigation returns the value of getAbstractSchemaName for its last CMR field,
	 * and the predicate checks that value's kind; outside a guess a mismatch becomes
	 * ExpectedEntityBeanException carrying that symbol.
	 */
	public final void entity_bean_single_valued_navigation(AST _t) throws RecognitionException {

		EjbQLAST entity_bean_single_valued_navigation_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST entity_bean_single_valued_navigation_AST = null;

		Symbol sym = null;

		try {
			sym=single_valued_navigation(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			// If the navigation's last field has no schema and sym is null, this call throws
			// NullPointerException, which the catch does not handle.
			if ( !(sym.getKind() == Symbol.ABSTRACT_SCHEMA_NAME)) {
				throw new SemanticException("sym.getKind() == Symbol.ABSTRACT_SCHEMA_NAME");
			}
			entity_bean_single_valued_navigation_AST = (EjbQLAST)currentAST.root;
		}
		catch (SemanticException ex) {
			if (inputState.guessing==0) {
				throw new ExpectedEntityBeanException(sym);
			} else {
				throw ex;
			}
		}
		returnAST = entity_bean_single_valued_navigation_AST;
		_retTree = _t;
	}

	/**
	 * Left operand of an entity bean comparison: a bare identification variable or a DOT
	 * navigation. A DOT here goes to single_valued_navigation, not single_valued_path_expression,
	 * so the last step must be a kind 2 field and a CMP field is rejected.
	 */
	public final void entity_bean_value(AST _t) throws RecognitionException {

		EjbQLAST entity_bean_value_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST entity_bean_value_AST = null;

		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case IDENT:
		{
			identification_variable(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			entity_bean_value_AST = (EjbQLAST)currentAST.root;
			break;
		}
		// For o.customer, customer must be a single-valued CMR field in o's schema, and the schema
		// it leads to must be of abstract schema kind.
		case DOT:
		{
			entity_bean_single_valued_navigation(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			entity_bean_value_AST = (EjbQLAST)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		returnAST = entity_bean_value_AST;
		_retTree = _t;
	}

	/**
	 * Accepts one STRING_LITERAL as a like escape and, outside a guess, rejects it with
	 * BadEscapeCharacterException unless its text has exactly three characters. A literal with a
	 * two-character body has text of length 4 and is rejected; the check is skipped entirely
	 * during a guess.
	 */
	public final void escape_character(AST _t) throws RecognitionException {

		EjbQLAST escape_character_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST escape_character_AST = null;
		EjbQLAST s = null;
		EjbQLAST s_AST = null;

		s = (EjbQLAST)_t;
		EjbQLAST s_AST_in = null;
		s_AST = (EjbQLAST)astFactory.create(s);
		astFactory.addASTChild(currentAST, s_AST);
		match(_t,STRING_LITERAL);
		_t = _t.getNextSibling();
		// the literal text includes its quotes, so a single character has length 3
		if ( inputState.guessing==0 && ((CommonAST)s_AST).getText().length() != 3) {
			// The literal has been copied and matched before this check, so the error is raised
			// after the walk has already moved past the node.
			throw new BadEscapeCharacterException(((CommonAST)s_AST).getText());
		}
		escape_character_AST = (EjbQLAST)currentAST.root;
		returnAST = escape_character_AST;
		_retTree = _t;
	}

	/**
	 * Walks the from node, requiring one or more declaration children. The loop stops at the first
	 * child that is neither declaration type, and any such trailing children are skipped, because
	 * the walk then returns to the from node and moves to its sibling.
	 */
	public final void from_clause(AST _t) throws RecognitionException {

		EjbQLAST from_clause_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST from_clause_AST = null;

		AST __t4 = _t;
		EjbQLAST tmp1_AST = null;
		EjbQLAST tmp1_AST_in = null;
		tmp1_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
		tmp1_AST_in = (EjbQLAST)_t;
		astFactory.addASTChild(currentAST, tmp1_AST);
		ASTPair __currentAST4 = currentAST.copy();
		currentAST.root = currentAST.child;
		currentAST.child = null;
		match(_t,10); // "from"
		_t = _t.getFirstChild();
		int _cnt6=0;
		while (true) {
			if (_t==null) _t=ASTNULL;
			// The loop also ends on ASTNULL after the last child, since its type is
			// NULL_TREE_LOOKAHEAD.
			if (_t.getType()!=COLLECTION_MEMBER_DECLARATION && _t.getType()!=RANGE_VARIABLE_DECLARATION) {
				break;
			}
			identification_variable_declaration(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			_cnt6++;
		}
		// _cnt6 counts the declarations walked; zero means a from node with no declaration, which
		// is rejected.
		if ( _cnt6<1 ) {
			throw new NoViableAltException(_t);
		}
		currentAST = __currentAST4;
		// The rewind to the from node is what skips any children the loop did not accept.
		_t = __t4;
		_t = _t.getNextSibling();
		from_clause_AST = (EjbQLAST)currentAST.root;
		returnAST = from_clause_AST;
		_retTree = _t;
	}

	/**
	 * Walks length, locate, abs and sqrt. length takes one string expression, locate two string
	 * expressions and an optional arithmetic third argument, and abs and sqrt one arithmetic
	 * expression each. The string arguments go through string_expression, so a numeric path there
	 * fails the isString test.
	 */
	public final void functions_returning_numerics(AST _t) throws RecognitionException {

		EjbQLAST functions_returning_numerics_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST functions_returning_numerics_AST = null;

		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 48: // "length"
		{
			AST __t123 = _t;
			EjbQLAST tmp37_AST = null;
			EjbQLAST tmp37_AST_in = null;
			tmp37_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
			tmp37_AST_in = (EjbQLAST)_t;
			astFactory.addASTChild(currentAST, tmp37_AST);
			ASTPair __currentAST123 = currentAST.copy();
			currentAST.root = currentAST.child;
			currentAST.child = null;
			match(_t,48);
			_t = _t.getFirstChild();
			string_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			currentAST = __currentAST123;
			_t = __t123;
			_t = _t.getNextSibling();
			functions_returning_numerics_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case 49: // "locate"
		{
			AST __t124 = _t;
			EjbQLAST tmp38_AST = null;
			EjbQLAST tmp38_AST_in = null;
			tmp38_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
			tmp38_AST_in = (EjbQLAST)_t;
			astFactory.addASTChild(currentAST, tmp38_AST);
			ASTPair __currentAST124 = currentAST.copy();
			currentAST.root = currentAST.child;
			currentAST.child = null;
			match(_t,49);
			_t = _t.getFirstChild();
			string_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			string_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			{
			// The third locate argument is optional: ASTNULL after the second string means it is
			// absent, and any numeric start token is walked as one arithmetic expression.
			if (_t==null) _t=ASTNULL;
			switch ( _t.getType()) {
			case NULL_TREE_LOOKAHEAD:
			{
				break;
			}
			case UNARY_MINUS:
			case DOT:
			case PLUS:
			case MINUS:
			case STAR:
			case DIV:
			case 48: // "length"
			case 49: // "locate"
			case 50: // "abs"
			case 51: // "sqrt"
			case INPUT_PARAMETER:
			case NUM_INT:
			case NUM_FLOAT:
			{
				arithmetic_expression(_t);
				_t = _retTree;
				astFactory.addASTChild(currentAST, returnAST);
				break;
			}
			default:
			{
				throw new NoViableAltException(_t);
			}
			}
			}
			currentAST = __currentAST124;
			_t = __t124;
			_t = _t.getNextSibling();
			functions_returning_numerics_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case 50: // "abs"
		{
			AST __t126 = _t;
			EjbQLAST tmp39_AST = null;
			EjbQLAST tmp39_AST_in = null;
			tmp39_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
			tmp39_AST_in = (EjbQLAST)_t;
			astFactory.addASTChild(currentAST, tmp39_AST);
			ASTPair __currentAST126 = currentAST.copy();
			currentAST.root = currentAST.child;
			currentAST.child = null;
			match(_t,50);
			_t = _t.getFirstChild();
			arithmetic_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			currentAST = __currentAST126;
			_t = __t126;
			_t = _t.getNextSibling();
			functions_returning_numerics_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case 51: // "sqrt"
		{
			AST __t127 = _t;
			EjbQLAST tmp40_AST = null;
			EjbQLAST tmp40_AST_in = null;
			tmp40_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
			tmp40_AST_in = (EjbQLAST)_t;
			astFactory.addASTChild(currentAST, tmp40_AST);
			ASTPair __currentAST127 = currentAST.copy();
			currentAST.root = currentAST.child;
			currentAST.child = null;
			match(_t,51);
			_t = _t.getFirstChild();
			arithmetic_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			currentAST = __currentAST127;
			_t = __t127;
			_t = _t.getNextSibling();
			functions_returning_numerics_AST = (EjbQLAST)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		returnAST = functions_returning_numerics_AST;
		_retTree = _t;
	}

	/**
	 * concat walks two string expressions, and substring walks a string expression followed by two
	 * arithmetic expressions; the output keeps the function node with copies of the walked
	 * arguments, and extra children are never examined.
	 */
	public final void functions_returning_strings(AST _t) throws RecognitionException {

		EjbQLAST functions_returning_strings_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST functions_returning_strings_AST = null;

		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 46: // "concat"
		{
			AST __t120 = _t;
			EjbQLAST tmp46_AST = null;
			EjbQLAST tmp46_AST_in = null;
			tmp46_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
			tmp46_AST_in = (EjbQLAST)_t;
			astFactory.addASTChild(currentAST, tmp46_AST);
			ASTPair __currentAST120 = currentAST.copy();
			currentAST.root = currentAST.child;
			currentAST.child = null;
			match(_t,46);
			_t = _t.getFirstChild();
			string_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			string_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			currentAST = __currentAST120;
			_t = __t120;
			_t = _t.getNextSibling();
			functions_returning_strings_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case 47: // "substring"
		{
			AST __t121 = _t;
			EjbQLAST tmp47_AST = null;
			EjbQLAST tmp47_AST_in = null;
			tmp47_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
			tmp47_AST_in = (EjbQLAST)_t;
			astFactory.addASTChild(currentAST, tmp47_AST);
			ASTPair __currentAST121 = currentAST.copy();
			currentAST.root = currentAST.child;
			currentAST.child = null;
			match(_t,47);
			_t = _t.getFirstChild();
			string_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			arithmetic_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			arithmetic_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			currentAST = __currentAST121;
			_t = __t121;
			_t = _t.getNextSibling();
			functions_returning_strings_AST = (EjbQLAST)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		returnAST = functions_returning_strings_AST;
		_retTree = _t;
	}

	/**
	 * Looks up the IDENT's text with the one-argument lookup, requires kind 4, attaches that
	 * symbol to the output copy outside a guess, and returns the variable's abstract schema
	 * symbol. Callers such as single_valued_navigation use the returned symbol as the scope of the
	 * next lookup, so for o.customer the name customer is looked up within o's schema.
	 */
	public final Symbol  identification_variable(AST _t) throws RecognitionException {
		Symbol absSym = null;

		EjbQLAST identification_variable_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST identification_variable_AST = null;
		EjbQLAST s = null;
		EjbQLAST s_AST = null;

		String name = _t.getText();
		// An absent node throws NullPointerException at getText, since this rule does not
		// substitute ASTNULL.
		Symbol sym = symTab.lookupSymbol(name);

		// kind 4: identification variable
		if (sym == null || sym.getKind() != 4) {
			throw new ExpectedIdentificationVarException(_t.getText());
		}
		// The value returned is the schema symbol, while the variable's own symbol is the one
		// attached to the node.
		absSym = sym.getAbstractSchemaName();

		s = (EjbQLAST)_t;
		EjbQLAST s_AST_in = null;
		s_AST = (EjbQLAST)astFactory.create(s);
		astFactory.addASTChild(currentAST, s_AST);
		match(_t,IDENT);
		_t = _t.getNextSibling();
		// The attached symbol is the variable itself, so the produced tree lets a reader of each
		// IDENT find its declaration.
		if ( inputState.guessing==0 ) {
			s_AST.setSymbol(sym);
		}
		identification_variable_AST = (EjbQLAST)currentAST.root;
		returnAST = identification_variable_AST;
		_retTree = _t;
		return absSym;
	}

	/**
	 * Dispatches one from-clause child by its node type to the collection-member rule or the
	 * range-variable rule.
	 */
	public final void identification_variable_declaration(AST _t) throws RecognitionException {

		EjbQLAST identification_variable_declaration_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST identification_variable_declaration_AST = null;

		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case COLLECTION_MEMBER_DECLARATION:
		{
			collection_member_declaration(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			identification_variable_declaration_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case RANGE_VARIABLE_DECLARATION:
		{
			range_variable_declaration(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			identification_variable_declaration_AST = (EjbQLAST)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		returnAST = identification_variable_declaration_AST;
		_retTree = _t;
	}

	/**
	 * Walks an in node: a string path first, then one or more string literals. For children path,
	 * 'a', 'b' the loop copies two literals and stops at ASTNULL. Input parameters and numeric
	 * literals are not accepted in the list, and a path that is not a string fails in
	 * string_single_valued_path_expression.
	 */
	public final void in_expression(AST _t) throws RecognitionException {

		EjbQLAST in_expression_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST in_expression_AST = null;

		AST __t38 = _t;
		EjbQLAST tmp17_AST = null;
		EjbQLAST tmp17_AST_in = null;
		tmp17_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
		tmp17_AST_in = (EjbQLAST)_t;
		astFactory.addASTChild(currentAST, tmp17_AST);
		ASTPair __currentAST38 = currentAST.copy();
		currentAST.root = currentAST.child;
		currentAST.child = null;
		match(_t,12); // "in"
		_t = _t.getFirstChild();
		// The tested path must resolve to java.lang.String; outside a guess a failure becomes
		// ExpectedStringQuantityException.
		string_single_valued_path_expression(_t);
		_t = _retTree;
		astFactory.addASTChild(currentAST, returnAST);
		int _cnt40=0;
		while (true) {
			if (_t==null) _t=ASTNULL;
			if (_t.getType()!=STRING_LITERAL) {
				break;
			}
			EjbQLAST tmp18_AST = null;
			EjbQLAST tmp18_AST_in = null;
			tmp18_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
			tmp18_AST_in = (EjbQLAST)_t;
			astFactory.addASTChild(currentAST, tmp18_AST);
			match(_t,STRING_LITERAL);
			_t = _t.getNextSibling();
			_cnt40++;
		}
		// A list with no literals leaves _cnt40 at zero and is rejected.
		if ( _cnt40<1 ) {
			throw new NoViableAltException(_t);
		}
		currentAST = __currentAST38;
		_t = __t38;
		_t = _t.getNextSibling();
		in_expression_AST = (EjbQLAST)currentAST.root;
		returnAST = in_expression_AST;
		_retTree = _t;
	}

	/**
	 * Compares the type name with three spellings: the text Boolean.TYPE, the primitive name
	 * boolean and java.lang.Boolean. A null name matches none and returns false, because each test
	 * calls equals on a non-null string.
	 */
	private boolean isBoolean(String typeName) {
		return "Boolean.TYPE".equals(typeName)
			|| boolean.class.getName().equals(typeName)
			|| Boolean.class.getName().equals(typeName);
	}

	/**
	 * Only the exact name java.sql.Timestamp counts, and any other date or time type name returns
	 * false; null also returns false.
	 */
	private boolean isDatetime(String typeName) {
		return "java.sql.Timestamp".equals(typeName);
	}

	/**
	 * Accepts byte, short, int, long, float and double in three spellings each: the text of the
	 * wrapper's TYPE constant, the primitive name such as int, and the wrapper's full name such as
	 * java.lang.Integer. Any other name returns false, for example java.math.BigDecimal, and so
	 * does null.
	 */
	private boolean isNumeric(String typeName) {
		return "Byte.TYPE".equals(typeName)
			|| byte.class.getName().equals(typeName)
			|| Byte.class.getName().equals(typeName)
			|| "Short.TYPE".equals(typeName)
			|| short.class.getName().equals(typeName)
			|| Short.class.getName().equals(typeName)
			|| "Integer.TYPE".equals(typeName)
			|| int.class.getName().equals(typeName)
			|| Integer.class.getName().equals(typeName)
			|| "Long.TYPE".equals(typeName)
			|| long.class.getName().equals(typeName)
			|| Long.class.getName().equals(typeName)
			|| "Float.TYPE".equals(typeName)
			|| float.class.getName().equals(typeName)
			|| Float.class.getName().equals(typeName)
			|| "Double.TYPE".equals(typeName)
			|| double.class.getName().equals(typeName)
			|| Double.class.getName().equals(typeName);
	}

	/**
	 * Only java.lang.String counts, so a char or java.lang.Character field is not a string for
	 * these checks.
	 */
	private boolean isString(String typeName) {
		return "java.lang.String".equals(typeName);
	}

	/**
	 * Walks like: a string path, a pattern literal and an optional escape literal. The escape is
	 * present when the third child is a STRING_LITERAL and absent when the children end.
	 */
	public final void like_expression(AST _t) throws RecognitionException {

		EjbQLAST like_expression_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST like_expression_AST = null;

		AST __t42 = _t;
		EjbQLAST tmp16_AST = null;
		EjbQLAST tmp16_AST_in = null;
		tmp16_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
		tmp16_AST_in = (EjbQLAST)_t;
		astFactory.addASTChild(currentAST, tmp16_AST);
		ASTPair __currentAST42 = currentAST.copy();
		currentAST.root = currentAST.child;
		currentAST.child = null;
		match(_t,27); // "like"
		_t = _t.getFirstChild();
		string_single_valued_path_expression(_t);
		_t = _retTree;
		astFactory.addASTChild(currentAST, returnAST);
		pattern_value(_t);
		_t = _retTree;
		astFactory.addASTChild(currentAST, returnAST);
		{
		if (_t==null) _t=ASTNULL;
		// Any other third child, such as an input parameter, is rejected with
		// NoViableAltException.
		switch ( _t.getType()) {
		case NULL_TREE_LOOKAHEAD:
		{
			break;
		}
		case STRING_LITERAL:
		{
			escape_character(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		}
		currentAST = __currentAST42;
		_t = __t42;
		_t = _t.getNextSibling();
		like_expression_AST = (EjbQLAST)currentAST.root;
		returnAST = like_expression_AST;
		_retTree = _t;
	}

	/**
	 * Copies a NUM_INT or NUM_FLOAT node as it is; the literal's text is neither converted nor
	 * range-checked here.
	 */
	public final void literal(AST _t) throws RecognitionException {

		EjbQLAST literal_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST literal_AST = null;

		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case NUM_INT:
		{
			EjbQLAST tmp44_AST = null;
			EjbQLAST tmp44_AST_in = null;
			tmp44_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
			tmp44_AST_in = (EjbQLAST)_t;
			astFactory.addASTChild(currentAST, tmp44_AST);
			match(_t,NUM_INT);
			_t = _t.getNextSibling();
			literal_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case NUM_FLOAT:
		{
			EjbQLAST tmp45_AST = null;
			EjbQLAST tmp45_AST_in = null;
			tmp45_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
			tmp45_AST_in = (EjbQLAST)_t;
			astFactory.addASTChild(currentAST, tmp45_AST);
			match(_t,NUM_FLOAT);
			_t = _t.getNextSibling();
			literal_AST = (EjbQLAST)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		returnAST = literal_AST;
		_retTree = _t;
	}

	// EQUAL, GT, LT and NOT_EQUAL
	private static final long[] mk_tokenSet_0() {
		// The first word holds the bits for token types 0 to 63, one bit per type, and the second
		// word is zero, so the set contains no type from 64 upward.
		long[] data = { 738734374912L, 0L};
		return data;
	}

	/**
	 * Walks null or NOT_NULL over one single-valued path. When the path's final symbol is a
	 * CMRSymbol, the copy is retyped to ENTITY_BEAN_NULL or ENTITY_BEAN_NOT_NULL outside a guess;
	 * otherwise the operator keeps its type. For o.customer with customer a single-valued CMR
	 * field the result is ENTITY_BEAN_NULL, while a path whose symbol is not a CMRSymbol stays as
	 * it was.
	 */
	public final void null_comparison_expression(AST _t) throws RecognitionException {

		EjbQLAST null_comparison_expression_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST null_comparison_expression_AST = null;
		EjbQLAST isNull = null;
		EjbQLAST isNull_AST = null;
		EjbQLAST notNull = null;
		EjbQLAST notNull_AST = null;
		Symbol sym = null;

		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		// The retype happens after the pair is restored, which works because notNull_AST still
		// refers to the copied node at this rule's root.
		case NOT_NULL:
		{
			AST __t46 = _t;
			notNull = _t==ASTNULL ? null :(EjbQLAST)_t;
			EjbQLAST notNull_AST_in = null;
			notNull_AST = (EjbQLAST)astFactory.create(notNull);
			astFactory.addASTChild(currentAST, notNull_AST);
			ASTPair __currentAST46 = currentAST.copy();
			currentAST.root = currentAST.child;
			currentAST.child = null;
			match(_t,NOT_NULL);
			_t = _t.getFirstChild();
			sym=single_valued_path_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			currentAST = __currentAST46;
			_t = __t46;
			_t = _t.getNextSibling();
			// a CMR field is tested as an entity bean reference
			if ( inputState.guessing==0 && sym instanceof CMRSymbol) {
				((CommonAST)notNull_AST).setType(ENTITY_BEAN_NOT_NULL);
			}
			null_comparison_expression_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case 30: // "null"
		{
			AST __t45 = _t;
			isNull = _t==ASTNULL ? null :(EjbQLAST)_t;
			EjbQLAST isNull_AST_in = null;
			isNull_AST = (EjbQLAST)astFactory.create(isNull);
			astFactory.addASTChild(currentAST, isNull_AST);
			ASTPair __currentAST45 = currentAST.copy();
			currentAST.root = currentAST.child;
			currentAST.child = null;
			match(_t,30);
			_t = _t.getFirstChild();
			sym=single_valued_path_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			currentAST = __currentAST45;
			_t = __t45;
			_t = _t.getNextSibling();
			// sym is the field's own symbol, as returned by single_valued_path_expression, so the
			// class test looks at the last name in the path.
			if ( inputState.guessing==0 && sym instanceof CMRSymbol) {
				((CommonAST)isNull_AST).setType(ENTITY_BEAN_NULL);
			}
			null_comparison_expression_AST = (EjbQLAST)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		returnAST = null_comparison_expression_AST;
		_retTree = _t;
	}

	/**
	 * Accepts only a STRING_LITERAL as the like pattern; a parameter or path in this position
	 * fails in match.
	 */
	public final void pattern_value(AST _t) throws RecognitionException {

		EjbQLAST pattern_value_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST pattern_value_AST = null;

		EjbQLAST tmp33_AST = null;
		EjbQLAST tmp33_AST_in = null;
		tmp33_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
		tmp33_AST_in = (EjbQLAST)_t;
		astFactory.addASTChild(currentAST, tmp33_AST);
		match(_t,STRING_LITERAL);
		_t = _t.getNextSibling();
		pattern_value_AST = (EjbQLAST)currentAST.root;
		returnAST = pattern_value_AST;
		_retTree = _t;
	}

	/**
	 * Walks a declaration whose first child names an abstract schema and whose second is the
	 * identification variable. Both must already be resolved: the schema through the symbol on its
	 * node and the variable through symTab.
	 */
	public final void range_variable_declaration(AST _t) throws RecognitionException {

		EjbQLAST range_variable_declaration_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST range_variable_declaration_AST = null;

		AST __t11 = _t;
		EjbQLAST tmp6_AST = null;
		EjbQLAST tmp6_AST_in = null;
		tmp6_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
		tmp6_AST_in = (EjbQLAST)_t;
		astFactory.addASTChild(currentAST, tmp6_AST);
		ASTPair __currentAST11 = currentAST.copy();
		currentAST.root = currentAST.child;
		currentAST.child = null;
		match(_t,RANGE_VARIABLE_DECLARATION);
		_t = _t.getFirstChild();
		// The schema check reads the node's own symbol and throws
		// ExpectedAbstractSchemaNameException before any match if it is missing.
		abstract_schema_name(_t);
		_t = _retTree;
		astFactory.addASTChild(currentAST, returnAST);
		identification_variable(_t);
		_t = _retTree;
		astFactory.addASTChild(currentAST, returnAST);
		currentAST = __currentAST11;
		_t = __t11;
		_t = _t.getNextSibling();
		range_variable_declaration_AST = (EjbQLAST)currentAST.root;
		returnAST = range_variable_declaration_AST;
		_retTree = _t;
	}

	/**
	 * Accepts a select node or a distinct node, each with one select_clause_body child; the output
	 * keeps which of the two it was as the node's type.
	 */
	public final void select_clause(AST _t) throws RecognitionException {

		EjbQLAST select_clause_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST select_clause_AST = null;

		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 18: // "select"
		{
			AST __t22 = _t;
			EjbQLAST tmp2_AST = null;
			EjbQLAST tmp2_AST_in = null;
			tmp2_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
			tmp2_AST_in = (EjbQLAST)_t;
			astFactory.addASTChild(currentAST, tmp2_AST);
			ASTPair __currentAST22 = currentAST.copy();
			currentAST.root = currentAST.child;
			currentAST.child = null;
			match(_t,18);
			_t = _t.getFirstChild();
			select_clause_body(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			currentAST = __currentAST22;
			_t = __t22;
			_t = _t.getNextSibling();
			select_clause_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case 19: // "distinct"
		{
			AST __t23 = _t;
			EjbQLAST tmp3_AST = null;
			EjbQLAST tmp3_AST_in = null;
			tmp3_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
			tmp3_AST_in = (EjbQLAST)_t;
			astFactory.addASTChild(currentAST, tmp3_AST);
			ASTPair __currentAST23 = currentAST.copy();
			currentAST.root = currentAST.child;
			currentAST.child = null;
			match(_t,19);
			_t = _t.getFirstChild();
			select_clause_body(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			currentAST = __currentAST23;
			_t = __t23;
			_t = _t.getNextSibling();
			select_clause_AST = (EjbQLAST)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		returnAST = select_clause_AST;
		_retTree = _t;
	}

	/**
	 * The selected item is either an identification variable or a single-valued path; the path's
	 * last field may be a CMP field or a single-valued CMR field, and its type is not restricted.
	 */
	public final void select_clause_body(AST _t) throws RecognitionException {

		EjbQLAST select_clause_body_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST select_clause_body_AST = null;

		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case IDENT:
		{
			identification_variable(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			select_clause_body_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case DOT:
		{
			single_valued_path_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			select_clause_body_AST = (EjbQLAST)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		returnAST = select_clause_body_AST;
		_retTree = _t;
	}

	/**
	 * Must be called before ejbql; the walker only reads the table and never adds to it.
	 */
	public void setSymbolTable(SymbolTable symTable) {
		symTab = symTable;
	}

	/**
	 * Dispatches a single condition by its operator type: empty tests, member tests, null tests,
	 * in, between, like, and the six relational operators.
	 */
	public final void simple_cond_expression(AST _t) throws RecognitionException {

		EjbQLAST simple_cond_expression_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST simple_cond_expression_AST = null;

		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case NOT_EMPTY:
		case 31: // "empty"
		{
			empty_collection_comparison_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			simple_cond_expression_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case NOT_MEMBER:
		case 32: // "member"
		{
			collection_member_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			simple_cond_expression_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case NOT_NULL:
		case 30: // "null"
		{
			null_comparison_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			simple_cond_expression_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case 12: // "in"
		{
			in_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			simple_cond_expression_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case 25: // "between"
		{
			between_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			simple_cond_expression_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case 27: // "like"
		{
			like_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			simple_cond_expression_AST = (EjbQLAST)currentAST.root;
			break;
		}
		// All six relational operators go to comparison_expression, which chooses the comparison
		// kind from the left operand.
		case EQUAL:
		case GT:
		case GE:
		case LT:
		case LE:
		case NOT_EQUAL:
		{
			comparison_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			simple_cond_expression_AST = (EjbQLAST)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		returnAST = simple_cond_expression_AST;
		_retTree = _t;
	}

	/**
	 * Looks the name up in the scope passed in, requires kind 2, attaches the symbol outside a
	 * guess, and returns the field's abstract schema symbol, so that the next step of a chain can
	 * look up its own name in that schema.
	 */
	public final Symbol  single_valued_cmr_field(AST _t,
		 Symbol scope
	) throws RecognitionException {
		Symbol absSym = null;

		EjbQLAST single_valued_cmr_field_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST single_valued_cmr_field_AST = null;
		EjbQLAST s = null;
		EjbQLAST s_AST = null;

		String name = _t.getText();
		// The scope is the schema symbol returned by the left part of the path; the lookup result
		// depends on it, so the same name can resolve differently under different variables.
		Symbol sym = symTab.lookupSymbol(name, scope);

		// kind 2: single-valued CMR field
		if (sym == null || sym.getKind() != 2) {
			throw new ExpectedSingleValuedCMRFieldException(_t.getText());
		}
		// The schema this field leads to becomes the return value, which the caller passes on as
		// the next scope.
		absSym = sym.getAbstractSchemaName();

		s = (EjbQLAST)_t;
		EjbQLAST s_AST_in = null;
		s_AST = (EjbQLAST)astFactory.create(s);
		astFactory.addASTChild(currentAST, s_AST);
		match(_t,IDENT);
		_t = _t.getNextSibling();
		if ( inputState.guessing==0 ) {
			s_AST.setSymbol(sym);
		}
		single_valued_cmr_field_AST = (EjbQLAST)currentAST.root;
		returnAST = single_valued_cmr_field_AST;
		_retTree = _t;
		return absSym;
	}

	/**
	 * Walks DOT(left, field), where left is an identification variable or a nested navigation and
	 * field is a single-valued CMR field, and returns the abstract schema reached through the last
	 * field. For DOT(DOT(o, a), b) the inner call returns a's schema, which becomes the scope for
	 * looking up b.
	 */
	public final Symbol  single_valued_navigation(AST _t) throws RecognitionException {
		Symbol sym = null;

		EjbQLAST single_valued_navigation_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST single_valued_navigation_AST = null;

		AST __t16 = _t;
		EjbQLAST tmp10_AST = null;
		EjbQLAST tmp10_AST_in = null;
		tmp10_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
		tmp10_AST_in = (EjbQLAST)_t;
		astFactory.addASTChild(currentAST, tmp10_AST);
		ASTPair __currentAST16 = currentAST.copy();
		currentAST.root = currentAST.child;
		currentAST.child = null;
		match(_t,DOT);
		_t = _t.getFirstChild();
		{
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case IDENT:
		{
			sym=identification_variable(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			break;
		}
		case DOT:
		{
			sym=single_valued_navigation(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		}
		// sym holds the scope from the left side here and is replaced by the schema of this step's
		// field.
		sym=single_valued_cmr_field(_t,sym);
		_t = _retTree;
		astFactory.addASTChild(currentAST, returnAST);
		currentAST = __currentAST16;
		_t = __t16;
		_t = _t.getNextSibling();
		single_valued_navigation_AST = (EjbQLAST)currentAST.root;
		returnAST = single_valued_navigation_AST;
		_retTree = _t;
		return sym;
	}

	/**
	 * Has the same left side as single_valued_navigation, but the last name may be a CMP field as
	 * well as a single-valued CMR field, and the value returned is that field's own symbol rather
	 * than its schema. The typed path rules test this symbol's type name, and
	 * null_comparison_expression checks whether it is a CMRSymbol.
	 */
	public final Symbol  single_valued_path_expression(AST _t) throws RecognitionException {
		Symbol sym = null;

		EjbQLAST single_valued_path_expression_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST single_valued_path_expression_AST = null;

		AST __t13 = _t;
		EjbQLAST tmp9_AST = null;
		EjbQLAST tmp9_AST_in = null;
		tmp9_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
		tmp9_AST_in = (EjbQLAST)_t;
		astFactory.addASTChild(currentAST, tmp9_AST);
		ASTPair __currentAST13 = currentAST.copy();
		currentAST.root = currentAST.child;
		currentAST.child = null;
		match(_t,DOT);
		_t = _t.getFirstChild();
		{
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case IDENT:
		{
			sym=identification_variable(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			break;
		}
		case DOT:
		{
			sym=single_valued_navigation(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		}
		// For DOT(DOT(o, customer), name), the left call returns customer's schema and this lookup
		// finds name within it.
		sym=cmp_or_single_valued_cmr_field(_t,sym);
		_t = _retTree;
		astFactory.addASTChild(currentAST, returnAST);
		currentAST = __currentAST13;
		_t = __t13;
		_t = _t.getNextSibling();
		single_valued_path_expression_AST = (EjbQLAST)currentAST.root;
		returnAST = single_valued_path_expression_AST;
		_retTree = _t;
		return sym;
	}

	/**
	 * Walks = or <> with a string value on the left and a string expression on the right, and
	 * retypes the copy to STRING_EQUAL or STRING_NOT_EQUAL outside a guess. The right side may be
	 * a literal or a parameter, although the left side may not.
	 */
	public final void string_comparison(AST _t) throws RecognitionException {

		EjbQLAST string_comparison_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST string_comparison_AST = null;
		EjbQLAST e = null;
		EjbQLAST e_AST = null;
		EjbQLAST n = null;
		EjbQLAST n_AST = null;

		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case EQUAL:
		{
			AST __t83 = _t;
			e = _t==ASTNULL ? null :(EjbQLAST)_t;
			EjbQLAST e_AST_in = null;
			e_AST = (EjbQLAST)astFactory.create(e);
			astFactory.addASTChild(currentAST, e_AST);
			ASTPair __currentAST83 = currentAST.copy();
			currentAST.root = currentAST.child;
			currentAST.child = null;
			match(_t,EQUAL);
			_t = _t.getFirstChild();
			string_value(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			string_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			if ( inputState.guessing==0 ) {
				((CommonAST)e_AST).setType(STRING_EQUAL);
			}
			currentAST = __currentAST83;
			_t = __t83;
			_t = _t.getNextSibling();
			string_comparison_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case NOT_EQUAL:
		{
			AST __t84 = _t;
			n = _t==ASTNULL ? null :(EjbQLAST)_t;
			EjbQLAST n_AST_in = null;
			n_AST = (EjbQLAST)astFactory.create(n);
			astFactory.addASTChild(currentAST, n_AST);
			ASTPair __currentAST84 = currentAST.copy();
			currentAST.root = currentAST.child;
			currentAST.child = null;
			match(_t,NOT_EQUAL);
			_t = _t.getFirstChild();
			string_value(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			string_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			if ( inputState.guessing==0 ) {
				((CommonAST)n_AST).setType(STRING_NOT_EQUAL);
			}
			currentAST = __currentAST84;
			_t = __t84;
			_t = _t.getNextSibling();
			string_comparison_AST = (EjbQLAST)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		returnAST = string_comparison_AST;
		_retTree = _t;
	}

	/**
	 * Any string operand: a path, a literal, concat or substring go to string_primary, and an
	 * input parameter goes to string_input_parameter, which checks its type.
	 */
	public final void string_expression(AST _t) throws RecognitionException {

		EjbQLAST string_expression_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST string_expression_AST = null;

		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case DOT:
		case STRING_LITERAL:
		case 46: // "concat"
		case 47: // "substring"
		{
			string_primary(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			string_expression_AST = (EjbQLAST)currentAST.root;
			break;
		}
		// Parameters are routed here, not to string_primary, because only this rule applies
		// isString to them.
		case INPUT_PARAMETER:
		{
			string_input_parameter(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			string_expression_AST = (EjbQLAST)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		returnAST = string_expression_AST;
		_retTree = _t;
	}

	/**
	 * Applies the same check as the other parameter rules, using isString; a parameter typed
	 * java.lang.String passes, and one typed int raises ExpectedStringQuantityException outside a
	 * guess.
	 */
	public final void string_input_parameter(AST _t) throws RecognitionException {

		EjbQLAST string_input_parameter_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST string_input_parameter_AST = null;
		EjbQLAST i = null;
		EjbQLAST i_AST = null;

		try {
			i = (EjbQLAST)_t;
			EjbQLAST i_AST_in = null;
			i_AST = (EjbQLAST)astFactory.create(i);
			astFactory.addASTChild(currentAST, i_AST);
			match(_t,INPUT_PARAMETER);
			_t = _t.getNextSibling();
			if ( !(isString(i_AST.getSymbol().getType()))) {
				throw new SemanticException("isString(i_AST.getSymbol().getType())");
			}
			string_input_parameter_AST = (EjbQLAST)currentAST.root;
		}
		catch (SemanticException ex) {
			if (inputState.guessing==0) {
				throw new ExpectedStringQuantityException (
					i_AST.getSymbol());
			} else {
				throw ex;
			}
		}
		returnAST = string_input_parameter_AST;
		_retTree = _t;
	}

	/**
	 * Chooses among a string path, a string literal and a concat or substring call by start token;
	 * the path must resolve to java.lang.String.
	 */
	public final void string_primary(AST _t) throws RecognitionException {

		EjbQLAST string_primary_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST string_primary_AST = null;

		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case DOT:
		{
			string_single_valued_path_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			string_primary_AST = (EjbQLAST)currentAST.root;
			break;
		}
		// The literal is copied as a leaf with no check on its text.
		case STRING_LITERAL:
		{
			EjbQLAST tmp48_AST = null;
			EjbQLAST tmp48_AST_in = null;
			tmp48_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
			tmp48_AST_in = (EjbQLAST)_t;
			astFactory.addASTChild(currentAST, tmp48_AST);
			match(_t,STRING_LITERAL);
			_t = _t.getNextSibling();
			string_primary_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case 46: // "concat"
		case 47: // "substring"
		{
			functions_returning_strings(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			string_primary_AST = (EjbQLAST)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		returnAST = string_primary_AST;
		_retTree = _t;
	}

	/**
	 * Resolves the path and tests its final symbol with isString. During a guess, the failure
	 * reaches the string trial in comparison_expression as a plain SemanticException, which moves
	 * the walk on to the boolean reading.
	 */
	public final void string_single_valued_path_expression(AST _t) throws RecognitionException {

		EjbQLAST string_single_valued_path_expression_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST string_single_valued_path_expression_AST = null;

		Symbol sym = null;

		try {
			sym=single_valued_path_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			if ( !(isString(sym.getType()))) {
				throw new SemanticException("isString(sym.getType())");
			}
			string_single_valued_path_expression_AST = (EjbQLAST)currentAST.root;
		}
		catch (SemanticException ex) {
			if (inputState.guessing==0) {
				throw new ExpectedStringQuantityException (sym);
			} else {
				throw ex;
			}
		}
		returnAST = string_single_valued_path_expression_AST;
		_retTree = _t;
	}

	/**
	 * Left operand of a string comparison: a string path or a concat or substring call. It takes
	 * no literal or parameter, so a literal on the left of = never selects the string reading.
	 */
	public final void string_value(AST _t) throws RecognitionException {

		EjbQLAST string_value_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST string_value_AST = null;

		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case DOT:
		{
			string_single_valued_path_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			string_value_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case 46: // "concat"
		case 47: // "substring"
		{
			functions_returning_strings(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			string_value_AST = (EjbQLAST)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		returnAST = string_value_AST;
		_retTree = _t;
	}

	/**
	 * Walks the where node and its single condition; nothing after the first child is examined.
	 */
	public final void where_clause(AST _t) throws RecognitionException {

		EjbQLAST where_clause_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST where_clause_AST = null;

		AST __t26 = _t;
		EjbQLAST tmp4_AST = null;
		EjbQLAST tmp4_AST_in = null;
		tmp4_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
		tmp4_AST_in = (EjbQLAST)_t;
		astFactory.addASTChild(currentAST, tmp4_AST);
		ASTPair __currentAST26 = currentAST.copy();
		currentAST.root = currentAST.child;
		currentAST.child = null;
		match(_t,21); // "where"
		_t = _t.getFirstChild();
		// The whole condition tree, with and, or and not in any nesting, is checked through this
		// one call.
		conditional_expression(_t);
		_t = _retTree;
		astFactory.addASTChild(currentAST, returnAST);
		currentAST = __currentAST26;
		_t = __t26;
		_t = _t.getNextSibling();
		where_clause_AST = (EjbQLAST)currentAST.root;
		returnAST = where_clause_AST;
		_retTree = _t;
	}
}
