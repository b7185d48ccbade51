/*
 * Read-only view of one device slot of a script. It gives the slot and order numbers, and the
 * device both as a raw DeviceID and resolved through getRef.
 */
package com.mc.obmodel;

/**
 * A device slot of a script.
 */
public class ScriptDevice extends DataObject {

	public int getSlotNum() {
		return getInt("SlotNum");
	}

	public int getOrderNum() {
		return getInt("OrderNum");
	}

	public int getDeviceID() {
		return getInt("DeviceID");
	}

	public Device getDevice() {
		return getRef(Device.class, "DeviceID");
	}
}
