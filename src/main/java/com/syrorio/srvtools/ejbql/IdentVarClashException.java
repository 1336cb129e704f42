/*
 * Semantic error for an identification variable whose name is already known;
 * SymbolTable.addIdentificationVar throws it on such a clash.
 */
package com.syrorio.srvtools.ejbql;

import antlr.SemanticException;

public class IdentVarClashException extends SemanticException {
	public IdentVarClashException( String name ) {
		super( "Ident var " + name + " cannot have the same name as an ejb-name, remote-ejb-name, abstract-schema-name or dependent-name" );
	}
}
