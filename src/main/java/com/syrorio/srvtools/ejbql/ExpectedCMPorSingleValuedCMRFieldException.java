/*
 * Semantic error for a name that is neither a CMP field nor a single-valued CMR field.
 */
package com.syrorio.srvtools.ejbql;

import antlr.SemanticException;

public class ExpectedCMPorSingleValuedCMRFieldException extends SemanticException {
	public ExpectedCMPorSingleValuedCMRFieldException( String name ) {
		super( "Expected CMP or single valued CMR Field, found: " + name );
	}
}
