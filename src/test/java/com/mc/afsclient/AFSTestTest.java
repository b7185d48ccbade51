package com.mc.afsclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

import com.mc.stubs.StandInRule;

public class AFSTestTest {

	@Rule
	public StandInRule standIn = new StandInRule();

	/**
	 * Runs AFSTest with the given test type and fails unless it exits with 0 and prints no ERROR,
	 * so each step also checks the steps before it.
	 */
	private String run(String testType) throws Exception {
		StandInRule.Run run = standIn.run(AFSTest.class, testType);
		assertEquals(run.output, 0, run.exitCode);
		assertFalse(run.output, run.output.contains("ERROR"));
		return run.output;
	}

	/**
	 * The published project after create and checkout: Action1's iphone.xml restored from its history
	 * to version 8, State1.java unchanged (its change was unchecked out)
	 */
	@Test
	public void createsChecksInAndLoadsTheTestProject() throws Exception {
		// Order matters: checkout and load both work on the project that create publishes.
		run("create");
		run("checkout");

		String load = run("load");

		// Load prints each file's label, then a CRLF, then its content.
		assertTrue(load, load.contains("Action1Java :\r\n1111111111"));
		assertTrue(load, load.contains("Action1XML :\r\n8888888888"));
		assertTrue(load, load.contains("State1Java :\r\n3333333333"));
	}
}
