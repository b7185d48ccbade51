/*
 * Holds one step of a test result as named fields with a string ID, read and written through the
 * inherited DataObject accessors. Steps form a tree: setParentTestResultStep writes the parent
 * into ParentTestResultStepID, and getParentTestResultSteps returns the steps found by that same
 * field, which are the steps naming this one as their parent. Proofs and secondary devices are
 * likewise fetched as children keyed by TestResultStepID.
 */
package com.mc.obmodel;

import java.util.Date;
import java.util.List;

/**
 * A step of a test result; the steps below it refer to it as their parent.
 */
public class TestResultStep extends DataObject {

	/**
	 * Returning true marks this record's ID as a string, matching the String getID and setID
	 * below; TestResult makes the same choice.
	 */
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

	public String getScriptPath() {
		return getString("ScriptPath");
	}

	public void setScriptPath(String value) {
		set("ScriptPath", value);
	}

	public String getStepPath() {
		return getString("StepPath");
	}

	public void setStepPath(String value) {
		set("StepPath", value);
	}

	public int getStepOrder() {
		return getInt("StepOrder");
	}

	public void setStepOrder(int value) {
		set("StepOrder", value);
	}

	public String getStatus() {
		return getString("Status");
	}

	public void setStatus(String value) {
		set("Status", value);
	}

	public String getDescription() {
		return getString("Description");
	}

	public void setDescription(String value) {
		set("Description", value);
	}

	public String getInstructions() {
		return getString("Instructions");
	}

	public void setInstructions(String value) {
		set("Instructions", value);
	}

	public String getNote() {
		return getString("Note");
	}

	public void setNote(String value) {
		set("Note", value);
	}

	public String getPosition() {
		return getString("Position");
	}

	public void setPosition(String value) {
		set("Position", value);
	}

	public String getReviewerComments() {
		return getString("ReviewerComments");
	}

	public void setReviewerComments(String value) {
		set("ReviewerComments", value);
	}

	public String getTestStepType() {
		return getString("TestStepType");
	}

	public void setTestStepType(String value) {
		set("TestStepType", value);
	}

	public void setResultType(String value) {
		set("ResultType", value);
	}

	public long getDuration() {
		return getLong("Duration");
	}

	public void setDuration(long value) {
		set("Duration", value);
	}

	public Date getCreatedAt() {
		return getDate("CreatedAt");
	}

	public void setCreatedAt(Date value) {
		set("CreatedAt", value);
	}

	/** Sets CreatedAt to now */
	public void setCreatedAt() {
		setNow("CreatedAt");
	}

	/** Sets UpdatedAt to now */
	public void setUpdatedAt() {
		setNow("UpdatedAt");
	}

	public void setCreatedByMuser(Muser value) {
		setRef("CreatedByMuserID", value);
	}

	public void setUpdatedByMuser(Muser value) {
		setRef("UpdatedByMuserID", value);
	}

	/**
	 * PrimaryDeviceID can be set as a raw int here or as a Device reference through
	 * setPrimaryDevice; both write the same field.
	 */
	public int getPrimaryDeviceID() {
		return getInt("PrimaryDeviceID");
	}

	public void setPrimaryDeviceID(int value) {
		set("PrimaryDeviceID", value);
	}

	public Device getPrimaryDevice() {
		return getRef(Device.class, "PrimaryDeviceID");
	}

	public void setPrimaryDevice(Device value) {
		setRef("PrimaryDeviceID", value);
	}

	/**
	 * Resolves the TestResultID field, the same field TestResult.getTestResultSteps uses to list
	 * its steps.
	 */
	public TestResult getTestResult() {
		return getRef(TestResult.class, "TestResultID");
	}

	public void setParentTestResultStep(TestResultStep value) {
		setRef("ParentTestResultStepID", value);
	}

	public TestResultStep[] getParentTestResultSteps() {
		return getChildren(TestResultStep.class, "ParentTestResultStepID");
	}

	public TestResultProof[] getTestResultProofs() {
		return getChildren(TestResultProof.class, "TestResultStepID");
	}

	/**
	 * Returns a List rather than an array; the entries are made by
	 * TestResult.newTestResultStepSecondaryDevice and tied to a step through
	 * TestResultStepSecondaryDevice.setTestResultStep.
	 */
	public List<TestResultStepSecondaryDevice> getTestResultStepSecondaryDevices() {
		return getChildList(TestResultStepSecondaryDevice.class, "TestResultStepID");
	}
}
