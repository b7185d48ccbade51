package com.mc.test.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;

import com.mc.api.common.GlobalContext;
import com.mc.obmodel.Device;
import com.mc.obmodel.Script;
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

	/** Generates the stored script Hello */
	private TestScript generate() {
		context = standIn.login();
		script = context.getDataAccess().findObject(Script.class, 602);
		device = script.getScriptDevices()[0].getDevice();
		return new ScriptGen(script, context.getDataAccess().getMuser(), null, false, new HashSet<Device>()).generateScript();
	}

	@Test
	public void runsAGeneratedScriptOnThePhone() throws Exception {
		TestScript testScript = generate();
		TestManager testManager = new TestManager(context.getDataAccess(), context.getEnsembleManager(),
				new TestConsole(null, TestConsole.MODE_SUMMARY), testScript, new Device[] { device });
		testManager.setActiveScript(script);

		TestResult result = testManager.execute();

		assertTrue(result.getScriptMessage(), result.getScriptSuccess());
		assertEquals("hello typed", result.getScriptMessage());
		assertTrue(standIn.getStandIn().getEnsemble().getPhone(8428).getVisibleLines().contains("hello"));
	}

	@Test
	public void consoleRunStopsAtTheVuserLicenceCheck() throws Exception {
		TestScript testScript = generate();

		StandInRule.Run run = standIn.run(testScript.getClass().getName(), new File(standIn.getHome(), "scriptgen").getPath());

		assertEquals(run.output, 1, run.exitCode);
		assertTrue(run.output, run.output.contains("Result: FAILURE, Message: The VUSER licenses required by this script exceeds the licensed copy number."));
	}
}
