/*
 * Symbol of kind PARAMETER built from a name, scope and type, optionally carrying an EJB name that
 * starts as null.
 */
package com.syrorio.srvtools.ejbql;

public class ParameterSymbol extends Symbol {
	private static final boolean debug = false;

	public ParameterSymbol( String name, Symbol scope, String type ){
		super( name, scope, type, PARAMETER );
	}

	private String m_ejbName = null;
	protected String getEjbName(){
		return m_ejbName;
	}
	protected void setEjbName( String ejbName ){
		m_ejbName = ejbName;
	}
}
