package com.mc.obmodel;

/**
 * A resource library of a customer.
 */
public class ResourceLibrary extends DataCollection {

	public String getName() {
		return getString("Name");
	}

	public int getCustomerID() {
		return getInt("CustomerID");
	}
}
