package com.syrorio.srvtools.ejbql;

import com.syrorio.rt.util.Assert;

public class CMRSymbol
	extends Symbol {
	private static final boolean debug = false;
	private String   m_linkTable;
	private String[] m_linkColumns;
    // These are the columns in the link table which link to the other bean
	private String[] m_otherLinkColumns;
    // These are the columns in this bean which link to the other bean
	private String[] m_columns;
    // These are the columns in the other bean which link to this bean
	private String[] m_otherColumns;
	
/**
 * The schema symbol passed here is the bean on the other end of the relation. The kind must be 2
 * (single valued) or 3 (collection valued), otherwise the assert fails.
 */
public CMRSymbol(String name, Symbol scope, int kind, AbstractSchemaNameSymbol abstractSchemaName) {
	super(name, scope, kind, abstractSchemaName);
	// kind must be a single valued (2) or collection valued (3) CMR field
	Assert.isTrue(m_kind == 2 || m_kind == 3,
		"Create CMRSymbol with kind = " + kind);
}
protected String[] getLinkColumns() {
	return m_linkColumns;
	}
protected String getLinkTable() {
	return m_linkTable;
}
protected String[] getOtherLinkColumns() {
	return m_otherLinkColumns;
}
protected String[] getRelationColumns() {
	return m_columns;
}
protected String[] getRelationOtherColumns() {
	return m_otherColumns;
}
/**
 * True only after setRelationLinkTableColumns has been given a non-null table. The driver does
 * this only for relations that carry a ManyRelation child.
 */
protected boolean hasLinkTable() {
	return m_linkTable != null;
}
/**
 * The arrays are stored as given. Their order follows the column numbers listed in the relation
 * meta-data.
 */
protected void setRelationColumns(String[] columns, String[] otherColumns) {
	m_columns      = columns;
	m_otherColumns = otherColumns;
}
protected void setRelationLinkTableColumns(String table, String[] columns, String[] otherColumns) {
	m_linkTable        = table;
	m_linkColumns      = columns;
	m_otherLinkColumns = otherColumns;
}
}
