package com.mc.obmodel;

/**
 * A SIM card of a customer.
 */
public class CustomerSim extends DataObject {

	public SimCard getSimCard() {
		return getRef(SimCard.class, "SimCardID");
	}

	public int getSimCardID() {
		return getInt("SimCardID");
	}
}
