/*
 * Semantic error raised when an abstract schema name was expected; the message ends with the
 * offending name.
 */
package com.syrorio.srvtools.ejbql;

import antlr.SemanticException;

public class ExpectedAbstractSchemaNameException extends SemanticException {
	public ExpectedAbstractSchemaNameException( String name ) {
		super( "Expected Abstract schema name, found: " + name );
	}
}
