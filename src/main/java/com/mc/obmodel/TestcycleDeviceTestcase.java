package com.mc.obmodel;

/**
 * The run of a test case on a device of a test cycle.
 */
public class TestcycleDeviceTestcase extends DataObject {

	public String getTestcasePath() {
		return getString("TestcasePath");
	}

	public void setTestcasePath(String value) {
		set("TestcasePath", value);
	}

	public void setSequenceNumber(int value) {
		set("SequenceNumber", value);
	}

	public void setStatus(String value) {
		set("Status", value);
	}

	/** Sets DateCompleted to now */
	public void setDateCompleted() {
		setNow("DateCompleted");
	}

	public void setDevice(Device value) {
		setRef("DeviceID", value);
	}

	public void setTestcycleDevice(TestcycleDevice value) {
		setRef("TestcycleDeviceID", value);
	}

	public void setTestResult(TestResult value) {
		setRef("TestResultID", value);
	}
}
