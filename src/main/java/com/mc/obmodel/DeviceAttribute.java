package com.mc.obmodel;

/**
 * A named device attribute that states and actions are partitioned by.
 */
public class DeviceAttribute extends DataObject {

	public String getName() {
		return getString("Name");
	}
}
