package com.syrorio.des.impl.dom;

import org.xml.sax.SAXParseException;

/**
 * A fault in an XML source, with its place (public and system id, line and column; -1 for none).
 */
public class XMLSyntaxException extends SAXParseException {
	public XMLSyntaxException(String message, String publicId, String systemId, int lineNumber, int columnNumber) {
		super(message, publicId, systemId, lineNumber, columnNumber);
	}
}
