package com.mc.obmodel;

/**
 * A secondary device of a test result step, by slot name.
 */
public class TestResultStepSecondaryDevice extends DataObject {

	public String getSlotName() {
		return getString("SlotName");
	}

	public void setSlotName(String value) {
		set("SlotName", value);
	}

	public int getDeviceID() {
		return getInt("DeviceID");
	}

	public Device getDevice() {
		return getRef(Device.class, "DeviceID");
	}

	public void setDevice(Device value) {
		setRef("DeviceID", value);
	}

	public void setTestResultStep(TestResultStep value) {
		setRef("TestResultStepID", value);
	}
}
