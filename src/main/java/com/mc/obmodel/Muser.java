/*
 * Read-only view of a user record. getCustomerID and getCustomer read the same CustomerID field,
 * the first as a raw int and the second resolved through getRef.
 */
package com.mc.obmodel;

/**
 * A user.
 */
public class Muser extends DataObject {

	public int getID() {
		return getInt("ID");
	}

	public String getFirstName() {
		return getString("FirstName");
	}

	public String getLastName() {
		return getString("LastName");
	}

	public int getCustomerID() {
		return getInt("CustomerID");
	}

	public Customer getCustomer() {
		return getRef(Customer.class, "CustomerID");
	}

	public int getCustomerBillingCodeID() {
		return getInt("CustomerBillingCodeID");
	}
}
