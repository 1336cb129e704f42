package com.syrorio.shr.ejb2.api;

import java.sql.SQLException;

/**
 * The structure of an entity bean's table: its name and its columns.
 */
public interface AgiEntityRowInfo
{
	public int alternateColumn(int column);

	public boolean columnIsAlternate(int column);

	public boolean columnIsAutoIncrement(int column);

	public boolean columnIsDeltaType(int column);

	public boolean columnIsPrimaryKey(int column);

	public int getColumnCount();

	public String getColumnName(int column);

	public int getColumnSQLType(int column);

	public String getColumnTypeName(int column);

	public String getSequenceName(int column);

	public String getTableName();

	public int[] primaryKeyColumns();

	/** Reads the column types from the database through the handler. */
	public void setup(AgiEJBSqlHandler sqlHandler) throws SQLException;
}
