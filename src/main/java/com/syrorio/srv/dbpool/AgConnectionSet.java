package com.syrorio.srv.dbpool;

import com.syrorio.rt.util.AgiStatistics;
import com.syrorio.srv.dbutil.dbEnv;

/**
 * The connection pool of a webbase; its statistics are those of the webbase.
 */
public class AgConnectionSet extends AgDataSource
{
	private AgiStatistics m_stats;

	public AgConnectionSet(dbEnv env, int min, int max, AgiStatistics stats, boolean debug)
	{
		super(env, min, max, debug);
		m_stats = stats;
	}

	protected void stat(int slot)
	{
		if (m_stats != null)
			m_stats.inc(slot);
	}
}
