package com.syrorio.srv.busobj;

import com.syrorio.srv.sql.AgConnection;

/**
 * A table whose listeners (business objects) hear of the changes made to it.
 */
public interface AgiTableEventProducer
{
	/** Tells the listeners that transaction tid is about to change the table. */
	TableEventProgress fireBeforeTableListeners(int tid, AgConnection dbConn);

	/** Tells the listeners of an insert or delete (method), or of the end of the transaction. */
	void fireTableListeners(TableEventProgress progress, int method, AgaRowData data) throws TransactionAbortedException;

	void fireModifyTableListeners(TableEventProgress progress, AgaRowData oldData, AgaRowData newData)
		throws TransactionAbortedException;
}
