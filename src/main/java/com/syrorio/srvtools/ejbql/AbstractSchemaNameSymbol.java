/*
 * Gathers the mapping data for one abstract schema: its table name, its column names and, among
 * them, its primary-key columns, plus the EJB name given at construction. The list fields grow one
 * call at a time and are read back as arrays.
 */
package com.syrorio.srvtools.ejbql;

import java.util.Vector;

/**
 * AbstractSchemaNameSymbol represents a symbol table entry for an EJB
 * @see Symbol
 * @see SymbolTable
 */
public class AbstractSchemaNameSymbol
	extends Symbol {
	private static final boolean debug = false;
	private String m_tableName;
	private Vector m_primaryKeys = new Vector(); // of String's
	private Vector m_fields = new Vector(); // of String's
	private String m_ejbName;

public AbstractSchemaNameSymbol(String name, Symbol scope, String type, String ejbName) {
	// Kind 0 marks an abstract schema name, beside 1 for CMP fields and 2 or 3 for CMR fields.
	super(name, scope, type, 0);
	m_ejbName = ejbName;
}

protected String getEjbName() {
	return m_ejbName;
}
protected String [] getFieldNames()
{
    return (String []) m_fields.toArray(new String[1]);
}

protected String [] getPrimaryKeyNames()
{
    return (String []) m_primaryKeys.toArray(new String[1]);
}

protected String
getTableName()
{
    return m_tableName;
}

/**
 * Appends, so a repeated name is kept again, in call order.
 */
protected void setFieldName(String name) {
	m_fields.add(name);
}

protected void setPrimaryKeyPart(String name) {
	m_primaryKeys.add(name);
}

protected void setTableName(String tableName) {
	m_tableName = tableName;
}
}
