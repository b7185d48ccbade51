/*
 * Runs the interpreted test cycle Nightly on device 8428 and checks the results saved to a test
 * cycle record. Before each test a Testcycle named Nightly is created in a committed transaction
 * and the device is locked. Each test then writes a descriptor of ExecuteTestcase commands into a
 * temporary folder and sets a context class loader over that folder, so that TestCycle.get finds
 * the descriptor. Afterwards the cycle's saved devices and test cases are read back and compared
 * with the commands.
 */
package com.mc.api.testcycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mc.afsclient.AFSDirectory;
import com.mc.api.device.Device;
import com.mc.api.project.TestProjectRule;
import com.mc.api.script.ScriptReturn.ScriptReturnCode;
import com.mc.api.script.exception.NoSuchScriptException;
import com.mc.api.script.result.ScriptResult;
import com.mc.api.script.result.ScriptResultStep;
import com.mc.api.testcycle.codegen.InterpretedTestCycleXMLGenerator;
import com.mc.api.testcycle.helper.TestCycleHelper;
import com.mc.obmodel.DataAccess;
import com.mc.obmodel.Testcycle;
import com.mc.obmodel.TestcycleDevice;
import com.mc.obmodel.TestcycleDeviceTestcase;
import com.mc.stubs.StandInRule;

/**
 * The interpreted test cycle of a project (com.internal_mc.apitest in the test sources) run on a
 * stand-in phone, its results saved to the test cycle as they come. Its descriptor (TestCycle.xml)
 * is generated for the test cycle the test makes on the access server.
 */
public class TestCycleTest {

	/**
	 * Package test_cycles, folder Nightly, class Nightly; this matches the folder describeNightly
	 * writes the descriptor to.
	 */
	private static final String NIGHTLY = "com.internal_mc.apitest.test_cycles.Nightly.Nightly";

	@Rule
	public StandInRule standIn = new StandInRule();
	@Rule
	public TestProjectRule project = new TestProjectRule();
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private DataAccess dataAccess;
	private Device device;
	private Testcycle cycle;
	private ClassLoader projectLoader;

	@Before
	public void makeTestCycle() throws Exception {
		dataAccess = standIn.login().getDataAccess();
		device = Device.get(8428);
		device.lock();
		// A new Testcycle is made inside a transaction, and the first commit result is awaited, so
		// the record is stored before the descriptor embeds its ID.
		dataAccess.beginTransaction("new test cycle");
		cycle = new Testcycle(dataAccess, null, true);
		cycle.setName("Nightly");
		dataAccess.commit()[0].waitForCompletion(5000);
		// Saved so that unlockPhone can restore the loader that describeNightly replaces.
		projectLoader = Thread.currentThread().getContextClassLoader();
	}

	@After
	public void unlockPhone() {
		// Restores the thread's loader first, so a later test does not find this test's
		// descriptor.
		Thread.currentThread().setContextClassLoader(projectLoader);
		device.unlock();
	}

	/**
	 * Writes the descriptor of the test cycle Nightly: these commands, run on the phone
	 */
	private void describeNightly(String commands) throws Exception {
		AFSDirectory testCycles = new AFSDirectory() {
			@Override
			public String getPackagePath() {
				return "com.internal_mc.apitest.test_cycles";
			}
		};
		// The descriptor runs on the one locked device with no secondary devices and names this
		// cycle's ID, which runNightly checks the loaded cycle reports.
		String xml = new InterpretedTestCycleXMLGenerator(testCycles, "Nightly", "<root>" + commands + "</root>",
				Collections.singletonList(device.getID()), Collections.<Integer, Map<String, Integer>>emptyMap(), cycle.getID())
				.generate();
		// Laid out under the package path of NIGHTLY, so the loader set below can find it at the
		// cycle's path.
		File descriptor = new File(folder.getRoot(), "com/internal_mc/apitest/test_cycles/Nightly/TestCycle.xml");
		descriptor.getParentFile().mkdirs();
		Files.write(descriptor.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		// The project loader is the parent, so test cases and other project classes still load.
		Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] { folder.getRoot().toURI().toURL() }, projectLoader));
	}

	/**
	 * Builds one command with the test case name as its description and its full path, e.g. Hello
	 * gives desc Hello and a Path ending in test_cases.Hello.
	 */
	private static String execute(String testCase) {
		return "<command name=\"ExecuteTestcase\" desc=\"" + testCase + "\" Path=\"com.internal_mc.apitest.test_cases." + testCase + "\"/>";
	}

	private ScriptResult runNightly() throws Exception {
		TestCycleHelper helper = new TestCycleHelper();
		helper.setPrimaryDevice(device);
		// With incremental results on, each test case's result reaches the test cycle record,
		// which savedTestCases reads back.
		helper.setSaveIncrementalResults(true);
		TestCycle nightly = TestCycle.get(NIGHTLY);
		assertEquals(cycle.getID(), nightly.getTestCycleID());
		return nightly.execute(helper);
	}

	/** @return the paths of the test cases whose result is saved to the test cycle, for the phone */
	private List<String> savedTestCases() {
		List<String> paths = new ArrayList<String>();
		for (TestcycleDevice cycleDevice : cycle.getTestcycleDevices()) {
			assertEquals(device.getID(), cycleDevice.getDevice().getJumperPosition());
			for (TestcycleDeviceTestcase testCase : cycleDevice.getTestcycleDeviceTestcases())
				paths.add(testCase.getTestcasePath());
		}
		return paths;
	}

	@Test
	public void cycleRunsItsTestCasesAndSavesTheResultOfEach() throws Exception {
		describeNightly(execute("Hello") + execute("Shop.Shop"));
		ScriptResult result = runNightly();
		assertEquals(result.getReturn().getMessage(), ScriptReturnCode.SUCCESS, result.getScriptReturnCode());
		// One saved result per command, kept in command order.
		assertEquals(2, cycle.getTestResults().length);
		assertEquals(Arrays.asList("com.internal_mc.apitest.test_cases.Hello", "com.internal_mc.apitest.test_cases.Shop.Shop"),
				savedTestCases());
	}

	@Test
	public void missingTestCaseFailsItsStepAndTheCycleGoesOn() throws Exception {
		describeNightly(execute("Goodbye") + execute("Hello"));
		List<ScriptResultStep> steps = runNightly().getChildSteps();
		// Step 0 is the missing Goodbye, which fails without stopping the cycle; Hello's step is
		// at index 2, so at least one step lies between them, and only Hello's result is saved.
		assertEquals("Goodbye", steps.get(0).getDescription());
		assertEquals(ScriptReturnCode.FAIL, steps.get(0).getScriptReturnCode());
		assertEquals(ScriptReturnCode.SUCCESS, steps.get(2).getScriptReturnCode());
		assertEquals(Arrays.asList("com.internal_mc.apitest.test_cases.Hello"), savedTestCases());
		try {
			// An unknown cycle throws at lookup, with its user-friendly path in the message.
			TestCycle.get("com.internal_mc.apitest.test_cycles.Weekly.Weekly");
			fail();
		} catch (NoSuchScriptException expected) {
			assertEquals("Test Cycle [apitest/test cycles/Weekly/Weekly] not found", expected.getMessage());
		}
	}
}
