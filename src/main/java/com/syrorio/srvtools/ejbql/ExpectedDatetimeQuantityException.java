/*
 * Semantic error for a non-datetime operand, reporting the symbol's name and type string.
 */
package com.syrorio.srvtools.ejbql;

import antlr.SemanticException;

public class ExpectedDatetimeQuantityException extends SemanticException {
	public ExpectedDatetimeQuantityException( Symbol sym ) {
		super( "expected datetime quantity, found: " + sym.getName() + " of type " + sym.getType() );
	}
}
