package com.internal_mc.apitest.test_cases.Shop;

/**
 * Interpreted: its commands are in TestCase.xml beside it.
 */
public class Shop extends com.mc.api.testcase.TestCaseInterpreter {

	public static final Shop instance = new Shop();

	@Override
	protected String getTestCaseFilename() {
		// The file sits beside this class.
		return "TestCase.xml";
	}
}
