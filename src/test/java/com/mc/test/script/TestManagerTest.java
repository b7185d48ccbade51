/*
 * Loads stored Script 602 and its first device through the rule's login, then generates a
 * TestScript from it with ScriptGen. The script is then run either by a TestManager or, in one
 * test, through the generated class's main in a child JVM. For that child JVM the class path is
 * extended with the scriptgen folder.
 */
package com.mc.test.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import com.mc.api.common.GlobalContext;
import com.mc.obmodel.Device;
import com.mc.obmodel.Script;
import com.mc.obmodel.ScriptElement;
import com.mc.script.ScriptGen;
import com.mc.stubs.StandInRule;

/**
 * The stored script Hello, generated, run by the test runtime on the stand-in's phone: by a TestManager
 * as the IDE makes it (no vuser licence check), and from the script's console main, which checks the
 * licence
 */
public class TestManagerTest {

	@Rule
	public StandInRule standIn = new StandInRule();

	private GlobalContext context;
	private Script script;
	private Device device;

	@Before
	public void findHello() {
		context = standIn.login();
		// Object 602 must exist in the data the server serves. findHello runs before each test, so
		// generate and execute always have a loaded script and device.
		script = context.getDataAccess().findObject(Script.class, 602);
		device = script.getScriptDevices()[0].getDevice();
	}

	/** Generates the stored script Hello */
	private TestScript generate() {
		// The script is generated anew on each call, so an element changed before the call, as in
		// the wait test, is part of the generated script. The device set passed in is empty.
		return new ScriptGen(script, context.getDataAccess().getMuser(), null, false, new HashSet<Device>()).generateScript();
	}

	/** Runs the script as the IDE does */
	private TestResult execute(TestScript testScript) throws Exception {
		TestManager testManager = new TestManager(context.getDataAccess(), context.getEnsembleManager(),
				new TestConsole(null, TestConsole.MODE_SUMMARY), testScript, new Device[] { device });
		// The manager is given the stored script as well as the generated one before execute.
		testManager.setActiveScript(script);
		return testManager.execute();
	}

	@Test
	public void runsAGeneratedScriptOnThePhone() throws Exception {
		TestResult result = execute(generate());

		assertTrue(result.getScriptMessage(), result.getScriptSuccess());
		assertEquals("hello typed", result.getScriptMessage());
		// Besides the result, the device's visible lines must contain hello, which shows the typed
		// text reached the screen.
		assertTrue(standIn.getStandIn().getEnsemble().getPhone(8428).getVisibleLines().contains("hello"));
	}

	@Test
	public void runsWithoutACallback() throws Exception {
		TestManager testManager = new TestManager(context.getDataAccess(), context.getEnsembleManager(), null, generate(),
				new Device[] { device });
		testManager.setActiveScript(script);

		assertTrue(testManager.execute().getScriptSuccess());
	}

	@Test
	public void aWaitForTextNotOnTheScreenFailsTheScript() throws Exception {
		ScriptElement wait = context.getDataAccess().findObject(ScriptElement.class, 605);
		// Element 605 is changed in memory only, before generation: the awaited text becomes zulu
		// and every 5.0 in its XML becomes 1.0.
		wait.setXmlData(wait.getXmlData().replace("TextToWait=\"hello\"", "TextToWait=\"zulu\"").replace("5.0", "1.0"));

		TestResult result = execute(generate());

		assertFalse(result.getScriptSuccess());
		assertEquals("hello is not on the screen", result.getScriptMessage());
	}

	@Test
	public void consoleRunStopsAtTheVuserLicenceCheck() throws Exception {
		TestScript testScript = generate();

		// The generated class is looked up under the install folder's scriptgen directory, which
		// is placed ahead of the test class path.
		StandInRule.Run run = standIn.run(testScript.getClass().getName(), new File(standIn.getHome(), "scriptgen").getPath());

		// The console main exits with 1 and reports the licence failure, unlike the TestManager
		// runs above, which do not check the licence.
		assertEquals(run.output, 1, run.exitCode);
		assertTrue(run.output, run.output.contains("Result: FAILURE, Message: The VUSER licenses required by this script exceeds the licensed copy number."));
	}
}
