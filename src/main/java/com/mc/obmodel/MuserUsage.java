/*
 * Read-only view of one user's usage record, linked to a Muser and a CustomerUsage by ID fields
 * that are resolved through getRef.
 */
package com.mc.obmodel;

/**
 * The device time a user used of a customer package, and the user's allowance.
 */
public class MuserUsage extends DataObject {

	public int getID() {
		return getInt("ID");
	}

	public int getMuserID() {
		return getInt("MuserID");
	}

	public Muser getMuser() {
		return getRef(Muser.class, "MuserID");
	}

	public CustomerUsage getCustomerUsage() {
		return getRef(CustomerUsage.class, "CustomerUsageID");
	}

	/**
	 * The usage counters are returned as stored ints, and nothing here compares them with the
	 * allowance getters, so any limit check is left to the caller.
	 */
	public int getCurrentUsageInSeconds() {
		return getInt("CurrentUsageInSeconds");
	}

	public int getCurrentDailyUsageInSeconds() {
		return getInt("CurrentDailyUsageInSeconds");
	}

	public int getRecurringMonthlyAllowance() {
		return getInt("RecurringMonthlyAllowance");
	}

	public int getRecurringDailyAllowance() {
		return getInt("RecurringDailyAllowance");
	}
}
