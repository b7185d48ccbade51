/*
 * Ties a test cycle to one device through DeviceID and lists the per-device test case runs whose
 * TestcycleDeviceID points at it.
 */
package com.mc.obmodel;

import java.util.List;

/**
 * A device of a test cycle.
 */
public class TestcycleDevice extends DataObject {

	public Device getDevice() {
		return getRef(Device.class, "DeviceID");
	}

	public void setDevice(Device value) {
		setRef("DeviceID", value);
	}

	public List<TestcycleDeviceTestcase> getTestcycleDeviceTestcases() {
		return getChildList(TestcycleDeviceTestcase.class, "TestcycleDeviceID");
	}
}
