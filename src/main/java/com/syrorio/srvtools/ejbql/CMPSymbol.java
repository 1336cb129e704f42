package com.syrorio.srvtools.ejbql;

/**
 * CMPSymbol represents a field in a table.  The type of the symbol corresponds to the SQL table
 * type, not to the Java type.
 * @see Symbol
 * @see SymbolTable
 */
public class CMPSymbol
	extends Symbol {
	private static final boolean debug = false;
	private String m_column;
	
public CMPSymbol(String name, Symbol scope, String type) {
	// Kind 1 marks a CMP field. The column name stays null until setColumnName is called.
	super(name, scope, type, 1);
}
protected String getColumnName() {
	return m_column;
}
protected void setColumnName(String column) {
	m_column = column;
}
}
