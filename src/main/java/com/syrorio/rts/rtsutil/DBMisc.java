package com.syrorio.rts.rtsutil;

import java.sql.Timestamp;
import java.util.Date;

/**
 * Database value helpers.
 */
public class DBMisc
{
	/**
	 * Returns the date as a Timestamp; null gives the current time.
	 */
	public static Timestamp getTimeStamp(Date date)
	{
		return new Timestamp((date == null) ? System.currentTimeMillis() : date.getTime());
	}
}
