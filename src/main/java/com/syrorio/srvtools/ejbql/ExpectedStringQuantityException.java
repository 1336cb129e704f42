/*
 * Semantic error for a non-string operand, reporting the symbol's name and type string.
 */
package com.syrorio.srvtools.ejbql;

import antlr.SemanticException;

public class ExpectedStringQuantityException extends SemanticException {
	public ExpectedStringQuantityException( Symbol sym ) {
		super( "Expected string quantity, found: " + sym.getName() + " of type " + sym.getType() );
	}
}
