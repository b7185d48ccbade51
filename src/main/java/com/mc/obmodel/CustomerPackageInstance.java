package com.mc.obmodel;

/**
 * A package a customer holds, with its trial if it is one.
 */
public class CustomerPackageInstance extends DataObject {

	public int getID() {
		return getInt("ID");
	}

	public CustomerTrial getCustomerTrial() {
		return getRef(CustomerTrial.class, "CustomerTrialID");
	}

	public int getCustomerTrialID() {
		return getInt("CustomerTrialID");
	}

	public PackageInstance getPackageInstance() {
		return getRef(PackageInstance.class, "PackageInstanceID");
	}

	public int getPackageInstanceID() {
		return getInt("PackageInstanceID");
	}
}
