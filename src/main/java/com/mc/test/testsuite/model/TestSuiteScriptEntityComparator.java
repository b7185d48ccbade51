/*
 * Orders script entities by ascending script sequence, using the difference of the two sequence
 * numbers.
 */
package com.mc.test.testsuite.model;

import java.util.Comparator;

public class TestSuiteScriptEntityComparator implements Comparator<ITestSuiteScriptEntity> {

	
	public TestSuiteScriptEntityComparator(){
	}

	
	public int compare(ITestSuiteScriptEntity scriptEntity1, ITestSuiteScriptEntity scriptEntity2) {
		
		// Example: sequences 3 and 5 give -2, so the first sorts earlier.
		return scriptEntity1.getScriptSequence() - scriptEntity2.getScriptSequence();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ITestSuiteScriptEntity;
	}
}
