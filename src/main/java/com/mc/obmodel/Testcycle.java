package com.mc.obmodel;

import java.util.List;

/**
 * A test cycle of a project: its devices, test cases and results.
 */
public class Testcycle extends DataCollection {

	Testcycle() {
	}

	/**
	 * @param project
	 *            the object it belongs to, may be null
	 */
	public Testcycle(DataAccess dataAccess, Project project, boolean isNewClientObject) {
		super(dataAccess, isNewClientObject);
		if (project != null)
			setRef("ProjectID", project);
	}

	public int getID() {
		return getInt("ID");
	}

	public String getName() {
		return getString("Name");
	}

	public void setName(String value) {
		set("Name", value);
	}

	public void setDescription(String value) {
		set("Description", value);
	}

	public void setStatus(String value) {
		set("Status", value);
	}

	public void setProject(Project value) {
		setRef("ProjectID", value);
	}

	public void setCreatedByCustomer(Customer value) {
		setRef("CreatedByCustomerID", value);
	}

	public TestResult[] getTestResults() {
		return getChildren(TestResult.class, "TestcycleID");
	}

	public List<TestcycleDevice> getTestcycleDevices() {
		return getChildList(TestcycleDevice.class, "TestcycleID");
	}

	/**
	 * @return a new TestcycleDevice of this Testcycle, created by the current transaction
	 */
	public TestcycleDevice newTestcycleDevice() {
		return newChild(TestcycleDevice.class);
	}

	/**
	 * @return a new TestcycleDeviceTestcase of this Testcycle, created by the current transaction
	 */
	public TestcycleDeviceTestcase newTestcycleDeviceTestcase() {
		return newChild(TestcycleDeviceTestcase.class);
	}
}
