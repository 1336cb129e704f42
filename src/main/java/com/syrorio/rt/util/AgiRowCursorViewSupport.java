package com.syrorio.rt.util;

import java.util.Vector;

/**
 * A row cursor that shows rows handed to it: the column names, then the rows (Object[]).
 */
public interface AgiRowCursorViewSupport
{
	void setRowDescription(String[] columnNames);

	void setResultSet(Vector rows);
}
