package com.mc.obmodel;

/**
 * A variable of test environments.
 */
public class TestEnvironmentVar extends DataObject {

	public String getName() {
		return getString("Name");
	}
}
