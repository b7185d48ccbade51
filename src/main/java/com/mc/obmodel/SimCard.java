package com.mc.obmodel;

/**
 * A SIM card and its switch position.
 */
public class SimCard extends DataObject {

	public int getSimSwitchPosition() {
		return getInt("SimSwitchPosition");
	}
}
