/*
 * Semantic error for a non-numeric operand, reporting the symbol's name and type string.
 */
package com.syrorio.srvtools.ejbql;

import antlr.SemanticException;

public class ExpectedNumericQuantityException extends SemanticException {
	public ExpectedNumericQuantityException( Symbol sym ) {
		super( "Expected numeric quantity, found: " + sym.getName() + " of type " + sym.getType() );
	}
}
