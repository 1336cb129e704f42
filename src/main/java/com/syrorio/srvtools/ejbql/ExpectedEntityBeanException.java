/*
 * Semantic error for an operand that is not an entity bean; it reports either an AST node's text
 * or a symbol's name and type.
 */
package com.syrorio.srvtools.ejbql;

import antlr.SemanticException;
import antlr.collections.AST;

public class ExpectedEntityBeanException extends SemanticException {
	public ExpectedEntityBeanException( AST t ) {
		super( "expected entity bean, found: " + t.getText() );
	}
	public ExpectedEntityBeanException( Symbol sym ) {
		super( "expected entity bean, found: " + sym.getName() + " of type " + sym.getType() );
	}
}
