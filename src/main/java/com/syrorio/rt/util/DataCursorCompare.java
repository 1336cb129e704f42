package com.syrorio.rt.util;

/**
 * Orders two rows of a data store for a sort: negative, zero or positive.
 */
public interface DataCursorCompare
{
	int dataCursorCompare(DataCursor cursor1, DataCursor cursor2, Object sortInfo);
}
