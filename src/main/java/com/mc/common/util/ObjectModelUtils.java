package com.mc.common.util;

import com.mc.obmodel.DataTransaction;

/**
 * Helpers around the object model's transactions
 */
public class ObjectModelUtils {

	/** How long each transaction is waited for */
	private static final long TRANSACTION_TIMEOUT_MS = 60000;

	/**
	 * Waits until the server has answered each of the transactions, or its time is up
	 */
	public static void waitForTransactions(DataTransaction[] transactions) throws InterruptedException {
		if (transactions == null)
			return;
		for (DataTransaction transaction : transactions) {
			if (Thread.interrupted())
				throw new InterruptedException();
			if (transaction != null)
				transaction.waitForCompletion(TRANSACTION_TIMEOUT_MS);
		}
	}
}
