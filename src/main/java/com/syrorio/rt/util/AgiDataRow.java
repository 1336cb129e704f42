package com.syrorio.rt.util;

/**
 * One row of a data source: its key, its band descriptor, and its column values, of which a
 * row sent with changes may hold only some (the present columns).
 */
public interface AgiDataRow
{
	String getRowKey();

	AgiBandDescriptor getBandDescriptor();

	Object getData(int column);

	void setData(int column, Object value);

	boolean isColumnPresent(int column);

	int getPresentColumnCount();
}
