package com.syrorio.srv.ambry;

import com.syrorio.rt.util.AgiBandDescriptor;

//=== DummyBandDescriptor =======================================================
/** An empty band descriptor class
 */ 
class DummyBandDescriptor implements AgiBandDescriptor
{
	/** Indicate to caller if any of the columns can be queried
	 */
	public boolean canQueryColumn(int index)
	{
		// There are no columns (count 0), so every index-taking method throws for any index.
		throw (new ArrayIndexOutOfBoundsException(index));
	}

	/** The band name 
	 */
	public String getBandName() {
		// Band and table names are null.
		return (null);
	}

	/** The number of columns
	 */
	public int getColumnCount()
	{
		return (0);
	}

	/** The column name indicated by index
	 */
	public String getColumnName(int index)
	{
		throw (new ArrayIndexOutOfBoundsException(index));
	}

	/** The column type indicated by index
	 * Be sure the column type agrees with the data type on the row
	 */
	public char getColumnType(int index)
	{
		throw (new ArrayIndexOutOfBoundsException(index));
	}

	/** The table name
	 */
	public String getPrimaryTableName()
	{
		return (null);
	}
}
