package com.mc.obmodel;

/**
 * A named set of variable values for test runs.
 */
public class TestEnvironment extends DataObject {

	public String getName() {
		return getString("Name");
	}

	public TestEnvironmentVarValue[] getTestEnvironmentVarValues() {
		return getChildren(TestEnvironmentVarValue.class, "TestEnvironmentID");
	}
}
