package com.syrorio.rt.util;

/**
 * The handle of a transaction that a data update request began; the request that began it
 * knows what it holds.
 */
public interface AgiTransactionHandle {
}
