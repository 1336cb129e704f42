/*
 * Semantic error raised when a parameter lacks type information; the message includes the
 * parameter text.
 */
package com.syrorio.srvtools.ejbql;

import antlr.SemanticException;

public class NoTypeForParameterException extends SemanticException {
	public NoTypeForParameterException( String text ) {
		super( "no type information supplied for parameter: " + text );
	}
}
