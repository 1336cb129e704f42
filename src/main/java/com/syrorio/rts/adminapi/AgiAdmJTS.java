/*
 * Declares access to transaction service settings and counters: paired getters and setters for the
 * log location, size, pre-allocation and type, the recovery retry interval, the recovery worker
 * thread count and the transaction timeout, plus read-only long statistics. Every method declares
 * the unrecoverable-system and security exceptions, so callers must handle both even for plain
 * reads.
 */
package com.syrorio.rts.adminapi;

/**
 * Interface for accessing JTS-related parameters and display-only management
 * information.
 *
 */
public interface AgiAdmJTS
{

	public String getLogDirectory()
	throws com.syrorio.rt.util.AgoUnrecoverableSystemException,
		com.syrorio.rt.util.AgoSecurityException;

	public int getLogFileMaxSize()
	throws com.syrorio.rt.util.AgoUnrecoverableSystemException,
		com.syrorio.rt.util.AgoSecurityException;

	public boolean getLogFilePreAlloc()
	throws com.syrorio.rt.util.AgoUnrecoverableSystemException,
		com.syrorio.rt.util.AgoSecurityException;

	public String getLogType()
	throws com.syrorio.rt.util.AgoUnrecoverableSystemException,
		com.syrorio.rt.util.AgoSecurityException;

	/**
	 * Read together with setRecoveryResourceRetryMinutes, whose parameter is named in minutes.
	 */
	public int getRecoveryResourceRetryMinutes()
		throws com.syrorio.rt.util.AgoUnrecoverableSystemException,
			   com.syrorio.rt.util.AgoSecurityException;

	public int getRecoveryWorkerThreads()
	throws com.syrorio.rt.util.AgoUnrecoverableSystemException,
		com.syrorio.rt.util.AgoSecurityException;

	public String getServiceID()
	throws com.syrorio.rt.util.AgoUnrecoverableSystemException,
		com.syrorio.rt.util.AgoSecurityException;

	/**
	 * Statistics are long counters with no setters in this interface; foreign transaction counts
	 * are reported apart from the overall ones.
	 */
	public long getStatForeignTransactionsActive()
	throws com.syrorio.rt.util.AgoUnrecoverableSystemException,
		com.syrorio.rt.util.AgoSecurityException;

	public long getStatForeignTransactionsTotal()
	throws com.syrorio.rt.util.AgoUnrecoverableSystemException,
		com.syrorio.rt.util.AgoSecurityException;

	public long getStatTransactionsCommit()
	throws com.syrorio.rt.util.AgoUnrecoverableSystemException,
		com.syrorio.rt.util.AgoSecurityException;

	/**
	 * Completed, commit, rollback, timed-out and total counts are separate getters, each returning
	 * a long.
	 */
	public long getStatTransactionsCompleted()
		throws com.syrorio.rt.util.AgoUnrecoverableSystemException,
			   com.syrorio.rt.util.AgoSecurityException;

	public long getStatTransactionsRollback()
	throws com.syrorio.rt.util.AgoUnrecoverableSystemException,
		com.syrorio.rt.util.AgoSecurityException;

	public long getStatTransactionsTimedOut()
	throws com.syrorio.rt.util.AgoUnrecoverableSystemException,
		com.syrorio.rt.util.AgoSecurityException;

	public long getStatTransactionsTotal()
	throws com.syrorio.rt.util.AgoUnrecoverableSystemException,
		com.syrorio.rt.util.AgoSecurityException;

	/**
	 * Pairs with setTransactionTimeout, whose parameter is named in seconds.
	 */
	public int getTransactionTimeout()
		throws com.syrorio.rt.util.AgoUnrecoverableSystemException,
			   com.syrorio.rt.util.AgoSecurityException;

	/**
	 * Setters mirror the getters above; the log settings take a path string, an int size, a
	 * boolean pre-allocation flag and a type string.
	 */
	public void setLogDirectory(String path)
	throws com.syrorio.rt.util.AgoUnrecoverableSystemException,
		com.syrorio.rt.util.AgoSecurityException;

	public void setLogFileMaxSize(int maxSize)
	throws com.syrorio.rt.util.AgoUnrecoverableSystemException,
		com.syrorio.rt.util.AgoSecurityException;

	public void setLogFilePreAlloc(boolean isPreAllocated)
	throws com.syrorio.rt.util.AgoUnrecoverableSystemException,
		com.syrorio.rt.util.AgoSecurityException;

	/**
	 * The log type is a free-form String here; no allowed values are declared in this interface.
	 */
	public void setLogType(String logType)
	throws com.syrorio.rt.util.AgoUnrecoverableSystemException,
		com.syrorio.rt.util.AgoSecurityException;

	public void setRecoveryResourceRetryMinutes(int minutes)
	throws com.syrorio.rt.util.AgoUnrecoverableSystemException,
		com.syrorio.rt.util.AgoSecurityException;

	public void setRecoveryWorkerThreads(int NumThreads)
	throws com.syrorio.rt.util.AgoUnrecoverableSystemException,
		com.syrorio.rt.util.AgoSecurityException;

	public void setTransactionTimeout(int timeoutSeconds)
	throws com.syrorio.rt.util.AgoUnrecoverableSystemException,
		com.syrorio.rt.util.AgoSecurityException;

}
