package com.syrorio.rt.util;

/**
 * An object that AgSort can order: compare gives a negative number, zero or a positive
 * number as this object sorts before, with or after the other one.
 */
public interface QSortCompare {
	/**
	 * @param other the object to compare with
	 * @param sortState the state that the caller of the sort hands in
	 */
	int compare(QSortCompare other, Object sortState);
}
