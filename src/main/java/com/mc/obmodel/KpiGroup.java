package com.mc.obmodel;

/**
 * A group of key performance indicators of a customer.
 */
public class KpiGroup extends DataObject {

	public int getID() {
		return getInt("ID");
	}
}
