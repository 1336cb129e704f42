/*
 * Semantic error naming a value that should have been an identification variable.
 */
package com.syrorio.srvtools.ejbql;

import antlr.SemanticException;

public class ExpectedIdentificationVarException extends SemanticException {
	public ExpectedIdentificationVarException( String name ) {
		super( "Expected identification variable, found: " + name );
	}
}
