package com.mc.obmodel;

/**
 * The kind of account a customer has.
 */
public class AccountType extends DataObject {

	public String getName() {
		return getString("Name");
	}
}
