/*
 * Walks an EJB QL syntax tree and writes the matching SQL into a StringBuffer. Each tree shape has
 * its own recursive method, and the walk starts at sql(), which emits the SELECT, FROM and
 * optional WHERE parts in that order. Each method reads the node passed in and appends its SQL. It
 * then leaves the node after the subtree it consumed in the inherited _retTree field, which the
 * caller reads back before moving on. A node of an unexpected type raises a RecognitionException.
 * Dialect-specific pieces (identifier references, boolean and float literals, the numeric and
 * string functions) are delegated to the AgiEJBSqlHandler, so setSqlHandler must be called before
 * walking, and parameter metadata, the final SQL text and the result EJB name are gathered in one
 * shared EjbQLResult.
 */
package com.syrorio.srvtools.ejbql;

import antlr.NoViableAltException;
import antlr.RecognitionException;
import antlr.collections.AST;

import com.syrorio.shr.ejb2.api.AgiEJBSqlHandler;

/**
 * Every compound node is walked in the same four steps: remember the root, match its type, descend
 * to its first child, and after the children go back to the saved root and step to its next
 * sibling. Because of this, a caller never depends on where inside the subtree the walk stopped.
 */
public class EjbQLCodeGen extends antlr.TreeParser implements EjbQLCodeGenTokenTypes
 {

	// generates the database specific SQL fragments
	AgiEJBSqlHandler sqlHandler;

	// results
	EjbQLResult result = new EjbQLResult();

	private SymbolTable m_symTab;
/**
 * tokenNames is the inherited table ANTLR uses to print token types by name in error messages.
 */
public EjbQLCodeGen() {
	tokenNames = _tokenNames;
}

	/**
	 * Top of the arithmetic chain: PLUS and MINUS are handled here, and every other type falls
	 * through to arithmetic_term, then arithmetic_factor, then arithmetic_primary. Both operands
	 * re-enter arithmetic_expression, so precedence comes only from the tree shape and each binary
	 * node gets its own parentheses, e.g. PLUS(1, STAR(2, 3)) becomes "( 1 + ( 2 * 3 ) ) ".
	 */
	public final void arithmetic_expression(AST _t, StringBuffer out) throws RecognitionException {
		
		EjbQLAST arithmetic_expression_AST_in = (EjbQLAST)_t;
		
		// A missing node is replaced by ASTNULL so getType() can be called; ASTNULL matches none
		// of the cases and ends in NoViableAltException.
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType() ) {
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
		case UNARY_PLUS:
			{
			arithmetic_term(_t,out);
			_t = _retTree;
			break;
			}
		case PLUS:
			{
			// Saved so the walk can come back to the PLUS node after its two children and continue
			// with its sibling.
			AST __t825 = _t;
			EjbQLAST tmp54_AST_in = (EjbQLAST)_t;
			match(_t,PLUS);
			_t = _t.getFirstChild();
			
			out.append("( ");
			
			arithmetic_expression(_t,out);
			_t = _retTree;
			
			out.append("+ ");
			
			arithmetic_expression(_t,out);
			_t = _retTree;
			
			out.append(") ");
			
			// The position left by the second operand is dropped; the walk resumes at the node
			// after the whole PLUS subtree.
			_t = __t825;
			_t = _t.getNextSibling();
			break;
			}
		case MINUS:
			{
			AST __t826 = _t;
			EjbQLAST tmp55_AST_in = (EjbQLAST)_t;
			match(_t,MINUS);
			_t = _t.getFirstChild();
			
			out.append("( ");
			
			arithmetic_expression(_t,out);
			_t = _retTree;
			
			out.append("- ");
			
			arithmetic_expression(_t,out);
			_t = _retTree;
			
			out.append(") ");
			
			_t = __t826;
			_t = _t.getNextSibling();
			break;
			}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		_retTree = _t;
	}
	
	/**
	 * Handles unary signs. UNARY_MINUS(5) renders as "( - 5 ) " and UNARY_PLUS(5) as "( 5 ) ",
	 * keeping only the parentheses. The operand may be a full arithmetic expression, not only a
	 * primary.
	 */
	public final void arithmetic_factor(AST _t, StringBuffer out) throws RecognitionException {
		
		EjbQLAST arithmetic_factor_AST_in = (EjbQLAST)_t;
		
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType() ) {
		case 48: // "length"
		case 49: // "locate"
		case 50: // "abs"
		case 51: // "sqrt"
		case DOT:
		case INPUT_PARAMETER:
		case NUM_INT:
		case NUM_FLOAT:
			{
			arithmetic_primary(_t,out);
			_t = _retTree;
			break;
			}
		case UNARY_MINUS:
			{
			AST __t823 = _t;
			EjbQLAST tmp49_AST_in = (EjbQLAST)_t;
			match(_t,UNARY_MINUS);
			_t = _t.getFirstChild();
			
			out.append("( - ");
			
			arithmetic_expression(_t,out);
			_t = _retTree;
			
			out.append(") ");
			
			_t = __t823;
			_t = _t.getNextSibling();
			break;
			}
		case UNARY_PLUS:
			{
			AST __t824 = _t;
			EjbQLAST tmp50_AST_in = (EjbQLAST)_t;
			match(_t,UNARY_PLUS);
			_t = _t.getFirstChild();
			
			out.append("( ");
			
			arithmetic_expression(_t,out);
			_t = _retTree;
			
			out.append(") ");
			
			_t = __t824;
			_t = _t.getNextSibling();
			break;
			}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		_retTree = _t;
	}
	
	/**
	 * Leaves of arithmetic: a path expression, one of the four numeric functions, an input
	 * parameter or a numeric literal. A string literal or a boolean keyword reaching this point
	 * ends in NoViableAltException.
	 */
	public final void arithmetic_primary(AST _t, StringBuffer out) throws RecognitionException {
		
		EjbQLAST arithmetic_primary_AST_in = (EjbQLAST)_t;
		
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType() ) {
		case DOT:
			{
			single_valued_path_expression(_t,out);
			_t = _retTree;
			break;
			}
		case 48: // "length"
		case 49: // "locate"
		case 50: // "abs"
		case 51: // "sqrt"
			{
			functions_returning_numerics(_t,out);
			_t = _retTree;
			break;
			}
		case INPUT_PARAMETER:
			{
			input_parameter(_t,out);
			_t = _retTree;
			break;
			}
		case NUM_INT:
		case NUM_FLOAT:
			{
			literal(_t,out);
			_t = _retTree;
			break;
			}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		_retTree = _t;
	}
	
	/**
	 * STAR and DIV follow the same save, descend, parenthesise and return pattern as PLUS and
	 * MINUS. The sign types are passed down to arithmetic_factor, which owns sign handling.
	 */
	public final void arithmetic_term(AST _t, StringBuffer out) throws RecognitionException {
		
		EjbQLAST arithmetic_term_AST_in = (EjbQLAST)_t;
		
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType() ) {
		case UNARY_MINUS:
		case 48: // "length"
		case 49: // "locate"
		case 50: // "abs"
		case 51: // "sqrt"
		case DOT:
		case INPUT_PARAMETER:
		case NUM_INT:
		case NUM_FLOAT:
		case UNARY_PLUS:
			{
			arithmetic_factor(_t,out);
			_t = _retTree;
			break;
			}
		case STAR:
			{
			AST __t828 = _t;
			EjbQLAST tmp56_AST_in = (EjbQLAST)_t;
			match(_t,STAR);
			_t = _t.getFirstChild();
			
			out.append("( ");
			
			arithmetic_expression(_t,out);
			_t = _retTree;
			
			out.append("* ");
			
			arithmetic_expression(_t,out);
			_t = _retTree;
			
			out.append(") ");
			
			_t = __t828;
			_t = _t.getNextSibling();
			break;
			}
		case DIV:
			{
			AST __t829 = _t;
			EjbQLAST tmp57_AST_in = (EjbQLAST)_t;
			match(_t,DIV);
			_t = _t.getFirstChild();
			
			out.append("( ");
			
			arithmetic_expression(_t,out);
			_t = _retTree;
			
			out.append("/ ");
			
			arithmetic_expression(_t,out);
			_t = _retTree;
			
			out.append(") ");
			
			_t = __t829;
			_t = _t.getNextSibling();
			break;
			}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		_retTree = _t;
	}
	
	/**
	 * Left side of numeric comparisons: only a path expression or a numeric function is accepted.
	 * A literal or input parameter on the left of EQUAL, GT, GE, LT, LE or NOT_EQUAL throws, while
	 * the right side takes any arithmetic_expression.
	 */
	public final void arithmetic_value(AST _t, StringBuffer out) throws RecognitionException {
		
		EjbQLAST arithmetic_value_AST_in = (EjbQLAST)_t;
		
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType() ) {
		case DOT:
			{
			single_valued_path_expression(_t,out);
			_t = _retTree;
			break;
			}
		case 48: // "length"
		case 49: // "locate"
		case 50: // "abs"
		case 51: // "sqrt"
			{
			functions_returning_numerics(_t,out);
			_t = _retTree;
			break;
			}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		_retTree = _t;
	}
	
	/**
	 * Expects a "between" node with three arithmetic children in the order value, lower, upper.
	 * For example, BETWEEN(v.a, 1, 10) renders as "( " + path + "BETWEEN 1 AND 10 ) ", where the
	 * path text comes from single_valued_path_expression.
	 */
	public final void between_expression(AST _t, StringBuffer out) throws RecognitionException {
		
		EjbQLAST between_expression_AST_in = (EjbQLAST)_t;
		
		AST __t798 = _t;
		EjbQLAST tmp24_AST_in = (EjbQLAST)_t;
		match(_t,25); // "between"
		_t = _t.getFirstChild();
		
		out.append("( ");
		
		arithmetic_expression(_t,out);
		_t = _retTree;
		
		out.append("BETWEEN ");
		
		arithmetic_expression(_t,out);
		_t = _retTree;
		
		out.append("AND ");
		
		arithmetic_expression(_t,out);
		_t = _retTree;
		
		out.append(") ");
		
		_t = __t798;
		_t = _t.getNextSibling();
		_retTree = _t;
	}
	
	/**
	 * Right side of boolean comparisons: a path, an input parameter, or the keywords true and
	 * false. The keywords are not copied as text; they are replaced by whatever
	 * generateBooleanLiteral returns for the dialect.
	 */
	public final void boolean_expression(AST _t, StringBuffer out) throws RecognitionException {
		
		EjbQLAST boolean_expression_AST_in = (EjbQLAST)_t;
		
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType() ) {
		case DOT:
			{
			single_valued_path_expression(_t,out);
			_t = _retTree;
			break;
			}
		case INPUT_PARAMETER:
			{
			input_parameter(_t,out);
			_t = _retTree;
			break;
			}
		case 44: // "true"
			{
			EjbQLAST tmp36_AST_in = (EjbQLAST)_t;
			match(_t,44);
			_t = _t.getNextSibling();
			
			out.append(sqlHandler.generateBooleanLiteral(true));
			
			break;
			}
		case 45: // "false"
			{
			EjbQLAST tmp37_AST_in = (EjbQLAST)_t;
			match(_t,45);
			_t = _t.getNextSibling();
			
			out.append(sqlHandler.generateBooleanLiteral(false));
			
			break;
			}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		_retTree = _t;
	}
	
	/**
	 * The left side of a boolean comparison is limited to a path expression; datetime_value keeps
	 * the same rule for date comparisons.
	 */
	public final void boolean_value(AST _t, StringBuffer out) throws RecognitionException {
		
		EjbQLAST boolean_value_AST_in = (EjbQLAST)_t;
		
		single_valued_path_expression(_t,out);
		_t = _retTree;
		_retTree = _t;
	}
	
	/**
	 * Renders IN_SELECT(IDENT v, subquery) as "(v IN (" + subquery + ") ) ". The subquery is
	 * written into the same buffer by a nested sql() call, so its text follows the outer text
	 * directly, and that nested call also writes to the shared result.
	 */
	public final void collection_member_expression(AST _t, StringBuffer out) throws RecognitionException {
		
		EjbQLAST collection_member_expression_AST_in = (EjbQLAST)_t;
		EjbQLAST v = null;
		
		AST __t820 = _t;
		EjbQLAST tmp47_AST_in = (EjbQLAST)_t;
		match(_t,IN_SELECT);
		_t = _t.getFirstChild();
		
		out.append("(");
		
		v = (EjbQLAST)_t;
		match(_t,IDENT);
		_t = _t.getNextSibling();
		
		out.append(v.getText() + " IN (");
		
		sql(_t,out);
		_t = _retTree;
		
		out.append(") ) ");
		
		_t = __t820;
		_t = _t.getNextSibling();
		_retTree = _t;
	}
	
	/**
	 * Checks that the node is a DOT with two IDENT children and advances past it; it appends
	 * nothing to out.
	 */
	public final void collection_valued_path_expression(AST _t, StringBuffer out) throws RecognitionException {
		
		EjbQLAST collection_valued_path_expression_AST_in = (EjbQLAST)_t;
		
		AST __t622 = _t;
		EjbQLAST tmp29_AST_in = (EjbQLAST)_t;
		match(_t,DOT);
		_t = _t.getFirstChild();
		EjbQLAST tmp30_AST_in = (EjbQLAST)_t;
		match(_t,IDENT);
		_t = _t.getNextSibling();
		EjbQLAST tmp31_AST_in = (EjbQLAST)_t;
		match(_t,IDENT);
		_t = _t.getNextSibling();
		_t = __t622;
		_t = _t.getNextSibling();
		_retTree = _t;
	}
	
	/**
	 * Each comparison node has a left and a right child, rendered with the SQL operator between
	 * them and no enclosing parentheses. The node type selects both the operator and the
	 * left/right rules. Plain EQUAL through NOT_EQUAL use arithmetic_value and
	 * arithmetic_expression, and the STRING_, BOOLEAN_ and DATETIME_ types use their own value and
	 * expression rules. Every not-equal type produces "<> ".
	 */
	public final void comparison_expression(AST _t, StringBuffer out) throws RecognitionException {
		
		EjbQLAST comparison_expression_AST_in = (EjbQLAST)_t;
		
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType() ) {
		case EQUAL:
			{
			AST __t815 = _t;
			EjbQLAST tmp40_AST_in = (EjbQLAST)_t;
			match(_t,EQUAL);
			_t = _t.getFirstChild();
			// EQUAL(v.age, 3), for example, appends the path, then "= ", then "3 ".
			arithmetic_value(_t,out);
			_t = _retTree;
			
			out.append("= ");
			
			arithmetic_expression(_t,out);
			_t = _retTree;
			_t = __t815;
			_t = _t.getNextSibling();
			break;
			}
		case GT:
			{
			AST __t816 = _t;
			EjbQLAST tmp41_AST_in = (EjbQLAST)_t;
			match(_t,GT);
			_t = _t.getFirstChild();
			arithmetic_value(_t,out);
			_t = _retTree;
			
			out.append("> ");
			
			arithmetic_expression(_t,out);
			_t = _retTree;
			_t = __t816;
			_t = _t.getNextSibling();
			break;
			}
		case GE:
			{
			AST __t817 = _t;
			EjbQLAST tmp42_AST_in = (EjbQLAST)_t;
			match(_t,GE);
			_t = _t.getFirstChild();
			arithmetic_value(_t,out);
			_t = _retTree;
			
			out.append(">= ");
			
			arithmetic_expression(_t,out);
			_t = _retTree;
			_t = __t817;
			_t = _t.getNextSibling();
			break;
			}
		case LT:
			{
			AST __t818 = _t;
			EjbQLAST tmp43_AST_in = (EjbQLAST)_t;
			match(_t,LT);
			_t = _t.getFirstChild();
			arithmetic_value(_t,out);
			_t = _retTree;
			
			out.append("< ");
			
			arithmetic_expression(_t,out);
			_t = _retTree;
			_t = __t818;
			_t = _t.getNextSibling();
			break;
			}
		case LE:
			{
			AST __t819 = _t;
			EjbQLAST tmp44_AST_in = (EjbQLAST)_t;
			match(_t,LE);
			_t = _t.getFirstChild();
			arithmetic_value(_t,out);
			_t = _retTree;
			
			out.append("<= ");
			
			arithmetic_expression(_t,out);
			_t = _retTree;
			_t = __t819;
			_t = _t.getNextSibling();
			break;
			}
		case NOT_EQUAL:
			{
			AST __t821 = _t;
			EjbQLAST tmp45_AST_in = (EjbQLAST)_t;
			match(_t,NOT_EQUAL);
			_t = _t.getFirstChild();
			arithmetic_value(_t,out);
			_t = _retTree;
			out.append("<> ");
			arithmetic_expression(_t,out);
			_t = _retTree;
			_t = __t821;
			_t = _t.getNextSibling();
			break;
			}
		case STRING_EQUAL:
			{
			AST __t822 = _t;
			EjbQLAST tmp46_AST_in = (EjbQLAST)_t;
			match(_t,STRING_EQUAL);
			_t = _t.getFirstChild();
			string_value(_t,out);
			_t = _retTree;out.append("= ");
			string_expression(_t,out);
			_t = _retTree;_t = __t822;
			_t = _t.getNextSibling();
			break;
			}
		case STRING_NOT_EQUAL:
			{
			AST __t825 = _t;
			EjbQLAST tmp43_AST_in = (EjbQLAST)_t;
			match(_t,STRING_NOT_EQUAL);
			_t = _t.getFirstChild();
			string_value(_t,out);
			_t = _retTree;out.append("<> ");
			string_expression(_t,out);
			_t = _retTree;_t = __t825;
			_t = _t.getNextSibling();
			break;
			}
		case BOOLEAN_EQUAL:
			{
			AST __t827 = _t;
			EjbQLAST tmp44_AST_in = (EjbQLAST)_t;
			match(_t,BOOLEAN_EQUAL);
			_t = _t.getFirstChild();
			boolean_value(_t,out);
			_t = _retTree;out.append("= ");
			boolean_expression(_t,out);
			_t = _retTree;_t = __t827;
			_t = _t.getNextSibling();
			break;
			}
		case BOOLEAN_NOT_EQUAL:
			{
			AST __t829 = _t;
			EjbQLAST tmp45_AST_in = (EjbQLAST)_t;
			match(_t,BOOLEAN_NOT_EQUAL);
			_t = _t.getFirstChild();
			boolean_value(_t,out);
			_t = _retTree;out.append("<> ");
			boolean_expression(_t,out);
			_t = _retTree;_t = __t829;
			_t = _t.getNextSibling();
			break;
			}
		case DATETIME_EQUAL:
			{
			AST __t831 = _t;
			EjbQLAST tmp46_AST_in = (EjbQLAST)_t;
			match(_t,DATETIME_EQUAL);
			_t = _t.getFirstChild();
			datetime_value(_t,out);
			_t = _retTree;out.append("= ");
			datetime_expression(_t,out);
			_t = _retTree;_t = __t831;
			_t = _t.getNextSibling();
			break;
			}
		case DATETIME_NOT_EQUAL:
			{
			AST __t833 = _t;
			EjbQLAST tmp47_AST_in = (EjbQLAST)_t;
			match(_t,DATETIME_NOT_EQUAL);
			_t = _t.getFirstChild();
			datetime_value(_t,out);
			_t = _retTree;out.append("<> ");
			datetime_expression(_t,out);
			_t = _retTree;_t = __t833;
			_t = _t.getNextSibling();
			break;
			}
		case DATETIME_GT:
			{
			AST __t835 = _t;
			EjbQLAST tmp48_AST_in = (EjbQLAST)_t;
			match(_t,DATETIME_GT);
			_t = _t.getFirstChild();
			datetime_value(_t,out);
			_t = _retTree;out.append("> ");
			datetime_expression(_t,out);
			_t = _retTree;_t = __t835;
			_t = _t.getNextSibling();
			break;
			}
		case DATETIME_LT:
			{
			AST __t837 = _t;
			EjbQLAST tmp49_AST_in = (EjbQLAST)_t;
			match(_t,DATETIME_LT);
			_t = _t.getFirstChild();
			datetime_value(_t,out);
			_t = _retTree;out.append("< ");
			datetime_expression(_t,out);
			_t = _retTree;_t = __t837;
			_t = _t.getNextSibling();
			break;
			}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		_retTree = _t;
	}
	
	/**
	 * OR level: renders "( left OR right ) " and hands every other condition type to
	 * conditional_term. Both operands re-enter conditional_expression, so nesting of any depth is
	 * accepted and the parentheses keep the tree's grouping, e.g. OR(a, AND(b, c)) gives "( a OR (
	 * b AND c ) ) ".
	 */
	public final void conditional_expression(AST _t, StringBuffer out) throws RecognitionException {
		
		EjbQLAST conditional_expression_AST_in = (EjbQLAST)_t;
		
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType() ) {
		case NOT_NULL:
		case 12: // "in"
		case 23: // "and"
		case 24: // "not"
		case 25: // "between"
		case 27: // "like"
		case 30: // "null"
		case STRING_EQUAL:
		case STRING_NOT_EQUAL:
		case BOOLEAN_EQUAL:
		case BOOLEAN_NOT_EQUAL:
		case DATETIME_EQUAL:
		case DATETIME_NOT_EQUAL:
		case DATETIME_GT:
		case DATETIME_LT:
		case EXISTS:
		case NOT_EXISTS:
		case IN_SELECT:
		case EQUAL:
		case GT:
		case GE:
		case LT:
		case LE:
		case NOT_EQUAL:
			{
			conditional_term(_t,out);
			_t = _retTree;
			break;
			}
		case 22: // "or"
			{
			AST __t793 = _t;
			EjbQLAST tmp14_AST_in = (EjbQLAST)_t;
			match(_t,22);
			_t = _t.getFirstChild();
			
			out.append("( ");
			
			conditional_expression(_t,out);
			_t = _retTree;
			
			out.append("OR ");
			
			conditional_expression(_t,out);
			_t = _retTree;
			
			out.append(") ");
			
			_t = __t793;
			_t = _t.getNextSibling();
			break;
			}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		_retTree = _t;
	}
	
	/**
	 * NOT renders as "NOT ( ... ) " around its single operand, which may be any conditional
	 * expression, including OR and AND.
	 */
	public final void conditional_factor(AST _t, StringBuffer out) throws RecognitionException {
		
		EjbQLAST conditional_factor_AST_in = (EjbQLAST)_t;
		
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType() ) {
		case NOT_NULL:
		case 12: // "in"
		case 25: // "between"
		case 27: // "like"
		case 30: // "null"
		case STRING_EQUAL:
		case STRING_NOT_EQUAL:
		case BOOLEAN_EQUAL:
		case BOOLEAN_NOT_EQUAL:
		case DATETIME_EQUAL:
		case DATETIME_NOT_EQUAL:
		case DATETIME_GT:
		case DATETIME_LT:
		case EXISTS:
		case NOT_EXISTS:
		case IN_SELECT:
		case EQUAL:
		case GT:
		case GE:
		case LT:
		case LE:
		case NOT_EQUAL:
			{
			conditional_primary(_t,out);
			_t = _retTree;
			break;
			}
		case 24: // "not"
			{
			AST __t797 = _t;
			EjbQLAST tmp22_AST_in = (EjbQLAST)_t;
			match(_t,24);
			_t = _t.getFirstChild();
			
			out.append("NOT ( ");
			
			conditional_expression(_t,out);
			_t = _retTree;
			
			out.append(") ");
			
			_t = __t797;
			_t = _t.getNextSibling();
			break;
			}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		_retTree = _t;
	}
	
	/**
	 * Dispatches a leaf condition by node type to its rendering rule. This is the one place where
	 * null tests, BETWEEN, IN lists, LIKE, comparisons, EXISTS and IN-subqueries are told apart.
	 */
	public final void conditional_primary(AST _t, StringBuffer out) throws RecognitionException {
		
		EjbQLAST conditional_primary_AST_in = (EjbQLAST)_t;
		
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType() ) {
		case NOT_NULL:
		case 30: // "null"
			{
			null_comparison_expression(_t,out);
			_t = _retTree;
			break;
			}
		case 25: // "between"
			{
			between_expression(_t,out);
			_t = _retTree;
			break;
			}
		case 12: // "in"
			{
			in_expression(_t,out);
			_t = _retTree;
			break;
			}
		case 27: // "like"
			{
			like_expression(_t,out);
			_t = _retTree;
			break;
			}
		case STRING_EQUAL:
		case STRING_NOT_EQUAL:
		case BOOLEAN_EQUAL:
		case BOOLEAN_NOT_EQUAL:
		case DATETIME_EQUAL:
		case DATETIME_NOT_EQUAL:
		case DATETIME_GT:
		case DATETIME_LT:
		case EQUAL:
		case GT:
		case GE:
		case LT:
		case LE:
		case NOT_EQUAL:
			{
			comparison_expression(_t,out);
			_t = _retTree;
			break;
			}
		case EXISTS:
		case NOT_EXISTS:
			{
			empty_collection_comparison_expression(_t,out);
			_t = _retTree;
			break;
			}
		case IN_SELECT:
			{
			collection_member_expression(_t,out);
			_t = _retTree;
			break;
			}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		_retTree = _t;
	}
	
	/**
	 * AND level, rendered as "( left AND right ) ". Its operands restart at
	 * conditional_expression, so an OR below an AND is accepted and stays grouped by its own
	 * parentheses.
	 */
	public final void conditional_term(AST _t, StringBuffer out) throws RecognitionException {
		
		EjbQLAST conditional_term_AST_in = (EjbQLAST)_t;
		
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType() ) {
		case NOT_NULL:
		case 12: // "in"
		case 24: // "not"
		case 25: // "between"
		case 27: // "like"
		case 30: // "null"
		case STRING_EQUAL:
		case STRING_NOT_EQUAL:
		case BOOLEAN_EQUAL:
		case BOOLEAN_NOT_EQUAL:
		case DATETIME_EQUAL:
		case DATETIME_NOT_EQUAL:
		case DATETIME_GT:
		case DATETIME_LT:
		case EXISTS:
		case NOT_EXISTS:
		case IN_SELECT:
		case EQUAL:
		case GT:
		case GE:
		case LT:
		case LE:
		case NOT_EQUAL:
			{
			conditional_factor(_t,out);
			_t = _retTree;
			break;
			}
		case 23: // "and"
			{
			AST __t795 = _t;
			EjbQLAST tmp23_AST_in = (EjbQLAST)_t;
			match(_t,23);
			_t = _t.getFirstChild();
			
			out.append("( ");
			
			conditional_expression(_t,out);
			_t = _retTree;
			
			out.append("AND ");
			
			conditional_expression(_t,out);
			_t = _retTree;
			
			out.append(") ");
			
			_t = __t795;
			_t = _t.getNextSibling();
			break;
			}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		_retTree = _t;
	}
	
	/**
	 * Right side of date comparisons: only a path expression or an input parameter; there is no
	 * date literal case.
	 */
	public final void datetime_expression(AST _t, StringBuffer out) throws RecognitionException {
		
		EjbQLAST datetime_expression_AST_in = (EjbQLAST)_t;
		
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType() ) {
		case DOT:
			{
			single_valued_path_expression(_t,out);
			_t = _retTree;
			break;
			}
		case INPUT_PARAMETER:
			{
			input_parameter(_t,out);
			_t = _retTree;
			break;
			}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		_retTree = _t;
	}
	
	public final void datetime_value(AST _t, StringBuffer out) throws RecognitionException {
		
		EjbQLAST datetime_value_AST_in = (EjbQLAST)_t;
		
		single_valued_path_expression(_t,out);
		_t = _retTree;
		_retTree = _t;
	}
	
	/**
	 * EXISTS and NOT_EXISTS each have a subquery child, which a nested sql() call renders into the
	 * same buffer after the opening "EXISTS ( " or "NOT EXISTS ( ".
	 */
	public final void empty_collection_comparison_expression(AST _t, StringBuffer out) throws RecognitionException {
		
		EjbQLAST empty_collection_comparison_expression_AST_in = (EjbQLAST)_t;
		
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType() ) {
		case EXISTS:
			{
			AST __t811 = _t;
			EjbQLAST tmp38_AST_in = (EjbQLAST)_t;
			match(_t,EXISTS);
			_t = _t.getFirstChild();
			
			out.append("EXISTS ( ");
			
			sql(_t,out);
			_t = _retTree;
			
			_t = __t811;
			_t = _t.getNextSibling();
			break;
			}
		case NOT_EXISTS:
			{
			AST __t812 = _t;
			EjbQLAST tmp39_AST_in = (EjbQLAST)_t;
			match(_t,NOT_EXISTS);
			_t = _t.getFirstChild();
			
			out.append("NOT EXISTS ( ");
			
			sql(_t,out);
			_t = _retTree;
			
			_t = __t812;
			_t = _t.getNextSibling();
			break;
			}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		
		// Appended once after the switch, serving both branches. The default branch throws before
		// reaching it, and it is reached only if the subquery returned normally.
		out.append(") ");
		
		_retTree = _t;
	}
	
	/**
	 * The escape literal is copied exactly as its token text stands, prefixed with "ESCAPE ".
	 */
	public final void escape_character(AST _t, StringBuffer out) throws RecognitionException {
		
		EjbQLAST escape_character_AST_in = (EjbQLAST)_t;
		EjbQLAST c = null;
		
		c = (EjbQLAST)_t;
		match(_t,STRING_LITERAL);
		_t = _t.getNextSibling();
		
		out.append("ESCAPE " + c.getText() + " ");
		
		_retTree = _t;
	}
	
	/**
	 * Writes "FROM " and one mandatory declaration, then any further declarations separated by ",
	 * ". With two declarations the output is "FROM " + ref1 + " a , " + ref2 + " b ", where ref1
	 * and ref2 come from the handler.
	 */
	public final void from_clause(AST _t, StringBuffer out) throws RecognitionException {
		
		EjbQLAST from_clause_AST_in = (EjbQLAST)_t;
		
		AST __t771 = _t;
		EjbQLAST tmp7_AST_in = (EjbQLAST)_t;
		match(_t,10); // "from"
		_t = _t.getFirstChild();
		
		out.append("FROM ");
		
		identification_variable_declaration(_t,out);
		_t = _retTree;
		{
		_loop773:
		do {
			// The loop stops at the first sibling that is not a RANGE_VARIABLE_DECLARATION,
			// including ASTNULL after the last child.
			if (_t==null) _t=ASTNULL;
			if ((_t.getType()==RANGE_VARIABLE_DECLARATION)) {
				
				out.append(", ");
				
				identification_variable_declaration(_t,out);
				_t = _retTree;
			}
			else {
				break _loop773;
			}
			
		} while (true);
		}
		_t = __t771;
		_t = _t.getNextSibling();
		_retTree = _t;
	}
	
	/**
	 * Numeric functions. Arguments are rendered into their own buffers instead of out, so the
	 * handler receives each argument as a separate string and can arrange it in its dialect's
	 * syntax. Only the handler's result reaches out.
	 */
	public final void functions_returning_numerics(AST _t, StringBuffer out) throws RecognitionException {
		
		EjbQLAST functions_returning_numerics_AST_in = (EjbQLAST)_t;
	
		// optional third argument of locate()
		EjbQLAST l3 = null;
	
		StringBuffer tmp1 = new StringBuffer(20);
		StringBuffer tmp2 = new StringBuffer(20);
		StringBuffer tmp3 = null;
	
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType() ) {
		case 48: // "length"
			{
			AST __t846 = _t;
			EjbQLAST tmp21_AST_in = (EjbQLAST)_t;
			match(_t,48);
			_t = _t.getFirstChild();
			
			string_expression(_t,tmp1);
			_t = _retTree;
			
			out.append(sqlHandler.generateLengthFunction(tmp1.toString()));
			
			_t = __t846;
			_t = _t.getNextSibling();
			break;
			}
		case 49: // "locate"
			{
			AST __t847 = _t;
			EjbQLAST tmp22_AST_in = (EjbQLAST)_t;
			match(_t,49);
			_t = _t.getFirstChild();
			
			string_expression(_t,tmp1);
			_t = _retTree;
			
			string_expression(_t,tmp2);
			_t = _retTree;
			
			// The optional third argument of locate is detected from the node after the second
			// argument. Any arithmetic node type starts it, and type 3 (NULL_TREE_LOOKAHEAD in
			// _tokenNames, the type ASTNULL carries) means there are no more children. Anything
			// else throws.
			if (_t==null) _t=ASTNULL;
			switch ( _t.getType() ) {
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
			case UNARY_PLUS:
				{
				tmp3 = new StringBuffer(20);
				// ASTNULL's type is not in this case list, so here _t is a real node. As a result,
				// l3 is non-null exactly when tmp3 was allocated and filled.
				l3  = (_t==ASTNULL) ? null : (EjbQLAST)_t;
				arithmetic_expression(_t,tmp3);
				_t = _retTree;
				break;
				}
			case 3:
				{
				break;
				}
			default:
			{
				throw new NoViableAltException(_t);
			}
			}
			
			// When the argument was absent, null is passed instead of an empty string, so the
			// handler can tell the two-argument form apart.
			if (l3 != null)
				{
				out.append(sqlHandler.generateLocateFunction(tmp1.toString(), tmp2.toString(), tmp3.toString()));
				}
			else {
				out.append(sqlHandler.generateLocateFunction(tmp1.toString(), tmp2.toString(), null));
			}
			
			_t = __t847;
			_t = _t.getNextSibling();
			break;
			}
		case 50: // "abs"
			{
			AST __t851 = _t;
			EjbQLAST tmp24_AST_in = (EjbQLAST)_t;
			match(_t,50);
			_t = _t.getFirstChild();
			
			// abs and sqrt take one arithmetic argument each; tmp1 can be shared because only one
			// switch branch runs per call.
			arithmetic_expression(_t,tmp1);
			_t = _retTree;
			
			out.append(sqlHandler.generateAbsFunction(tmp1.toString()));
			
			_t = __t851;
			_t = _t.getNextSibling();
			break;
			}
		case 51: // "sqrt"
			{
			AST __t852 = _t;
			EjbQLAST tmp25_AST_in = (EjbQLAST)_t;
			match(_t,51);
			_t = _t.getFirstChild();
			
			arithmetic_expression(_t,tmp1);
			_t = _retTree;
			
			out.append(sqlHandler.generateSqrtFunction(tmp1.toString()));
			
			_t = __t852;
			_t = _t.getNextSibling();
			break;
			}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		_retTree = _t;
	}
	
	/**
	 * concat takes two string expressions. substring takes a string expression and an arithmetic
	 * argument, plus an optional second arithmetic argument detected the same way as locate's
	 * third. Arguments again go into separate buffers, and only the handler's result is appended.
	 */
	public final void functions_returning_strings(AST _t, StringBuffer out) throws RecognitionException {
		
		EjbQLAST functions_returning_strings_AST_in = (EjbQLAST)_t;
	
		// second arithmetic_expression argument of substring()
		EjbQLAST l3 = null;
	
		StringBuffer tmp4 = new StringBuffer(20);
		StringBuffer tmp5 = new StringBuffer(20);
		StringBuffer tmp6 = null;
	
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType() ) {
		case 46: // "concat"
			{
			AST __t842 = _t;
			EjbQLAST tmp26_AST_in = (EjbQLAST)_t;
			match(_t,46);
			_t = _t.getFirstChild();
			
			string_expression(_t,tmp4);
			_t = _retTree;
			
			string_expression(_t,tmp5);
			_t = _retTree;
			
			out.append(sqlHandler.generateConcatFunction(tmp4.toString(), tmp5.toString()));
			
			_t = __t842;
			_t = _t.getNextSibling();
			break;
			}
		case 47: // "substring"
			{
			AST __t843 = _t;
			EjbQLAST tmp27_AST_in = (EjbQLAST)_t;
			match(_t,47);
			_t = _t.getFirstChild();
			
			string_expression(_t,tmp4);
			_t = _retTree;
			
			arithmetic_expression(_t,tmp5);
			_t = _retTree;
			
			if (_t==null) _t=ASTNULL;
			switch ( _t.getType() ) {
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
			case UNARY_PLUS:
				{
				tmp6 = new StringBuffer(20);
				l3  = (_t==ASTNULL) ? null : (EjbQLAST)_t;
				arithmetic_expression(_t,tmp6);
				_t = _retTree;
				break;
				}
			case 3:
				{
				break;
				}
			default:
			{
				throw new NoViableAltException(_t);
			}
			}
			
			if (l3 != null)
				{
				out.append(sqlHandler.generateSubstringFunction(tmp4.toString(), tmp5.toString(), tmp6.toString()));
				}
			else {
				out.append(sqlHandler.generateSubstringFunction(tmp4.toString(), tmp5.toString(), null));
			}
			
			_t = __t843;
			_t = _t.getNextSibling();
			break;
			}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		_retTree = _t;
	}
	
	/**
	 * Read this after sql() has returned, because the SQL text is only stored at the end of that
	 * method.
	 */
	public EjbQLResult getEjbQLResult() {
		return result;
	}
	
	/**
	 * RANGE_VARIABLE_DECLARATION(IDENT schema, IDENT variable): the schema name goes through
	 * generateIdentifierReference, and the variable is copied verbatim as the alias. Path
	 * expressions copy their first identifier verbatim as well, so they line up with this alias.
	 */
	public final void identification_variable_declaration(AST _t, StringBuffer out) throws RecognitionException {
		
		EjbQLAST identification_variable_declaration_AST_in = (EjbQLAST)_t;
		EjbQLAST t = null;
		EjbQLAST v = null;
		
		AST __t778 = _t;
		EjbQLAST tmp8_AST_in = (EjbQLAST)_t;
		match(_t,RANGE_VARIABLE_DECLARATION);
		_t = _t.getFirstChild();
		
		t = (EjbQLAST)_t;
		match(_t,IDENT);
		_t = _t.getNextSibling();
		
		out.append(sqlHandler.generateIdentifierReference(t.getText()) + " ");
			
		v = (EjbQLAST)_t;
		match(_t,IDENT);
		_t = _t.getNextSibling();
		
		out.append(v.getText() + " ");
		
		_t = __t778;
		_t = _t.getNextSibling();
		_retTree = _t;
	}
	
	/**
	 * A path expression followed by one or more string literals, e.g. IN(v.x, s1, s2) renders as
	 * "( " + path + "IN ( s1 , s2 ) ) ". The first literal is required by match, and the loop
	 * stops at the first child that is not a string literal.
	 */
	public final void in_expression(AST _t, StringBuffer out) throws RecognitionException {
		
		EjbQLAST in_expression_AST_in = (EjbQLAST)_t;
		EjbQLAST s = null;
		EjbQLAST s2 = null;
		
		AST __t802 = _t;
		EjbQLAST tmp26_AST_in = (EjbQLAST)_t;
		match(_t,12); // "in"
		_t = _t.getFirstChild();
		
		out.append("( ");
		
		single_valued_path_expression(_t,out);
		
		_t = _retTree;
		
		out.append("IN ( ");
		
		s = (EjbQLAST)_t;
		match(_t,STRING_LITERAL);
		_t = _t.getNextSibling();
		
		out.append(s.getText() + " ");
		
		{
		_loop804:
		do {
			if (_t==null) _t=ASTNULL;
			if ((_t.getType()==STRING_LITERAL)) {
				
				out.append(", ");
				
				s2 = (EjbQLAST)_t;
				match(_t,STRING_LITERAL);
				_t = _t.getNextSibling();
				
				out.append(s2.getText() + " ");
				
			}
			else {
				break _loop804;
			}
			
		} while (true);
		}
		
		out.append(") ) ");
		
		_t = __t802;
		_t = _t.getNextSibling();
		_retTree = _t;
	}
	
	/**
	 * Writes a JDBC "?" placeholder and records where the value must be bound. The index is the
	 * number after the first character of the token text, so "?2" gives 2. It is recorded with the
	 * type and EJB name from the node's ParameterSymbol.
	 */
	public final void input_parameter(AST _t, StringBuffer out) throws RecognitionException {
		
		EjbQLAST input_parameter_AST_in = (EjbQLAST)_t;
		EjbQLAST i = null;
		
		i = (EjbQLAST)_t;
		match(_t,INPUT_PARAMETER);
		_t = _t.getNextSibling();
		
		out.append("? ");
		
		String number = i.getText().substring(1);
		// Text with no digits after the first character makes Integer.valueOf throw
		// NumberFormatException.
		int desiredIndex = Integer.valueOf(number).intValue();
		// The node's symbol must be a ParameterSymbol, otherwise the cast throws
		// ClassCastException.
		ParameterSymbol pSymbol = (ParameterSymbol) i.getSymbol();
		
		// Parameters are recorded in the order they appear in the SQL, which can differ from their
		// numbers: "?2 ... ?1" adds index 2 first.
		result.addParam(desiredIndex,pSymbol.getType(), pSymbol.getEjbName());
		
		_retTree = _t;
	}
	
	/**
	 * Renders "( " + path + "LIKE " + pattern, an optional "ESCAPE c ", then ") ".
	 */
	public final void like_expression(AST _t, StringBuffer out) throws RecognitionException {
		
		EjbQLAST like_expression_AST_in = (EjbQLAST)_t;
		
		AST __t806 = _t;
		EjbQLAST tmp27_AST_in = (EjbQLAST)_t;
		match(_t,27); // "like"
		_t = _t.getFirstChild();
		
		out.append("( ");
		
		single_valued_path_expression(_t,out);
		
		_t = _retTree;
		
		out.append("LIKE ");
		
		pattern_value(_t,out);
		
		_t = _retTree;
		
		// A STRING_LITERAL after the pattern is the escape character; type 3 means the node has no
		// further children.
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType() ) {
		case STRING_LITERAL:
			{
			escape_character(_t,out);
			_t = _retTree;
			break;
			}
		case 3:
			{
			break;
			}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		
		out.append(") ");
		
		_t = __t806;
		_t = _t.getNextSibling();
		_retTree = _t;
	}
	
	/**
	 * Integer literals are copied verbatim, while float literals go through
	 * generateFloatingNumericLiteral so the dialect can rewrite the notation.
	 */
	public final void literal(AST _t, StringBuffer out) throws RecognitionException {
		
		EjbQLAST literal_AST_in = (EjbQLAST)_t;
		EjbQLAST i = null;
		EjbQLAST f = null;
		
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType() ) {
		case NUM_INT:
			{
			i = (EjbQLAST)_t;
			match(_t,NUM_INT);
			_t = _t.getNextSibling();
			
			out.append(i.getText() + " ");
			
			break;
			}
		case NUM_FLOAT:
			{
			f = (EjbQLAST)_t;
			match(_t,NUM_FLOAT);
			_t = _t.getNextSibling();
			
			out.append(sqlHandler.generateFloatingNumericLiteral(f.getText()) + " ");
			
			break;
			}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		_retTree = _t;
	}
	
	/**
	 * Unlike most conditions, null tests get no enclosing parentheses: the output is the path text
	 * followed by "IS NOT NULL " or "IS NULL ".
	 */
	public final void null_comparison_expression(AST _t, StringBuffer out) throws RecognitionException {
		
		EjbQLAST null_comparison_expression_AST_in = (EjbQLAST)_t;
		
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType() ) {
		case NOT_NULL:
			{
			AST __t808 = _t;
			EjbQLAST tmp28_AST_in = (EjbQLAST)_t;
			match(_t,NOT_NULL);
			_t = _t.getFirstChild();
			single_valued_path_expression(_t,out);
			_t = _retTree;
			out.append("IS NOT NULL ");
			_t = __t808;
			_t = _t.getNextSibling();
			break;
			}
		case 30: // "null"
			{
			AST __t809 = _t;
			EjbQLAST tmp29_AST_in = (EjbQLAST)_t;
			match(_t,30);
			_t = _t.getFirstChild();
			single_valued_path_expression(_t,out);
			_t = _retTree;
			out.append("IS NULL ");
			_t = __t809;
			_t = _t.getNextSibling();
			break;
			}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		_retTree = _t;
	}
	
	/**
	 * Only a string literal is accepted as a pattern, copied verbatim. Any other node, such as an
	 * input parameter, fails in match with a MismatchedTokenException.
	 */
	public final void pattern_value(AST _t, StringBuffer out) throws RecognitionException {
		
		EjbQLAST pattern_value_AST_in = (EjbQLAST)_t;
		EjbQLAST p = null;
		
		p = (EjbQLAST)_t;
		match(_t,STRING_LITERAL);
		_t = _t.getNextSibling();
		out.append(p.getText() + " ");
		_retTree = _t;
	}
	
	/**
	 * "select" and "distinct" nodes carry the element list as children. SELECT_ALL has no children
	 * and produces "SELECT * ".
	 */
	public final void select_clause(AST _t, StringBuffer out) throws RecognitionException {
		
		EjbQLAST select_clause_AST_in = (EjbQLAST)_t;
		
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType() ) {
		case 18: // "select"
			{
			AST __t786 = _t;
			EjbQLAST tmp18_AST_in = (EjbQLAST)_t;
			match(_t,18);
			_t = _t.getFirstChild();
			
			out.append("SELECT ");
			
			select_clause_body(_t,out);
			_t = _retTree;
			_t = __t786;
			_t = _t.getNextSibling();
			break;
			}
		case 19: // "distinct"
			{
			AST __t787 = _t;
			EjbQLAST tmp19_AST_in = (EjbQLAST)_t;
			match(_t,19);
			_t = _t.getFirstChild();
			
			out.append("SELECT DISTINCT ");
			
			select_clause_body(_t,out);
			_t = _retTree;
			_t = __t787;
			_t = _t.getNextSibling();
			break;
			}
		case SELECT_ALL:
			{
			EjbQLAST tmp20_AST_in = (EjbQLAST)_t;
			match(_t,SELECT_ALL);
			_t = _t.getNextSibling();
			
			out.append("SELECT * ");
			
			break;
			}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		_retTree = _t;
	}
	
	/**
	 * One mandatory element, then further elements separated by ", ". The loop stops at the first
	 * sibling that is neither IDENT nor DOT, so a list of v and w.name gives "v , " followed by
	 * the path text.
	 */
	public final void select_clause_body(AST _t, StringBuffer out) throws RecognitionException {
		
		EjbQLAST select_clause_body_AST_in = (EjbQLAST)_t;
		
		select_clause_element(_t,out);
		_t = _retTree;
		{
		_loop791:
		do {
			if (_t==null) _t=ASTNULL;
			switch ( _t.getType() ) {
			case IDENT:
			case DOT:
				{
				
				out.append(", ");
				
				select_clause_element(_t,out);
				_t = _retTree;
				break;
				}
			default:
			{
				break _loop791;
			}
			}
		} while (true);
		}
		_retTree = _t;
	}
	
	/**
	 * A bare IDENT, an identification variable, is copied verbatim; a DOT node is rendered as a
	 * path expression.
	 */
	public final void select_clause_element(AST _t, StringBuffer out) throws RecognitionException {
		
		EjbQLAST select_clause_element_AST_in = (EjbQLAST)_t;
		EjbQLAST s = null;
		
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType() ) {
		case IDENT:
			{
			s = (EjbQLAST)_t;
			match(_t,IDENT);
			_t = _t.getNextSibling();
			out.append(s.getText() + " ");
			break;
			}
		case DOT:
			{
			single_valued_path_expression(_t,out);
			_t = _retTree;
			break;
			}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		_retTree = _t;
	}
	
	/**
	 * Must be set before any walk. Every rule that writes identifier references, boolean or float
	 * literals, or functions calls this handler directly.
	 */
	public void setSqlHandler(AgiEJBSqlHandler sqlHandler) {
		this.sqlHandler = sqlHandler;
	}

	/**
	 * 
	 * @param symTable the symbol table
	 */
	public void setSymbolTable(SymbolTable symTable) {
		m_symTab = symTable;
	}
	
	/**
	 * DOT(IDENT variable, IDENT field) renders as the variable verbatim, ".", the handler's
	 * reference for the field, and a trailing space. Only one level of navigation is accepted,
	 * since both children must be IDENT.
	 */
	public final void single_valued_path_expression(AST _t, StringBuffer out) throws RecognitionException {
		
		EjbQLAST single_valued_path_expression_AST_in = (EjbQLAST)_t;
		EjbQLAST v = null;
		EjbQLAST v2 = null;
		
		AST __t618 = _t;
		EjbQLAST tmp10_AST_in = (EjbQLAST)_t;
		match(_t,DOT);
		_t = _t.getFirstChild();
		
		v = (EjbQLAST)_t;
		match(_t,IDENT);
		_t = _t.getNextSibling();
		
		out.append(v.getText());
			
		v2 = (EjbQLAST)_t;
		match(_t,IDENT);
		_t = _t.getNextSibling();
		
		out.append("." + sqlHandler.generateIdentifierReference(v2.getText()) + " ");
		
		_t = __t618;
		_t = _t.getNextSibling();
		_retTree = _t;
	}
	
	/**
	 * Entry point for a whole query and for each subquery reached through EXISTS, NOT_EXISTS or
	 * IN_SELECT.
	 */
	public final void sql(AST _t, StringBuffer out) throws RecognitionException {
		
		EjbQLAST sql_AST_in = (EjbQLAST)_t;
		EjbQLAST s = null;
		
		// The root node is captured before select_clause moves _t, because its symbol decides the
		// result EJB name below.
		s = (_t==ASTNULL) ? null : (EjbQLAST)_t;
		select_clause(_t,out);
		_t = _retTree;
		
		from_clause(_t,out);
		_t = _retTree;
		
		// The WHERE part is optional: type 3 means no sibling follows the FROM clause.
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType() ) {
		case 21: // "where"
			{
			where_clause(_t,out);
			_t = _retTree;
			break;
			}
		case 3:
			{
			break;
			}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		
		// The whole buffer is stored, including any text it held before this call. Nested calls
		// for subqueries store partial text, but the outermost call returns last and its value
		// replaces theirs.
		result.setSQL(out.toString());
		Symbol sym = s.getSymbol();
		// If the root's symbol is not an AbstractSchemaNameSymbol, no name is set here, and a name
		// stored by a nested subquery call stays in the result.
		if (sym != null && sym instanceof AbstractSchemaNameSymbol) {
			result.setResultEJBName(((AbstractSchemaNameSymbol)sym).getEjbName());
		}
		
		_retTree = _t;
	}
	
	/**
	 * Right side of string comparisons: accepts input parameters and string literals in addition
	 * to what string_value allows.
	 */
	public final void string_expression(AST _t, StringBuffer out) throws RecognitionException {
		
		EjbQLAST string_expression_AST_in = (EjbQLAST)_t;
		
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType() ) {
		case DOT:
		case STRING_LITERAL:
		case 46: // "concat"
		case 47: // "substring"
			{
			string_primary(_t,out);
			_t = _retTree;
			break;
			}
		case INPUT_PARAMETER:
			{
			input_parameter(_t,out);
			_t = _retTree;
			break;
			}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		_retTree = _t;
	}
	
	/**
	 * Path expressions and string functions are delegated, while a string literal is copied as its
	 * token text stands, followed by a space.
	 */
	public final void string_primary(AST _t, StringBuffer out) throws RecognitionException {
		
		EjbQLAST string_primary_AST_in = (EjbQLAST)_t;
		EjbQLAST s = null;
		
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType() ) {
		case DOT:
			{
			single_valued_path_expression(_t,out);
			_t = _retTree;
			break;
			}
		case 46: // "concat"
		case 47: // "substring"
			{
			functions_returning_strings(_t,out);
			_t = _retTree;
			break;
			}
		case STRING_LITERAL:
			{
			s = (EjbQLAST)_t;
			match(_t,STRING_LITERAL);
			_t = _t.getNextSibling();
			
			out.append(s.getText() + " ");
			
			break;
			}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		_retTree = _t;
	}
	
	/**
	 * Left side of string comparisons: only a path expression or a string function; a literal or
	 * parameter here throws NoViableAltException.
	 */
	public final void string_value(AST _t, StringBuffer out) throws RecognitionException {
		
		EjbQLAST string_value_AST_in = (EjbQLAST)_t;
		
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType() ) {
		case DOT:
			{
			single_valued_path_expression(_t,out);
			_t = _retTree;
			break;
			}
		case 46: // "concat"
		case 47: // "substring"
			{
			functions_returning_strings(_t,out);
			_t = _retTree;
			break;
			}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		_retTree = _t;
	}
	
	/**
	 * A "where" node has one conditional child, rendered after "WHERE " by the OR, AND, NOT and
	 * primary chain.
	 */
	public final void where_clause(AST _t, StringBuffer out) throws RecognitionException {
		
		EjbQLAST where_clause_AST_in = (EjbQLAST)_t;
		
		AST __t789 = _t;
		EjbQLAST tmp21_AST_in = (EjbQLAST)_t;
		match(_t,21); // "where"
		_t = _t.getFirstChild();
		
		out.append("WHERE ");
		
		conditional_expression(_t,out);
		_t = _retTree;
		_t = __t789;
		_t = _t.getNextSibling();
		_retTree = _t;
	}
	
	
	/**
	 * The array position is the token type, so entry 48 is "\"length\"" and entry 3 is
	 * NULL_TREE_LOOKAHEAD; the numeric case labels in the methods above correspond to these
	 * positions.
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
		"SELECT_ALL",
		"UNARY_PLUS"
	};
	
}
