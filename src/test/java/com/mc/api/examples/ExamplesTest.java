/*
 * Runs each example program through StandInRule and checks its output and the phones it used. The
 * examples covered are the program that lists and uninstalls the sample application, the single-
 * and multi-device test cases with known and unknown MCDs, and the cleanup script run of a
 * compiled test case.
 */
package com.mc.api.examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;

import com.mc.stubs.SimulatedPhone;
import com.mc.stubs.StandInRule;

public class ExamplesTest {

	@Rule
	public StandInRule standIn = new StandInRule();

	/**
	 * Returns the simulated phone with the given MCD, to check what an example left on it.
	 */
	private SimulatedPhone phone(int mcd) {
		return standIn.getStandIn().getEnsemble().getPhone(mcd);
	}

	@Test
	public void programListsAndUninstallsTheSampleApplication() throws Exception {
		StandInRule.Run run = standIn.run(ExampleProgram.class);

		assertTrue(run.output, run.output.contains("[Sample App - com.example.sampleapp]"));
		assertTrue(phone(8428).getApps().isEmpty());
	}

	@Test
	public void testCasesRunOnTheDevicesOfTheirArguments() throws Exception {
		StandInRule.Run single = standIn.run(ExampleTestCase.class, "8428");
		assertTrue(single.output, single.output.contains("ExampleTestCase Result is: com.mc.api.examples.ExampleTestCase: SUCCESS"));

		// The second argument assigns a device to another slot as "Slot 2=8429"; the run must also
		// release its lock on that phone.
		StandInRule.Run multi = standIn.run(ExampleMultiDeviceTestCase.class, "8428", "Slot 2=8429");
		assertTrue(multi.output, multi.output.contains("ExampleMultiDeviceTestCase: SUCCESS")
				&& multi.output.contains("lock on Device: [iPhone-8429] has been released"));
	}

	@Test
	public void testCasesStopOnAnUnknownDevice() throws Exception {
		StandInRule.Run single = standIn.run(ExampleTestCase.class, "9999");
		// An unknown MCD in either slot ends the run with exit code 1 and a not-found message.
		assertEquals(single.output, 1, single.exitCode);
		assertTrue(single.output, single.output.contains("Device with MCD 9999 not found"));

		StandInRule.Run multi = standIn.run(ExampleMultiDeviceTestCase.class, "8428", "Slot 2=9999");
		assertEquals(multi.output, 1, multi.exitCode);
		assertTrue(multi.output, multi.output.contains("Device with MCD 9999 not found"));
	}

	/** The example's test case, compiled from the data folder's project Tester, runs on its phone 4292 */
	@Test
	public void cleanupScriptExecutionRunsTheTestCaseOfItsProject() throws Exception {
		File classes = new File(standIn.getHome(), "tc-classes");
		classes.mkdirs();
		// The compiler returns 0 on success. It compiles tc.java against this test's class path
		// into tc-classes, which the run below takes as its argument.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"),
				"-d", classes.getPath(), "stubs/data/projects/Tester/src/com/example/tester/test_cases/tc/tc.java"));
		// Switches the login to the tester user before the run.
		standIn.user("tester", "tester123");

		StandInRule.Run run = standIn.run(ExampleCleanupScriptExecution.class.getName(), classes.getPath());

		assertFalse(run.output, run.output.contains("NoSuchScriptException"));
		assertTrue(run.output, phone(4292).getVisibleLines().contains("tc"));
	}
}
