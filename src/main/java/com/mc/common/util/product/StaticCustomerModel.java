package com.mc.common.util.product;

import com.mc.obmodel.Customer;
import com.mc.obmodel.DataAccess;

/**
 * The product features of the signed-in customer, read once after login, for code that has no data
 * access at hand
 */
public class StaticCustomerModel {

	private static volatile boolean abbyyAvailable;

	/**
	 * Reads the features of the customer that the data access is signed in as
	 */
	public static void initialize(DataAccess dataAccess) {
		Customer customer = dataAccess == null ? null : dataAccess.getCustomer();
		abbyyAvailable = customer != null && customer.getIsABBYYEnabled();
	}

	/**
	 * @return whether the customer's text recognition is the ABBYY engine (false before initialize)
	 */
	public static boolean isABBYYAvailable() {
		return abbyyAvailable;
	}
}
