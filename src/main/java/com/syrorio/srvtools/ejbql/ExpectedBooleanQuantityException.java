/*
 * Semantic error for a non-boolean operand, reporting the symbol's name and type string.
 */
package com.syrorio.srvtools.ejbql;

import antlr.SemanticException;

public class ExpectedBooleanQuantityException extends SemanticException {
	public ExpectedBooleanQuantityException( Symbol sym ) {
		super( "expected Boolean quantity, found: " + sym.getName() + " of type " + sym.getType() );
	}
}
