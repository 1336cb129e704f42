package com.syrorio.rt.util;

import com.syrorio.rt.event.AgiRowSetListener;

/**
 * A source of row set events: row inserts, deletes, data changes and reloads.
 */
public interface AgiRowSetEventProducer
{
	void addAgiRowSetListener(AgiRowSetListener listener);

	void removeAgiRowSetListener(AgiRowSetListener listener);
}
