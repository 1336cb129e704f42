package com.syrorio.rts.adminapi;

import java.util.Date;

/** This interface specifies capabilities of objects that identify threads available to a server. */
public interface AgiAdmThread {
	/** 
	 * Returns session in which this thread is currently operating.
	 * @return AgiAdmSession on which this thread is operating.
	 */
	public AgiAdmSession getAssociatedSession(); 

	/**
	 * Returns time in [ms] elapsed 
	 * from start time ( returned by getStartDate ) to now.
	 * @return time in [ms] that thread was busy.
	 *         Returns -1 if thread is idle.
	 */
	public long getBusyTime();

	/**
	 * Returns name of this thread  
	 * @return String
	 */  
	public String getName();

	/**
	 * Returns absolute time at which thread begun to execute request.
	 * @return Date which thread began to execute.
	 *         Returns null if thread is idle.
	 */
	public Date getStartDate();

	/**
	 * Returns state of this thread. 
	 * @return String "BUSY" or "IDLE".
	 */
	public String getState();
	
	/**
	 * Specifies whether Admin Server is managing a given session.
	 * @return True if thread has associated session and this session is managed by Admin Server. 
	 */
	public boolean hasAssociatedSession();

}
