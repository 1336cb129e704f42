package com.syrorio.srvtools.ejbql;

import antlr.SemanticException;

/**
 * Used by the EJBQL ANTLR code to indicate that an escape character in a 
 * LIKE string is not valid.
 */
 public class BadEscapeCharacterException extends SemanticException {
	/**
	 * The found text follows a fixed prefix so the message shows the offending escape.
	 */
	public BadEscapeCharacterException(String s) {
		super("Bad Escape Character in EJBQL, found: " + s);
	}
}
