package com.syrorio.srv.busobj;

import com.syrorio.rt.util.AgoException;

/**
 * Thrown by a table listener to abort the transaction that changes the table.
 */
public class TransactionAbortedException extends AgoException
{
	public TransactionAbortedException(String message)
	{
		super(message);
	}
}
