/*
 * Rewrites an EJB QL tree into an SQL-shaped tree. Identification variables become generated table
 * aliases (t1, t2, ...) in a from clause, and each new relationship navigation becomes an extra
 * from term plus equality join conditions. Entity comparisons expand into per-primary-key
 * comparisons, and emptiness, non-membership and entity-null tests become EXISTS or NOT EXISTS
 * subqueries. ejbql walks from, select, then where; from_clause must run first because it sets
 * m_fromClause, whose navigation map lets later paths reuse aliases already made for an equal
 * path. Outer join conditions collect in m_whereClause and are and-ed in front of the query's own
 * condition. Tree rules pass results through the inherited returnAST and _retTree fields, and
 * setSymbolTable must be called before any walk.
 */
package com.syrorio.srvtools.ejbql;

import antlr.ASTPair;
import antlr.CommonAST;
import antlr.NoViableAltException;
import antlr.RecognitionException;
import antlr.TreeParser;
import antlr.collections.AST;
import antlr.collections.impl.ASTArray;

import com.syrorio.rt.util.Assert;

/**
 * Pass 2 of EJB QL tree transformation.
 *
 * @see EjbQLTreeWalker2TokenTypes
 */
public class EjbQLTreeWalker2 extends TreeParser       implements EjbQLTreeWalker2TokenTypes
 {

/**
 * When true, select_clause turns a type-18 select node into type 19 with text "distinct", so the
 * rebuilt query drops duplicate rows. It changes nothing for an input that is already type 19 or
 * SELECT_ALL. It is read during the walk, so it must be set through setReturnDistinct before ejbql
 * runs.
 */
private boolean m_returnDistinct;

/**
 * When true, select_clause_body expands a selected entity into only its primary key names; when
 * false, into all of its field names. It is read on every expansion, so it must be set before
 * ejbql runs.
 */
private boolean m_primaryKeysOnly;

/**
 * getUniqueTempName checks this table for name clashes, and each generated alias is registered in
 * it through addIdentificationVar. It must be supplied through setSymbolTable before any walk,
 * because every declaration and new navigation uses it.
 */
private SymbolTable m_symTab;

/**
 * Counter behind the aliases t1, t2, .... It is only ever incremented, never reset, so a walker
 * used for a second query keeps numbering from where the first one stopped.
 */
private int m_nameIndex;

// "from" node of synthesized result.
private EjbQLAST m_fromClause;

// "where" node of synthesized result.
private EjbQLAST m_whereClause;
/**
 * Installs the printable token name table, which ANTLR's match uses when it reports a node of the
 * wrong type.
 */
public EjbQLTreeWalker2() {
	tokenNames = _tokenNames;
}

	/**
	 * Appends one AS(table, alias) term after the from clause's last child, so terms appear in the
	 * order they were created. For example, a range variable given t1 followed by a navigation
	 * given t2 reads AS(..., t1), AS(..., t2). An empty from node simply takes the term as its
	 * first child.
	 */
	private void addFromTerm(EjbQLAST fromClause, String table, Symbol sym) {
		EjbQLAST newTerm = createFromTerm(table, sym);
		AST fromTerm = fromClause.getFirstChild();
		if (fromTerm != null) {
			// Terms are linked as siblings, not nested, so reaching the end means walking the
			// whole chain on every call.
			while (fromTerm.getNextSibling() != null) {
				fromTerm = fromTerm.getNextSibling();
			}
			fromTerm.setNextSibling(newTerm);
		} else {
			fromClause.setFirstChild(newTerm);
		}
	}

	/**
	 * Keeps the where node with at most one child by folding each new condition into a left-nested
	 * "and" tree. After c1, c2 and c3 the child is and(and(c1, c2), c3). An empty where node
	 * simply takes the condition as its child.
	 */
	private void addJoinCondition(EjbQLAST whereClause, EjbQLAST cond) {
		if (whereClause.getFirstChild() == null) {
			whereClause.setFirstChild(cond);
		} else {
			// make() links the current child in as the left operand before setFirstChild replaces
			// it, so no earlier condition is lost.
			whereClause.setFirstChild((EjbQLAST)
					astFactory.make(
						new ASTArray(3)
							.add((EjbQLAST) astFactory.create(23, "and"))
							.add(whereClause.getFirstChild())
							.add(cond)
					)
			);
		}
	}

	// Record the symbol reached by a navigation path in the from clause's map.
	private void addNavigationMap(EjbQLAST from, EjbQLAST tree, Symbol sym) {
		// The key is a deep copy of the path tree, so later relinking of the live node cannot
		// change a stored key (make() clears a root's children). lookupNavigationMap passes the
		// original node, so a match goes through EjbQLAST's own equality.
		from.getNavigationMap().put(dupTree(tree), sym);
	}

	/**
	 * Adds the join between two aliases along relationship rel. srcTable and destTable are the
	 * symbols' names, which here are the generated aliases, not table names. Without a link table,
	 * columns[i] of src equals otherColumns[i] of dest; with one, a fresh link-table alias sits
	 * between them. For example, columns {ID} and otherColumns {OWNER_ID} between t1 and t2 add
	 * t1.ID = t2.OWNER_ID to whereClause.
	 */
	private void addTableRelation(EjbQLAST fromClause, EjbQLAST whereClause,
			Symbol src, Symbol dest, CMRSymbol rel) throws IdentVarClashException {
		String srcTable  = src.getName();
		String destTable = dest.getName();
		String[] columns = rel.getRelationColumns();
		String[] otherColumns = rel.getRelationOtherColumns();
		if (rel.hasLinkTable()) {
			String linkTable = rel.getLinkTable();
			String[] linkColumns = rel.getLinkColumns();
			String[] otherLinkColumns = rel.getOtherLinkColumns();
			// Each source column pairs with one link column, and each other-side link column with
			// one destination column. The array lengths must therefore agree, and Assert.isTrue
			// rejects a mismatch before any term is added.
			Assert.isTrue(
				columns.length == linkColumns.length
				&&
				otherColumns.length == otherLinkColumns.length,
				"Column lengths don't match in link table relation");

			// The link table needs an alias of its own. It is registered under src's abstract
			// schema only so that the symbol table holds the name and getUniqueTempName never
			// hands it out again.
			String uniqueName = getUniqueTempName();
			Symbol lSym = m_symTab.addIdentificationVar(uniqueName, src.getAbstractSchemaName());
			// The link table joins the from clause like any entity table, so the join conditions
			// below can refer to it by alias.
			addFromTerm(fromClause, linkTable, lSym);
			// First half of the link join: src.columns[i] = link.linkColumns[i]. With src t1, link
			// t5 and dest t2, columns {ID} and linkColumns {A_ID}, this yields t1.ID = t5.A_ID.
			for (int i = 0; i < columns.length; i++) {
				addJoinCondition(whereClause,
					(EjbQLAST) astFactory.make(
						new ASTArray(3)
							.add((EjbQLAST) astFactory.create(EQUAL, "="))
							.add(fieldRef((EjbQLAST) astFactory.create(IDENT, srcTable), columns[i]))
							.add(fieldRef((EjbQLAST) astFactory.create(IDENT, uniqueName), linkColumns[i]))
					)
				);
			}
			// Second half: link.otherLinkColumns[i] = dest.otherColumns[i], for example t5.B_ID =
			// t2.ID. Source rows thus reach destination rows only through matching link rows.
			for (int i = 0; i < otherColumns.length; i++) {
				addJoinCondition(whereClause,
					(EjbQLAST) astFactory.make(
						new ASTArray(3)
							.add((EjbQLAST) astFactory.create(EQUAL, "="))
							.add(fieldRef((EjbQLAST) astFactory.create(IDENT, uniqueName), otherLinkColumns[i]))
							.add(fieldRef((EjbQLAST) astFactory.create(IDENT, destTable), otherColumns[i]))
					)
				);
			}
		} else {
			// A direct relation pairs columns[i] with otherColumns[i] one to one. If both arrays
			// are empty, no condition is added and the two aliases are left unconstrained against
			// each other.
			Assert.isTrue(columns.length == otherColumns.length,
				"Column lenghts don't match in relation");
			for (int i = 0; i < columns.length; i++) {
				addJoinCondition(whereClause,
					(EjbQLAST) astFactory.make(
						new ASTArray(3)
							.add((EjbQLAST) astFactory.create(EQUAL, "="))
							.add(fieldRef((EjbQLAST) astFactory.create(IDENT, srcTable), columns[i]))
							.add(fieldRef((EjbQLAST) astFactory.create(IDENT, destTable), otherColumns[i]))
					)
				);
			}
		}
	}

	/**
	 * Copies a binary PLUS or MINUS node with two recursively walked operands, or hands any other
	 * arithmetic node to arithmetic_term. The input tree's nesting already fixes precedence, so
	 * nothing is regrouped. Every tree rule leaves its output in returnAST and the next input
	 * sibling in _retTree; callers read both right after the call, because the next rule call
	 * overwrites them.
	 */
	public final void arithmetic_expression(AST _t) throws RecognitionException {
		
		EjbQLAST arithmetic_expression_AST_in = (EjbQLAST)_t;
		returnAST = null;
		// currentAST gathers this rule's output: root is the subtree being built and child the
		// last node attached to it.
		ASTPair currentAST = new ASTPair();
		EjbQLAST arithmetic_expression_AST = null;
		
		// A missing node becomes ASTNULL, so the switch reaches the default branch and reports
		// NoViableAltException instead of throwing NullPointerException.
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case PLUS:
		{
			AST __t84 = _t;
			EjbQLAST tmp34_AST = null;
			EjbQLAST tmp34_AST_in = null;
			// create(AST) makes a new node initialised from the input node, so the output tree
			// never shares nodes with the input tree.
			tmp34_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
			tmp34_AST_in = (EjbQLAST)_t;
			astFactory.addASTChild(currentAST, tmp34_AST);
			// Saves the builder state and makes the copied operator the root, so the operands
			// built below become its children. Restoring the saved pair afterwards leaves the
			// operator as one child of the outer level.
			ASTPair __currentAST84 = currentAST.copy();
			currentAST.root = currentAST.child;
			currentAST.child = null;
			// match() checks the node type, throwing on a mismatch, before the walk descends into
			// the first child.
			match(_t,PLUS);
			_t = _t.getFirstChild();
			arithmetic_expression(_t);
			// After the first operand, _retTree points at its sibling, which is the second
			// operand.
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			arithmetic_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			currentAST = __currentAST84;
			// Steps back to the operator node and on to its sibling, so the caller resumes after
			// the whole subtree.
			_t = __t84;
			_t = _t.getNextSibling();
			arithmetic_expression_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case MINUS:
		{
			AST __t85 = _t;
			EjbQLAST tmp35_AST = null;
			EjbQLAST tmp35_AST_in = null;
			tmp35_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
			tmp35_AST_in = (EjbQLAST)_t;
			astFactory.addASTChild(currentAST, tmp35_AST);
			ASTPair __currentAST85 = currentAST.copy();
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
			currentAST = __currentAST85;
			_t = __t85;
			_t = _t.getNextSibling();
			arithmetic_expression_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case UNARY_MINUS:
		case DOT:
		case STAR:
		case DIV:
		case 48:
		case 49:
		case 50:
		case 51:
		case INPUT_PARAMETER:
		case NUM_INT:
		case NUM_FLOAT:
		{
			// Anything other than a top-level addition or subtraction goes down one level. Its
			// result is added to an empty builder, so it becomes the root that is returned.
			arithmetic_term(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			arithmetic_expression_AST = (EjbQLAST)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}	
		returnAST = arithmetic_expression_AST;
		_retTree = _t;
	}
	
	/**
	 * Copies a UNARY_MINUS node over a single arithmetic_primary, or walks a primary directly. The
	 * negated operand must be a path, numeric function, input parameter or number; any other node
	 * type under the minus raises NoViableAltException.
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
			AST __t90 = _t;
			EjbQLAST tmp51_AST = null;
			EjbQLAST tmp51_AST_in = null;
			tmp51_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
			tmp51_AST_in = (EjbQLAST)_t;
			astFactory.addASTChild(currentAST, tmp51_AST);
			ASTPair __currentAST90 = currentAST.copy();
			currentAST.root = currentAST.child;
			currentAST.child = null;
			match(_t,UNARY_MINUS);
			_t = _t.getFirstChild();
			arithmetic_primary(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			currentAST = __currentAST90;
			_t = __t90;
			_t = _t.getNextSibling();
			arithmetic_factor_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case DOT:
		case 48:
		case 49:
		case 50:
		case 51:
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
	 * Leaves of an arithmetic expression. A DOT path is rewritten by
	 * single_valued_path_expression, which maps the field to its column and adds joins for
	 * navigations. The numeric function types recurse into their arguments, and input parameters
	 * and number literals are copied as they are.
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
			// Path rewriting may append from terms and join conditions to the outer m_fromClause
			// and m_whereClause as a side effect.
			single_valued_path_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			arithmetic_primary_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case 48:
		case 49:
		case 50:
		case 51:
		{
			functions_returning_numerics(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			arithmetic_primary_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case INPUT_PARAMETER:
		{
			EjbQLAST tmp52_AST = null;
			EjbQLAST tmp52_AST_in = null;
			tmp52_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
			tmp52_AST_in = (EjbQLAST)_t;
			astFactory.addASTChild(currentAST, tmp52_AST);
			match(_t,INPUT_PARAMETER);
			_t = _t.getNextSibling();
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
	 * Copies STAR and DIV nodes whose two operands are walked as full arithmetic_expression, so a
	 * product may hold a sum when the input tree nests one. Other arithmetic types go to
	 * arithmetic_factor.
	 */
	public final void arithmetic_term(AST _t) throws RecognitionException {
		
		EjbQLAST arithmetic_term_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST arithmetic_term_AST = null;
		
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case STAR:
		{
			AST __t87 = _t;
			EjbQLAST tmp49_AST = null;
			EjbQLAST tmp49_AST_in = null;
			tmp49_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
			tmp49_AST_in = (EjbQLAST)_t;
			astFactory.addASTChild(currentAST, tmp49_AST);
			ASTPair __currentAST87 = currentAST.copy();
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
			currentAST = __currentAST87;
			_t = __t87;
			_t = _t.getNextSibling();
			arithmetic_term_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case DIV:
		{
			AST __t88 = _t;
			EjbQLAST tmp50_AST = null;
			EjbQLAST tmp50_AST_in = null;
			tmp50_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
			tmp50_AST_in = (EjbQLAST)_t;
			astFactory.addASTChild(currentAST, tmp50_AST);
			ASTPair __currentAST88 = currentAST.copy();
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
			currentAST = __currentAST88;
			_t = __t88;
			_t = _t.getNextSibling();
			arithmetic_term_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case UNARY_MINUS:
		case DOT:
		case 48:
		case 49:
		case 50:
		case 51:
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
		default:
		{
			throw new NoViableAltException(_t);
		}
		}	
		returnAST = arithmetic_term_AST;
		_retTree = _t;
	}
	
	/**
	 * Left operand of an arithmetic comparison: only a DOT path or a numeric function is accepted.
	 * A literal or input parameter on the left raises NoViableAltException, while
	 * comparison_expression allows them on the right through arithmetic_expression.
	 */
	public final void arithmetic_value(AST _t) throws RecognitionException {
		
		EjbQLAST arithmetic_value_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST arithmetic_value_AST = null;
		
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case DOT:
		{
			single_valued_path_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			arithmetic_value_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case 48:
		case 49:
		case 50:
		case 51:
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
	 * Copies a type-25 node with its three children walked, in order, as arithmetic expressions.
	 * There is no ASTNULL check, because simple_cond_expression calls this only after seeing type
	 * 25.
	 */
	public final void between_expression(AST _t) throws RecognitionException {
		
		EjbQLAST between_expression_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST between_expression_AST = null;
		
		AST __t37 = _t;
		EjbQLAST tmp8_AST = null;
		EjbQLAST tmp8_AST_in = null;
		tmp8_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
		tmp8_AST_in = (EjbQLAST)_t;
		astFactory.addASTChild(currentAST, tmp8_AST);
		ASTPair __currentAST37 = currentAST.copy();
		currentAST.root = currentAST.child;
		currentAST.child = null;
		match(_t,25);
		_t = _t.getFirstChild();
		arithmetic_expression(_t);
		_t = _retTree;
		astFactory.addASTChild(currentAST, returnAST);
		arithmetic_expression(_t);
		_t = _retTree;
		astFactory.addASTChild(currentAST, returnAST);
		arithmetic_expression(_t);
		_t = _retTree;
		astFactory.addASTChild(currentAST, returnAST);
		currentAST = __currentAST37;
		_t = __t37;
		_t = _t.getNextSibling();
		between_expression_AST = (EjbQLAST)currentAST.root;
		returnAST = between_expression_AST;
		_retTree = _t;
	}
	
	/**
	 * Right side of a boolean comparison: a path rewritten to its column, a leaf of type 44 or 45,
	 * or an input parameter. The leaves have no children, so the walk moves straight to the next
	 * sibling.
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
			single_valued_path_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			boolean_expression_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case 44:
		{
			EjbQLAST tmp39_AST = null;
			EjbQLAST tmp39_AST_in = null;
			tmp39_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
			tmp39_AST_in = (EjbQLAST)_t;
			astFactory.addASTChild(currentAST, tmp39_AST);
			match(_t,44);
			_t = _t.getNextSibling();
			boolean_expression_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case 45:
		{
			EjbQLAST tmp40_AST = null;
			EjbQLAST tmp40_AST_in = null;
			tmp40_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
			tmp40_AST_in = (EjbQLAST)_t;
			astFactory.addASTChild(currentAST, tmp40_AST);
			match(_t,45);
			_t = _t.getNextSibling();
			boolean_expression_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case INPUT_PARAMETER:
		{
			EjbQLAST tmp41_AST = null;
			EjbQLAST tmp41_AST_in = null;
			tmp41_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
			tmp41_AST_in = (EjbQLAST)_t;
			astFactory.addASTChild(currentAST, tmp41_AST);
			match(_t,INPUT_PARAMETER);
			_t = _t.getNextSibling();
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
	 * The left side of a boolean comparison must be a path; single_valued_path_expression rewrites
	 * its navigation and field name.
	 */
	public final void boolean_value(AST _t) throws RecognitionException {
		
		EjbQLAST boolean_value_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST boolean_value_AST = null;
		
		single_valued_path_expression(_t);
		_t = _retTree;
		astFactory.addASTChild(currentAST, returnAST);
		boolean_value_AST = (EjbQLAST)currentAST.root;
		returnAST = boolean_value_AST;
		_retTree = _t;
	}
	
	/**
	 * Handles a declaration made of DOT(navigation, relationship field) followed by a variable. It
	 * gives the variable a fresh alias, maps the variable to it, adds a from term for the
	 * relationship's target table and joins the navigation's alias to it. For example, with the
	 * navigation resolving to t1 and t2 free, the from clause gains AS(table, t2) and the outer
	 * where gains the relationship's t1-to-t2 equalities. from_clause depends only on these side
	 * effects.
	 */
	public final void collection_member_declaration(AST _t) throws RecognitionException {
		
		EjbQLAST collection_member_declaration_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST collection_member_declaration_AST = null;
		EjbQLAST d = null;
		EjbQLAST d_AST = null;
		EjbQLAST s_AST = null;
		EjbQLAST s = null;
		EjbQLAST i = null;
		EjbQLAST i_AST = null;
		EjbQLAST v = null;
		EjbQLAST v_AST = null;
		AST id = null;
		
		AST __t9 = _t;
		d = _t==ASTNULL ? null : (EjbQLAST)_t;
		EjbQLAST d_AST_in = null;
		d_AST = (EjbQLAST)astFactory.create(d);
		ASTPair __currentAST9 = currentAST.copy();
		currentAST.root = currentAST.child;
		currentAST.child = null;
		match(_t,COLLECTION_MEMBER_DECLARATION);
		_t = _t.getFirstChild();
		((CommonAST)d_AST).setType(RANGE_VARIABLE_DECLARATION);
		// The DOT subtree is entered without being added to the output; only its two parts are
		// kept for the rewrite.
		AST __t10 = _t;
		EjbQLAST tmp3_AST = null;
		EjbQLAST tmp3_AST_in = null;
		tmp3_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
		tmp3_AST_in = (EjbQLAST)_t;
		ASTPair __currentAST10 = currentAST.copy();
		currentAST.root = currentAST.child;
		currentAST.child = null;
		match(_t,DOT);
		_t = _t.getFirstChild();
		s = _t==ASTNULL ? null : (EjbQLAST)_t;
		// The navigation is resolved against the shared m_fromClause and m_whereClause, so its
		// intermediate joins belong to the outer query. s_AST comes back as a bare identifier
		// carrying the alias symbol of the navigation's end.
		single_valued_navigation(_t,m_fromClause,m_whereClause);
		_t = _retTree;
		s_AST = (EjbQLAST)returnAST;
		// The identifier after the navigation names the relationship. Its symbol is cast to
		// CMRSymbol below, so any other symbol here throws ClassCastException.
		i = (EjbQLAST)_t;
		EjbQLAST i_AST_in = null;
		i_AST = (EjbQLAST)astFactory.create(i);
		match(_t,IDENT);
		_t = _t.getNextSibling();
		currentAST = __currentAST10;
		_t = __t10;
		_t = _t.getNextSibling();
		// The declared variable is the DOT subtree's next sibling; its symbol supplies the
		// abstract schema that the new alias is registered under.
		v = (EjbQLAST)_t;
		EjbQLAST v_AST_in = null;
		v_AST = (EjbQLAST)astFactory.create(v);
		match(_t,IDENT);
		_t = _t.getNextSibling();
		collection_member_declaration_AST = (EjbQLAST)currentAST.root;
		
		CMRSymbol iSym = (CMRSymbol) i_AST.getSymbol();
		Symbol sSym = s_AST.getSymbol();
		// The variable itself never becomes a table alias; it gets a generated name, for example
		// t3 when m_nameIndex is 2 and t3 is not in the symbol table.
		String uniqueName = getUniqueTempName();
		Symbol vSym = m_symTab.addIdentificationVar(uniqueName, v_AST.getSymbol().getAbstractSchemaName());
		// Mapping the variable's tree to the alias lets later paths that start with this variable
		// resolve to it through single_valued_navigation's identifier lookup.
		addNavigationMap(m_fromClause, v_AST, vSym);
		addFromTerm(m_fromClause, iSym.getAbstractSchemaName().getTableName(), vSym);
		// Joins the navigation's alias (source) to the new alias (destination) along the
		// relationship, appending the equalities to m_whereClause.
		addTableRelation(m_fromClause, m_whereClause, sSym, vSym, iSym);
		
		// The rebuilt node holds copies of the relationship and variable; from_clause returns
		// m_fromClause itself and does not attach this tree.
		collection_member_declaration_AST = (EjbQLAST)astFactory.make( (new ASTArray(3)).add(d_AST).add(i_AST).add(v_AST));
		currentAST.root = collection_member_declaration_AST;
		currentAST.child = collection_member_declaration_AST!=null &&collection_member_declaration_AST.getFirstChild()!=null ?
			collection_member_declaration_AST.getFirstChild() : collection_member_declaration_AST;
		currentAST.advanceChildToEnd();
		currentAST = __currentAST9;
		_t = __t9;
		_t = _t.getNextSibling();
		returnAST = collection_member_declaration_AST;
		_retTree = _t;
	}
	
	/**
	 * Rewrites a type-32 node, an entity or input parameter followed by a collection path, into a
	 * primary-key equality between the collection's alias and that entity or parameter. The
	 * collection's joins go into the shared m_whereClause, so membership becomes an inner join
	 * plus key equality in the outer query. collection_not_member_expression builds a subquery
	 * instead.
	 */
	public final void collection_member_expression(AST _t) throws RecognitionException {
		
		EjbQLAST collection_member_expression_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST collection_member_expression_AST = null;
		EjbQLAST s_AST = null;
		EjbQLAST s = null;
		EjbQLAST i = null;
		EjbQLAST i_AST = null;
		EjbQLAST c_AST = null;
		EjbQLAST c = null;
		
		AST __t56 = _t;
		EjbQLAST tmp18_AST = null;
		EjbQLAST tmp18_AST_in = null;
		tmp18_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
		tmp18_AST_in = (EjbQLAST)_t;
		astFactory.addASTChild(currentAST, tmp18_AST);
		ASTPair __currentAST56 = currentAST.copy();
		currentAST.root = currentAST.child;
		currentAST.child = null;
		match(_t,32);
		_t = _t.getFirstChild();
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case IDENT:
		case DOT:
		{
			s = _t==ASTNULL ? null : (EjbQLAST)_t;
			// An identifier or DOT here is an entity-valued navigation; its joins also go into the
			// shared outer clauses.
			single_valued_navigation(_t,m_fromClause,m_whereClause);
			_t = _retTree;
			s_AST = (EjbQLAST)returnAST;
			break;
		}
		case INPUT_PARAMETER:
		{
			// A parameter node is copied but not walked; entityBeanParamEqual later records the
			// collection's EJB name on its symbol.
			i = (EjbQLAST)_t;
			EjbQLAST i_AST_in = null;
			i_AST = (EjbQLAST)astFactory.create(i);
			match(_t,INPUT_PARAMETER);
			_t = _t.getNextSibling();
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		c = _t==ASTNULL ? null : (EjbQLAST)_t;
		// The collection path resolves to a bare identifier with the collection alias symbol;
		// entityBeanEqual reads that symbol's schema for the primary key names.
		collection_valued_path_expression(_t,m_fromClause,m_whereClause);
		_t = _retTree;
		c_AST = (EjbQLAST)returnAST;
		currentAST = __currentAST56;
		_t = __t56;
		_t = _t.getNextSibling();
		collection_member_expression_AST = (EjbQLAST)currentAST.root;
		
		// s_AST is null only when the first child was an input parameter, which selects the
		// parameter form of the key comparison.
		if (s_AST == null)
			collection_member_expression_AST = entityBeanParamEqual(c_AST, i_AST);
		else
			collection_member_expression_AST = entityBeanEqual(c_AST, s_AST);
		currentAST.root = collection_member_expression_AST;
		currentAST.child = collection_member_expression_AST!=null &&collection_member_expression_AST.getFirstChild()!=null ?
			collection_member_expression_AST.getFirstChild() : collection_member_expression_AST;
		currentAST.advanceChildToEnd();
		collection_member_expression_AST = (EjbQLAST)currentAST.root;
		returnAST = collection_member_expression_AST;
		_retTree = _t;
	}
	
	/**
	 * Rewrites a NOT_MEMBER node into NOT EXISTS (SELECT * from ... where ...). The subquery's
	 * from holds the aliases created for the entity and collection navigations, and its where
	 * holds their join conditions and-ed with the key equality. For example, with the collection
	 * reaching a new alias t4 and the entity mapped to t1, the where holds the joins reaching t4
	 * and then t4.key = t1.key.
	 */
	public final void collection_not_member_expression(AST _t) throws RecognitionException {
		
		EjbQLAST collection_not_member_expression_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST collection_not_member_expression_AST = null;
		EjbQLAST s_AST = null;
		EjbQLAST s = null;
		EjbQLAST i = null;
		EjbQLAST i_AST = null;
		EjbQLAST c_AST = null;
		EjbQLAST c = null;
		
		// Use a separate from/where pair (sharing the navigation map) so the
		// navigations and join conditions end up in the NOT EXISTS subquery
		// instead of the shared m_whereClause.
		EjbQLAST fromClause = (EjbQLAST) astFactory.create(10, "from");
		// The map object itself is shared. A path already mapped in the outer query resolves here
		// to its outer alias, and new entries made here are written into that same map.
		fromClause.setNavigationMap(m_fromClause.getNavigationMap());
		EjbQLAST whereClause  = (EjbQLAST) astFactory.create(21, "where");
		
		AST __t59 = _t;
		EjbQLAST tmp19_AST = null;
		EjbQLAST tmp19_AST_in = null;
		tmp19_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
		tmp19_AST_in = (EjbQLAST)_t;
		astFactory.addASTChild(currentAST, tmp19_AST);
		ASTPair __currentAST59 = currentAST.copy();
		currentAST.root = currentAST.child;
		currentAST.child = null;
		match(_t,NOT_MEMBER);
		_t = _t.getFirstChild();
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case IDENT:
		case DOT:
		{
			s = _t==ASTNULL ? null : (EjbQLAST)_t;
			single_valued_navigation(_t,fromClause,whereClause);
			_t = _retTree;
			s_AST = (EjbQLAST)returnAST;
			break;
		}
		case INPUT_PARAMETER:
		{
			i = (EjbQLAST)_t;
			EjbQLAST i_AST_in = null;
			i_AST = (EjbQLAST)astFactory.create(i);
			astFactory.addASTChild(currentAST, i_AST);
			match(_t,INPUT_PARAMETER);
			_t = _t.getNextSibling();
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		c = _t==ASTNULL ? null : (EjbQLAST)_t;
		// Joins for the collection path land in the local fromClause and whereClause, which keeps
		// them inside the subquery.
		collection_valued_path_expression(_t,fromClause,whereClause);
		_t = _retTree;
		c_AST = (EjbQLAST)returnAST;
		currentAST = __currentAST59;
		_t = __t59;
		_t = _t.getNextSibling();
		collection_not_member_expression_AST = (EjbQLAST)currentAST.root;
		
		EjbQLAST cond;
		if (s_AST == null)
			cond = entityBeanParamEqual(c_AST, i_AST);
		else
			cond = entityBeanEqual(c_AST, s_AST);
		// The key equality goes last, and-ed after any join conditions already in the local where
		// clause.
		addJoinCondition(whereClause, cond);
		
		// A four-element make gives a NOT_EXISTS root whose children are SELECT_ALL, the from
		// clause and the where clause, in that order.
		collection_not_member_expression_AST = (EjbQLAST)astFactory.make( (new ASTArray(4)).add((EjbQLAST) astFactory.create(NOT_EXISTS, "NOT EXISTS")).add((EjbQLAST) astFactory.create(SELECT_ALL, "SELECT *")).add(fromClause).add(whereClause));
		currentAST.root = collection_not_member_expression_AST;
		currentAST.child = collection_not_member_expression_AST!=null &&collection_not_member_expression_AST.getFirstChild()!=null ?
			collection_not_member_expression_AST.getFirstChild() : collection_not_member_expression_AST;
		currentAST.advanceChildToEnd();
		collection_not_member_expression_AST = (EjbQLAST)currentAST.root;
		returnAST = collection_not_member_expression_AST;
		_retTree = _t;
	}
	
	/**
	 * Resolves DOT(navigation, collection field) to the alias of the collection's target rows. The
	 * first time an equal path is seen in fromClause's map, it adds the from term and join
	 * conditions to the given clauses; later equal paths reuse that alias. The result is a single
	 * identifier node carrying the alias symbol, not a DOT tree.
	 */
	public final void collection_valued_path_expression(AST _t,
		EjbQLAST fromClause,
		EjbQLAST whereClause
	) throws RecognitionException {
		
		EjbQLAST collection_valued_path_expression_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST collection_valued_path_expression_AST = null;
		EjbQLAST d = null;
		EjbQLAST d_AST = null;
		EjbQLAST s_AST = null;
		EjbQLAST s = null;
		EjbQLAST i = null;
		EjbQLAST i_AST = null;
		
		AST __t19 = _t;
		d = _t==ASTNULL ? null : (EjbQLAST)_t;
		EjbQLAST d_AST_in = null;
		d_AST = (EjbQLAST)astFactory.create(d);
		astFactory.addASTChild(currentAST, d_AST);
		ASTPair __currentAST19 = currentAST.copy();
		currentAST.root = currentAST.child;
		currentAST.child = null;
		match(_t,DOT);
		_t = _t.getFirstChild();
		s = _t==ASTNULL ? null : (EjbQLAST)_t;
		// The prefix is resolved first, so its own joins come before this step's join, and s_AST
		// holds the alias symbol used as the join's source.
		single_valued_navigation(_t,fromClause,whereClause);
		_t = _retTree;
		s_AST = (EjbQLAST)returnAST;
		astFactory.addASTChild(currentAST, returnAST);
		i = (EjbQLAST)_t;
		EjbQLAST i_AST_in = null;
		i_AST = (EjbQLAST)astFactory.create(i);
		astFactory.addASTChild(currentAST, i_AST);
		match(_t,IDENT);
		_t = _t.getNextSibling();
		currentAST = __currentAST19;
		_t = __t19;
		_t = _t.getNextSibling();
		collection_valued_path_expression_AST = (EjbQLAST)currentAST.root;
		// The lookup uses the input DOT node itself; a hit means an equal path was already joined
		// in this map's scope, and nothing new is added.
		Symbol sym = lookupNavigationMap(fromClause, d);

		if (sym == null) {

			// Didn't find any; convert it into a join and use it.
			CMRSymbol iSym = (CMRSymbol) i_AST.getSymbol();
			String uniqueName = getUniqueTempName();
			// For example, with m_nameIndex at 3 and t4 unused, the collection rows get alias t4,
			// registered under the relationship's target schema.
			sym = m_symTab.addIdentificationVar(uniqueName,iSym.getAbstractSchemaName());
			addFromTerm(fromClause,iSym.getAbstractSchemaName().getTableName(),sym);
			addNavigationMap(fromClause,d,sym);
			
			Symbol sSym = s_AST.getSymbol();
			// The source is the prefix's alias and the destination is the new alias, joined along
			// relationship iSym into whichever clauses the caller passed.
			addTableRelation(fromClause, whereClause, sSym, sym, iSym);
		}
		// Whether found or newly made, the alias symbol goes on the identifier, which becomes the
		// whole result.
		i_AST.setSymbol(sym);
		collection_valued_path_expression_AST = i_AST;
		currentAST.root = collection_valued_path_expression_AST;
		currentAST.child = collection_valued_path_expression_AST!=null &&collection_valued_path_expression_AST.getFirstChild()!=null ?
			collection_valued_path_expression_AST.getFirstChild() : collection_valued_path_expression_AST;
		currentAST.advanceChildToEnd();
		collection_valued_path_expression_AST = (EjbQLAST)currentAST.root;
		returnAST = collection_valued_path_expression_AST;
		_retTree = _t;
	}
	
	/**
	 * Copies each typed comparison node with its two operands walked by the matching rules.
	 * Arithmetic comparisons use arithmetic_value then arithmetic_expression, the STRING_ types
	 * string_value then string_expression, the BOOLEAN_ types boolean_value then
	 * boolean_expression, and the DATETIME_ types datetime_value then datetime_expression. Entity
	 * comparisons are replaced by their primary-key expansions.
	 */
	public final void comparison_expression(AST _t) throws RecognitionException {
		
		EjbQLAST comparison_expression_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST comparison_expression_AST = null;
		AbstractSchemaNameSymbol sym = null;
		
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case EQUAL:
		{
			AST __t70 = _t;
			EjbQLAST tmp28_AST = null;
			EjbQLAST tmp28_AST_in = null;
			tmp28_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
			tmp28_AST_in = (EjbQLAST)_t;
			astFactory.addASTChild(currentAST, tmp28_AST);
			ASTPair __currentAST70 = currentAST.copy();
			currentAST.root = currentAST.child;
			currentAST.child = null;
			match(_t,EQUAL);
			_t = _t.getFirstChild();
			// The operand order is fixed: the left child must satisfy arithmetic_value, so
			// swapping a literal to the left is rejected.
			arithmetic_value(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			arithmetic_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			currentAST = __currentAST70;
			_t = __t70;
			_t = _t.getNextSibling();
			comparison_expression_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case GT:
		{
			AST __t71 = _t;
			EjbQLAST tmp29_AST = null;
			EjbQLAST tmp29_AST_in = null;
			tmp29_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
			tmp29_AST_in = (EjbQLAST)_t;
			astFactory.addASTChild(currentAST, tmp29_AST);
			ASTPair __currentAST71 = currentAST.copy();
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
			currentAST = __currentAST71;
			_t = __t71;
			_t = _t.getNextSibling();
			comparison_expression_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case GE:
		{
			AST __t72 = _t;
			EjbQLAST tmp30_AST = null;
			EjbQLAST tmp30_AST_in = null;
			tmp30_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
			tmp30_AST_in = (EjbQLAST)_t;
			astFactory.addASTChild(currentAST, tmp30_AST);
			ASTPair __currentAST72 = currentAST.copy();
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
			currentAST = __currentAST72;
			_t = __t72;
			_t = _t.getNextSibling();
			comparison_expression_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case LT:
		{
			AST __t73 = _t;
			EjbQLAST tmp31_AST = null;
			EjbQLAST tmp31_AST_in = null;
			tmp31_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
			tmp31_AST_in = (EjbQLAST)_t;
			astFactory.addASTChild(currentAST, tmp31_AST);
			ASTPair __currentAST73 = currentAST.copy();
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
			currentAST = __currentAST73;
			_t = __t73;
			_t = _t.getNextSibling();
			comparison_expression_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case LE:
		{
			AST __t74 = _t;
			EjbQLAST tmp32_AST = null;
			EjbQLAST tmp32_AST_in = null;
			tmp32_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
			tmp32_AST_in = (EjbQLAST)_t;
			astFactory.addASTChild(currentAST, tmp32_AST);
			ASTPair __currentAST74 = currentAST.copy();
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
			currentAST = __currentAST74;
			_t = __t74;
			_t = _t.getNextSibling();
			comparison_expression_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case NOT_EQUAL:
		{
			AST __t75 = _t;
			EjbQLAST tmp33_AST = null;
			EjbQLAST tmp33_AST_in = null;
			tmp33_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
			tmp33_AST_in = (EjbQLAST)_t;
			astFactory.addASTChild(currentAST, tmp33_AST);
			ASTPair __currentAST75 = currentAST.copy();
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
			currentAST = __currentAST75;
			_t = __t75;
			_t = _t.getNextSibling();
			comparison_expression_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case STRING_EQUAL:
		{
			AST __t62 = _t;
			EjbQLAST tmp20_AST = null;
			EjbQLAST tmp20_AST_in = null;
			tmp20_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
			tmp20_AST_in = (EjbQLAST)_t;
			astFactory.addASTChild(currentAST, tmp20_AST);
			ASTPair __currentAST62 = currentAST.copy();
			currentAST.root = currentAST.child;
			currentAST.child = null;
			match(_t,STRING_EQUAL);
			_t = _t.getFirstChild();
			// Both operands of a string comparison may contain paths, so their joins are added to
			// the outer clauses as well.
			string_value(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			string_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			currentAST = __currentAST62;
			_t = __t62;
			_t = _t.getNextSibling();
			comparison_expression_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case STRING_NOT_EQUAL:
		{
			AST __t63 = _t;
			EjbQLAST tmp21_AST = null;
			EjbQLAST tmp21_AST_in = null;
			tmp21_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
			tmp21_AST_in = (EjbQLAST)_t;
			astFactory.addASTChild(currentAST, tmp21_AST);
			ASTPair __currentAST63 = currentAST.copy();
			currentAST.root = currentAST.child;
			currentAST.child = null;
			match(_t,STRING_NOT_EQUAL);
			_t = _t.getFirstChild();
			string_value(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			string_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			currentAST = __currentAST63;
			_t = __t63;
			_t = _t.getNextSibling();
			comparison_expression_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case BOOLEAN_EQUAL:
		{
			AST __t64 = _t;
			EjbQLAST tmp22_AST = null;
			EjbQLAST tmp22_AST_in = null;
			tmp22_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
			tmp22_AST_in = (EjbQLAST)_t;
			astFactory.addASTChild(currentAST, tmp22_AST);
			ASTPair __currentAST64 = currentAST.copy();
			currentAST.root = currentAST.child;
			currentAST.child = null;
			match(_t,BOOLEAN_EQUAL);
			_t = _t.getFirstChild();
			boolean_value(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			boolean_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			currentAST = __currentAST64;
			_t = __t64;
			_t = _t.getNextSibling();
			comparison_expression_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case BOOLEAN_NOT_EQUAL:
		{
			AST __t65 = _t;
			EjbQLAST tmp23_AST = null;
			EjbQLAST tmp23_AST_in = null;
			tmp23_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
			tmp23_AST_in = (EjbQLAST)_t;
			astFactory.addASTChild(currentAST, tmp23_AST);
			ASTPair __currentAST65 = currentAST.copy();
			currentAST.root = currentAST.child;
			currentAST.child = null;
			match(_t,BOOLEAN_NOT_EQUAL);
			_t = _t.getFirstChild();
			boolean_value(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			boolean_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			currentAST = __currentAST65;
			_t = __t65;
			_t = _t.getNextSibling();
			comparison_expression_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case DATETIME_EQUAL:
		{
			AST __t66 = _t;
			EjbQLAST tmp24_AST = null;
			EjbQLAST tmp24_AST_in = null;
			tmp24_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
			tmp24_AST_in = (EjbQLAST)_t;
			astFactory.addASTChild(currentAST, tmp24_AST);
			ASTPair __currentAST66 = currentAST.copy();
			currentAST.root = currentAST.child;
			currentAST.child = null;
			match(_t,DATETIME_EQUAL);
			_t = _t.getFirstChild();
			datetime_value(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			datetime_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			currentAST = __currentAST66;
			_t = __t66;
			_t = _t.getNextSibling();
			comparison_expression_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case DATETIME_NOT_EQUAL:
		{
			AST __t67 = _t;
			EjbQLAST tmp25_AST = null;
			EjbQLAST tmp25_AST_in = null;
			tmp25_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
			tmp25_AST_in = (EjbQLAST)_t;
			astFactory.addASTChild(currentAST, tmp25_AST);
			ASTPair __currentAST67 = currentAST.copy();
			currentAST.root = currentAST.child;
			currentAST.child = null;
			match(_t,DATETIME_NOT_EQUAL);
			_t = _t.getFirstChild();
			datetime_value(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			datetime_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			currentAST = __currentAST67;
			_t = __t67;
			_t = _t.getNextSibling();
			comparison_expression_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case DATETIME_GT:
		{
			AST __t68 = _t;
			EjbQLAST tmp26_AST = null;
			EjbQLAST tmp26_AST_in = null;
			tmp26_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
			tmp26_AST_in = (EjbQLAST)_t;
			astFactory.addASTChild(currentAST, tmp26_AST);
			ASTPair __currentAST68 = currentAST.copy();
			currentAST.root = currentAST.child;
			currentAST.child = null;
			match(_t,DATETIME_GT);
			_t = _t.getFirstChild();
			datetime_value(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			datetime_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			currentAST = __currentAST68;
			_t = __t68;
			_t = _t.getNextSibling();
			comparison_expression_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case DATETIME_LT:
		{
			AST __t69 = _t;
			EjbQLAST tmp27_AST = null;
			EjbQLAST tmp27_AST_in = null;
			tmp27_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
			tmp27_AST_in = (EjbQLAST)_t;
			astFactory.addASTChild(currentAST, tmp27_AST);
			ASTPair __currentAST69 = currentAST.copy();
			currentAST.root = currentAST.child;
			currentAST.child = null;
			match(_t,DATETIME_LT);
			_t = _t.getFirstChild();
			datetime_value(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			datetime_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			currentAST = __currentAST69;
			_t = __t69;
			_t = _t.getNextSibling();
			comparison_expression_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case ENTITY_BEAN_EQUAL:
		{
			// The expansion is added directly, so the ENTITY_BEAN_EQUAL node itself does not
			// appear in the output.
			entity_bean_equal_comparison(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			comparison_expression_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case ENTITY_BEAN_NOT_EQUAL:
		{
			// Likewise, the ENTITY_BEAN_NOT_EQUAL node is replaced by an OR-combined tree of key
			// comparisons.
			entity_bean_not_equal_comparison(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			comparison_expression_AST = (EjbQLAST)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}	
		returnAST = comparison_expression_AST;
		_retTree = _t;
	}
	
	/**
	 * Copies a binary node of type 22, the type this walker also gives its "OR" nodes, with two
	 * conditional_expression operands. Any other condition type goes to conditional_term. The case
	 * list covers every type the lower rules accept, so an unknown type fails here with
	 * NoViableAltException.
	 */
	public final void conditional_expression(AST _t) throws RecognitionException {
		
		EjbQLAST conditional_expression_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST conditional_expression_AST = null;
		
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 22:
		{
			AST __t29 = _t;
			EjbQLAST tmp5_AST = null;
			EjbQLAST tmp5_AST_in = null;
			tmp5_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
			tmp5_AST_in = (EjbQLAST)_t;
			astFactory.addASTChild(currentAST, tmp5_AST);
			ASTPair __currentAST29 = currentAST.copy();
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
			currentAST = __currentAST29;
			_t = __t29;
			_t = _t.getNextSibling();
			conditional_expression_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case NOT_EMPTY:
		case NOT_MEMBER:
		case NOT_NULL:
		case 12:
		case 23:
		case 24:
		case 25:
		case 27:
		case 30:
		case 31:
		case 32:
		case EQUAL:
		case GT:
		case GE:
		case LT:
		case LE:
		case NOT_EQUAL:
		case STRING_EQUAL:
		case STRING_NOT_EQUAL:
		case BOOLEAN_EQUAL:
		case BOOLEAN_NOT_EQUAL:
		case DATETIME_EQUAL:
		case DATETIME_NOT_EQUAL:
		case DATETIME_GT:
		case DATETIME_LT:
		case ENTITY_BEAN_EQUAL:
		case ENTITY_BEAN_NOT_EQUAL:
		case ENTITY_BEAN_NULL:
		case ENTITY_BEAN_NOT_NULL:
		{
			conditional_term(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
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
	 * Copies a type-24 node over one simple condition, or walks a simple condition directly. The
	 * child goes through conditional_primary, which accepts no type 22, 23 or 24 node, so a binary
	 * condition directly under a type-24 node raises NoViableAltException.
	 */
	public final void conditional_factor(AST _t) throws RecognitionException {
		
		EjbQLAST conditional_factor_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST conditional_factor_AST = null;
		
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 24:
		{
			AST __t33 = _t;
			EjbQLAST tmp7_AST = null;
			EjbQLAST tmp7_AST_in = null;
			tmp7_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
			tmp7_AST_in = (EjbQLAST)_t;
			astFactory.addASTChild(currentAST, tmp7_AST);
			ASTPair __currentAST33 = currentAST.copy();
			currentAST.root = currentAST.child;
			currentAST.child = null;
			match(_t,24);
			_t = _t.getFirstChild();
			conditional_primary(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			currentAST = __currentAST33;
			_t = __t33;
			_t = _t.getNextSibling();
			conditional_factor_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case NOT_EMPTY:
		case NOT_MEMBER:
		case NOT_NULL:
		case 12:
		case 25:
		case 27:
		case 30:
		case 31:
		case 32:
		case EQUAL:
		case GT:
		case GE:
		case LT:
		case LE:
		case NOT_EQUAL:
		case STRING_EQUAL:
		case STRING_NOT_EQUAL:
		case BOOLEAN_EQUAL:
		case BOOLEAN_NOT_EQUAL:
		case DATETIME_EQUAL:
		case DATETIME_NOT_EQUAL:
		case DATETIME_GT:
		case DATETIME_LT:
		case ENTITY_BEAN_EQUAL:
		case ENTITY_BEAN_NOT_EQUAL:
		case ENTITY_BEAN_NULL:
		case ENTITY_BEAN_NOT_NULL:
		{
			conditional_primary(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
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
	 * Pure pass-through to simple_cond_expression; its result is returned as this rule's root.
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
	 * Copies a binary node of type 23, the type addJoinCondition uses for its "and" nodes, with
	 * two conditional_expression operands, so either operand may itself be a type-22 node. Other
	 * types go to conditional_factor.
	 */
	public final void conditional_term(AST _t) throws RecognitionException {
		
		EjbQLAST conditional_term_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST conditional_term_AST = null;
		
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 23:
		{
			AST __t31 = _t;
			EjbQLAST tmp6_AST = null;
			EjbQLAST tmp6_AST_in = null;
			tmp6_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
			tmp6_AST_in = (EjbQLAST)_t;
			astFactory.addASTChild(currentAST, tmp6_AST);
			ASTPair __currentAST31 = currentAST.copy();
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
			currentAST = __currentAST31;
			_t = __t31;
			_t = _t.getNextSibling();
			conditional_term_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case NOT_EMPTY:
		case NOT_MEMBER:
		case NOT_NULL:
		case 12:
		case 24:
		case 25:
		case 27:
		case 30:
		case 31:
		case 32:
		case EQUAL:
		case GT:
		case GE:
		case LT:
		case LE:
		case NOT_EQUAL:
		case STRING_EQUAL:
		case STRING_NOT_EQUAL:
		case BOOLEAN_EQUAL:
		case BOOLEAN_NOT_EQUAL:
		case DATETIME_EQUAL:
		case DATETIME_NOT_EQUAL:
		case DATETIME_GT:
		case DATETIME_LT:
		case ENTITY_BEAN_EQUAL:
		case ENTITY_BEAN_NOT_EQUAL:
		case ENTITY_BEAN_NULL:
		case ENTITY_BEAN_NOT_NULL:
		{
			conditional_factor(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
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
	 * Builds one from term: a RANGE_VARIABLE_DECLARATION node with text "AS" over two identifiers,
	 * the table name and then the alias symbol's name, for example AS(ORDERS, t1). addFromTerm
	 * links it into a from clause.
	 */
	private EjbQLAST createFromTerm(String table, Symbol sym) {
		return (EjbQLAST)
			astFactory.make(
				new ASTArray(3)
					.add((EjbQLAST) astFactory.create(RANGE_VARIABLE_DECLARATION, "AS"))
					.add((EjbQLAST) astFactory.create(IDENT, table))
					.add((EjbQLAST) astFactory.create(IDENT, sym.getName()))
			);
	}
	
	/**
	 * Right side of a datetime comparison: a path rewritten to its column, or an input parameter
	 * copied as it is.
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
			single_valued_path_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			datetime_expression_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case INPUT_PARAMETER:
		{
			EjbQLAST tmp42_AST = null;
			EjbQLAST tmp42_AST_in = null;
			tmp42_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
			tmp42_AST_in = (EjbQLAST)_t;
			astFactory.addASTChild(currentAST, tmp42_AST);
			match(_t,INPUT_PARAMETER);
			_t = _t.getNextSibling();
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
	 * The left side of a datetime comparison must be a path; anything else fails inside
	 * single_valued_path_expression's DOT match.
	 */
	public final void datetime_value(AST _t) throws RecognitionException {
		
		EjbQLAST datetime_value_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST datetime_value_AST = null;
		
		single_valued_path_expression(_t);
		_t = _retTree;
		astFactory.addASTChild(currentAST, returnAST);
		datetime_value_AST = (EjbQLAST)currentAST.root;
		returnAST = datetime_value_AST;
		_retTree = _t;
	}
	
	/**
	 * Copies only the node itself through the AST factory, without children or siblings. It is
	 * used where one leaf must appear in several places, since a node has only one child link and
	 * one sibling link.
	 */
	private EjbQLAST dup(EjbQLAST t) {
		return (EjbQLAST) getASTFactory().dup(t);
	}
	
	/**
	 * Copies the node with its whole subtree. It is used when a path or navigation result must
	 * appear again in another position or serve as a map key.
	 */
	private EjbQLAST dupTree(EjbQLAST t) {
		return (EjbQLAST) getASTFactory().dupTree(t);
	}
	
	/**
	 * Entry point: walks the input's from, select and optional where trees in that order and
	 * returns them as a flat sibling list select, from, where. A fresh m_whereClause is made on
	 * each call to gather the outer query's navigation joins. from_clause must run before
	 * select_clause and where_clause because it sets m_fromClause and registers the aliases their
	 * paths look up.
	 */
	public final void ejbql(AST _t) throws RecognitionException {
		
		EjbQLAST ejbql_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST ejbql_AST = null;
		EjbQLAST f_AST = null;
		EjbQLAST f = null;
		EjbQLAST s_AST = null;
		EjbQLAST s = null;
		EjbQLAST w_AST = null;
		EjbQLAST w = null;

		// Type 21 with text "where" is the node type where_clause matches, so this node can serve
		// as the query's where clause when the input has none.
		m_whereClause = (EjbQLAST) astFactory.create(21, "where");
		
		f = _t==ASTNULL ? null : (EjbQLAST)_t;
		// There is no ASTNULL check before this call: the input must start with a from node, or
		// match() throws.
		from_clause(_t);
		_t = _retTree;
		f_AST = (EjbQLAST)returnAST;
		s = _t==ASTNULL ? null : (EjbQLAST)_t;
		select_clause(_t);
		_t = _retTree;
		s_AST = (EjbQLAST)returnAST;
		{
			if (_t==null) _t=ASTNULL;
			switch ( _t.getType()) {
			case 21:
			{
				w = _t==ASTNULL ? null : (EjbQLAST)_t;
				where_clause(_t);
				_t = _retTree;
				w_AST = (EjbQLAST)returnAST;
				break;
			}
			// NULL_TREE_LOOKAHEAD means the input ended after the select clause; the where clause
			// is optional.
			case NULL_TREE_LOOKAHEAD:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(_t);
			}
			}
		}
		ejbql_AST = (EjbQLAST)currentAST.root;
		
		// If navigations produced join conditions, combine them with the
		// query's where clause
		if (m_whereClause.getFirstChild() != null) {
			// With no where clause in the input, the collected joins alone become it.
			if (w_AST == null) {
				w_AST = m_whereClause;
			} else {
				// c is the query's own condition and becomes the right operand, giving
				// where(and(joins, condition)), for example where(and(t1.ID = t2.OWNER_ID,
				// t2.AMOUNT > 10)).
				AST c = w_AST.getFirstChild();
				// make() clears the where node's old child before attaching the new "and" node, so
				// c is linked in only once.
				w_AST =
					(EjbQLAST)
						astFactory.make((new ASTArray(2).add(w_AST).add(
						(EjbQLAST)
							astFactory.make(
								(new ASTArray(3)).add(
									(EjbQLAST)astFactory.create(23, "and"))
									.add(m_whereClause.getFirstChild()).add(c)))));
			}
		}

		// A null root makes make() return its non-null elements as a flat sibling chain: select,
		// then from, then where. A null w_AST is simply skipped.
		ejbql_AST = (EjbQLAST)astFactory.make( (new ASTArray(4)).add(null).add(s_AST).add(f_AST).add(w_AST));
		currentAST.root = ejbql_AST;
		currentAST.child = ejbql_AST!=null &&ejbql_AST.getFirstChild()!=null ?
			ejbql_AST.getFirstChild() : ejbql_AST;
		currentAST.advanceChildToEnd();
		returnAST = ejbql_AST;
		_retTree = _t;
	}
	
	/**
	 * Rewrites an emptiness test on a collection path into an existence subquery: a NOT_EMPTY node
	 * becomes EXISTS and a type-31 node becomes NOT EXISTS. Each is over SELECT * with local from
	 * and where clauses filled with the joins the collection path needs. The collection's result
	 * node is not used; the subquery tests whether joined rows exist.
	 */
	public final void empty_collection_comparison_expression(AST _t) throws RecognitionException {
		
		EjbQLAST empty_collection_comparison_expression_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST empty_collection_comparison_expression_AST = null;
		
		// Use a separate from/where pair (sharing the navigation map) so the
		// navigations and join conditions go into an EXISTS / NOT EXISTS
		// subquery instead of the shared m_whereClause.
		EjbQLAST fromClause = (EjbQLAST) astFactory.create(10, "from");
		fromClause.setNavigationMap(m_fromClause.getNavigationMap());
		EjbQLAST whereClause  = (EjbQLAST) astFactory.create(21, "where");
		EjbQLAST op = null;
		
		{
			if (_t==null) _t=ASTNULL;
			switch ( _t.getType()) {
			case NOT_EMPTY:
			{
				AST __t54 = _t;
				EjbQLAST tmp17_AST = null;
				EjbQLAST tmp17_AST_in = null;
				tmp17_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
				tmp17_AST_in = (EjbQLAST)_t;
				astFactory.addASTChild(currentAST, tmp17_AST);
				ASTPair __currentAST54 = currentAST.copy();
				currentAST.root = currentAST.child;
				currentAST.child = null;
				match(_t,NOT_EMPTY);
				_t = _t.getFirstChild();
				// Joins go into the local clauses, which keeps them inside the subquery while the
				// shared navigation map still sees outer aliases.
				collection_valued_path_expression(_t,fromClause,whereClause);
				_t = _retTree;
				op = (EjbQLAST) astFactory.create(EXISTS, "EXISTS");
				currentAST = __currentAST54;
				_t = __t54;
				_t = _t.getNextSibling();
				break;
			}
			case 31:
			{
				AST __t53 = _t;
				EjbQLAST tmp16_AST = null;
				EjbQLAST tmp16_AST_in = null;
				tmp16_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
				tmp16_AST_in = (EjbQLAST)_t;
				astFactory.addASTChild(currentAST, tmp16_AST);
				ASTPair __currentAST53 = currentAST.copy();
				currentAST.root = currentAST.child;
				currentAST.child = null;
				match(_t,31);
				_t = _t.getFirstChild();
				collection_valued_path_expression(_t,fromClause,whereClause);
				_t = _retTree;
				op = (EjbQLAST) astFactory.create(NOT_EXISTS, "NOT EXISTS");
				currentAST = __currentAST53;
				_t = __t53;
				_t = _t.getNextSibling();
				break;
			}
			default:
			{
				throw new NoViableAltException(_t);
			}
			}
		}
		empty_collection_comparison_expression_AST = (EjbQLAST)currentAST.root;
		
		// Same shape as the other subqueries: the EXISTS or NOT_EXISTS root, then SELECT_ALL, from
		// and where. op is set in whichever branch matched.
		empty_collection_comparison_expression_AST = (EjbQLAST)astFactory.make( (new ASTArray(4)).add(op).add((EjbQLAST) astFactory.create(SELECT_ALL, "SELECT *")).add(fromClause).add(whereClause));
		currentAST.root = empty_collection_comparison_expression_AST;
		currentAST.child = empty_collection_comparison_expression_AST!=null &&empty_collection_comparison_expression_AST.getFirstChild()!=null ?
			empty_collection_comparison_expression_AST.getFirstChild() : empty_collection_comparison_expression_AST;
		currentAST.advanceChildToEnd();
		empty_collection_comparison_expression_AST = (EjbQLAST)currentAST.root;
		returnAST = empty_collection_comparison_expression_AST;
		_retTree = _t;
	}
	
	/**
	 * Expands equality of two entity references into equalities of their primary key fields,
	 * combined into a left-nested "AND" tree. With keys k1, k2 and k3 the result is AND(AND(l.k1 =
	 * r.k1, l.k2 = r.k2), l.k3 = r.k3). Key names come only from the left side's schema, and a
	 * schema with no key names throws at primaryKeys[0].
	 */
	private EjbQLAST entityBeanEqual(EjbQLAST lEJB, EjbQLAST rEJB) {
		AbstractSchemaNameSymbol lSym = lEJB.getSymbol().getAbstractSchemaName();
		String[] primaryKeys = lSym.getPrimaryKeyNames();
		EjbQLAST res =
			(EjbQLAST)
			astFactory.make(
				new ASTArray(3)
					.add((EjbQLAST) astFactory.create(EQUAL, "="))
					.add(fieldRef(lEJB, primaryKeys[0]))
					.add(fieldRef(rEJB, primaryKeys[0]))
			);
		
		// The first pair uses the original nodes; each later pair needs dupTree copies, because
		// one node can sit in only one tree position.
		for (int j = 1; j < primaryKeys.length; j++) {
			res = (EjbQLAST)
			astFactory.make(
				new ASTArray(3)
					.add((EjbQLAST) astFactory.create(23, "AND"))
					.add(res)
					.add(
						astFactory.make(
							new ASTArray(3)
								.add((EjbQLAST) astFactory.create(EQUAL, "="))
								.add(fieldRef(dupTree(lEJB), primaryKeys[j]))
								.add(fieldRef(dupTree(rEJB), primaryKeys[j]))
						)
					)
			);
		}
		return res;
	}
	
	/**
	 * The same expansion with an input parameter on the right. For keys k1 and k2 it gives
	 * AND(l.k1 = ?, l.k2 = ?), where each ? is a fresh dup of the same parameter node, so one
	 * parameter appears once per key column.
	 */
	private EjbQLAST entityBeanParamEqual(EjbQLAST lEJB, EjbQLAST inputParam) {
		AbstractSchemaNameSymbol lSym = lEJB.getSymbol().getAbstractSchemaName();
		String[] primaryKeys = lSym.getPrimaryKeyNames();
		
		// The cast requires the parameter node's symbol to be a ParameterSymbol; the left side's
		// EJB name is recorded on it before the comparisons are built.
		ParameterSymbol iSym = (ParameterSymbol) inputParam.getSymbol();
		iSym.setEjbName(lSym.getEjbName());
		
		EjbQLAST res =
			(EjbQLAST)
			astFactory.make(
				new ASTArray(3)
					.add((EjbQLAST) astFactory.create(EQUAL, "="))
					.add(fieldRef(lEJB, primaryKeys[0]))
					.add(dup(inputParam))
			);
		
		for (int j = 1; j < primaryKeys.length; j++) {
			res = (EjbQLAST)
			astFactory.make(
				new ASTArray(3)
					.add((EjbQLAST) astFactory.create(23, "AND"))
					.add(res)
					.add(
						astFactory.make(
							new ASTArray(3)
								.add((EjbQLAST) astFactory.create(EQUAL, "="))
								.add(fieldRef(dupTree(lEJB), primaryKeys[j]))
								.add(dup(inputParam))
						)
					)
			);
		}
		return res;
	}
	
	/**
	 * Replaces an ENTITY_BEAN_EQUAL node with its key-wise expansion. The left operand is an
	 * entity value; the right is either another entity value or an input parameter. Navigations on
	 * both sides add their joins to the shared outer clauses, and res, not the copied operator,
	 * becomes the returned root.
	 */
	public final void entity_bean_equal_comparison(AST _t) throws RecognitionException {
		
		EjbQLAST entity_bean_equal_comparison_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST entity_bean_equal_comparison_AST = null;
		EjbQLAST l_AST = null;
		EjbQLAST l = null;
		EjbQLAST r_AST = null;
		EjbQLAST r = null;
		EjbQLAST i = null;
		EjbQLAST i_AST = null;
		EjbQLAST res = null;
		
		AST __t77 = _t;
		EjbQLAST tmp43_AST = null;
		EjbQLAST tmp43_AST_in = null;
		tmp43_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
		tmp43_AST_in = (EjbQLAST)_t;
		astFactory.addASTChild(currentAST, tmp43_AST);
		ASTPair __currentAST77 = currentAST.copy();
		currentAST.root = currentAST.child;
		currentAST.child = null;
		match(_t,ENTITY_BEAN_EQUAL);
		_t = _t.getFirstChild();
		l = _t==ASTNULL ? null : (EjbQLAST)_t;
		entity_bean_value(_t);
		_t = _retTree;
		l_AST = (EjbQLAST)returnAST;
		{
			if (_t==null) _t=ASTNULL;
			switch ( _t.getType()) {
			case IDENT:
			case DOT:
			{
				r = _t==ASTNULL ? null : (EjbQLAST)_t;
				entity_bean_value(_t);
				_t = _retTree;
				r_AST = (EjbQLAST)returnAST;
				// Both operands are bare identifiers carrying alias symbols, so every field
				// reference comes out as alias.key.
				res = entityBeanEqual(l_AST, r_AST);
				break;
			}
			case INPUT_PARAMETER:
			{
				i = (EjbQLAST)_t;
				EjbQLAST i_AST_in = null;
				i_AST = (EjbQLAST)astFactory.create(i);
				match(_t,INPUT_PARAMETER);
				_t = _t.getNextSibling();
				res = entityBeanParamEqual(l_AST, i_AST);
				break;
			}
			default:
			{
				throw new NoViableAltException(_t);
			}
			}
		}
		currentAST = __currentAST77;
		_t = __t77;
		_t = _t.getNextSibling();
		entity_bean_equal_comparison_AST = (EjbQLAST)currentAST.root;
		// The builder's root is replaced by the expansion, and advanceChildToEnd keeps the pair
		// consistent for the caller's addASTChild.
		entity_bean_equal_comparison_AST = res;
		currentAST.root = entity_bean_equal_comparison_AST;
		currentAST.child = entity_bean_equal_comparison_AST!=null &&entity_bean_equal_comparison_AST.getFirstChild()!=null ?
			entity_bean_equal_comparison_AST.getFirstChild() : entity_bean_equal_comparison_AST;
		currentAST.advanceChildToEnd();
		entity_bean_equal_comparison_AST = (EjbQLAST)currentAST.root;
		returnAST = entity_bean_equal_comparison_AST;
		_retTree = _t;
	}
	
	/**
	 * Replaces an ENTITY_BEAN_NOT_EQUAL node with the negation of key-wise equality: one <>
	 * comparison per key, combined with type-22 "OR" nodes, since two entities differ when any key
	 * differs. Against an entity with keys k1 and k2 this gives OR(l.k1 <> r.k1, l.k2 <> r.k2);
	 * against a parameter it gives OR(l.k1 <> ?, l.k2 <> ?).
	 */
	public final void entity_bean_not_equal_comparison(AST _t) throws RecognitionException {
		
		EjbQLAST entity_bean_not_equal_comparison_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST entity_bean_not_equal_comparison_AST = null;
		EjbQLAST l_AST = null;
		EjbQLAST l = null;
		EjbQLAST r_AST = null;
		EjbQLAST r = null;
		EjbQLAST i = null;
		EjbQLAST i_AST = null;
		EjbQLAST res = null;
		
		AST __t80 = _t;
		EjbQLAST tmp44_AST = null;
		EjbQLAST tmp44_AST_in = null;
		tmp44_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
		tmp44_AST_in = (EjbQLAST)_t;
		astFactory.addASTChild(currentAST, tmp44_AST);
		ASTPair __currentAST80 = currentAST.copy();
		currentAST.root = currentAST.child;
		currentAST.child = null;
		match(_t,ENTITY_BEAN_NOT_EQUAL);
		_t = _t.getFirstChild();
		l = _t==ASTNULL ? null : (EjbQLAST)_t;
		entity_bean_value(_t);
		_t = _retTree;
		l_AST = (EjbQLAST)returnAST;
		// Key names are taken from the left side before the right side is read, and both branches
		// use them.
		AbstractSchemaNameSymbol lSym = l_AST.getSymbol().getAbstractSchemaName();
		String[] primaryKeys = lSym.getPrimaryKeyNames();
		
		{
			if (_t==null) _t=ASTNULL;
			switch ( _t.getType()) {
			case IDENT:
			case DOT:
			{
				r = _t==ASTNULL ? null : (EjbQLAST)_t;
				entity_bean_value(_t);
				_t = _retTree;
				r_AST = (EjbQLAST)returnAST;
				
				res =  (EjbQLAST) astFactory.make(
					new ASTArray(3)
						.add((EjbQLAST)astFactory.create(NOT_EQUAL, "<>"))
						.add(fieldRef(l_AST, primaryKeys[0]))
						.add(fieldRef(r_AST, primaryKeys[0])));
				// Later keys use dupTree copies of both sides, because the originals are already
				// placed in the first comparison.
				for (int j = 1; j < primaryKeys.length; j++) {
						res = (EjbQLAST) astFactory.make(
							new ASTArray(3)
								.add((EjbQLAST) astFactory.create(22, "OR"))
								.add(res)
								.add(astFactory.make(
									new ASTArray(3)
										.add((EjbQLAST)astFactory.create(NOT_EQUAL, "<>"))
										.add(fieldRef(dupTree(l_AST), primaryKeys[j]))
										.add(fieldRef(dupTree(r_AST), primaryKeys[j]))
								)));
				}
				break;
			}
			case INPUT_PARAMETER:
			{
				i = (EjbQLAST)_t;
				EjbQLAST i_AST_in = null;
				i_AST = (EjbQLAST)astFactory.create(i);
				match(_t,INPUT_PARAMETER);
				_t = _t.getNextSibling();
				
				// As in entityBeanParamEqual, the parameter's symbol must be a ParameterSymbol and
				// receives the left side's EJB name.
				ParameterSymbol iSym = (ParameterSymbol) i_AST.getSymbol();
				
				iSym.setEjbName(lSym.getEjbName());
				
				res =  (EjbQLAST) astFactory.make(
					new ASTArray(3)
						.add((EjbQLAST)astFactory.create(NOT_EQUAL, "<>"))
						.add(fieldRef(l_AST, primaryKeys[0]))
						.add(dup(i_AST)));
				
				for (int j = 1; j < primaryKeys.length; j++) {
					res = (EjbQLAST) astFactory.make(
						new ASTArray(3)
							.add((EjbQLAST) astFactory.create(22, "OR"))
							.add(res)
							.add(astFactory.make(
								new ASTArray(3)
									.add((EjbQLAST)astFactory.create(NOT_EQUAL, "<>"))
									.add(fieldRef(dupTree(l_AST), primaryKeys[j]))
									.add(dup(i_AST))
							)));
					}
				break;
			}
			default:
			{
				throw new NoViableAltException(_t);
			}
			}
		}
		currentAST = __currentAST80;
		_t = __t80;
		_t = _t.getNextSibling();
		entity_bean_not_equal_comparison_AST = (EjbQLAST)currentAST.root;
		entity_bean_not_equal_comparison_AST = res;
		currentAST.root = entity_bean_not_equal_comparison_AST;
		currentAST.child = entity_bean_not_equal_comparison_AST!=null &&
			entity_bean_not_equal_comparison_AST.getFirstChild()!=null ?
				entity_bean_not_equal_comparison_AST.getFirstChild() : entity_bean_not_equal_comparison_AST;
		currentAST.advanceChildToEnd();
		entity_bean_not_equal_comparison_AST = (EjbQLAST)currentAST.root;
		returnAST = entity_bean_not_equal_comparison_AST;
		_retTree = _t;
	}
	
	/**
	 * An entity operand is any single-valued navigation. Its joins go into the outer m_fromClause
	 * and m_whereClause, and the result is a bare identifier carrying the alias symbol.
	 */
	public final void entity_bean_value(AST _t) throws RecognitionException {
		
		EjbQLAST entity_bean_value_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST entity_bean_value_AST = null;
		
		single_valued_navigation(_t,m_fromClause,m_whereClause);
		_t = _retTree;
		astFactory.addASTChild(currentAST, returnAST);
		entity_bean_value_AST = (EjbQLAST)currentAST.root;
		returnAST = entity_bean_value_AST;
		_retTree = _t;
	}
	
	/**
	 * The escape operand of a like test must be a string literal; it is copied unchanged.
	 */
	public final void escape_character(AST _t) throws RecognitionException {
		
		EjbQLAST escape_character_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST escape_character_AST = null;
		
		EjbQLAST tmp37_AST = null;
		EjbQLAST tmp37_AST_in = null;
		tmp37_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
		tmp37_AST_in = (EjbQLAST)_t;
		astFactory.addASTChild(currentAST, tmp37_AST);
		match(_t,STRING_LITERAL);
		_t = _t.getNextSibling();
		escape_character_AST = (EjbQLAST)currentAST.root;
		returnAST = escape_character_AST;
		_retTree = _t;
	}
	
	/**
	 * Builds DOT(src, field) for an alias.field reference. src is linked in as it is, so a node
	 * already placed elsewhere must be passed as a dup or dupTree copy, as callers do for every
	 * reference after the first.
	 */
	private EjbQLAST fieldRef(EjbQLAST src, String field) {
		return (EjbQLAST)
			astFactory.make(
				new ASTArray(3)
					.add((EjbQLAST) astFactory.create(DOT, "."))
					.add(src)
					.add((EjbQLAST) astFactory.create(IDENT, field))
			);
	}
	
	/**
	 * Copies the from node (type 10) into m_fromClause and walks the declarations, which add from
	 * terms and navigation map entries to it instead of returning subtrees; the rule therefore
	 * returns m_fromClause itself. At least one declaration is required, and an empty list raises
	 * NoViableAltException on the first pass.
	 */
	public final void from_clause(AST _t) throws RecognitionException {
		
		EjbQLAST from_clause_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST from_clause_AST = null;
		EjbQLAST f = null;
		EjbQLAST f_AST = null;
		
		AST __t4 = _t;
		f = _t==ASTNULL ? null : (EjbQLAST)_t;
		EjbQLAST f_AST_in = null;
		f_AST = (EjbQLAST)astFactory.create(f);
		astFactory.addASTChild(currentAST, f_AST);
		ASTPair __currentAST4 = currentAST.copy();
		currentAST.root = currentAST.child;
		currentAST.child = null;
		match(_t,10);
		_t = _t.getFirstChild();
		// Set before any declaration is walked, because the declarations append their terms and
		// map entries to m_fromClause.
		m_fromClause = f_AST;
		{
			int _cnt6=0;
			_loop6:
			do {
				if (_t==null) _t=ASTNULL;
				// The two declaration node types are adjacent token types, so a range test covers
				// both; any other type ends the loop once one declaration has been seen.
				if (((_t.getType() >= COLLECTION_MEMBER_DECLARATION && _t.getType() <= RANGE_VARIABLE_DECLARATION))) {
					identification_variable_declaration(_t);
					_t = _retTree;
				}
				else {
					// _cnt6 makes the first pass mandatory: with no declaration yet, a
					// non-declaration node is an error rather than the end of the list.
					if ( _cnt6>=1 ) { break _loop6; } else {throw new NoViableAltException(_t);}
				}
				
				_cnt6++;
			} while (true);
		}
		currentAST = __currentAST4;
		_t = __t4;
		_t = _t.getNextSibling();
		from_clause_AST = (EjbQLAST)currentAST.root;
		// The returned from node has only the generated AS terms as children, never the input
		// declarations.
		from_clause_AST = m_fromClause;
		currentAST.root = from_clause_AST;
		currentAST.child = from_clause_AST!=null &&from_clause_AST.getFirstChild()!=null ?
			from_clause_AST.getFirstChild() : from_clause_AST;
		currentAST.advanceChildToEnd();
		from_clause_AST = (EjbQLAST)currentAST.root;
		returnAST = from_clause_AST;
		_retTree = _t;
	}
	
	/**
	 * Copies the four numeric function node types with their arguments walked. Type 48 takes one
	 * string expression; type 49 takes two string expressions and an optional arithmetic one;
	 * types 50 and 51 take one arithmetic expression each. Paths inside arguments are rewritten
	 * like any other path.
	 */
	public final void functions_returning_numerics(AST _t) throws RecognitionException {
		
		EjbQLAST functions_returning_numerics_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST functions_returning_numerics_AST = null;
		EjbQLAST s_AST = null;
		EjbQLAST s = null;
		
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 48:
		{
			AST __t104 = _t;
			EjbQLAST tmp45_AST = null;
			EjbQLAST tmp45_AST_in = null;
			tmp45_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
			tmp45_AST_in = (EjbQLAST)_t;
			astFactory.addASTChild(currentAST, tmp45_AST);
			ASTPair __currentAST104 = currentAST.copy();
			currentAST.root = currentAST.child;
			currentAST.child = null;
			match(_t,48);
			_t = _t.getFirstChild();
			string_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			currentAST = __currentAST104;
			_t = __t104;
			_t = _t.getNextSibling();
			functions_returning_numerics_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case 49:
		{
			AST __t105 = _t;
			EjbQLAST tmp46_AST = null;
			EjbQLAST tmp46_AST_in = null;
			tmp46_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
			tmp46_AST_in = (EjbQLAST)_t;
			astFactory.addASTChild(currentAST, tmp46_AST);
			ASTPair __currentAST105 = currentAST.copy();
			currentAST.root = currentAST.child;
			currentAST.child = null;
			match(_t,49);
			_t = _t.getFirstChild();
			s = _t==ASTNULL ? null : (EjbQLAST)_t;
			string_expression(_t);
			_t = _retTree;
			s_AST = (EjbQLAST)returnAST;
			astFactory.addASTChild(currentAST, returnAST);
			string_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			{
				// The third argument of type 49 is optional; NULL_TREE_LOOKAHEAD means the
				// argument list ended after two.
				if (_t==null) _t=ASTNULL;
				switch ( _t.getType()) {
				case UNARY_MINUS:
				case DOT:
				case PLUS:
				case MINUS:
				case STAR:
				case DIV:
				case 48:
				case 49:
				case 50:
				case 51:
				case INPUT_PARAMETER:
				case NUM_INT:
				case NUM_FLOAT:
				{
					arithmetic_expression(_t);
					_t = _retTree;
					astFactory.addASTChild(currentAST, returnAST);
					break;
				}
				case NULL_TREE_LOOKAHEAD:
				{
					break;
				}
				default:
				{
					throw new NoViableAltException(_t);
				}
				}
			}
			currentAST = __currentAST105;
			_t = __t105;
			_t = _t.getNextSibling();
			functions_returning_numerics_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case 50:
		{
			AST __t107 = _t;
			EjbQLAST tmp47_AST = null;
			EjbQLAST tmp47_AST_in = null;
			tmp47_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
			tmp47_AST_in = (EjbQLAST)_t;
			astFactory.addASTChild(currentAST, tmp47_AST);
			ASTPair __currentAST107 = currentAST.copy();
			currentAST.root = currentAST.child;
			currentAST.child = null;
			match(_t,50);
			_t = _t.getFirstChild();
			arithmetic_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			currentAST = __currentAST107;
			_t = __t107;
			_t = _t.getNextSibling();
			functions_returning_numerics_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case 51:
		{
			AST __t108 = _t;
			EjbQLAST tmp48_AST = null;
			EjbQLAST tmp48_AST_in = null;
			tmp48_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
			tmp48_AST_in = (EjbQLAST)_t;
			astFactory.addASTChild(currentAST, tmp48_AST);
			ASTPair __currentAST108 = currentAST.copy();
			currentAST.root = currentAST.child;
			currentAST.child = null;
			match(_t,51);
			_t = _t.getFirstChild();
			arithmetic_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			currentAST = __currentAST108;
			_t = __t108;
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
	 * Copies the two string function types: type 46 with two string expressions, and type 47 with
	 * one string expression followed by two arithmetic expressions.
	 */
	public final void functions_returning_strings(AST _t) throws RecognitionException {
		
		EjbQLAST functions_returning_strings_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST functions_returning_strings_AST = null;
		
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 46:
		{
			AST __t101 = _t;
			EjbQLAST tmp55_AST = null;
			EjbQLAST tmp55_AST_in = null;
			tmp55_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
			tmp55_AST_in = (EjbQLAST)_t;
			astFactory.addASTChild(currentAST, tmp55_AST);
			ASTPair __currentAST101 = currentAST.copy();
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
			currentAST = __currentAST101;
			_t = __t101;
			_t = _t.getNextSibling();
			functions_returning_strings_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case 47:
		{
			AST __t102 = _t;
			EjbQLAST tmp56_AST = null;
			EjbQLAST tmp56_AST_in = null;
			tmp56_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
			tmp56_AST_in = (EjbQLAST)_t;
			astFactory.addASTChild(currentAST, tmp56_AST);
			ASTPair __currentAST102 = currentAST.copy();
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
			currentAST = __currentAST102;
			_t = __t102;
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
	 * Advances the shared counter and returns "t" followed by it, so the first call on a new
	 * walker gives t1, then t2, and so on.
	 */
	private String getTempName() {
		m_nameIndex++;
		return new StringBuffer("t").append(m_nameIndex).toString();
	}
	
	/**
	 * Skips names already in the symbol table, such as a query variable named t1: with m_nameIndex
	 * at 0 and t1 taken, the first call returns t2. Callers must register the name at once,
	 * because uniqueness is checked only against the table.
	 */
	private String getUniqueTempName() {
		while (true) {
			String name = getTempName();
			if (m_symTab.lookupSymbol(name) == null)
				return name;
		}
	}
	
	/**
	 * Dispatches a declaration to the range or collection-member handler, which work by changing
	 * m_fromClause and m_whereClause. This rule always returns a null tree.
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
			break;
		}
		case RANGE_VARIABLE_DECLARATION:
		{
			range_variable_declaration(_t);
			_t = _retTree;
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
	 * Copies a type-12 node: first a path rewritten to its column, then one or more string
	 * literals copied as they are. A node with no literal after the path raises
	 * NoViableAltException.
	 */
	public final void in_expression(AST _t) throws RecognitionException {
		
		EjbQLAST in_expression_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST in_expression_AST = null;
		
		AST __t39 = _t;
		EjbQLAST tmp10_AST = null;
		EjbQLAST tmp10_AST_in = null;
		tmp10_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
		tmp10_AST_in = (EjbQLAST)_t;
		astFactory.addASTChild(currentAST, tmp10_AST);
		ASTPair __currentAST39 = currentAST.copy();
		currentAST.root = currentAST.child;
		currentAST.child = null;
		match(_t,12);
		_t = _t.getFirstChild();
		single_valued_path_expression(_t);
		_t = _retTree;
		astFactory.addASTChild(currentAST, returnAST);
		{
			int _cnt41=0;
			_loop41:
			do {
				if (_t==null) _t=ASTNULL;
				if ((_t.getType()==STRING_LITERAL)) {
					EjbQLAST tmp11_AST = null;
					EjbQLAST tmp11_AST_in = null;
					tmp11_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
					tmp11_AST_in = (EjbQLAST)_t;
					astFactory.addASTChild(currentAST, tmp11_AST);
					match(_t,STRING_LITERAL);
					_t = _t.getNextSibling();
				}
				else {
					// The loop stops at the first non-literal; _cnt41 makes one literal mandatory.
					if ( _cnt41>=1 ) { break _loop41; } else {throw new NoViableAltException(_t);}
				}
				
				_cnt41++;
			} while (true);
		}
		currentAST = __currentAST39;
		_t = __t39;
		_t = _t.getNextSibling();
		in_expression_AST = (EjbQLAST)currentAST.root;
		returnAST = in_expression_AST;
		_retTree = _t;
	}
	
	/**
	 * Copies a type-27 node: a path rewritten to its column, a string-literal pattern, then an
	 * optional string-literal escape character.
	 */
	public final void like_expression(AST _t) throws RecognitionException {
		
		EjbQLAST like_expression_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST like_expression_AST = null;
		
		AST __t43 = _t;
		EjbQLAST tmp9_AST = null;
		EjbQLAST tmp9_AST_in = null;
		tmp9_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
		tmp9_AST_in = (EjbQLAST)_t;
		astFactory.addASTChild(currentAST, tmp9_AST);
		ASTPair __currentAST43 = currentAST.copy();
		currentAST.root = currentAST.child;
		currentAST.child = null;
		match(_t,27);
		_t = _t.getFirstChild();
		single_valued_path_expression(_t);
		_t = _retTree;
		astFactory.addASTChild(currentAST, returnAST);
		pattern_value(_t);
		_t = _retTree;
		astFactory.addASTChild(currentAST, returnAST);
		{
			if (_t==null) _t=ASTNULL;
			switch ( _t.getType()) {
			case STRING_LITERAL:
			{
				escape_character(_t);
				_t = _retTree;
				astFactory.addASTChild(currentAST, returnAST);
				break;
			}
			// NULL_TREE_LOOKAHEAD means the children ended after the pattern, so no escape
			// character was given.
			case NULL_TREE_LOOKAHEAD:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(_t);
			}
			}
		}
		currentAST = __currentAST43;
		_t = __t43;
		_t = _t.getNextSibling();
		like_expression_AST = (EjbQLAST)currentAST.root;
		returnAST = like_expression_AST;
		_retTree = _t;
	}
	
	/**
	 * Copies an integer or floating-point number node unchanged; other types raise
	 * NoViableAltException.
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
			EjbQLAST tmp53_AST = null;
			EjbQLAST tmp53_AST_in = null;
			tmp53_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
			tmp53_AST_in = (EjbQLAST)_t;
			astFactory.addASTChild(currentAST, tmp53_AST);
			match(_t,NUM_INT);
			_t = _t.getNextSibling();
			literal_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case NUM_FLOAT:
		{
			EjbQLAST tmp54_AST = null;
			EjbQLAST tmp54_AST_in = null;
			tmp54_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
			tmp54_AST_in = (EjbQLAST)_t;
			astFactory.addASTChild(currentAST, tmp54_AST);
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
	
	/**
	 * Returns the alias symbol recorded for an equal path in from's map, or null when none exists.
	 * A null result makes the navigation rules create a new alias and join.
	 */
	private Symbol lookupNavigationMap(EjbQLAST from, EjbQLAST tree) {
		return (Symbol) from.getNavigationMap().get(tree);
	}
	
	/**
	 * Copies NOT_NULL and type-30 tests over a path, with the path rewritten to its column.
	 * ENTITY_BEAN_NULL and ENTITY_BEAN_NOT_NULL tests on an entity path become NOT EXISTS and
	 * EXISTS subqueries respectively. The path is joined inside the subquery, so the test asks
	 * whether a joined row exists.
	 */
	public final void null_comparison_expression(AST _t) throws RecognitionException {
		
		EjbQLAST null_comparison_expression_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST null_comparison_expression_AST = null;
		
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case NOT_NULL:
		{
			AST __t47 = _t;
			EjbQLAST tmp13_AST = null;
			EjbQLAST tmp13_AST_in = null;
			tmp13_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
			tmp13_AST_in = (EjbQLAST)_t;
			astFactory.addASTChild(currentAST, tmp13_AST);
			ASTPair __currentAST47 = currentAST.copy();
			currentAST.root = currentAST.child;
			currentAST.child = null;
			match(_t,NOT_NULL);
			_t = _t.getFirstChild();
			single_valued_path_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			currentAST = __currentAST47;
			_t = __t47;
			_t = _t.getNextSibling();
			null_comparison_expression_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case 30:
		{
			AST __t46 = _t;
			EjbQLAST tmp12_AST = null;
			EjbQLAST tmp12_AST_in = null;
			tmp12_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
			tmp12_AST_in = (EjbQLAST)_t;
			astFactory.addASTChild(currentAST, tmp12_AST);
			ASTPair __currentAST46 = currentAST.copy();
			currentAST.root = currentAST.child;
			currentAST.child = null;
			match(_t,30);
			_t = _t.getFirstChild();
			single_valued_path_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			currentAST = __currentAST46;
			_t = __t46;
			_t = _t.getNextSibling();
			null_comparison_expression_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case ENTITY_BEAN_NULL:
		case ENTITY_BEAN_NOT_NULL:
		{
			// Navigations for the null test go into a separate EXISTS subquery.
			EjbQLAST fromClause = (EjbQLAST) astFactory.create(10, "from");
			// Sharing the outer navigation map lets the subquery reuse aliases for paths already
			// joined outside; new entries land in the same map.
			fromClause.setNavigationMap(m_fromClause.getNavigationMap());
			EjbQLAST whereClause  = (EjbQLAST) astFactory.create(21, "where");
			EjbQLAST op = null;
			switch ( _t.getType()) {
			case ENTITY_BEAN_NULL:
			{
				AST __t49 = _t;
				EjbQLAST tmp14_AST = null;
				EjbQLAST tmp14_AST_in = null;
				tmp14_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
				tmp14_AST_in = (EjbQLAST)_t;
				astFactory.addASTChild(currentAST, tmp14_AST);
				ASTPair __currentAST49 = currentAST.copy();
				currentAST.root = currentAST.child;
				currentAST.child = null;
				match(_t,ENTITY_BEAN_NULL);
				_t = _t.getFirstChild();
				// collection_valued_path_expression adds the joins for every unmapped step of the
				// entity path to the local clauses, not the outer ones.
				collection_valued_path_expression(_t,fromClause,whereClause);
				_t = _retTree;
				op = (EjbQLAST) astFactory.create(NOT_EXISTS, "NOT EXISTS");
				currentAST = __currentAST49;
				_t = __t49;
				_t = _t.getNextSibling();
				break;
			}
			case ENTITY_BEAN_NOT_NULL:
			{
				AST __t50 = _t;
				EjbQLAST tmp15_AST = null;
				EjbQLAST tmp15_AST_in = null;
				tmp15_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
				tmp15_AST_in = (EjbQLAST)_t;
				astFactory.addASTChild(currentAST, tmp15_AST);
				ASTPair __currentAST50 = currentAST.copy();
				currentAST.root = currentAST.child;
				currentAST.child = null;
				match(_t,ENTITY_BEAN_NOT_NULL);
				_t = _t.getFirstChild();
				collection_valued_path_expression(_t,fromClause,whereClause);
				_t = _retTree;
				op = (EjbQLAST) astFactory.create(EXISTS, "EXISTS");
				currentAST = __currentAST50;
				_t = __t50;
				_t = _t.getNextSibling();
				break;
			}
			default:
			{
				throw new NoViableAltException(_t);
			}
			}
			null_comparison_expression_AST = (EjbQLAST)currentAST.root;
			
			// The subquery is built the same way as for emptiness tests: the op root, then
			// SELECT_ALL, from and where.
			null_comparison_expression_AST = (EjbQLAST)astFactory.make( (new ASTArray(4)).add(op).add((EjbQLAST) astFactory.create(SELECT_ALL, "SELECT *")).add(fromClause).add(whereClause));
			currentAST.root = null_comparison_expression_AST;
			currentAST.child = null_comparison_expression_AST!=null &&null_comparison_expression_AST.getFirstChild()!=null ?
				null_comparison_expression_AST.getFirstChild() : null_comparison_expression_AST;
			currentAST.advanceChildToEnd();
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
	 * A like pattern must be a string literal, not a parameter or path; it is copied unchanged.
	 */
	public final void pattern_value(AST _t) throws RecognitionException {
		
		EjbQLAST pattern_value_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST pattern_value_AST = null;
		
		EjbQLAST tmp36_AST = null;
		EjbQLAST tmp36_AST_in = null;
		tmp36_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
		tmp36_AST_in = (EjbQLAST)_t;
		astFactory.addASTChild(currentAST, tmp36_AST);
		match(_t,STRING_LITERAL);
		_t = _t.getNextSibling();
		pattern_value_AST = (EjbQLAST)currentAST.root;
		returnAST = pattern_value_AST;
		_retTree = _t;
	}
	
	/**
	 * Turns a declaration of a variable over an abstract schema into a from term. The schema
	 * identifier's text becomes its table name, the variable gets a generated alias, and the
	 * variable's tree is mapped to that alias. For example, a variable o over a schema whose table
	 * is ORDERS, on a new walker with t1 free, adds AS(ORDERS, t1) and maps o to t1. The rule
	 * returns a null tree.
	 */
	public final void range_variable_declaration(AST _t) throws RecognitionException {
		
		EjbQLAST range_variable_declaration_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST range_variable_declaration_AST = null;
		EjbQLAST t = null;
		EjbQLAST t_AST = null;
		EjbQLAST v = null;
		EjbQLAST v_AST = null;
		
		AST __t12 = _t;
		EjbQLAST tmp4_AST = null;
		EjbQLAST tmp4_AST_in = null;
		tmp4_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
		tmp4_AST_in = (EjbQLAST)_t;
		ASTPair __currentAST12 = currentAST.copy();
		currentAST.root = currentAST.child;
		currentAST.child = null;
		match(_t,RANGE_VARIABLE_DECLARATION);
		_t = _t.getFirstChild();
		t = (EjbQLAST)_t;
		EjbQLAST t_AST_in = null;
		t_AST = (EjbQLAST)astFactory.create(t);
		match(_t,IDENT);
		_t = _t.getNextSibling();
		// The table name is read through the schema symbol attached to the schema identifier,
		// which therefore must carry one.
		String tbl = t_AST.getSymbol().getAbstractSchemaName().getTableName();
		((CommonAST)t_AST).setText(tbl);
		v = (EjbQLAST)_t;
		EjbQLAST v_AST_in = null;
		v_AST = (EjbQLAST)astFactory.create(v);
		match(_t,IDENT);
		_t = _t.getNextSibling();
		String uniqueName = getUniqueTempName();
		// The alias is registered under the variable's schema, so later paths through the alias
		// can find the entity's keys and fields.
		Symbol sym = m_symTab.addIdentificationVar(uniqueName,v_AST.getSymbol().getAbstractSchemaName());
		// The map entry must exist before select or where paths starting with this variable are
		// walked, which ejbql ensures by walking the from clause first.
		addNavigationMap(m_fromClause,v_AST,sym);
		v_AST.setSymbol(sym);
		addFromTerm(m_fromClause, tbl, sym);
		currentAST = __currentAST12;
		_t = __t12;
		_t = _t.getNextSibling();
		returnAST = range_variable_declaration_AST;
		_retTree = _t;
	}
	
	/**
	 * Copies the select node and replaces its body with the expansion from select_clause_body,
	 * storing the selected entity's schema symbol on the node. That symbol is null when a single
	 * field was selected. SELECT_ALL is copied without a body.
	 */
	public final void select_clause(AST _t) throws RecognitionException {
		
		EjbQLAST select_clause_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST select_clause_AST = null;
		EjbQLAST s = null;
		EjbQLAST s_AST = null;
		EjbQLAST d = null;
		EjbQLAST d_AST = null;
		AbstractSchemaNameSymbol sym = null;
		
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 18:
		{
			AST __t21 = _t;
			s = _t==ASTNULL ? null : (EjbQLAST)_t;
			EjbQLAST s_AST_in = null;
			s_AST = (EjbQLAST)astFactory.create(s);
			astFactory.addASTChild(currentAST, s_AST);
			ASTPair __currentAST21 = currentAST.copy();
			currentAST.root = currentAST.child;
			currentAST.child = null;
			match(_t,18);
			_t = _t.getFirstChild();
			// Only the type-18 node is retyped, so the distinct flag matters only for select
			// clauses that are not already type 19.
			if (m_returnDistinct) { ((CommonAST)s_AST).setType(19); ((CommonAST)s_AST).setText("distinct"); }
			sym = select_clause_body(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			// The symbol is set after the body is walked, because it is select_clause_body's
			// return value.
			s_AST.setSymbol(sym);
			currentAST = __currentAST21;
			_t = __t21;
			_t = _t.getNextSibling();
			select_clause_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case 19:
		{
			AST __t22 = _t;
			d = _t==ASTNULL ? null : (EjbQLAST)_t;
			EjbQLAST d_AST_in = null;
			d_AST = (EjbQLAST)astFactory.create(d);
			astFactory.addASTChild(currentAST, d_AST);
			ASTPair __currentAST22 = currentAST.copy();
			currentAST.root = currentAST.child;
			currentAST.child = null;
			match(_t,19);
			_t = _t.getFirstChild();
			sym = select_clause_body(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			d_AST.setSymbol(sym);
			currentAST = __currentAST22;
			_t = __t22;
			_t = _t.getNextSibling();
			select_clause_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case SELECT_ALL:
		{
			EjbQLAST tmp1_AST = null;
			EjbQLAST tmp1_AST_in = null;
			tmp1_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
			tmp1_AST_in = (EjbQLAST)_t;
			astFactory.addASTChild(currentAST, tmp1_AST);
			match(_t,SELECT_ALL);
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
	 * Expands the selected item into field references and returns the selected entity's schema
	 * symbol, or null for a single field. A variable or a relationship path becomes one
	 * alias.field reference per field (all fields, or only the primary keys when m_primaryKeysOnly
	 * is set) as a flat sibling list. A path ending in a kind-1 field becomes one alias.column
	 * reference.
	 */
	public final AbstractSchemaNameSymbol  select_clause_body(AST _t) throws RecognitionException {
		AbstractSchemaNameSymbol eSym = null;
		
		EjbQLAST select_clause_body_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST select_clause_body_AST = null;
		EjbQLAST d = null;
		EjbQLAST d_AST = null;
		EjbQLAST s_AST = null;
		EjbQLAST s = null;
		EjbQLAST i = null;
		EjbQLAST i_AST = null;
		EjbQLAST v = null;
		EjbQLAST v_AST = null;
		
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case IDENT:
		{
			v = (EjbQLAST)_t;
			EjbQLAST v_AST_in = null;
			v_AST = (EjbQLAST)astFactory.create(v);
			match(_t,IDENT);
			_t = _t.getNextSibling();
			select_clause_body_AST = (EjbQLAST)currentAST.root;
			
			AbstractSchemaNameSymbol aSym = v_AST.getSymbol().getAbstractSchemaName();
			eSym = aSym;
			// The variable node receives its alias symbol from the from clause map, so every
			// reference built below points at the alias.
			v_AST.setSymbol(lookupNavigationMap(m_fromClause, v_AST));
			
			String[] fields;
			
			if (m_primaryKeysOnly)
				fields = aSym.getPrimaryKeyNames();
			else
				fields = aSym.getFieldNames();
			
			// The list is built from the last field backwards, each step prepending one reference
			// through a null-root make. With fields a, b and c it goes v.c, then v.b v.c, then v.a
			// v.b v.c, keeping schema order. An empty field array fails at index -1.
			select_clause_body_AST = fieldRef(v_AST, fields[fields.length - 1]);
			for (int j = fields.length - 2; j >= 0; j--) {
				select_clause_body_AST = (EjbQLAST)
					astFactory.make(
						new ASTArray(3)
							.add(null)
							.add(fieldRef(dup(v_AST), fields[j]))
							.add(select_clause_body_AST)
					);
			}
			currentAST.root = select_clause_body_AST;
			currentAST.child = select_clause_body_AST!=null &&select_clause_body_AST.getFirstChild()!=null ?
				select_clause_body_AST.getFirstChild() : select_clause_body_AST;
			currentAST.advanceChildToEnd();
			break;
		}
		case DOT:
		{
			AST __t25 = _t;
			d = _t==ASTNULL ? null : (EjbQLAST)_t;
			EjbQLAST d_AST_in = null;
			d_AST = (EjbQLAST)astFactory.create(d);
			ASTPair __currentAST25 = currentAST.copy();
			currentAST.root = currentAST.child;
			currentAST.child = null;
			match(_t,DOT);
			_t = _t.getFirstChild();
			s = _t==ASTNULL ? null : (EjbQLAST)_t;
			// The path's prefix is resolved against the outer clauses, adding its joins to the
			// query.
			single_valued_navigation(_t,m_fromClause,m_whereClause);
			_t = _retTree;
			s_AST = (EjbQLAST)returnAST;
			i = (EjbQLAST)_t;
			EjbQLAST i_AST_in = null;
			i_AST = (EjbQLAST)astFactory.create(i);
			match(_t,IDENT);
			_t = _t.getNextSibling();
			currentAST = __currentAST25;
			_t = __t25;
			_t = _t.getNextSibling();
			select_clause_body_AST = (EjbQLAST)currentAST.root;
			
			Symbol sym = i_AST.getSymbol();
			int kind = sym.getKind();
			// Kind 1 is handled below as a CMPSymbol and kind 2 as a CMRSymbol; any other kind
			// fails the assertion.
			Assert.isTrue(kind == 1 || kind == 2, "Bad field in SELECT clause");
			// A path ending in a relationship is joined like any navigation, then expanded into
			// the target entity's fields on the target alias.
			if (kind != 1) {
				AbstractSchemaNameSymbol aSym = i_AST.getSymbol().getAbstractSchemaName();
				eSym = aSym;
				// The lookup key is the whole input DOT node, so the same relationship reached
				// again in this query reuses its alias.
				sym = lookupNavigationMap(m_fromClause, d);
				if (sym == null) {
					
					// Didn't find any; convert it into a join and use it.
					CMRSymbol iSym = (CMRSymbol) i_AST.getSymbol();
					String uniqueName = getUniqueTempName();
					sym = m_symTab.addIdentificationVar(uniqueName,iSym.getAbstractSchemaName());
					addFromTerm(m_fromClause,iSym.getAbstractSchemaName().getTableName(),sym);
					addNavigationMap(m_fromClause,d,sym);
					
					Symbol sSym = s_AST.getSymbol();
					addTableRelation(m_fromClause, m_whereClause, sSym, sym, iSym);
				}
				i_AST.setSymbol(sym);
				String[] fields;
				
				if (m_primaryKeysOnly)
					fields = aSym.getPrimaryKeyNames();
				else
					fields = aSym.getFieldNames();
				
				// Same backward build as for a variable, but on the relationship's alias; dup
				// copies only the identifier node, which has no children.
				select_clause_body_AST = fieldRef(i_AST, fields[fields.length - 1]);
				for (int j = fields.length - 2; j >= 0; j--) {
					select_clause_body_AST = (EjbQLAST)
						astFactory.make(
							new ASTArray(3)
								.add(null)
								.add(fieldRef(dup(i_AST), fields[j]))
								.add(select_clause_body_AST)
						);
				}
			} else {
				s_AST.getSymbol().getAbstractSchemaName();
				// A kind-1 field yields one reference to its column on the prefix's alias, and
				// eSym stays null.
				select_clause_body_AST =
					fieldRef(s_AST,((CMPSymbol)sym).getColumnName());
			}
			currentAST.root = select_clause_body_AST;
			currentAST.child = select_clause_body_AST!=null &&select_clause_body_AST.getFirstChild()!=null ?
				select_clause_body_AST.getFirstChild() : select_clause_body_AST;
			currentAST.advanceChildToEnd();
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}	
		returnAST = select_clause_body_AST;
		_retTree = _t;
		return eSym;
	}
	
	/**
	 * Must be called before ejbql; select_clause_body reads the flag at each entity expansion.
	 */
	public void setPrimaryKeysOnly(boolean flag) {
		m_primaryKeysOnly = flag;
	}
	
	/**
	 * Must be called before ejbql; select_clause reads the flag while copying the select node.
	 */
	public void setReturnDistinct(boolean flag) {
		m_returnDistinct = flag;
	}
	
	/**
	 * Must be called before ejbql: every alias is checked against and registered in this table.
	 */
	public void setSymbolTable(SymbolTable symTable) {
		m_symTab = symTable;
	}
	
	/**
	 * Dispatches each simple condition by node type to the rule that rewrites it. All typed
	 * comparisons go to comparison_expression, and an unlisted type raises NoViableAltException.
	 */
	public final void simple_cond_expression(AST _t) throws RecognitionException {
		
		EjbQLAST simple_cond_expression_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST simple_cond_expression_AST = null;
		
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case NOT_EMPTY:
		case 31:
		{
			empty_collection_comparison_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			simple_cond_expression_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case NOT_MEMBER:
		{
			collection_not_member_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			simple_cond_expression_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case NOT_NULL:
		case 30:
		case ENTITY_BEAN_NULL:
		case ENTITY_BEAN_NOT_NULL:
		{
			null_comparison_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			simple_cond_expression_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case 12:
		{
			in_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			simple_cond_expression_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case 25:
		{
			between_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			simple_cond_expression_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case 27:
		{
			like_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			simple_cond_expression_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case 32:
		{
			collection_member_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			simple_cond_expression_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case EQUAL:
		case GT:
		case GE:
		case LT:
		case LE:
		case NOT_EQUAL:
		case STRING_EQUAL:
		case STRING_NOT_EQUAL:
		case BOOLEAN_EQUAL:
		case BOOLEAN_NOT_EQUAL:
		case DATETIME_EQUAL:
		case DATETIME_NOT_EQUAL:
		case DATETIME_GT:
		case DATETIME_LT:
		case ENTITY_BEAN_EQUAL:
		case ENTITY_BEAN_NOT_EQUAL:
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
	 * Resolves a navigation to the alias of the entity it reaches and returns a bare identifier
	 * carrying that alias symbol. An identifier is a variable and is only looked up. A DOT(prefix,
	 * field) resolves its prefix first, then reuses the alias for an equal path or makes a new
	 * alias, from term, map entry and join in the given clauses. For a.b.c with a mapped to t1 and
	 * t2, t3 free, a.b gets t2 joined to t1 and a.b.c gets t3 joined to t2; a later a.b in the
	 * same map reuses t2.
	 */
	public final void single_valued_navigation(AST _t,
		EjbQLAST fromClause,
		EjbQLAST whereClause
	) throws RecognitionException {
		
		EjbQLAST single_valued_navigation_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST single_valued_navigation_AST = null;
		EjbQLAST d = null;
		EjbQLAST d_AST = null;
		EjbQLAST s_AST = null;
		EjbQLAST s = null;
		EjbQLAST i = null;
		EjbQLAST i_AST = null;
		EjbQLAST v = null;
		EjbQLAST v_AST = null;
		
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case IDENT:
		{
			v = (EjbQLAST)_t;
			EjbQLAST v_AST_in = null;
			v_AST = (EjbQLAST)astFactory.create(v);
			astFactory.addASTChild(currentAST, v_AST);
			match(_t,IDENT);
			_t = _t.getNextSibling();
			// A bare variable needs no join; an unmapped variable simply gets a null symbol.
			v_AST.setSymbol(
				lookupNavigationMap(fromClause, v_AST));
			break;
		}
		case DOT:
		{
			AST __t17 = _t;
			d = _t==ASTNULL ? null : (EjbQLAST)_t;
			EjbQLAST d_AST_in = null;
			d_AST = (EjbQLAST)astFactory.create(d);
			astFactory.addASTChild(currentAST, d_AST);
			ASTPair __currentAST17 = currentAST.copy();
			currentAST.root = currentAST.child;
			currentAST.child = null;
			match(_t,DOT);
			_t = _t.getFirstChild();
			s = _t==ASTNULL ? null : (EjbQLAST)_t;
			// Recursing first means joins are added from the variable outward, so each step's
			// source alias already exists when its join is built.
			single_valued_navigation(_t,fromClause,whereClause);
			_t = _retTree;
			s_AST = (EjbQLAST)returnAST;
			i = (EjbQLAST)_t;
			EjbQLAST i_AST_in = null;
			i_AST = (EjbQLAST)astFactory.create(i);
			astFactory.addASTChild(currentAST, i_AST);
			match(_t,IDENT);
			_t = _t.getNextSibling();
			currentAST = __currentAST17;
			_t = __t17;
			_t = _t.getNextSibling();
			single_valued_navigation_AST = (EjbQLAST)currentAST.root;
			// The key is the whole input DOT subtree, so a.b and c.b are different paths even
			// though they end in the same field.
			Symbol sym = lookupNavigationMap(fromClause, d);
			if (sym == null) {
				
				// Didn't find any; convert it into a join and use it.
				CMRSymbol iSym = (CMRSymbol) i_AST.getSymbol();
				String uniqueName = getUniqueTempName();
				sym = m_symTab.addIdentificationVar(uniqueName,iSym.getAbstractSchemaName());
				addFromTerm(fromClause,iSym.getAbstractSchemaName().getTableName(),sym);
				addNavigationMap(fromClause,d,sym);
				
				Symbol sSym = s_AST.getSymbol();
				addTableRelation(fromClause, whereClause, sSym, sym, iSym);
			}
			i_AST.setSymbol(sym);
			// The DOT is dropped from the output: the identifier keeps the field name as text but
			// now carries the target alias symbol.
			single_valued_navigation_AST = i_AST;
			currentAST.root = single_valued_navigation_AST;
			currentAST.child = single_valued_navigation_AST!=null &&single_valued_navigation_AST.getFirstChild()!=null ?
				single_valued_navigation_AST.getFirstChild() : single_valued_navigation_AST;
			currentAST.advanceChildToEnd();
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}	
		single_valued_navigation_AST = (EjbQLAST)currentAST.root;
		returnAST = single_valued_navigation_AST;
		_retTree = _t;
	}
	
	/**
	 * Rewrites DOT(navigation, field) so the navigation becomes the identifier carrying its alias
	 * and the field identifier's text becomes its column name, giving alias.column. The field's
	 * symbol is cast to CMPSymbol, so the last step must carry one.
	 */
	public final void single_valued_path_expression(AST _t) throws RecognitionException {
		
		EjbQLAST single_valued_path_expression_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST single_valued_path_expression_AST = null;
		EjbQLAST d = null;
		EjbQLAST d_AST = null;
		EjbQLAST s_AST = null;
		EjbQLAST s = null;
		EjbQLAST v = null;
		EjbQLAST v_AST = null;
		
		AST __t14 = _t;
		d = _t==ASTNULL ? null : (EjbQLAST)_t;
		EjbQLAST d_AST_in = null;
		d_AST = (EjbQLAST)astFactory.create(d);
		astFactory.addASTChild(currentAST, d_AST);
		ASTPair __currentAST14 = currentAST.copy();
		currentAST.root = currentAST.child;
		currentAST.child = null;
		match(_t,DOT);
		_t = _t.getFirstChild();
		s = _t==ASTNULL ? null : (EjbQLAST)_t;
		// Joins for paths in any condition that reaches this rule go into the outer m_whereClause,
		// even when the path sits deep inside an and/or tree.
		single_valued_navigation(_t,m_fromClause,m_whereClause);
		_t = _retTree;
		s_AST = (EjbQLAST)returnAST;
		astFactory.addASTChild(currentAST, returnAST);
		v = (EjbQLAST)_t;
		EjbQLAST v_AST_in = null;
		v_AST = (EjbQLAST)astFactory.create(v);
		astFactory.addASTChild(currentAST, v_AST);
		match(_t,IDENT);
		_t = _t.getNextSibling();
		CMPSymbol sym = (CMPSymbol) v_AST.getSymbol();
		((CommonAST)v_AST).setText(sym.getColumnName());
		currentAST = __currentAST14;
		_t = __t14;
		_t = _t.getNextSibling();
		single_valued_path_expression_AST = (EjbQLAST)currentAST.root;
		returnAST = single_valued_path_expression_AST;
		_retTree = _t;
	}
	
	/**
	 * Right side of a string comparison and the string function arguments. Paths, literals and
	 * string functions go through string_primary, and an input parameter is copied.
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
		case 46:
		case 47:
		{
			string_primary(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			string_expression_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case INPUT_PARAMETER:
		{
			EjbQLAST tmp38_AST = null;
			EjbQLAST tmp38_AST_in = null;
			tmp38_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
			tmp38_AST_in = (EjbQLAST)_t;
			astFactory.addASTChild(currentAST, tmp38_AST);
			match(_t,INPUT_PARAMETER);
			_t = _t.getNextSibling();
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
	 * Paths are rewritten to columns, string literals are copied, and the two string function
	 * types recurse into their arguments.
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
			single_valued_path_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			string_primary_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case STRING_LITERAL:
		{
			EjbQLAST tmp57_AST = null;
			EjbQLAST tmp57_AST_in = null;
			tmp57_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
			tmp57_AST_in = (EjbQLAST)_t;
			astFactory.addASTChild(currentAST, tmp57_AST);
			match(_t,STRING_LITERAL);
			_t = _t.getNextSibling();
			string_primary_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case 46:
		case 47:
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
	 * Left side of a string comparison: a path or a string function; a literal or parameter here
	 * raises NoViableAltException.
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
			single_valued_path_expression(_t);
			_t = _retTree;
			astFactory.addASTChild(currentAST, returnAST);
			string_value_AST = (EjbQLAST)currentAST.root;
			break;
		}
		case 46:
		case 47:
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
	 * Copies the where node and walks its single condition tree; ejbql later puts the navigation
	 * joins in front of this condition.
	 */
	public final void where_clause(AST _t) throws RecognitionException {
		
		EjbQLAST where_clause_AST_in = (EjbQLAST)_t;
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		EjbQLAST where_clause_AST = null;
		
		AST __t27 = _t;
		EjbQLAST tmp2_AST = null;
		EjbQLAST tmp2_AST_in = null;
		tmp2_AST = (EjbQLAST)astFactory.create((EjbQLAST)_t);
		tmp2_AST_in = (EjbQLAST)_t;
		astFactory.addASTChild(currentAST, tmp2_AST);
		ASTPair __currentAST27 = currentAST.copy();
		currentAST.root = currentAST.child;
		currentAST.child = null;
		match(_t,21);
		_t = _t.getFirstChild();
		
		conditional_expression(_t);
		_t = _retTree;
		astFactory.addASTChild(currentAST, returnAST);
		currentAST = __currentAST27;
		_t = __t27;
		_t = _t.getNextSibling();
		where_clause_AST = (EjbQLAST)currentAST.root;
		returnAST = where_clause_AST;
		_retTree = _t;
	}
	
	
	/**
	 * Printable names indexed by token type, installed as tokenNames by the constructor and used
	 * by ANTLR when it reports a mismatched node.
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
	
}
