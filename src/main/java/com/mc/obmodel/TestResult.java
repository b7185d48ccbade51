package com.mc.obmodel;

import java.util.List;

/**
 * The result of a test run; its steps, proofs and captures are its collection.
 */
public class TestResult extends DataCollection {

	TestResult() {
	}

	public TestResult(DataAccess dataAccess, boolean isNewClientObject) {
		super(dataAccess, isNewClientObject);
	}

	@Override
	boolean hasStringID() {
		return true;
	}

	public String getID() {
		return getString("ID");
	}

	public void setID(String value) {
		set("ID", value);
	}

	public int getProjectID() {
		return getInt("ProjectID");
	}

	public void setProjectID(int value) {
		set("ProjectID", value);
	}

	public long getProjectVersion() {
		return getLong("ProjectVersion");
	}

	public void setProjectVersion(long value) {
		set("ProjectVersion", value);
	}

	public long getTestcycleRunID() {
		return getLong("TestcycleRunID");
	}

	public void setTestcycleRunID(long value) {
		set("TestcycleRunID", value);
	}

	public void setTestcycleID(int value) {
		set("TestcycleID", value);
	}

	public void setTestType(String value) {
		set("TestType", value);
	}

	public void setTestcaseGuid(String value) {
		set("TestcaseGuid", value);
	}

	public void setTestScheduleWID(int value) {
		set("TestScheduleWID", value);
	}

	public TestSchedule getTestSchedule() {
		return getRef(TestSchedule.class, "TestScheduleWID");
	}

	public void setCustomer(Customer value) {
		setRef("CustomerID", value);
	}

	public void setTestcycleDeviceTestcase(TestcycleDeviceTestcase value) {
		setRef("TestcycleDeviceTestcaseID", value);
	}

	public TestResultStep getTestResultStep() {
		return getRef(TestResultStep.class, "TestResultStepID");
	}

	public void setTestResultStep(TestResultStep value) {
		setRef("TestResultStepID", value);
	}

	public List<TestResultStep> getTestResultSteps() {
		return getChildList(TestResultStep.class, "TestResultID");
	}

	/**
	 * @return a new TestResultStep of this TestResult, created by the current transaction
	 */
	public TestResultStep newTestResultStep() {
		return newChild(TestResultStep.class);
	}

	/**
	 * @return a new TestResultProof of this TestResult, created by the current transaction
	 */
	public TestResultProof newTestResultProof() {
		return newChild(TestResultProof.class);
	}

	/**
	 * @return a new TestResultProofCapture of this TestResult, created by the current transaction
	 */
	public TestResultProofCapture newTestResultProofCapture() {
		return newChild(TestResultProofCapture.class);
	}

	/**
	 * @return a new TestResultStepSecondaryDevice of this TestResult, created by the current transaction
	 */
	public TestResultStepSecondaryDevice newTestResultStepSecondaryDevice() {
		return newChild(TestResultStepSecondaryDevice.class);
	}
}
