/*
 * Wraps one proof record as named fields, read and written through the inherited DataObject
 * accessors. Its step, device and user links are stored as ID fields through setRef and resolved
 * through getRef, and its captures are fetched as children keyed by TestResultProofID.
 */
package com.mc.obmodel;

import java.util.Date;

/**
 * A proof (capture) of a test result step.
 */
public class TestResultProof extends DataObject {

	public int getID() {
		return getInt("ID");
	}

	public String getNote() {
		return getString("Note");
	}

	public void setNote(String value) {
		set("Note", value);
	}

	public String getProofType() {
		return getString("ProofType");
	}

	public void setProofType(String value) {
		set("ProofType", value);
	}

	public void setBranchName(String value) {
		set("BranchName", value);
	}

	public void setIsMached(boolean value) {
		set("IsMached", value);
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

	public Date getUpdatedAt() {
		return getDate("UpdatedAt");
	}

	public void setUpdatedAt(Date value) {
		set("UpdatedAt", value);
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

	public Device getDevice() {
		return getRef(Device.class, "DeviceID");
	}

	public void setDevice(Device value) {
		setRef("DeviceID", value);
	}

	public TestResultStep getTestResultStep() {
		return getRef(TestResultStep.class, "TestResultStepID");
	}

	public void setTestResultStep(TestResultStep value) {
		// Writes the same TestResultStepID field that getTestResultStep resolves, so a step set
		// here is what the getter later returns.
		setRef("TestResultStepID", value);
	}

	public TestResultProofCapture[] getTestResultProofCaptures() {
		// Captures are tied to a proof by TestResultProofCapture.setTestResultProof, which writes
		// the TestResultProofID field this lookup uses.
		return getChildren(TestResultProofCapture.class, "TestResultProofID");
	}
}
