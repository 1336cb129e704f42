package com.syrorio.shr.page;

/**
 * One cell of a LayoutMatrix: the id of the block placed there (-1 for none, -2 inside another
 * block's span) and the rows and columns that the block spans.
 */
class LayoutCell {
	int m_ID = -1;
	int m_RowSpan = 1;
	int m_ColumnSpan = 1;
}
