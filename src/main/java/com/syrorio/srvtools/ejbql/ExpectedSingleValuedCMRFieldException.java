/*
 * Semantic error naming a value that should have been a single-valued CMR field.
 */
package com.syrorio.srvtools.ejbql;

import antlr.SemanticException;

public class ExpectedSingleValuedCMRFieldException extends SemanticException {
	public ExpectedSingleValuedCMRFieldException(String name){
		super("Expected single valued CMR Field, found: " + name);
	}
}
