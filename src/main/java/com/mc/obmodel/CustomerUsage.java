/*
 * Reads one customer's usage record for a package: usage so far and for the day in seconds,
 * monthly and daily allowances, and links to its package instance records and to its per-user
 * MuserUsage rows, which point back through CustomerUsageID.
 */
package com.mc.obmodel;

/**
 * The device time a customer used of a package, and its allowance.
 */
public class CustomerUsage extends DataObject {

	public int getID() {
		return getInt("ID");
	}

	public int getCustomerID() {
		return getInt("CustomerID");
	}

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

	public CustomerPackageInstance getCustomerPackageInstance() {
		return getRef(CustomerPackageInstance.class, "CustomerPackageInstanceID");
	}

	public PackageInstance getPackageInstance() {
		return getRef(PackageInstance.class, "PackageInstanceID");
	}

	/**
	 * Returns the raw PackageInstanceID without resolving it, unlike getPackageInstance.
	 */
	public int getPackageInstanceID() {
		return getInt("PackageInstanceID");
	}

	public MuserUsage[] getMuserUsages() {
		return getChildren(MuserUsage.class, "CustomerUsageID");
	}
}
