package com.syrorio.shr.ejb2.sql;

import com.syrorio.shr.ejb2.api.AgiEntityRowInfo;

/**
 * A row that keeps the last committed value of its primary key columns only; the other columns
 * have no original value.
 */
public class AgoPKOnlyRow extends AgoRowBase
{
	private final Object[] m_originalPK;

	AgoPKOnlyRow(AgiEntityRowInfo fe)
	{
		super(fe);
		m_originalPK = new Object[m_rowInfo.getColumnCount()];
	}

	AgoPKOnlyRow(AgiEntityRowInfo fe, Object[] fetchedFields)
	{
		super(fe, fetchedFields);
		m_originalPK = new Object[m_rowInfo.getColumnCount()];
		savePK();
	}

	private void savePK()
	{
		int[] pks = m_rowInfo.primaryKeyColumns();
		for (int i = 0; pks != null && i < pks.length; i++)
			m_originalPK[pks[i]] = m_currentData[pks[i]];
	}

	public void clearModified()
	{
		savePK();
		super.clearModified();
	}

	public Object getOriginalData(int pos)
	{
		return m_originalPK[pos];
	}
}
