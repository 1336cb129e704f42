package com.syrorio.rt.util;

import java.text.Format;

/**
 * Caches the formats created from AgFormatStructBase descriptions.
 *
 *
 */
class AgFormatHelper {
	// Attributes
	/**
	 * Constant exists to avoid the request of growing the object
	 * from occuring as it very often does.
	 */
	private static final int FORMAT_INITIAL_SIZE = 10;
	/**
	 * Constant exists to determine the amount by which the format
	 * list should grow on expansion.
	 */
	private static final int FORMAT_INCREMENTS = 10;
	/**
	 * Place to track all formats that have been built
	 */
	private AgFormatStructBase[] m_knownFormats;
	/**
	 * Number of formats with knowledge about
	 */
	private int m_known;
	//Constructors
	/**
	 * Basic constructor
	 */
	AgFormatHelper() {
		super();
		// The array starts at 10 slots and grows by 10 whenever it is full.
		m_knownFormats = new AgFormatStructBase[FORMAT_INITIAL_SIZE];
		m_known = 0;
	}
	/**
	 * Expanded constructor
	 * @param nSize int value of intial size wanted for the array
	 */
	AgFormatHelper(int nSize) {
		m_knownFormats = new AgFormatStructBase[nSize];
		m_known = 0;
	}
	/**
	 * Search the list of available Formats for an object that matches the AgFormatStructBase passed
	 * in.
	 * @param objStruct <code>AgFormatStructBase</code>
	 * @return Actual Class Extended from Format that is required.
	 */
	private Format search(AgFormatStructBase objStruct) {
		// A linear equals() scan over the cached entries. A hit returns the format of the cached
		// struct, not of the argument.
		for (int i = 0; i < m_known; i++)
			if (objStruct.equals(m_knownFormats[i]))
				return m_knownFormats[i].getFormat();
		return null;
	}
	/**
	 * Search the list of available Formats for an object that matches the AgFormatStructBase passed
	 * in, creating and registering a new one if none is found.
	 * @param objStruct <code>AgFormatStructBase</code>
	 * @return Actual Class Extended from Format that is required.
	 */
	Format lookupAndCreate(AgFormatStructBase objStruct) {
		// need to do it once without synch
		Format result = search(objStruct);

		if (null != result)
			return result;

		// The search is repeated under the lock so that a struct added while waiting is found, not
		// created a second time.
		synchronized (this) {
			// had to wait for lock, search again
			result = search(objStruct);

			if (null != result)
				return result;

			result = objStruct.createFormatApplyPattern();

			// Only m_known entries are copied. With an initial size of 0, the first add grows the
			// array to 10.
			if (m_known >= m_knownFormats.length) {
				AgFormatStructBase[] newenv = new AgFormatStructBase[m_knownFormats.length + FORMAT_INCREMENTS];
				System.arraycopy(m_knownFormats, 0, newenv, 0, m_known);
				m_knownFormats = newenv;
			}

			// The struct itself is stored, and later equal lookups are answered through its
			// getFormat().
			m_knownFormats[m_known] = objStruct;
			m_known++;
		}
		return result;
	}
}
