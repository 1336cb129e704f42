package com.syrorio.shr.page;

public class LayoutMatrix
{
	private int m_RowCount, m_ColumnCount;
	private LayoutCell[] m_Cells;

	/**
	 * Cells are stored row-major. ID -1 marks an empty cell and -2 a cell covered by a span; every
	 * cell starts as 1×1.
	 */
	public LayoutMatrix(int rowcount, int columncount)
	{
		m_RowCount = rowcount;
		m_ColumnCount = columncount;

		int n = m_RowCount * m_ColumnCount;
		m_Cells = new LayoutCell[n];

		for (int i = 0; i < n; i++)
		{
			m_Cells[i] = new LayoutCell();
			m_Cells[i].m_ID = -1;
			m_Cells[i].m_RowSpan = 1;
			m_Cells[i].m_ColumnSpan = 1;
		}
	}

	// Expands an existing cell by one column
	private void expandCellHorizontally(LayoutCell cell, int row, int column)
	{
		// Mark cells at next column depending on existing cell's row span
		for (int i = 0; i < cell.m_RowSpan; i++)
		{
			LayoutCell next = getCell(row + i, column + cell.m_ColumnSpan);
			next.m_ID = -2;
		}

		// Increase existing cell's column span
		cell.m_ColumnSpan++;
	}

	private LayoutCell getCell(int row, int column)
	{
		// Row-major index: cell (2, 3) in a 5-column matrix is at index 2 × 5 + 3 = 13.
		return m_Cells[row * m_ColumnCount + column];
	}

	private boolean isCellExpandableHorizontally(LayoutCell cell, int row, int column)
	{
		// A cell already reaching the last column cannot grow to the right.
		if (column + cell.m_ColumnSpan >= m_ColumnCount)
			return false;

		for (int i = 0; i < cell.m_RowSpan; i++)
		{
			// Every cell of the next column, across the whole row span, must be empty.
			int id = lookupCellID(row + i, column + cell.m_ColumnSpan);
			if (id != -1)
				return false;
		}

		return true;
	}

	public int lookupCellID(int row, int column)
	{
		LayoutCell cell = getCell(row, column);
		return cell.m_ID;
	}

	public int lookupColSpan(int row, int column)
	{
		LayoutCell cell = getCell(row, column);
		return cell.m_ColumnSpan;
	}

	public int lookupRowSpan(int row, int column)
	{
		LayoutCell cell = getCell(row, column);
		return cell.m_RowSpan;
	}

	// Merges each run of empty cells within a row into one spanned cell
	public void optimizeCells()
	{
		int begincol;
		boolean counting;

		for (int i = 0; i < m_RowCount; i++)
		{
			begincol = 0;
			counting = true;

			for (int j = 0; j < m_ColumnCount; j++)
			{
				LayoutCell cell = getCell(i, j);

				if (counting)
				{
					if (cell.m_ID != -1)
					{
						// The empty run covers columns begincol to j − 1.
						int colspan = j - begincol;
						if (colspan > 1)
							spanCells(-1, i, begincol, 1, colspan);	// collapse empty cells
						counting = false;
					}
				}
				else
				{
					if (cell.m_ID == -1)
					{
						begincol = j;
						counting = true;
					}
				}
			}

			// Handles a run of empty cells that reaches the end of the row.
			if (counting)
			{
				int colspan = m_ColumnCount - begincol;
				if (colspan > 1)
					spanCells(-1, i, begincol, 1, colspan);
			}
		}
	}

	/**
	* Extends a cell in the matrix by changing rectangular range
	*/
	public void spanCells(int cellid, int beginrow, int begincolumn, int rowspan, int columnspan)
	{
		// Verify cells are not already occupied
		for (int i = beginrow; i < beginrow + rowspan; i++)
			for (int j = begincolumn; j < begincolumn + columnspan; j++)
			{
				// All-or-nothing: if any cell in the range is not empty, nothing changes.
				LayoutCell cell = getCell(i, j);
				if (cell.m_ID != -1)
					return;	// spanning area is occupied by other cells
			}

		// Mark all cells in the range as spanned
		for (int i = beginrow; i < beginrow + rowspan; i++)
			for (int j = begincolumn; j < begincolumn + columnspan; j++)
			{
				LayoutCell cell = getCell(i, j);
				cell.m_ID = -2;	// inside a spanned area, but not the upper-left cell
			}
		// reset the upper-left cell
		LayoutCell cell = getCell(beginrow,begincolumn);
		cell.m_ID = cellid;
		cell.m_RowSpan = rowspan;
		cell.m_ColumnSpan = columnspan;
	}

}
