/*
 * Semantic error naming a value that should have been a collection-valued CMR field.
 */
package com.syrorio.srvtools.ejbql;

import antlr.SemanticException;

public class ExpectedCollectionValuedCMRFieldException extends SemanticException {
	public ExpectedCollectionValuedCMRFieldException( String name ) {
		super( "Expected collection valued CMR Field, found: " + name );
	}
}
