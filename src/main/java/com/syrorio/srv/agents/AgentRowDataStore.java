package com.syrorio.srv.agents;

import com.syrorio.srv.ambry.AmbryUpdateRow;

/**
 * A changed row for the agents that listen to its table: the row's values under its column names.
 */
public class AgentRowDataStore
{
	private AmbryUpdateRow m_row;
	private String[]       m_columnNames;

	public AgentRowDataStore(AmbryUpdateRow row, String[] columnNames)
	{
		m_row = row;
		m_columnNames = columnNames;
	}
}
