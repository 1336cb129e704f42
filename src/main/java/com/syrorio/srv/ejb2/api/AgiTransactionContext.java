/*
 * Transaction synchronization callback that also records whether the container began the
 * transaction.
 */
package com.syrorio.srv.ejb2.api;

import javax.transaction.Synchronization;

public interface AgiTransactionContext extends Synchronization {

	public boolean isContainerStartedTransaction();
	public void setContainerStartedTransaction(boolean started);
}
