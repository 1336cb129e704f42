package com.syrorio.rt.util;

import java.util.Enumeration;

/**
 * Interface used by FactoryPool, Server, DataSource, DataSourcePool, and WorkerThread classes for monitoring.
 */
public interface AgiStatisticsDescriptor
{
	// statistic types:
	// kind_counter: It's a simple counter and is continually incrementing.  Ideally, the value can be reset to zero, but that's up to
	//               implementer to support this.
	// kind_value:	It's just a plain old value at any given instance.
	// kind_time:	the value is mSecs since Jan 01, 1970, midnight.
	// kind_duration: the value is a length in milliseconds.
	// kind_static: this value remains fixed for the lifetime of owning object.
	public static final int KIND_COUNTER = 1;
	/**
	 * Kinds start at 1, so 0 is not a valid kind. For KIND_TIME, 1500 means 1.5 seconds after the
	 * epoch; for KIND_DURATION, 1500 means 1.5 seconds.
	 */
	public static final int KIND_VALUE = 2;
	public static final int KIND_TIME = 3;
	public static final int KIND_DURATION = 4;
	public static final int KIND_STATIC = 5;

	/**
	 * Return the number of statistics tracked.
	 */
	public int getStatisticsCount();

	/**
	 * Return names of the statistics tracked.
	 */
	public Enumeration getStatisticNames();

	/**
	 * Return descriptions of the statistics tracked.
	 */
	public Enumeration getStatisticDescriptions();

	/**
	 * Return the kinds of statistic tracked.
	 */
	public Enumeration getStatisticsKinds();

	/**
	 * @return Descriptor name (when descriptor is used to provide context for a statistics instance, this is the
	 *         actual name.)
	 */
	public String getName();

	/**
	 * @return Descriptor description.
	 */
	public String getDescription();
}
