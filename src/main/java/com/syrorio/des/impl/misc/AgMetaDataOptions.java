package com.syrorio.des.impl.misc;

/**
 * Option words of data-set metadata.
 */
public class AgMetaDataOptions {
	/** The sort directions that may end an order-by clause, as the OrderBy value stores them. */
	public static final String[] DIRECTIONS = {"Asc", "Desc"};
}
