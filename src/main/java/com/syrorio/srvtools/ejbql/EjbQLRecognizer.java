/*
 * Parses EJB QL query text into an EjbQLAST tree with a two-token-lookahead recursive-descent
 * parser built on the ANTLR 2 runtime, and checks identifiers against a SymbolTable as it goes.
 * Each rule method reads tokens through LA/LT/match and builds its subtree with astFactory. It
 * leaves that subtree in the shared returnAST field, where the calling rule picks it up and
 * attaches it. The from clause registers identification variables in the table, and path
 * expressions in the where clause later resolve against them, narrowing the scope one navigation
 * step at a time. When two tokens cannot pick an alternative, the parser marks the input,
 * trial-parses with inputState.guessing raised, and rewinds; during those trials every symbol
 * check and tree rewrite is skipped. setSymbolTable must be called before ejbql(), the entry rule.
 */
package com.syrorio.srvtools.ejbql;

import antlr.ASTPair;
import antlr.CommonAST;
import antlr.NoViableAltException;
import antlr.ParserSharedInputState;
import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenBuffer;
import antlr.TokenStream;
import antlr.TokenStreamException;
import antlr.collections.impl.ASTArray;
import antlr.collections.impl.BitSet;

/**
 * LL(2) parser for the query grammar; implementing EjbQLTokenTypes makes the token-type constants
 * (IDENT, DOT, NOT_MEMBER, UNARY_MINUS and so on) usable unqualified in every rule below.
 */
public class EjbQLRecognizer extends antlr.LLkParser       implements EjbQLTokenTypes
 {

/**
 * Table consulted by every identifier and parameter check and extended by the from-clause
 * declarations; no constructor sets it, so it stays null until setSymbolTable is called, and the
 * first lookup outside a trial parse would then fail with a NullPointerException.
 */
SymbolTable symTab;

/**
 * Installs _tokenNames so that error messages and token descriptions show names such as "or" or
 * IDENT instead of bare type numbers.
 */
protected EjbQLRecognizer(TokenBuffer tokenBuf, int k) {
  super(tokenBuf,k);
  tokenNames = _tokenNames;
}

/**
 * Fixes lookahead at two tokens, the depth that every LA(2) test in the rules below relies on; a
 * smaller k would make those tests read past the buffer window.
 */
public EjbQLRecognizer(TokenBuffer tokenBuf) {
  this(tokenBuf,2);
}

protected EjbQLRecognizer(TokenStream lexer, int k) {
  super(lexer,k);
  tokenNames = _tokenNames;
}

/**
 * Same two-token lookahead as the buffer constructor, but pulls tokens straight from a lexer
 * stream.
 */
public EjbQLRecognizer(TokenStream lexer) {
  this(lexer,2);
}

/**
 * Shares an existing input state (token buffer and guessing depth) with another parser, so both
 * advance through the same token stream.
 */
public EjbQLRecognizer(ParserSharedInputState state) {
  super(state,2);
  tokenNames = _tokenNames;
}

	/**
	 * Matches one identifier that must name an abstract schema and returns that schema's symbol;
	 * during a trial parse no lookup happens and the result is null, which callers pass on
	 * unchecked because their own lookups are skipped too.
	 */
	public final AbstractSchemaNameSymbol  abstract_schema_name() throws RecognitionException, TokenStreamException {
		AbstractSchemaNameSymbol absSym;
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST abstract_schema_name_AST = null;
		Token  s = null;
		EjbQLAST s_AST = null;
		absSym = null;
		
		// The token is captured before match consumes it so that its text is still available for
		// the symbol lookup that follows.
		s = LT(1);
		s_AST = (EjbQLAST)astFactory.create(s);
		astFactory.addASTChild(currentAST, s_AST);
		match(IDENT);
		// Symbol checks run only outside trial parses; a trial parse therefore accepts any
		// identifier, and a kind mismatch surfaces only on the real pass.
		if ( inputState.guessing==0 ) {
			
			String name = s.getText();
			Symbol sym = symTab.lookupSymbol(name);
			// symbol kind 0: abstract schema name
			if(sym == null || sym.getKind() != 0)
			  throw new ExpectedAbstractSchemaNameException(name);
			else absSym = sym.getAbstractSchemaName();
			// Attaching the resolved symbol to the tree node lets later passes over the tree read
			// it without another table lookup.
			s_AST.setSymbol(absSym);
			
		}
		// Every rule ends by storing its subtree in returnAST; the caller must read that field
		// right after the call, because the next rule call resets it to null.
		abstract_schema_name_AST = (EjbQLAST)currentAST.root;
		returnAST = abstract_schema_name_AST;
		return absSym;
	}
	
	/**
	 * Parses additive expressions by right recursion: a term, then optionally + or - as a new root
	 * with a recursive expression as its right child, so operators group to the right, e.g. a + b
	 * - c becomes PLUS(a, MINUS(b, c)).
	 */
	public final void arithmetic_expression() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST arithmetic_expression_AST = null;
		
		arithmetic_term();
		astFactory.addASTChild(currentAST, returnAST);
		{
		// After the first term, only + or - continues the expression; every other token must
		// belong to the accepted follow list below, otherwise the rule throws instead of returning
		// to its caller.
		switch ( LA(1)) {
		case PLUS:
		case MINUS:
		{
			{
			switch ( LA(1)) {
			case PLUS:
			{
				EjbQLAST tmp50_AST = null;
				tmp50_AST = (EjbQLAST)astFactory.create(LT(1));
				// makeASTRoot lifts the operator above the term already collected, making that
				// term its first child.
				astFactory.makeASTRoot(currentAST, tmp50_AST);
				match(PLUS);
				break;
			}
			case MINUS:
			{
				EjbQLAST tmp51_AST = null;
				tmp51_AST = (EjbQLAST)astFactory.create(LT(1));
				astFactory.makeASTRoot(currentAST, tmp51_AST);
				match(MINUS);
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			// The recursive call supplies the right operand, which is why a chain of operators
			// nests on its right side.
			arithmetic_expression();
			astFactory.addASTChild(currentAST, returnAST);
			break;
		}
		// These are the only tokens allowed to end an arithmetic expression (end of input,
		// argument comma, closing parenthesis, or, and, not, between); a new grammar context that
		// follows an arithmetic expression needs its first token added both here and in
		// arithmetic_term.
		case EOF:
		case COMMA:
		case RPAREN:
		case 22: // "or"
		case 23: // "and"
		case 24: // "not"
		case 25: // "between"
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		arithmetic_expression_AST = (EjbQLAST)currentAST.root;
		returnAST = arithmetic_expression_AST;
	}
	
	/**
	 * Handles an optional leading sign before an arithmetic primary; the sign token becomes the
	 * root and the primary its only child.
	 */
	public final void arithmetic_factor() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST arithmetic_factor_AST = null;
		Token  m = null;
		EjbQLAST m_AST = null;
		
		{
		switch ( LA(1)) {
		case PLUS:
		{
			// A unary plus is matched but no node is created for it, so +5 yields the same tree as
			// 5.
			match(PLUS);
			break;
		}
		case MINUS:
		{
			m = LT(1);
			m_AST = (EjbQLAST)astFactory.create(m);
			astFactory.makeASTRoot(currentAST, m_AST);
			match(MINUS);
			// Retyping the node to UNARY_MINUS keeps it apart from the binary MINUS produced by
			// arithmetic_expression, which has two children instead of one; the retype is skipped
			// during trial parses.
			if ( inputState.guessing==0 ) {
				((CommonAST)m_AST).setType(UNARY_MINUS);
			}
			break;
		}
		// Tokens that may start a primary without a sign; anything else, including a string
		// literal, is rejected here.
		case LPAREN:
		case IDENT:
		case 48: // "length"
		case 49: // "locate"
		case 50: // "abs"
		case 51: // "sqrt"
		case INPUT_PARAMETER:
		case NUM_INT:
		case NUM_FLOAT:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		arithmetic_primary();
		astFactory.addASTChild(currentAST, returnAST);
		arithmetic_factor_AST = (EjbQLAST)currentAST.root;
		returnAST = arithmetic_factor_AST;
	}
	
	/**
	 * Parses one operand: a parenthesized expression, a path, a numeric function, an input
	 * parameter or a numeric literal.
	 */
	public final void arithmetic_primary() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST arithmetic_primary_AST = null;
		
		switch ( LA(1)) {
		case LPAREN:
		{
			// Parentheses produce no node; grouping survives only in the shape of the tree, e.g.
			// (a + b) * c becomes STAR(PLUS(a, b), c).
			match(LPAREN);
			arithmetic_expression();
			astFactory.addASTChild(currentAST, returnAST);
			match(RPAREN);
			arithmetic_primary_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case IDENT:
		{
			single_valued_path_expression();
			astFactory.addASTChild(currentAST, returnAST);
			arithmetic_primary_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case 48: // "length"
		case 49: // "locate"
		case 50: // "abs"
		case 51: // "sqrt"
		{
			functions_returning_numerics();
			astFactory.addASTChild(currentAST, returnAST);
			arithmetic_primary_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case INPUT_PARAMETER:
		{
			input_parameter();
			astFactory.addASTChild(currentAST, returnAST);
			arithmetic_primary_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case NUM_INT:
		case NUM_FLOAT:
		{
			literal();
			astFactory.addASTChild(currentAST, returnAST);
			arithmetic_primary_AST = (EjbQLAST)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = arithmetic_primary_AST;
	}
	
	/**
	 * Parses multiplicative terms with the same right-recursive shape as arithmetic_expression;
	 * because expressions are built from terms, * and / bind tighter, e.g. a + b * c becomes
	 * PLUS(a, STAR(b, c)).
	 */
	public final void arithmetic_term() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST arithmetic_term_AST = null;
		
		arithmetic_factor();
		astFactory.addASTChild(currentAST, returnAST);
		{
		switch ( LA(1)) {
		case STAR:
		case DIV:
		{
			{
			switch ( LA(1)) {
			case STAR:
			{
				EjbQLAST tmp89_AST = null;
				tmp89_AST = (EjbQLAST)astFactory.create(LT(1));
				astFactory.makeASTRoot(currentAST, tmp89_AST);
				match(STAR);
				break;
			}
			case DIV:
			{
				EjbQLAST tmp90_AST = null;
				tmp90_AST = (EjbQLAST)astFactory.create(LT(1));
				astFactory.makeASTRoot(currentAST, tmp90_AST);
				match(DIV);
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			arithmetic_term();
			astFactory.addASTChild(currentAST, returnAST);
			break;
		}
		// The follow list repeats arithmetic_expression's and adds PLUS and MINUS, so a term ends
		// and control returns to the additive level when a sign comes next.
		case EOF:
		case MINUS:
		case PLUS:
		case COMMA:
		case RPAREN:
		case 22: // "or"
		case 23: // "and"
		case 24: // "not"
		case 25: // "between"
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		arithmetic_term_AST = (EjbQLAST)currentAST.root;
		returnAST = arithmetic_term_AST;
	}
	
	/**
	 * Left operand of an arithmetic comparison: only a path or a numeric function is allowed, so a
	 * literal, a parameter or a parenthesis cannot appear on the left side of such a comparison.
	 */
	public final void arithmetic_value() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST arithmetic_value_AST = null;
		
		switch ( LA(1)) {
		case IDENT:
		{
			single_valued_path_expression();
			astFactory.addASTChild(currentAST, returnAST);
			arithmetic_value_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case 48: // "length"
		case 49: // "locate"
		case 50: // "abs"
		case 51: // "sqrt"
		{
			functions_returning_numerics();
			astFactory.addASTChild(currentAST, returnAST);
			arithmetic_value_AST = (EjbQLAST)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = arithmetic_value_AST;
	}
	
	/**
	 * Parses expr [not] between expr and expr; the BETWEEN node takes the three operands as
	 * children, and an optional NOT node is placed above it afterwards.
	 */
	public final void between_expression() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST between_expression_AST = null;
		Token  n = null;
		EjbQLAST n_AST = null;
		
		arithmetic_expression();
		astFactory.addASTChild(currentAST, returnAST);
		{
		switch ( LA(1)) {
		case 24: // "not"
		{
			// The "not" node is created but deliberately not attached yet; it is held in n_AST
			// until the wrapping step at the end of the rule.
			n = LT(1);
			n_AST = (EjbQLAST)astFactory.create(n);
			match(24);
			break;
		}
		case 25: // "between"
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		{
		EjbQLAST tmp31_AST = null;
		tmp31_AST = (EjbQLAST)astFactory.create(LT(1));
		// BETWEEN becomes the root over the first operand already collected.
		astFactory.makeASTRoot(currentAST, tmp31_AST);
		match(25); // "between"
		}
		arithmetic_expression();
		astFactory.addASTChild(currentAST, returnAST);
		// The "and" keyword is consumed without a node, so BETWEEN ends up with exactly three
		// children: tested value, lower bound, upper bound.
		match(23); // "and"
		arithmetic_expression();
		astFactory.addASTChild(currentAST, returnAST);
		// Outside trial parses, when "not" was seen the finished tree is wrapped under the NOT
		// node, e.g. x.n not between 1 and 5 becomes not(between(DOT(x, n), 1, 5)).
		if ( inputState.guessing==0 ) {
			between_expression_AST = (EjbQLAST)currentAST.root;
			if(n != null) 
			   between_expression_AST = (EjbQLAST)astFactory.make( (new ASTArray(2)).add(n_AST).add(between_expression_AST));
			// currentAST is reset to the wrapped tree, and its child pointer is moved to the last
			// child, so the root picked up below is the wrapper and any later additions would be
			// appended after the existing children.
			currentAST.root = between_expression_AST;
			currentAST.child = between_expression_AST!=null &&between_expression_AST.getFirstChild()!=null ?
				between_expression_AST.getFirstChild() : between_expression_AST;
			currentAST.advanceChildToEnd();
		}
		between_expression_AST = (EjbQLAST)currentAST.root;
		returnAST = between_expression_AST;
	}
	
	/**
	 * Parses a path compared with = or <> to a boolean operand; the operator becomes the root with
	 * the two sides as children.
	 */
	public final void boolean_comparison() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST boolean_comparison_AST = null;
		
		boolean_value();
		astFactory.addASTChild(currentAST, returnAST);
		{
		switch ( LA(1)) {
		case NOT_EQUAL:
		{
			EjbQLAST tmp65_AST = null;
			tmp65_AST = (EjbQLAST)astFactory.create(LT(1));
			astFactory.makeASTRoot(currentAST, tmp65_AST);
			match(NOT_EQUAL);
			break;
		}
		case EQUAL:
		{
			EjbQLAST tmp66_AST = null;
			tmp66_AST = (EjbQLAST)astFactory.create(LT(1));
			astFactory.makeASTRoot(currentAST, tmp66_AST);
			match(EQUAL);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		boolean_expression();
		astFactory.addASTChild(currentAST, returnAST);
		boolean_comparison_AST = (EjbQLAST)currentAST.root;
		returnAST = boolean_comparison_AST;
	}
	
	/**
	 * Right side of a boolean comparison: an input parameter, the keywords true or false kept as
	 * leaf nodes, or a path.
	 */
	public final void boolean_expression() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST boolean_expression_AST = null;
		
		switch ( LA(1)) {
		case INPUT_PARAMETER:
		{
			input_parameter();
			astFactory.addASTChild(currentAST, returnAST);
			boolean_expression_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case 44: // "true"
		{
			EjbQLAST tmp73_AST = null;
			tmp73_AST = (EjbQLAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp73_AST);
			match(44);
			boolean_expression_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case 45: // "false"
		{
			EjbQLAST tmp74_AST = null;
			tmp74_AST = (EjbQLAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp74_AST);
			match(45);
			boolean_expression_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case IDENT:
		{
			single_valued_path_expression();
			astFactory.addASTChild(currentAST, returnAST);
			boolean_expression_AST = (EjbQLAST)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = boolean_expression_AST;
	}
	
	/**
	 * Left side of a boolean comparison is restricted to a single-valued path; no literal or
	 * parameter is allowed there.
	 */
	public final void boolean_value() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST boolean_value_AST = null;
		
		single_valued_path_expression();
		astFactory.addASTChild(currentAST, returnAST);
		boolean_value_AST = (EjbQLAST)currentAST.root;
		returnAST = boolean_value_AST;
	}
	
	/**
	 * Resolves the last segment of a single-valued path inside scope, the schema reached by the
	 * earlier segments; the lookup is scoped, so the same field name can resolve differently under
	 * different schemas.
	 */
	public final void cmp_or_single_valued_cmr_field(Symbol  scope) throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST cmp_or_single_valued_cmr_field_AST = null;
		Token  s = null;
		EjbQLAST s_AST = null;
		
		s = LT(1);
		s_AST = (EjbQLAST)astFactory.create(s);
		astFactory.addASTChild(currentAST, s_AST);
		match(IDENT);
		if ( inputState.guessing==0 ) {
			
				Symbol sym;
				String name = s.getText();
				// symbol kinds 1 and 2: cmp field or single valued cmr field
				if( (sym = symTab.lookupSymbol(name, scope)) == null || (sym.getKind() != 1 && sym.getKind() != 2))
				  throw new ExpectedCMPorSingleValuedCMRFieldException(name);
				else s_AST.setSymbol(sym);
			
		}
		cmp_or_single_valued_cmr_field_AST = (EjbQLAST)currentAST.root;
		returnAST = cmp_or_single_valued_cmr_field_AST;
	}
	
	/**
	 * Parses in ( collection-path ) [as] var, registers var as an identification variable ranging
	 * over the collection's element schema, and wraps the result in a
	 * COLLECTION_MEMBER_DECLARATION node.
	 */
	public final void collection_member_declaration() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST collection_member_declaration_AST = null;
		Token  s = null;
		EjbQLAST s_AST = null;
		AbstractSchemaNameSymbol absSym;
		absSym = null;
		
		// The "in" keyword and both parentheses are consumed without nodes, so the wrapper ends up
		// with only the path and the variable as children.
		match(12); // "in"
		match(LPAREN);
		// The path is resolved before the new variable is registered, so it can only use variables
		// declared earlier in the same from clause.
		absSym=collection_valued_path_expression();
		astFactory.addASTChild(currentAST, returnAST);
		match(RPAREN);
		{
		switch ( LA(1)) {
		case 15: // "as"
		{
			match(15);
			break;
		}
		case IDENT:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		s = LT(1);
		s_AST = (EjbQLAST)astFactory.create(s);
		astFactory.addASTChild(currentAST, s_AST);
		match(IDENT);
		if ( inputState.guessing==0 ) {
			collection_member_declaration_AST = (EjbQLAST)currentAST.root;
			// The variable's schema is the element schema returned by the path, which lets later
			// paths starting from this variable resolve their fields against it.
			Symbol sym = symTab.addIdentificationVar(s.getText(),absSym);
			s_AST.setSymbol(sym);
			// Example: in (o.items) as i yields COLLECTION_MEMBER_DECLARATION(DOT(o, items), i).
			collection_member_declaration_AST = (EjbQLAST)astFactory.make( (new ASTArray(2)).add((EjbQLAST)astFactory.create(COLLECTION_MEMBER_DECLARATION,"Collection Member declaration")).add(collection_member_declaration_AST));
			currentAST.root = collection_member_declaration_AST;
			currentAST.child = collection_member_declaration_AST!=null &&collection_member_declaration_AST.getFirstChild()!=null ?
				collection_member_declaration_AST.getFirstChild() : collection_member_declaration_AST;
			currentAST.advanceChildToEnd();
		}
		collection_member_declaration_AST = (EjbQLAST)currentAST.root;
		returnAST = collection_member_declaration_AST;
	}
	
	/**
	 * Parses value [not] member [of] collection-path; the MEMBER node becomes root over the tested
	 * value and the collection path.
	 */
	public final void collection_member_expression() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST collection_member_expression_AST = null;
		Token  n = null;
		EjbQLAST n_AST = null;
		Token  m = null;
		EjbQLAST m_AST = null;
		Symbol ignored;
		ignored = null;
		
		// Two tokens decide the left side: an identifier followed by a dot is a navigation to a
		// single-valued relationship, an identifier followed directly by not or member is a bare
		// identification variable, and anything else must be an input parameter.
		if ((LA(1)==IDENT) && (LA(2)==DOT)) {
			single_valued_navigation();
			astFactory.addASTChild(currentAST, returnAST);
		}
		else if ((LA(1)==IDENT) && (LA(2)==24||LA(2)==32)) { // "not", "member"
			ignored=identification_variable();
			astFactory.addASTChild(currentAST, returnAST);
		}
		else if ((LA(1)==INPUT_PARAMETER)) {
			input_parameter();
			astFactory.addASTChild(currentAST, returnAST);
		}
		else {
			throw new NoViableAltException(LT(1), getFilename());
		}
		
		{
		switch ( LA(1)) {
		case 24: // "not"
		{
			n = LT(1);
			n_AST = (EjbQLAST)astFactory.create(n);
			match(24);
			break;
		}
		case 32: // "member"
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		// MEMBER is made root only after the optional "not", so the left operand already collected
		// becomes its first child.
		m = LT(1);
		m_AST = (EjbQLAST)astFactory.create(m);
		astFactory.makeASTRoot(currentAST, m_AST);
		match(32); // "member"
		{
		// "of" is optional and produces no node.
		switch ( LA(1)) {
		case 33: // "of"
		{
			match(33);
			break;
		}
		case IDENT:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		ignored=collection_valued_path_expression();
		astFactory.addASTChild(currentAST, returnAST);
		if ( inputState.guessing==0 ) {
			
				// Rather than being wrapped like between, a negated membership test is expressed
				// by retyping the node to NOT_MEMBER and renaming its text, so the tree keeps the
				// same two children.
				if(n != null) {
				((CommonAST)m_AST).setType(NOT_MEMBER);
				((CommonAST)m_AST).setText("not member");
				}
			
		}
		collection_member_expression_AST = (EjbQLAST)currentAST.root;
		returnAST = collection_member_expression_AST;
	}
	
	/**
	 * Resolves the last segment of a collection path inside scope and returns the schema of the
	 * collection's elements, which collection_member_declaration uses to type its variable.
	 */
	public final AbstractSchemaNameSymbol  collection_valued_cmr_field(Symbol scope) throws RecognitionException, TokenStreamException {
		AbstractSchemaNameSymbol absSym;
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST collection_valued_cmr_field_AST = null;
		Token  s = null;
		EjbQLAST s_AST = null;
		absSym = null;
		
		s = LT(1);
		s_AST = (EjbQLAST)astFactory.create(s);
		astFactory.addASTChild(currentAST, s_AST);
		match(IDENT);
		if ( inputState.guessing==0 ) {
			
				Symbol sym;
				String name = s.getText();
				// symbol kind 3: collection valued cmr field
				if( (sym = symTab.lookupSymbol(name, scope)) == null || (sym.getKind() != 3))
					throw new ExpectedCollectionValuedCMRFieldException(name);
				else {
					s_AST.setSymbol(sym);
					absSym = sym.getAbstractSchemaName();
				}
			
		}
		collection_valued_cmr_field_AST = (EjbQLAST)currentAST.root;
		returnAST = collection_valued_cmr_field_AST;
		return absSym;
	}
	
	/**
	 * Parses var.(single-valued-relationship.)* collection-field and returns the element schema of
	 * the final collection, e.g. o.customer.orders yields DOT(DOT(o, customer), orders) and
	 * returns the schema of an element of orders.
	 */
	public final AbstractSchemaNameSymbol  collection_valued_path_expression() throws RecognitionException, TokenStreamException {
		AbstractSchemaNameSymbol scope;
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST collection_valued_path_expression_AST = null;
		scope = null;
		
		// The variable's schema is the scope in which the first field after the dot is looked up.
		scope=identification_variable();
		astFactory.addASTChild(currentAST, returnAST);
		{
		EjbQLAST tmp17_AST = null;
		tmp17_AST = (EjbQLAST)astFactory.create(LT(1));
		astFactory.makeASTRoot(currentAST, tmp17_AST);
		match(DOT);
		}
		{
		_loop162:
		do {
			// The loop continues only while an identifier is followed by another dot, so the last
			// identifier is always left for collection_valued_cmr_field; each pass narrows scope
			// to the schema reached through that relationship.
			if ((LA(1)==IDENT) && (LA(2)==DOT)) {
				scope=single_valued_cmr_field(scope);
				astFactory.addASTChild(currentAST, returnAST);
				{
				EjbQLAST tmp18_AST = null;
				tmp18_AST = (EjbQLAST)astFactory.create(LT(1));
				astFactory.makeASTRoot(currentAST, tmp18_AST);
				match(DOT);
				}
			}
			else {
				break _loop162;
			}
			
		} while (true);
		}
		scope=collection_valued_cmr_field(scope);
		astFactory.addASTChild(currentAST, returnAST);
		collection_valued_path_expression_AST = (EjbQLAST)currentAST.root;
		returnAST = collection_valued_path_expression_AST;
		return scope;
	}
	
	/**
	 * Chooses among string, boolean, datetime, entity-bean and arithmetic comparisons by
	 * trial-parsing them in that order; the first alternative whose syntax fits wins.
	 */
	public final void comparison_expression() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST comparison_expression_AST = null;
		
		boolean synPredMatched69 = false;
		// 46, 47: "concat", "substring"
		if (((LA(1)==IDENT || LA(1)==46 || LA(1)==47) && (LA(2)==LPAREN||LA(2)==DOT))) {
			// mark records the token position; guessing is raised so that symbol checks and
			// rewrites are skipped, and rewind restores the position whether the trial succeeded
			// or threw.
			int _m69 = mark();
			synPredMatched69 = true;
			inputState.guessing++;
			try {
				{
				string_comparison();
				}
			}
			catch (RecognitionException pe) {
				synPredMatched69 = false;
			}
			rewind(_m69);
inputState.guessing--;
		}
		// Because field kinds and types are not checked during trials, x.a = x.b is taken by this
		// string branch whatever the field types; the resulting tree is the same EQUAL(DOT(x, a),
		// DOT(x, b)) shape any of the equality branches would build.
		if ( synPredMatched69 ) {
			string_comparison();
			astFactory.addASTChild(currentAST, returnAST);
			comparison_expression_AST = (EjbQLAST)currentAST.root;
		}
		else {
			boolean synPredMatched71 = false;
			// Second trial: when the input starts with a string function, the parser commits to
			// string_comparison.
			if (((LA(1)==IDENT || LA(1)==46 || LA(1)==47) && (LA(2)==LPAREN||LA(2)==DOT))) {
				int _m71 = mark();
				synPredMatched71 = true;
				inputState.guessing++;
				try {
					{
					functions_returning_strings();
					}
				}
				catch (RecognitionException pe) {
					synPredMatched71 = false;
				}
				rewind(_m71);
inputState.guessing--;
			}
			if ( synPredMatched71 ) {
				string_comparison();
				astFactory.addASTChild(currentAST, returnAST);
				comparison_expression_AST = (EjbQLAST)currentAST.root;
			}
			else {
				boolean synPredMatched73 = false;
				// Third trial, boolean comparison; it fits, for example, x.flag = true, where the
				// string branch fails on the keyword true.
				if (((LA(1)==IDENT) && (LA(2)==DOT))) {
					int _m73 = mark();
					synPredMatched73 = true;
					inputState.guessing++;
					try {
						{
						boolean_comparison();
						}
					}
					catch (RecognitionException pe) {
						synPredMatched73 = false;
					}
					rewind(_m73);
inputState.guessing--;
				}
				if ( synPredMatched73 ) {
					boolean_comparison();
					astFactory.addASTChild(currentAST, returnAST);
					comparison_expression_AST = (EjbQLAST)currentAST.root;
				}
				else {
					boolean synPredMatched75 = false;
					// Fourth trial, datetime comparison; it adds < and > on a path compared with a
					// path or parameter.
					if (((LA(1)==IDENT) && (LA(2)==DOT))) {
						int _m75 = mark();
						synPredMatched75 = true;
						inputState.guessing++;
						try {
							{
							datetime_comparison();
							}
						}
						catch (RecognitionException pe) {
							synPredMatched75 = false;
						}
						rewind(_m75);
inputState.guessing--;
					}
					if ( synPredMatched75 ) {
						datetime_comparison();
						astFactory.addASTChild(currentAST, returnAST);
						comparison_expression_AST = (EjbQLAST)currentAST.root;
					}
					else {
						boolean synPredMatched77 = false;
						// The pre-check also allows = or <> as the second token, so a bare
						// variable such as e = ?1 can reach the entity-bean trial.
						if (((LA(1)==IDENT) && (LA(2)==DOT||LA(2)==EQUAL||LA(2)==NOT_EQUAL))) {
							int _m77 = mark();
							synPredMatched77 = true;
							inputState.guessing++;
							try {
								{
								entity_bean_comparison();
								}
							}
							catch (RecognitionException pe) {
								synPredMatched77 = false;
							}
							rewind(_m77);
inputState.guessing--;
						}
						if ( synPredMatched77 ) {
							entity_bean_comparison();
							astFactory.addASTChild(currentAST, returnAST);
							comparison_expression_AST = (EjbQLAST)currentAST.root;
						}
						else if ((_tokenSet_7.member(LA(1))) && (LA(2)==LPAREN||LA(2)==DOT)) {
							arithmetic_value();
							astFactory.addASTChild(currentAST, returnAST);
							{
							switch ( LA(1)) {
							case NOT_EQUAL:
							{
								EjbQLAST tmp44_AST = null;
								tmp44_AST = (EjbQLAST)astFactory.create(LT(1));
								astFactory.makeASTRoot(currentAST, tmp44_AST);
								match(NOT_EQUAL);
								break;
							}
							case EQUAL:
							{
								EjbQLAST tmp45_AST = null;
								tmp45_AST = (EjbQLAST)astFactory.create(LT(1));
								astFactory.makeASTRoot(currentAST, tmp45_AST);
								match(EQUAL);
								break;
							}
							case LE:
							{
								EjbQLAST tmp46_AST = null;
								tmp46_AST = (EjbQLAST)astFactory.create(LT(1));
								astFactory.makeASTRoot(currentAST, tmp46_AST);
								match(LE);
								break;
							}
							case GE:
							{
								EjbQLAST tmp47_AST = null;
								tmp47_AST = (EjbQLAST)astFactory.create(LT(1));
								astFactory.makeASTRoot(currentAST, tmp47_AST);
								match(GE);
								break;
							}
							case GT:
							{
								EjbQLAST tmp48_AST = null;
								tmp48_AST = (EjbQLAST)astFactory.create(LT(1));
								astFactory.makeASTRoot(currentAST, tmp48_AST);
								match(GT);
								break;
							}
							case LT:
							{
								EjbQLAST tmp49_AST = null;
								tmp49_AST = (EjbQLAST)astFactory.create(LT(1));
								astFactory.makeASTRoot(currentAST, tmp49_AST);
								match(LT);
								break;
							}
							default:
							{
								throw new NoViableAltException(LT(1), getFilename());
							}
							}
							}
							// The right side is a full arithmetic expression, while the left side
							// was limited to arithmetic_value.
							single_value_designator();
							astFactory.addASTChild(currentAST, returnAST);
							comparison_expression_AST = (EjbQLAST)currentAST.root;
						}
					else {
						// Reached when neither a trial nor the lookahead sets matched; the error
						// points at the first token of the comparison.
						throw new NoViableAltException(LT(1), getFilename());
					}
					}}}}
					returnAST = comparison_expression_AST;
				}
				
				/**
				 * Parses disjunctions right-recursively, so a or b or c becomes or(a, or(b, c));
				 * the expression may end only at end of input or a closing parenthesis.
				 */
				public final void conditional_expression() throws RecognitionException, TokenStreamException {
					
					returnAST = null;
					ASTPair currentAST = new ASTPair();
					EjbQLAST conditional_expression_AST = null;
					
					conditional_term();
					astFactory.addASTChild(currentAST, returnAST);
					{
					switch ( LA(1)) {
					case 22: // "or"
					{
						EjbQLAST tmp26_AST = null;
						tmp26_AST = (EjbQLAST)astFactory.create(LT(1));
						astFactory.makeASTRoot(currentAST, tmp26_AST);
						match(22);
						conditional_expression();
						astFactory.addASTChild(currentAST, returnAST);
						break;
					}
					case EOF:
					case RPAREN:
					{
						break;
					}
					default:
					{
						throw new NoViableAltException(LT(1), getFilename());
					}
					}
					}
					conditional_expression_AST = (EjbQLAST)currentAST.root;
					returnAST = conditional_expression_AST;
				}
				
				/**
				 * An optional not becomes the root over the following test; otherwise the token
				 * must be able to start a conditional test.
				 */
				public final void conditional_factor() throws RecognitionException, TokenStreamException {
					
					returnAST = null;
					ASTPair currentAST = new ASTPair();
					EjbQLAST conditional_factor_AST = null;
					
					{
					switch ( LA(1)) {
					case 24: // "not"
					{
						EjbQLAST tmp28_AST = null;
						tmp28_AST = (EjbQLAST)astFactory.create(LT(1));
						astFactory.makeASTRoot(currentAST, tmp28_AST);
						match(24);
						break;
					}
					case LPAREN:
					case IDENT:
					case PLUS:
					case MINUS:
					case 46: // "concat"
					case 47: // "substring"
					case 48: // "length"
					case 49: // "locate"
					case 50: // "abs"
					case 51: // "sqrt"
					case INPUT_PARAMETER:
					case NUM_INT:
					case NUM_FLOAT:
					{
						break;
					}
					default:
					{
						throw new NoViableAltException(LT(1), getFilename());
					}
					}
					}
					conditional_test();
					astFactory.addASTChild(currentAST, returnAST);
					conditional_factor_AST = (EjbQLAST)currentAST.root;
					returnAST = conditional_factor_AST;
				}
				
				/**
				 * Decides between a parenthesized condition and a simple condition; a parenthesis
				 * is ambiguous because arithmetic operands can also start with one.
				 */
				public final void conditional_primary() throws RecognitionException, TokenStreamException {
					
					returnAST = null;
					ASTPair currentAST = new ASTPair();
					EjbQLAST conditional_primary_AST = null;
					
					boolean synPredMatched36 = false;
					// The trial parses ( condition ) in full, so an input such as (x.a + 1)
					// between 1 and 5, whose parenthesis opens an arithmetic operand, fails the
					// trial and is handed to simple_cond_expression.
					if (((LA(1)==LPAREN) && (_tokenSet_0.member(LA(2))))) {
						int _m36 = mark();
						synPredMatched36 = true;
						inputState.guessing++;
						try {
							{
							match(LPAREN);
							conditional_expression();
							match(RPAREN);
							}
						}
						catch (RecognitionException pe) {
							synPredMatched36 = false;
						}
						rewind(_m36);
inputState.guessing--;
					}
					if ( synPredMatched36 ) {
						// The real pass drops both parentheses; grouping is kept only in the shape
						// of the tree.
						match(LPAREN);
						conditional_expression();
						astFactory.addASTChild(currentAST, returnAST);
						match(RPAREN);
						conditional_primary_AST = (EjbQLAST)currentAST.root;
					}
					else if ((_tokenSet_1.member(LA(1))) && (_tokenSet_2.member(LA(2)))) {
						simple_cond_expression();
						astFactory.addASTChild(currentAST, returnAST);
						conditional_primary_AST = (EjbQLAST)currentAST.root;
					}
					else {
						throw new NoViableAltException(LT(1), getFilename());
					}
					
					returnAST = conditional_primary_AST;
				}
				
				/**
				 * Parses conjunctions right-recursively under an AND root; the follow list
				 * includes "or", so a term stops there and returns to conditional_expression,
				 * which gives and precedence over or.
				 */
				public final void conditional_term() throws RecognitionException, TokenStreamException {
					
					returnAST = null;
					ASTPair currentAST = new ASTPair();
					EjbQLAST conditional_term_AST = null;
					
					conditional_factor();
					astFactory.addASTChild(currentAST, returnAST);
					{
					switch ( LA(1)) {
					case 23: // "and"
					{
						EjbQLAST tmp27_AST = null;
						tmp27_AST = (EjbQLAST)astFactory.create(LT(1));
						astFactory.makeASTRoot(currentAST, tmp27_AST);
						match(23);
						conditional_term();
						astFactory.addASTChild(currentAST, returnAST);
						break;
					}
					case EOF:
					case RPAREN:
					case 22: // "or"
					{
						break;
					}
					default:
					{
						throw new NoViableAltException(LT(1), getFilename());
					}
					}
					}
					conditional_term_AST = (EjbQLAST)currentAST.root;
					returnAST = conditional_term_AST;
				}
				
				/**
				 * Single-step wrapper that only forwards conditional_primary's tree.
				 */
				public final void conditional_test() throws RecognitionException, TokenStreamException {
					
					returnAST = null;
					ASTPair currentAST = new ASTPair();
					EjbQLAST conditional_test_AST = null;
					
					conditional_primary();
					astFactory.addASTChild(currentAST, returnAST);
					conditional_test_AST = (EjbQLAST)currentAST.root;
					returnAST = conditional_test_AST;
				}
				
				/**
				 * Datetime comparisons accept only =, <>, < and >; <= and >= are not among the
				 * alternatives here.
				 */
				public final void datetime_comparison() throws RecognitionException, TokenStreamException {
					
					returnAST = null;
					ASTPair currentAST = new ASTPair();
					EjbQLAST datetime_comparison_AST = null;
					
					datetime_value();
					astFactory.addASTChild(currentAST, returnAST);
					{
					switch ( LA(1)) {
					case NOT_EQUAL:
					{
						EjbQLAST tmp67_AST = null;
						tmp67_AST = (EjbQLAST)astFactory.create(LT(1));
						astFactory.makeASTRoot(currentAST, tmp67_AST);
						match(NOT_EQUAL);
						break;
					}
					case EQUAL:
					{
						EjbQLAST tmp69_AST = null;
						tmp69_AST = (EjbQLAST)astFactory.create(LT(1));
						astFactory.makeASTRoot(currentAST, tmp69_AST);
						match(EQUAL);
						break;
					}
					case LT:
					{
						EjbQLAST tmp70_AST = null;
						tmp70_AST = (EjbQLAST)astFactory.create(LT(1));
						astFactory.makeASTRoot(currentAST, tmp70_AST);
						match(LT);
						break;
					}
					case GT:
					{
						EjbQLAST tmp68_AST = null;
						tmp68_AST = (EjbQLAST)astFactory.create(LT(1));
						astFactory.makeASTRoot(currentAST, tmp68_AST);
						match(GT);
						break;
					}
					default:
					{
						throw new NoViableAltException(LT(1), getFilename());
					}
					}
					}
					datetime_expression();
					astFactory.addASTChild(currentAST, returnAST);
					datetime_comparison_AST = (EjbQLAST)currentAST.root;
					returnAST = datetime_comparison_AST;
				}
				
				/**
				 * Right side of a datetime comparison: a path or an input parameter; literals are
				 * not accepted.
				 */
				public final void datetime_expression() throws RecognitionException, TokenStreamException {
					
					returnAST = null;
					ASTPair currentAST = new ASTPair();
					EjbQLAST datetime_expression_AST = null;
					
					switch ( LA(1)) {
					case IDENT:
					{
						single_valued_path_expression();
						astFactory.addASTChild(currentAST, returnAST);
						datetime_expression_AST = (EjbQLAST)currentAST.root;
						break;
					}
					case INPUT_PARAMETER:
					{
						input_parameter();
						astFactory.addASTChild(currentAST, returnAST);
						datetime_expression_AST = (EjbQLAST)currentAST.root;
						break;
					}
					default:
					{
						throw new NoViableAltException(LT(1), getFilename());
					}
					}
					returnAST = datetime_expression_AST;
				}
				
				/**
				 * Left side of a datetime comparison is limited to a single-valued path.
				 */
				public final void datetime_value() throws RecognitionException, TokenStreamException {
					
					returnAST = null;
					ASTPair currentAST = new ASTPair();
					EjbQLAST datetime_value_AST = null;
					
					single_valued_path_expression();
					astFactory.addASTChild(currentAST, returnAST);
					datetime_value_AST = (EjbQLAST)currentAST.root;
					returnAST = datetime_value_AST;
				}
				
				/**
				 * Entry rule: select clause, from clause, optional where clause, then end of
				 * input. The select clause is parsed before the from clause has registered any
				 * variables, which works only because select_clause performs no symbol lookups.
				 */
				public final void ejbql() throws RecognitionException, TokenStreamException {
					
					returnAST = null;
					ASTPair currentAST = new ASTPair();
					EjbQLAST ejbql_AST = null;
					EjbQLAST s_AST = null;
					EjbQLAST f_AST = null;
					EjbQLAST w_AST = null;
					
					select_clause();
					// Each clause's tree is read from returnAST immediately, before the next rule
					// call resets that field.
					s_AST = (EjbQLAST)returnAST;
					from_clause();
					f_AST = (EjbQLAST)returnAST;
					{
					switch ( LA(1)) {
					case 21: // "where"
					{
						where_clause();
						w_AST = (EjbQLAST)returnAST;
						break;
					}
					case EOF:
					{
						break;
					}
					default:
					{
						throw new NoViableAltException(LT(1), getFilename());
					}
					}
					}
					// Requiring EOF makes the parse fail on any trailing tokens instead of
					// silently ignoring them.
					match(EOF);
					if ( inputState.guessing==0 ) {
						ejbql_AST = (EjbQLAST)currentAST.root;
						// With a null root, astFactory.make links the remaining nodes as siblings,
						// so the result is a flat list in the order from, select, where, not the
						// order in which the clauses appear in the text.
						if( w_AST != null)
						  ejbql_AST = (EjbQLAST)astFactory.make( (new ASTArray(4)).add(null).add(f_AST).add(s_AST).add(w_AST));
						else
						  ejbql_AST = (EjbQLAST)astFactory.make( (new ASTArray(3)).add(null).add(f_AST).add(s_AST));
						// currentAST is reset to the new list so the tree stored in returnAST
						// below is the reordered one.
						currentAST.root = ejbql_AST;
						currentAST.child = ejbql_AST!=null &&ejbql_AST.getFirstChild()!=null ?
							ejbql_AST.getFirstChild() : ejbql_AST;
						currentAST.advanceChildToEnd();
					}
					returnAST = ejbql_AST;
				}
				
				/**
				 * Parses collection-path is [not] empty; the EMPTY node becomes root over the
				 * path, and "is" is dropped.
				 */
				public final void empty_collection_comparison_expression() throws RecognitionException, TokenStreamException {
					
					returnAST = null;
					ASTPair currentAST = new ASTPair();
					EjbQLAST empty_collection_comparison_expression_AST = null;
					Token  n = null;
					EjbQLAST n_AST = null;
					Token  e = null;
					EjbQLAST e_AST = null;
					Symbol ignored;
					ignored = null;
					
					ignored=collection_valued_path_expression();
					astFactory.addASTChild(currentAST, returnAST);
					match(29); // "is"
					{
					switch ( LA(1)) {
					case 24: // "not"
					{
						n = LT(1);
						n_AST = (EjbQLAST)astFactory.create(n);
						match(24);
						break;
					}
					case 31: // "empty"
					{
						break;
					}
					default:
					{
						throw new NoViableAltException(LT(1), getFilename());
					}
					}
					}
					e = LT(1);
					e_AST = (EjbQLAST)astFactory.create(e);
					astFactory.makeASTRoot(currentAST, e_AST);
					match(31); // "empty"
					if ( inputState.guessing==0 ) {
						
						// The negated form is expressed by retyping the node to NOT_EMPTY, again
						// without wrapping, and only outside trial parses.
						if(n != null) {
						((CommonAST)e_AST).setType(NOT_EMPTY);
						((CommonAST)e_AST).setText("not empty");
						}
						
					}
					empty_collection_comparison_expression_AST = (EjbQLAST)currentAST.root;
					returnAST = empty_collection_comparison_expression_AST;
				}
				
				/**
				 * Parses an entity value compared with = or <> to another entity value or a
				 * parameter; ordering operators are rejected here.
				 */
				public final void entity_bean_comparison() throws RecognitionException, TokenStreamException {
					
					returnAST = null;
					ASTPair currentAST = new ASTPair();
					EjbQLAST entity_bean_comparison_AST = null;
					
					entity_bean_value();
					astFactory.addASTChild(currentAST, returnAST);
					{
					switch ( LA(1)) {
					case NOT_EQUAL:
					{
						EjbQLAST tmp71_AST = null;
						tmp71_AST = (EjbQLAST)astFactory.create(LT(1));
						astFactory.makeASTRoot(currentAST, tmp71_AST);
						match(NOT_EQUAL);
						break;
					}
					case EQUAL:
					{
						EjbQLAST tmp72_AST = null;
						tmp72_AST = (EjbQLAST)astFactory.create(LT(1));
						astFactory.makeASTRoot(currentAST, tmp72_AST);
						match(EQUAL);
						break;
					}
					default:
					{
						throw new NoViableAltException(LT(1), getFilename());
					}
					}
					}
					entity_bean_expression();
					astFactory.addASTChild(currentAST, returnAST);
					entity_bean_comparison_AST = (EjbQLAST)currentAST.root;
					returnAST = entity_bean_comparison_AST;
				}
				
				/**
				 * Right side of an entity comparison: an identifier starts an entity value, a
				 * parameter stands alone.
				 */
				public final void entity_bean_expression() throws RecognitionException, TokenStreamException {
					
					returnAST = null;
					ASTPair currentAST = new ASTPair();
					EjbQLAST entity_bean_expression_AST = null;
					
					switch ( LA(1)) {
					case IDENT:
					{
						entity_bean_value();
						astFactory.addASTChild(currentAST, returnAST);
						entity_bean_expression_AST = (EjbQLAST)currentAST.root;
						break;
					}
					case INPUT_PARAMETER:
					{
						input_parameter();
						astFactory.addASTChild(currentAST, returnAST);
						entity_bean_expression_AST = (EjbQLAST)currentAST.root;
						break;
					}
					default:
					{
						throw new NoViableAltException(LT(1), getFilename());
					}
					}
					returnAST = entity_bean_expression_AST;
				}
				
				/**
				 * Picks a navigation when the identifier is followed by a dot, otherwise a bare
				 * identification variable, provided the second token lies in the set of tokens
				 * allowed to follow one.
				 */
				public final void entity_bean_value() throws RecognitionException, TokenStreamException {
					
					returnAST = null;
					ASTPair currentAST = new ASTPair();
					EjbQLAST entity_bean_value_AST = null;
					Symbol ignored;
					ignored = null;
					
					if ((LA(1)==IDENT) && (LA(2)==DOT)) {
						single_valued_navigation();
						astFactory.addASTChild(currentAST, returnAST);
						entity_bean_value_AST = (EjbQLAST)currentAST.root;
					}
					else if ((LA(1)==IDENT) && (_tokenSet_8.member(LA(2)))) {
						ignored=identification_variable();
						astFactory.addASTChild(currentAST, returnAST);
						entity_bean_value_AST = (EjbQLAST)currentAST.root;
					}
					else {
						throw new NoViableAltException(LT(1), getFilename());
					}
					
					returnAST = entity_bean_value_AST;
				}
				
				/**
				 * Accepts one string literal as the escape of a like pattern; its length and
				 * content are not checked here.
				 */
				public final void escape_character() throws RecognitionException, TokenStreamException {
					
					returnAST = null;
					ASTPair currentAST = new ASTPair();
					EjbQLAST escape_character_AST = null;
					
					EjbQLAST tmp53_AST = null;
					tmp53_AST = (EjbQLAST)astFactory.create(LT(1));
					astFactory.addASTChild(currentAST, tmp53_AST);
					match(STRING_LITERAL);
					escape_character_AST = (EjbQLAST)currentAST.root;
					returnAST = escape_character_AST;
				}
				
				/**
				 * FROM becomes the root and each comma-separated declaration a child, parsed left
				 * to right; each declaration registers its variable before the next one is parsed,
				 * which is what lets a later in (...) declaration use an earlier variable.
				 */
				public final void from_clause() throws RecognitionException, TokenStreamException {
					
					returnAST = null;
					ASTPair currentAST = new ASTPair();
					EjbQLAST from_clause_AST = null;
					
					EjbQLAST tmp9_AST = null;
					tmp9_AST = (EjbQLAST)astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp9_AST);
					match(10); // "from"
					identification_variable_declaration();
					astFactory.addASTChild(currentAST, returnAST);
					{
					_loop149:
					do {
						if ((LA(1)==COMMA)) {
							match(COMMA);
							identification_variable_declaration();
							astFactory.addASTChild(currentAST, returnAST);
						}
						else {
							break _loop149;
						}
						
					} while (true);
					}
					from_clause_AST = (EjbQLAST)currentAST.root;
					returnAST = from_clause_AST;
				}
				
				/**
				 * Parses length, locate, abs or sqrt; the function keyword becomes the root and
				 * its arguments the children, with parentheses and commas dropped.
				 */
				public final void functions_returning_numerics() throws RecognitionException, TokenStreamException {
					
					returnAST = null;
					ASTPair currentAST = new ASTPair();
					EjbQLAST functions_returning_numerics_AST = null;
					
					switch ( LA(1)) {
					case 48: // "length"
					{
						EjbQLAST tmp75_AST = null;
						tmp75_AST = (EjbQLAST)astFactory.create(LT(1));
						astFactory.makeASTRoot(currentAST, tmp75_AST);
						match(48);
						match(LPAREN);
						string_expression();
						astFactory.addASTChild(currentAST, returnAST);
						match(RPAREN);
						functions_returning_numerics_AST = (EjbQLAST)currentAST.root;
						break;
					}
					case 49: // "locate"
					{
						EjbQLAST tmp78_AST = null;
						tmp78_AST = (EjbQLAST)astFactory.create(LT(1));
						astFactory.makeASTRoot(currentAST, tmp78_AST);
						match(49);
						match(LPAREN);
						string_expression();
						astFactory.addASTChild(currentAST, returnAST);
						match(COMMA);
						string_expression();
						astFactory.addASTChild(currentAST, returnAST);
						{
						// locate takes an optional third argument, an arithmetic start position,
						// so its node has two or three children.
						switch ( LA(1)) {
						case COMMA:
						{
							match(COMMA);
							arithmetic_expression();
							astFactory.addASTChild(currentAST, returnAST);
							break;
						}
						case RPAREN:
						{
							break;
						}
						default:
						{
							throw new NoViableAltException(LT(1), getFilename());
						}
						}
						}
						match(RPAREN);
						functions_returning_numerics_AST = (EjbQLAST)currentAST.root;
						break;
					}
					case 50: // "abs"
					{
						EjbQLAST tmp83_AST = null;
						tmp83_AST = (EjbQLAST)astFactory.create(LT(1));
						astFactory.makeASTRoot(currentAST, tmp83_AST);
						match(50);
						match(LPAREN);
						arithmetic_expression();
						astFactory.addASTChild(currentAST, returnAST);
						match(RPAREN);
						functions_returning_numerics_AST = (EjbQLAST)currentAST.root;
						break;
					}
					case 51: // "sqrt"
					{
						EjbQLAST tmp86_AST = null;
						tmp86_AST = (EjbQLAST)astFactory.create(LT(1));
						astFactory.makeASTRoot(currentAST, tmp86_AST);
						match(51);
						match(LPAREN);
						arithmetic_expression();
						astFactory.addASTChild(currentAST, returnAST);
						match(RPAREN);
						functions_returning_numerics_AST = (EjbQLAST)currentAST.root;
						break;
					}
					default:
					{
						throw new NoViableAltException(LT(1), getFilename());
					}
					}
					returnAST = functions_returning_numerics_AST;
				}
				
				/**
				 * Parses concat(str, str) or substring(str, num, num), with the function keyword
				 * as root and the arguments as children.
				 */
				public final void functions_returning_strings() throws RecognitionException, TokenStreamException {
					
					returnAST = null;
					ASTPair currentAST = new ASTPair();
					EjbQLAST functions_returning_strings_AST = null;
					
					switch ( LA(1)) {
					case 46: // "concat"
					{
						EjbQLAST tmp56_AST = null;
						tmp56_AST = (EjbQLAST)astFactory.create(LT(1));
						astFactory.makeASTRoot(currentAST, tmp56_AST);
						match(46);
						match(LPAREN);
						string_expression();
						astFactory.addASTChild(currentAST, returnAST);
						match(COMMA);
						string_expression();
						astFactory.addASTChild(currentAST, returnAST);
						match(RPAREN);
						functions_returning_strings_AST = (EjbQLAST)currentAST.root;
						break;
					}
					case 47: // "substring"
					{
						EjbQLAST tmp60_AST = null;
						tmp60_AST = (EjbQLAST)astFactory.create(LT(1));
						astFactory.makeASTRoot(currentAST, tmp60_AST);
						match(47);
						match(LPAREN);
						string_expression();
						astFactory.addASTChild(currentAST, returnAST);
						match(COMMA);
						arithmetic_expression();
						astFactory.addASTChild(currentAST, returnAST);
						match(COMMA);
						arithmetic_expression();
						astFactory.addASTChild(currentAST, returnAST);
						match(RPAREN);
						functions_returning_strings_AST = (EjbQLAST)currentAST.root;
						break;
					}
					default:
					{
						throw new NoViableAltException(LT(1), getFilename());
					}
					}
					returnAST = functions_returning_strings_AST;
				}
				
				/**
				 * Matches an identifier that must be a declared identification variable and
				 * returns its abstract schema, which path rules use as the scope of the first
				 * field after the dot.
				 */
				public final AbstractSchemaNameSymbol  identification_variable() throws RecognitionException, TokenStreamException {
					AbstractSchemaNameSymbol absSym;
					
					returnAST = null;
					ASTPair currentAST = new ASTPair();
					EjbQLAST identification_variable_AST = null;
					Token  s = null;
					EjbQLAST s_AST = null;
					absSym = null;
					
					s = LT(1);
					s_AST = (EjbQLAST)astFactory.create(s);
					astFactory.addASTChild(currentAST, s_AST);
					match(IDENT);
					if ( inputState.guessing==0 ) {
						
						String name = s.getText();
						Symbol sym = symTab.lookupSymbol(name);
						// symbol kind 4: identification variable
						if(sym == null || sym.getKind() != 4)
						  throw new ExpectedIdentificationVarException(name);
						else{ 
						   s_AST.setSymbol(sym);
						   absSym = sym.getAbstractSchemaName();
						}
						
					}
					identification_variable_AST = (EjbQLAST)currentAST.root;
					returnAST = identification_variable_AST;
					return absSym;
				}
				
				/**
				 * The first token decides the kind of declaration: in opens a collection member
				 * declaration, an identifier opens a range variable declaration.
				 */
				public final void identification_variable_declaration() throws RecognitionException, TokenStreamException {
					
					returnAST = null;
					ASTPair currentAST = new ASTPair();
					EjbQLAST identification_variable_declaration_AST = null;
					
					switch ( LA(1)) {
					case 12: // "in"
					{
						collection_member_declaration();
						astFactory.addASTChild(currentAST, returnAST);
						identification_variable_declaration_AST = (EjbQLAST)currentAST.root;
						break;
					}
					case IDENT:
					{
						range_variable_declaration();
						astFactory.addASTChild(currentAST, returnAST);
						identification_variable_declaration_AST = (EjbQLAST)currentAST.root;
						break;
					}
					default:
					{
						throw new NoViableAltException(LT(1), getFilename());
					}
					}
					returnAST = identification_variable_declaration_AST;
				}
				
				/**
				 * Parses path [not] in ( literal, ... ); IN becomes the root over the path and
				 * every literal, and the list must hold at least one string literal.
				 */
				public final void in_expression() throws RecognitionException, TokenStreamException {
					
					returnAST = null;
					ASTPair currentAST = new ASTPair();
					EjbQLAST in_expression_AST = null;
					Token  n = null;
					EjbQLAST n_AST = null;
					
					single_valued_path_expression();
					astFactory.addASTChild(currentAST, returnAST);
					{
					switch ( LA(1)) {
					case 24: // "not"
					{
						// The "not" node is held back and, as in between_expression, wrapped
						// around the finished IN tree outside trial parses.
						n = LT(1);
						n_AST = (EjbQLAST)astFactory.create(n);
						match(24);
						break;
					}
					case 12: // "in"
					{
						break;
					}
					default:
					{
						throw new NoViableAltException(LT(1), getFilename());
					}
					}
					}
					{
					EjbQLAST tmp35_AST = null;
					tmp35_AST = (EjbQLAST)astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp35_AST);
					match(12); // "in"
					}
					match(LPAREN);
					{
					EjbQLAST tmp37_AST = null;
					tmp37_AST = (EjbQLAST)astFactory.create(LT(1));
					astFactory.addASTChild(currentAST, tmp37_AST);
					// The first literal is matched outside the loop, so an empty list () is
					// rejected.
					match(STRING_LITERAL);
					}
					{
					_loop178:
					do {
						if ((LA(1)==COMMA)) {
							match(COMMA);
							{
							EjbQLAST tmp39_AST = null;
							tmp39_AST = (EjbQLAST)astFactory.create(LT(1));
							astFactory.addASTChild(currentAST, tmp39_AST);
							match(STRING_LITERAL);
							}
						}
						else {
							break _loop178;
						}
						
					} while (true);
					}
					match(RPAREN);
					if ( inputState.guessing==0 ) {
						in_expression_AST = (EjbQLAST)currentAST.root;
						// Example: x.s not in ('a', 'b') becomes not(in(DOT(x, s), 'a', 'b')).
						if(n != null)
						   in_expression_AST = (EjbQLAST)astFactory.make( (new ASTArray(2)).add(n_AST).add(in_expression_AST));
						currentAST.root = in_expression_AST;
						currentAST.child = in_expression_AST!=null &&in_expression_AST.getFirstChild()!=null ?
							in_expression_AST.getFirstChild() : in_expression_AST;
						currentAST.advanceChildToEnd();
					}
					in_expression_AST = (EjbQLAST)currentAST.root;
					returnAST = in_expression_AST;
				}
				
				/**
				 * Input parameters are looked up by their token text in the table's unscoped
				 * lookup, the same one used for variables and schema names, so every parameter
				 * used must have been registered with a type beforehand.
				 */
				public final void input_parameter() throws RecognitionException, TokenStreamException {
					
					returnAST = null;
					ASTPair currentAST = new ASTPair();
					EjbQLAST input_parameter_AST = null;
					Token  i = null;
					EjbQLAST i_AST = null;
					
					i = LT(1);
					i_AST = (EjbQLAST)astFactory.create(i);
					astFactory.addASTChild(currentAST, i_AST);
					match(INPUT_PARAMETER);
					if ( inputState.guessing==0 ) {
						
						String name = i.getText();
						Symbol sym = symTab.lookupSymbol(name);
						// symbol kind 7: parameter
						if(sym == null || sym.getKind() != 7)
						  throw new NoTypeForParameterException(name);
						else i_AST.setSymbol(sym);
						
					}
					input_parameter_AST = (EjbQLAST)currentAST.root;
					returnAST = input_parameter_AST;
				}
				
				/**
				 * Parses path [not] like pattern [escape char]; LIKE becomes the root over the
				 * path, the pattern and, when given, the escape literal, and "escape" itself is
				 * dropped.
				 */
				public final void like_expression() throws RecognitionException, TokenStreamException {
					
					returnAST = null;
					ASTPair currentAST = new ASTPair();
					EjbQLAST like_expression_AST = null;
					Token  n = null;
					EjbQLAST n_AST = null;
					
					single_valued_path_expression();
					astFactory.addASTChild(currentAST, returnAST);
					{
					switch ( LA(1)) {
					case 24: // "not"
					{
						n = LT(1);
						n_AST = (EjbQLAST)astFactory.create(n);
						match(24);
						break;
					}
					case 27: // "like"
					{
						break;
					}
					default:
					{
						throw new NoViableAltException(LT(1), getFilename());
					}
					}
					}
					{
					EjbQLAST tmp33_AST = null;
					tmp33_AST = (EjbQLAST)astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp33_AST);
					match(27); // "like"
					}
					pattern_value();
					astFactory.addASTChild(currentAST, returnAST);
					{
					// The escape clause is optional; without it, only end of input, a closing
					// parenthesis, or, or and may follow the pattern.
					switch ( LA(1)) {
					case 28: // "escape"
					{
						match(28);
						escape_character();
						astFactory.addASTChild(currentAST, returnAST);
						break;
					}
					case EOF:
					case RPAREN:
					case 22: // "or"
					case 23: // "and"
					{
						break;
					}
					default:
					{
						throw new NoViableAltException(LT(1), getFilename());
					}
					}
					}
					if ( inputState.guessing==0 ) {
						like_expression_AST = (EjbQLAST)currentAST.root;
						// A negated like is wrapped under the NOT node, the same way between and
						// in are.
						if(n != null) 
						   like_expression_AST = (EjbQLAST)astFactory.make( (new ASTArray(2)).add(n_AST).add(like_expression_AST));
						currentAST.root = like_expression_AST;
						currentAST.child = like_expression_AST!=null &&like_expression_AST.getFirstChild()!=null ?
							like_expression_AST.getFirstChild() : like_expression_AST;
						currentAST.advanceChildToEnd();
					}
					like_expression_AST = (EjbQLAST)currentAST.root;
					returnAST = like_expression_AST;
				}
				
				/**
				 * Numeric literal as a single leaf node; the literal's value is not converted or
				 * range-checked here.
				 */
				public final void literal() throws RecognitionException, TokenStreamException {
					
					returnAST = null;
					ASTPair currentAST = new ASTPair();
					EjbQLAST literal_AST = null;
					
					switch ( LA(1)) {
					case NUM_FLOAT:
					{
						EjbQLAST tmp94_AST = null;
						tmp94_AST = (EjbQLAST)astFactory.create(LT(1));
						astFactory.addASTChild(currentAST, tmp94_AST);
						match(NUM_FLOAT);
						literal_AST = (EjbQLAST)currentAST.root;
						break;
					}
					case NUM_INT:
					{
						EjbQLAST tmp95_AST = null;
						tmp95_AST = (EjbQLAST)astFactory.create(LT(1));
						astFactory.addASTChild(currentAST, tmp95_AST);
						match(NUM_INT);
						literal_AST = (EjbQLAST)currentAST.root;
						break;
					}
					default:
					{
						throw new NoViableAltException(LT(1), getFilename());
					}
					}
					returnAST = literal_AST;
				}
				
				/**
				 * Parses path is [not] null; the NULL node becomes root over the path, and "is" is
				 * dropped.
				 */
				public final void null_comparison_expression() throws RecognitionException, TokenStreamException {
					
					returnAST = null;
					ASTPair currentAST = new ASTPair();
					EjbQLAST null_comparison_expression_AST = null;
					Token  n = null;
					EjbQLAST n_AST = null;
					Token  o = null;
					EjbQLAST o_AST = null;
					
					single_valued_path_expression();
					astFactory.addASTChild(currentAST, returnAST);
					match(29); // "is"
					{
					switch ( LA(1)) {
					case 24: // "not"
					{
						n = LT(1);
						n_AST = (EjbQLAST)astFactory.create(n);
						match(24);
						break;
					}
					case 30: // "null"
					{
						break;
					}
					default:
					{
						throw new NoViableAltException(LT(1), getFilename());
					}
					}
					}
					o = LT(1);
					o_AST = (EjbQLAST)astFactory.create(o);
					astFactory.makeASTRoot(currentAST, o_AST);
					match(30); // "null"
					if ( inputState.guessing==0 ) {
						
						// The negated form is expressed by retyping to NOT_NULL with text "not
						// null", keeping a single child.
						if(n != null) {
						((CommonAST)o_AST).setType(NOT_NULL);
						((CommonAST)o_AST).setText("not null");
						}
						
					}
					null_comparison_expression_AST = (EjbQLAST)currentAST.root;
					returnAST = null_comparison_expression_AST;
				}
				
				/**
				 * A like pattern is limited to one string literal; parameters and paths are not
				 * accepted.
				 */
				public final void pattern_value() throws RecognitionException, TokenStreamException {
					
					returnAST = null;
					ASTPair currentAST = new ASTPair();
					EjbQLAST pattern_value_AST = null;
					
					EjbQLAST tmp52_AST = null;
					tmp52_AST = (EjbQLAST)astFactory.create(LT(1));
					astFactory.addASTChild(currentAST, tmp52_AST);
					match(STRING_LITERAL);
					pattern_value_AST = (EjbQLAST)currentAST.root;
					returnAST = pattern_value_AST;
				}
				
				/**
				 * Parses schema [as] var, registers var with that schema, and wraps both in a
				 * RANGE_VARIABLE_DECLARATION node, e.g. Emp as e yields
				 * RANGE_VARIABLE_DECLARATION(Emp, e).
				 */
				public final void range_variable_declaration() throws RecognitionException, TokenStreamException {
					
					returnAST = null;
					ASTPair currentAST = new ASTPair();
					EjbQLAST range_variable_declaration_AST = null;
					Token  s = null;
					EjbQLAST s_AST = null;
					AbstractSchemaNameSymbol absSym;
					absSym = null;
					
					absSym=abstract_schema_name();
					astFactory.addASTChild(currentAST, returnAST);
					{
					switch ( LA(1)) {
					case 15: // "as"
					{
						// "as" is optional and produces no node, so Emp e and Emp as e give
						// identical trees.
						match(15);
						break;
					}
					case IDENT:
					{
						break;
					}
					default:
					{
						throw new NoViableAltException(LT(1), getFilename());
					}
					}
					}
					s = LT(1);
					s_AST = (EjbQLAST)astFactory.create(s);
					astFactory.addASTChild(currentAST, s_AST);
					match(IDENT);
					if ( inputState.guessing==0 ) {
						range_variable_declaration_AST = (EjbQLAST)currentAST.root;
						
						// Registration happens only outside trial parses, so a failed trial never
						// adds a variable to the table.
						Symbol sym = symTab.addIdentificationVar(s.getText(),absSym);
						s_AST.setSymbol(sym);
						range_variable_declaration_AST = (EjbQLAST)astFactory.make( (new ASTArray(2)).add((EjbQLAST)astFactory.create(RANGE_VARIABLE_DECLARATION,"Range Variable Declaration")).add(range_variable_declaration_AST));
						currentAST.root = range_variable_declaration_AST;
						currentAST.child = range_variable_declaration_AST!=null &&range_variable_declaration_AST.getFirstChild()!=null ?
							range_variable_declaration_AST.getFirstChild() : range_variable_declaration_AST;
						currentAST.advanceChildToEnd();
					}
					range_variable_declaration_AST = (EjbQLAST)currentAST.root;
					returnAST = range_variable_declaration_AST;
				}
				
				/**
				 * Single-step wrapper that forwards the arithmetic expression's tree.
				 */
				public final void scalar_expression() throws RecognitionException, TokenStreamException {
					
					returnAST = null;
					ASTPair currentAST = new ASTPair();
					EjbQLAST scalar_expression_AST = null;
					
					arithmetic_expression();
					astFactory.addASTChild(currentAST, returnAST);
					scalar_expression_AST = (EjbQLAST)currentAST.root;
					returnAST = scalar_expression_AST;
				}
				
				/**
				 * Parses select [distinct] followed by object(var) or a path; the root is DISTINCT
				 * when distinct is present and SELECT otherwise.
				 */
				public final void select_clause() throws RecognitionException, TokenStreamException {
					
					returnAST = null;
					ASTPair currentAST = new ASTPair();
					EjbQLAST select_clause_AST = null;
					
					// 18: "select", 19: "distinct", 20: "object"
					if ((LA(1)==18) && (LA(2)==19)) {
						// With distinct, the "select" keyword is consumed without a node, so the
						// DISTINCT node alone marks the clause.
						match(18);
						{
						EjbQLAST tmp3_AST = null;
						tmp3_AST = (EjbQLAST)astFactory.create(LT(1));
						astFactory.makeASTRoot(currentAST, tmp3_AST);
						match(19);
						}
					}
					else if ((LA(1)==18) && (LA(2)==IDENT||LA(2)==20)) {
						{
						EjbQLAST tmp4_AST = null;
						tmp4_AST = (EjbQLAST)astFactory.create(LT(1));
						astFactory.makeASTRoot(currentAST, tmp4_AST);
						match(18);
						}
					}
					else {
						throw new NoViableAltException(LT(1), getFilename());
					}
					
					{
					switch ( LA(1)) {
					case 20: // "object"
					{
						{
						// object and its parentheses are dropped, leaving only the identifier as a
						// child; the identifier is not resolved against the table.
						match(20);
						match(LPAREN);
						{
						EjbQLAST tmp7_AST = null;
						tmp7_AST = (EjbQLAST)astFactory.create(LT(1));
						astFactory.addASTChild(currentAST, tmp7_AST);
						match(IDENT);
						}
						match(RPAREN);
						}
						break;
					}
					case IDENT:
					{
						select_single_valued_path_expression();
						astFactory.addASTChild(currentAST, returnAST);
						break;
					}
					default:
					{
						throw new NoViableAltException(LT(1), getFilename());
					}
					}
					}
					select_clause_AST = (EjbQLAST)currentAST.root;
					returnAST = select_clause_AST;
				}
				
				/**
				 * Matches id(.id)* with raw identifiers and no symbol checks, building a
				 * left-nested DOT tree such as DOT(DOT(a, b), c); a lone identifier with no dot is
				 * also accepted.
				 */
				public final void select_single_valued_path_expression() throws RecognitionException, TokenStreamException {
					
					returnAST = null;
					ASTPair currentAST = new ASTPair();
					EjbQLAST select_single_valued_path_expression_AST = null;
					
					{
					_loop165:
					do {
						if ((LA(1)==IDENT) && (LA(2)==DOT)) {
							{
							EjbQLAST tmp23_AST = null;
							tmp23_AST = (EjbQLAST)astFactory.create(LT(1));
							astFactory.addASTChild(currentAST, tmp23_AST);
							match(IDENT);
							}
							{
							EjbQLAST tmp24_AST = null;
							tmp24_AST = (EjbQLAST)astFactory.create(LT(1));
							astFactory.makeASTRoot(currentAST, tmp24_AST);
							match(DOT);
							}
						}
						else {
							break _loop165;
						}
						
					} while (true);
					}
					{
					EjbQLAST tmp25_AST = null;
					tmp25_AST = (EjbQLAST)astFactory.create(LT(1));
					astFactory.addASTChild(currentAST, tmp25_AST);
					match(IDENT);
					}
					select_single_valued_path_expression_AST = (EjbQLAST)currentAST.root;
					returnAST = select_single_valued_path_expression_AST;
				}
				
				/**
				 * Must be called before parsing starts; the table is used directly, and the
				 * declarations made during the parse are added to it.
				 */
				public void setSymbolTable(SymbolTable symTable){
				 symTab = symTable;
				}
				
				/**
				 * Tries between, like, in, null, empty and member in that order, each as a full
				 * trial parse from the same marked position, and falls back to a comparison; a
				 * simple condition can therefore be parsed up to seven times before its real pass.
				 */
				public final void simple_cond_expression() throws RecognitionException, TokenStreamException {
					
					returnAST = null;
					ASTPair currentAST = new ASTPair();
					EjbQLAST simple_cond_expression_AST = null;
					
					boolean synPredMatched39 = false;
					// Between comes first since its left side is a full arithmetic expression,
					// which the path-only forms below cannot match.
					if (((_tokenSet_3.member(LA(1))) && (_tokenSet_4.member(LA(2))))) {
						int _m39 = mark();
						synPredMatched39 = true;
						inputState.guessing++;
						try {
							{
							between_expression();
							}
						}
						catch (RecognitionException pe) {
							synPredMatched39 = false;
						}
						rewind(_m39);
inputState.guessing--;
					}
					if ( synPredMatched39 ) {
						between_expression();
						astFactory.addASTChild(currentAST, returnAST);
						simple_cond_expression_AST = (EjbQLAST)currentAST.root;
					}
					else {
						boolean synPredMatched41 = false;
						if (((LA(1)==IDENT) && (LA(2)==DOT))) {
							int _m41 = mark();
							synPredMatched41 = true;
							inputState.guessing++;
							try {
								{
								like_expression();
								}
							}
							catch (RecognitionException pe) {
								synPredMatched41 = false;
							}
							rewind(_m41);
inputState.guessing--;
						}
						if ( synPredMatched41 ) {
							like_expression();
							astFactory.addASTChild(currentAST, returnAST);
							simple_cond_expression_AST = (EjbQLAST)currentAST.root;
						}
						else {
							boolean synPredMatched43 = false;
							if (((LA(1)==IDENT) && (LA(2)==DOT))) {
								int _m43 = mark();
								synPredMatched43 = true;
								inputState.guessing++;
								try {
									{
									in_expression();
									}
								}
								catch (RecognitionException pe) {
									synPredMatched43 = false;
								}
								rewind(_m43);
inputState.guessing--;
							}
							if ( synPredMatched43 ) {
								in_expression();
								astFactory.addASTChild(currentAST, returnAST);
								simple_cond_expression_AST = (EjbQLAST)currentAST.root;
							}
							else {
								boolean synPredMatched45 = false;
								if (((LA(1)==IDENT) && (LA(2)==DOT))) {
									int _m45 = mark();
									synPredMatched45 = true;
									inputState.guessing++;
									try {
										{
										null_comparison_expression();
										}
									}
									catch (RecognitionException pe) {
										synPredMatched45 = false;
									}
									rewind(_m45);
inputState.guessing--;
								}
								if ( synPredMatched45 ) {
									null_comparison_expression();
									astFactory.addASTChild(currentAST, returnAST);
									simple_cond_expression_AST = (EjbQLAST)currentAST.root;
								}
								else {
									boolean synPredMatched47 = false;
									if (((LA(1)==IDENT) && (LA(2)==DOT))) {
										int _m47 = mark();
										synPredMatched47 = true;
										inputState.guessing++;
										try {
											{
											empty_collection_comparison_expression();
											}
										}
										catch (RecognitionException pe) {
											synPredMatched47 = false;
										}
										rewind(_m47);
inputState.guessing--;
									}
									if ( synPredMatched47 ) {
										empty_collection_comparison_expression();
										astFactory.addASTChild(currentAST, returnAST);
										simple_cond_expression_AST = (EjbQLAST)currentAST.root;
									}
									else {
										boolean synPredMatched49 = false;
										// 24: "not", 32: "member"
										if (((LA(1)==IDENT||LA(1)==INPUT_PARAMETER) && (LA(2)==DOT||LA(2)==24||LA(2)==32))) {
											int _m49 = mark();
											synPredMatched49 = true;
											inputState.guessing++;
											try {
												{
												collection_member_expression();
												}
											}
											catch (RecognitionException pe) {
												synPredMatched49 = false;
											}
											rewind(_m49);
inputState.guessing--;
										}
										if ( synPredMatched49 ) {
											collection_member_expression();
											astFactory.addASTChild(currentAST, returnAST);
											simple_cond_expression_AST = (EjbQLAST)currentAST.root;
										}
										else if ((_tokenSet_5.member(LA(1))) && (_tokenSet_6.member(LA(2)))) {
											comparison_expression();
											astFactory.addASTChild(currentAST, returnAST);
											simple_cond_expression_AST = (EjbQLAST)currentAST.root;
										}
										else {
											throw new NoViableAltException(LT(1), getFilename());
										}
										}}}}}
										returnAST = simple_cond_expression_AST;
									}
									
									/**
									 * Single-step wrapper that forwards the scalar expression's
									 * tree.
									 */
									public final void single_value_designator() throws RecognitionException, TokenStreamException {
										
										returnAST = null;
										ASTPair currentAST = new ASTPair();
										EjbQLAST single_value_designator_AST = null;
										
										scalar_expression();
										astFactory.addASTChild(currentAST, returnAST);
										single_value_designator_AST = (EjbQLAST)currentAST.root;
										returnAST = single_value_designator_AST;
									}
									
									/**
									 * Resolves one intermediate path segment inside scope; it must
									 * be a single-valued relationship, and its target schema is
									 * returned as the scope for the next segment.
									 */
									public final AbstractSchemaNameSymbol  single_valued_cmr_field(Symbol scope) throws RecognitionException, TokenStreamException {
										AbstractSchemaNameSymbol absSym;
										
										returnAST = null;
										ASTPair currentAST = new ASTPair();
										EjbQLAST single_valued_cmr_field_AST = null;
										Token  s = null;
										EjbQLAST s_AST = null;
										absSym = null;
										
										s = LT(1);
										s_AST = (EjbQLAST)astFactory.create(s);
										astFactory.addASTChild(currentAST, s_AST);
										match(IDENT);
										if ( inputState.guessing==0 ) {
											
											String name = s.getText();
											Symbol sym = symTab.lookupSymbol(name,scope);
											// symbol kind 2: single valued cmr field
											if(sym == null || sym.getKind() != 2)
											  throw new ExpectedSingleValuedCMRFieldException(name);
											else{
											  s_AST.setSymbol(sym);
											  absSym = sym.getAbstractSchemaName();
											}
											
										}
										single_valued_cmr_field_AST = (EjbQLAST)currentAST.root;
										returnAST = single_valued_cmr_field_AST;
										return absSym;
									}
									
									/**
									 * Parses var.(relationship.)* relationship, ending in a
									 * single-valued relationship rather than a plain field, so the
									 * result denotes an entity.
									 */
									public final void single_valued_navigation() throws RecognitionException, TokenStreamException {
										
										returnAST = null;
										ASTPair currentAST = new ASTPair();
										EjbQLAST single_valued_navigation_AST = null;
										Symbol scope;
										scope = null;
										
										scope=identification_variable();
										astFactory.addASTChild(currentAST, returnAST);
										{
										EjbQLAST tmp21_AST = null;
										tmp21_AST = (EjbQLAST)astFactory.create(LT(1));
										astFactory.makeASTRoot(currentAST, tmp21_AST);
										match(DOT);
										}
										{
										_loop155:
										do {
											if ((LA(1)==IDENT) && (LA(2)==DOT)) {
												// Each intermediate segment replaces scope with the
												// target schema of that relationship, so a.b.c looks
												// up b in a's schema and c in b's target schema.
												scope=single_valued_cmr_field(scope);
												astFactory.addASTChild(currentAST, returnAST);
												{
												EjbQLAST tmp22_AST = null;
												tmp22_AST = (EjbQLAST)astFactory.create(LT(1));
												astFactory.makeASTRoot(currentAST, tmp22_AST);
												match(DOT);
												}
											}
											else {
												break _loop155;
											}
											
										} while (true);
										}
										scope=single_valued_cmr_field(scope);
										astFactory.addASTChild(currentAST, returnAST);
										single_valued_navigation_AST = (EjbQLAST)currentAST.root;
										returnAST = single_valued_navigation_AST;
									}
									
									/**
									 * Parses var.(relationship.)* field, where the last segment
									 * may be a persistent field or a single-valued relationship;
									 * at least one dot is required, so a bare variable is rejected
									 * here.
									 */
									public final void single_valued_path_expression() throws RecognitionException, TokenStreamException {
										
										returnAST = null;
										ASTPair currentAST = new ASTPair();
										EjbQLAST single_valued_path_expression_AST = null;
										
										Symbol scope;
										scope = null;
										
										scope=identification_variable();
										astFactory.addASTChild(currentAST, returnAST);
										{
										EjbQLAST tmp19_AST = null;
										tmp19_AST = (EjbQLAST)astFactory.create(LT(1));
										astFactory.makeASTRoot(currentAST, tmp19_AST);
										match(DOT);
										}
										{
										_loop159:
										do {
											if ((LA(1)==IDENT) && (LA(2)==DOT)) {
												scope=single_valued_cmr_field(scope);
												astFactory.addASTChild(currentAST, returnAST);
												{
												EjbQLAST tmp20_AST = null;
												tmp20_AST = (EjbQLAST)astFactory.create(LT(1));
												astFactory.makeASTRoot(currentAST, tmp20_AST);
												match(DOT);
												}
											}
											else {
												break _loop159;
											}
											
										} while (true);
										}
										// The final lookup runs in the scope left by the loop,
										// e.g. in o.customer.name, name is resolved in the schema
										// reached through customer.
										cmp_or_single_valued_cmr_field(scope);
										astFactory.addASTChild(currentAST, returnAST);
										single_valued_path_expression_AST = (EjbQLAST)currentAST.root;
										returnAST = single_valued_path_expression_AST;
									}
									
									/**
									 * Parses a string value compared with = or <> to a string
									 * expression; ordering operators are not accepted for strings.
									 */
									public final void string_comparison() throws RecognitionException, TokenStreamException {
										
										returnAST = null;
										ASTPair currentAST = new ASTPair();
										EjbQLAST string_comparison_AST = null;
										
										string_value();
										astFactory.addASTChild(currentAST, returnAST);
										{
										switch ( LA(1)) {
										case NOT_EQUAL:
										{
											EjbQLAST tmp54_AST = null;
											tmp54_AST = (EjbQLAST)astFactory.create(LT(1));
											astFactory.makeASTRoot(currentAST, tmp54_AST);
											match(NOT_EQUAL);
											break;
										}
										case EQUAL:
										{
											EjbQLAST tmp55_AST = null;
											tmp55_AST = (EjbQLAST)astFactory.create(LT(1));
											astFactory.makeASTRoot(currentAST, tmp55_AST);
											match(EQUAL);
											break;
										}
										default:
										{
											throw new NoViableAltException(LT(1), getFilename());
										}
										}
										}
										string_expression();
										astFactory.addASTChild(currentAST, returnAST);
										string_comparison_AST = (EjbQLAST)currentAST.root;
										returnAST = string_comparison_AST;
									}
									
									/**
									 * A string operand is a parameter or a string primary; a
									 * parenthesis, path, literal or string function all lead to
									 * string_primary.
									 */
									public final void string_expression() throws RecognitionException, TokenStreamException {
										
										returnAST = null;
										ASTPair currentAST = new ASTPair();
										EjbQLAST string_expression_AST = null;
										
										switch ( LA(1)) {
										case LPAREN:
										case IDENT:
										case STRING_LITERAL:
										case 46: // "concat"
										case 47: // "substring"
										{
											string_primary();
											astFactory.addASTChild(currentAST, returnAST);
											string_expression_AST = (EjbQLAST)currentAST.root;
											break;
										}
										case INPUT_PARAMETER:
										{
											input_parameter();
											astFactory.addASTChild(currentAST, returnAST);
											string_expression_AST = (EjbQLAST)currentAST.root;
											break;
										}
										default:
										{
											throw new NoViableAltException(LT(1), getFilename());
										}
										}
										returnAST = string_expression_AST;
									}
									
									public final void string_primary() throws RecognitionException, TokenStreamException {
										
										returnAST = null;
										ASTPair currentAST = new ASTPair();
										EjbQLAST string_primary_AST = null;
										
										switch ( LA(1)) {
										case LPAREN:
										{
											// Parentheses around a string expression produce no
											// node.
											match(LPAREN);
											string_expression();
											astFactory.addASTChild(currentAST, returnAST);
											match(RPAREN);
											string_primary_AST = (EjbQLAST)currentAST.root;
											break;
										}
										case IDENT:
										{
											single_valued_path_expression();
											astFactory.addASTChild(currentAST, returnAST);
											string_primary_AST = (EjbQLAST)currentAST.root;
											break;
										}
										case STRING_LITERAL:
										{
											EjbQLAST tmp96_AST = null;
											tmp96_AST = (EjbQLAST)astFactory.create(LT(1));
											astFactory.addASTChild(currentAST, tmp96_AST);
											match(STRING_LITERAL);
											string_primary_AST = (EjbQLAST)currentAST.root;
											break;
										}
										case 46: // "concat"
										case 47: // "substring"
										{
											functions_returning_strings();
											astFactory.addASTChild(currentAST, returnAST);
											string_primary_AST = (EjbQLAST)currentAST.root;
											break;
										}
										default:
										{
											throw new NoViableAltException(LT(1), getFilename());
										}
										}
										returnAST = string_primary_AST;
									}
									
									/**
									 * Left side of a string comparison: only a path or a string
									 * function, so a literal or parameter cannot come first.
									 */
									public final void string_value() throws RecognitionException, TokenStreamException {
										
										returnAST = null;
										ASTPair currentAST = new ASTPair();
										EjbQLAST string_value_AST = null;
										
										switch ( LA(1)) {
										case IDENT:
										{
											single_valued_path_expression();
											astFactory.addASTChild(currentAST, returnAST);
											string_value_AST = (EjbQLAST)currentAST.root;
											break;
										}
										case 46: // "concat"
										case 47: // "substring"
										{
											functions_returning_strings();
											astFactory.addASTChild(currentAST, returnAST);
											string_value_AST = (EjbQLAST)currentAST.root;
											break;
										}
										default:
										{
											throw new NoViableAltException(LT(1), getFilename());
										}
										}
										returnAST = string_value_AST;
									}
									
									/**
									 * WHERE becomes the root with the whole condition as its only
									 * child.
									 */
									public final void where_clause() throws RecognitionException, TokenStreamException {
										
										returnAST = null;
										ASTPair currentAST = new ASTPair();
										EjbQLAST where_clause_AST = null;
										
										EjbQLAST tmp11_AST = null;
										tmp11_AST = (EjbQLAST)astFactory.create(LT(1));
										astFactory.makeASTRoot(currentAST, tmp11_AST);
										match(21); // "where"
										conditional_expression();
										astFactory.addASTChild(currentAST, returnAST);
										where_clause_AST = (EjbQLAST)currentAST.root;
										returnAST = where_clause_AST;
									}
									
									
									/**
									 * Token names indexed by token type, used in error messages;
									 * the keyword entries sit at the indexes the rules above use,
									 * e.g. index 22 is "or", so this array must stay in step with
									 * the token numbering.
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
										"FLOAT_SUFFIX"
									};
									
									/**
									 * Each mk_tokenSet method returns the words of a bit set
									 * indexed by token type; the rules test membership with
									 * member(LA(k)) in lookahead decisions, so these words must
									 * change whenever token numbers change.
									 */
									private static final long[] mk_tokenSet_0() {
										long[] data = { 35961726826520576L, 0L};
										return data;
									}
									/**
									 * Sets are built once when the class is loaded and shared by
									 * all parser instances; they are only read, never modified.
									 */
									public static final BitSet _tokenSet_0 = new BitSet(mk_tokenSet_0());
									private static final long[] mk_tokenSet_1() {
										long[] data = { 35961726809743360L, 0L};
										return data;
									}
									public static final BitSet _tokenSet_1 = new BitSet(mk_tokenSet_1());
									private static final long[] mk_tokenSet_2() {
										long[] data = { 35764385997856768L, 0L};
										return data;
									}
									public static final BitSet _tokenSet_2 = new BitSet(mk_tokenSet_2());
									private static final long[] mk_tokenSet_3() {
										long[] data = { 35750620577210368L, 0L};
										return data;
									}
									public static final BitSet _tokenSet_3 = new BitSet(mk_tokenSet_3());
									private static final long[] mk_tokenSet_4() {
										long[] data = { 35763814767206400L, 0L};
										return data;
									}
									public static final BitSet _tokenSet_4 = new BitSet(mk_tokenSet_4());
									private static final long[] mk_tokenSet_5() {
										long[] data = { 4433230883258368L, 0L};
										return data;
									}
									public static final BitSet _tokenSet_5 = new BitSet(mk_tokenSet_5());
									private static final long[] mk_tokenSet_6() {
										long[] data = { 566935822336L, 0L};
										return data;
									}
									public static final BitSet _tokenSet_6 = new BitSet(mk_tokenSet_6());
									private static final long[] mk_tokenSet_7() {
										long[] data = { 4222124650725376L, 0L};
										return data;
									}
									/**
									 * _tokenSet_7 is consulted only by comparison_expression, to
									 * decide whether the arithmetic comparison branch can start.
									 */
									public static final BitSet _tokenSet_7 = new BitSet(mk_tokenSet_7());
									private static final long[] mk_tokenSet_8() {
										long[] data = { 566948282370L, 0L};
										return data;
									}
									/**
									 * _tokenSet_8 is consulted only by entity_bean_value, as the
									 * second-token test that accepts a bare identification
									 * variable.
									 */
									public static final BitSet _tokenSet_8 = new BitSet(mk_tokenSet_8());
									}
