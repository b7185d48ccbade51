/*
 * Reads a customer's fields, resolves its account type from the AccountTypeID field, and finds its
 * SIM cards and KPI groups as the objects whose CustomerID field holds this customer's ID.
 */
package com.mc.obmodel;

/**
 * A customer account: its users, SIM cards and features.
 */
public class Customer extends DataObject {

	public int getID() {
		return getInt("ID");
	}

	public AccountType getAccountType() {
		return getRef(AccountType.class, "AccountTypeID");
	}

	public CustomerSim[] getCustomerSims() {
		return getChildren(CustomerSim.class, "CustomerID");
	}

	public int getCustomerType() {
		return getInt("CustomerType");
	}

	public boolean getIsEvaluationCustomer() {
		return getBoolean("IsEvaluationCustomer");
	}

	public boolean getIsABBYYEnabled() {
		return getBoolean("IsABBYYEnabled");
	}

	public KpiGroup[] getKpiGroups() {
		return getChildren(KpiGroup.class, "CustomerID");
	}
}
