package com.mc.obmodel;

/**
 * The value of a variable in a test environment.
 */
public class TestEnvironmentVarValue extends DataObject {

	public String getVarValue() {
		return getString("VarValue");
	}

	public TestEnvironmentVar getTestEnvironmentVar() {
		return getRef(TestEnvironmentVar.class, "TestEnvironmentVarID");
	}
}
