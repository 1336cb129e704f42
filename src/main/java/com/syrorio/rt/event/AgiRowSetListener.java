package com.syrorio.rt.event;

/**
 * Receives the events of a row set: rows about to be deleted or inserted, deleted or inserted
 * rows, changed row data, and reloads.
 */
public interface AgiRowSetListener
{
	void rowPreDelete(AgoEvent evt);

	void rowDeleted(AgoEvent evt);

	void rowPreInsert(AgoEvent evt);

	void rowInserted(AgoEvent evt);

	void rowDataChanged(AgoPropertyChangeEvent evt);

	void dataReloaded(AgoEvent evt);

	void dataReceivedAsync(AgoEvent evt);
}
