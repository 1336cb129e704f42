package com.syrorio.shr.ejb2.api;

/**
 * One row of an entity bean's table: the column values, which of them changed, and the
 * values that were last read or written.
 */
public interface AgiEntityRow
{
	public void clearModified();

	public Object getData(int pos);

	public Object getOriginalData(int pos);

	public AgiEntityRowInfo getRowInfo();

	public boolean isElementModified(int pos);

	public boolean isModified();

	public void resetColumnToJavaDefault(int[] colArray);

	public void setData(int pos, Object obj);
}
