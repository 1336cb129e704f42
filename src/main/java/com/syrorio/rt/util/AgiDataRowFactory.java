package com.syrorio.rt.util;

/**
 * Makes the rows that a data source hands out: empty rows with a key, or rows of given values.
 */
public interface AgiDataRowFactory
{
	AgiDataRow createDataRow(String rowKey);

	AgiDataRow createDataRow(String rowKey, Object[] data);
}
