package com.internal_mc.apitest.test_cycles.Nightly;

/**
 * Interpreted: its test cases and devices are in TestCycle.xml beside it.
 */
public class Nightly extends com.mc.api.testcycle.TestCycleInterpreter {

	public static final Nightly instance = new Nightly();

	@Override
	protected String getTestCycleFilename() {
		// The file sits beside this class.
		return "TestCycle.xml";
	}
}
