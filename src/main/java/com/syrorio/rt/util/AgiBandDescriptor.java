package com.syrorio.rt.util;

/**
 * Describes the columns of a band (a level of a row set): name, count, names and types of the
 * columns, the primary table, and which columns can be queried.
 */
public interface AgiBandDescriptor
{
	String getBandName();

	String getPrimaryTableName();

	int getColumnCount();

	String getColumnName(int index);

	char getColumnType(int index);

	boolean canQueryColumn(int index);
}
