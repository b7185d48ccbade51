package com.mc.obmodel;

/**
 * A capture of a proof; CaptureID names the stored media.
 */
public class TestResultProofCapture extends DataObject {

	public String getCaptureID() {
		return getString("CaptureID");
	}

	public void setCaptureID(String value) {
		set("CaptureID", value);
	}

	public int getCaptureOrder() {
		return getInt("CaptureOrder");
	}

	public void setCaptureOrder(int value) {
		set("CaptureOrder", value);
	}

	public void setTestResultProof(TestResultProof value) {
		setRef("TestResultProofID", value);
	}
}
