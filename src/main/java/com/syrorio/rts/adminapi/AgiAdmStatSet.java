package com.syrorio.rts.adminapi;

import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/** This interface specifies capabilities of statistics container. */
public interface AgiAdmStatSet {
	/**
	 * This value is to be used to signal that a given statistic is not currently available.
	 */
	public static final long STAT_UNAVAILABLE	= -99999999L;
	
	/**
	 * Add specified statistic to this stat set. 
	 * ( If identical stat is already contained then no operation is performed. )
	 * @see AgiAdmAdministrator.getStat method can be used to obtain component on which this operation can be performed.
	 * @param stat - stat to be added
	 */
	public void addStat(AgoAdmStatInfo stat);

	/**
	 * This function gathers & returns stats identified by this object
	 */
	public AgoAdmStatInfo[] getStats();

	/**
	 * This function returns current value stats, 
	 * it also gathers stat values on first invocation.
	 */	
	public long[] getValues() throws AgoUnrecoverableSystemException,AgoSecurityException;
	
	/**
	 * ( If given stat is not contained then no operation is performed. )
	 * @param stat - stat to be removed
	 */	
	public void removeStat(AgoAdmStatInfo stat);

	/**
	 * Update stats identified by this set and re-obtain values. 
	 * @param stats - Array of stats which identify set of stats this object is to operate on
	 */	
	public void setStats(AgoAdmStatInfo[] stats);
	
	/**
	 * This function writes values & user-readable identification of each stat to a text file.
	 * @param text file w/ write access
	 * @throws IOException In case of trouble w/ output stream
	 * @throws AgoUnrecoverableSystemException For other errors
	 */
	public void toFile(File f) throws AgoUnrecoverableSystemException, IOException;

	/**
	 * This function writes user-readable info on each stat to a stream.
	 * @param stream to be written into
	 * @throws IOException In case of trouble w/ output stream
	 * @throws AgoUnrecoverableSystemException For other errors
	 */
	public void toStream(OutputStream strm) throws AgoUnrecoverableSystemException, IOException;

}
