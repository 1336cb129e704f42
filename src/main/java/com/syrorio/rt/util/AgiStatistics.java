package com.syrorio.rt.util;

import java.util.Enumeration;

/**
 * Interface used by FactoryPool, Server, DataSource, DataSourcePool, and WorkerThread classes for monitoring.
 */
public interface AgiStatistics extends Cloneable
{
	/**
	 * Redeclared public because Object.clone is protected and Cloneable declares no method.
	 */
	public Object clone();

	public void set(int slot, long aValue);

	public void inc(int slot);
	public void inc(int slot, long aValue);

	public void dec(int slot);
	public void dec(int slot, long aValue);

	// this method is used when statistics monitoring is no longer needed, for example when the owner has
	// finished its work.  Thus, all further calls to set, dec and reset will be ignored.

	public void markOwnerObjectUnavailable();

	public boolean isOwnerObjectAlive();

	public void reset(int slot);

	public void resetAll(String newName, String newDesc);

	public AgiStatisticsDescriptor getDescriptor();

	public long getValue(int slot);

	public String getName();

	public String getDescription();

	public Enumeration getValues();

	public long[] getArrayofValues();
}
