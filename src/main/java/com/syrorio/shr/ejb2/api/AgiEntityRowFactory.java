package com.syrorio.shr.ejb2.api;

/**
 * Makes the rows of one table.
 */
public interface AgiEntityRowFactory
{
	public AgiEntityRowInfo getEntityRowInfo();

	public AgiEntityRow newRow();

	public AgiEntityRow newRow(Object[] data);

	public int rowSize();
}
