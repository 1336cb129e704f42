package com.syrorio.srv.busobj;

import com.syrorio.srv.agents.AgentRowDataStore;

/**
 * A row as table listeners see it, read through its data store.
 */
public class AgaRowData
{
	private AgentRowDataStore m_store;

	public AgaRowData(AgentRowDataStore store)
	{
		m_store = store;
	}
}
