package com.mc.test.testsuite.client;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import com.mc.api.common.GlobalContext;
import com.mc.obmodel.Device;
import com.mc.obmodel.Script;
import com.mc.obmodel.ScriptElement;
import com.mc.script.IElementLink;
import com.mc.script.IElementLinkFactory;
import com.mc.script.ScriptLinkDefaults;
import com.mc.script.commands.element.ElementInstance;
import com.mc.stubs.StandInRule;
import com.mc.test.script.ScriptComponent;
import com.mc.test.testsuite.TestSuiteResult;
import com.mc.test.testsuite.console.TestSuiteConsole;

/**
 * The stored suite SampleSuite run by the IDE's suite manager: it generates and runs its script Hello
 */
public class TestSuiteManagerTest {

	@Rule
	public StandInRule standIn = new StandInRule();

	/** As the IDE does: its script editor's elements are the script commands */
	@Before
	public void registerElementFactory() {
		// The suite manager builds its elements through this factory, so it must be set before
		// execute.
		ScriptLinkDefaults.setElementVisualLinkFactory(new IElementLinkFactory() {
			@Override
			public IElementLink newIElementLink(ScriptComponent element) {
				return ElementInstance.elementFactory(element.getScriptElement(), true);
			}

			@Override
			public boolean safeDelete(ScriptComponent element) {
				return true;
			}
		});
	}

	@After
	public void unregisterElementFactory() {
		// Cleared so that the factory does not stay registered for tests that run later.
		ScriptLinkDefaults.setElementVisualLinkFactory(null);
	}

	/** Runs SampleSuite on the phone of its slot */
	private static TestSuiteResult execute(GlobalContext context) throws Exception {
		Script suite = context.getDataAccess().findObject(Script.class, 702);
		// The device of the suite's first script device, put in slot 0 and also passed as the only
		// device.
		Device device = suite.getScriptDevices()[0].getDevice();
		HashMap<Integer, Device> slots = new HashMap<Integer, Device>();
		slots.put(0, device);
		// The console gets a null first argument and summary mode; execute returns the suite's
		// result.
		return new TestSuiteManager(context.getDataAccess(), context.getEnsembleManager(),
				new TestSuiteConsole(null, TestSuiteConsole.MODE_SUMMARY), suite, new Device[] { device }, slots).execute();
	}

	@Test
	public void runsTheScriptsOfAStoredSuite() throws Exception {
		TestSuiteResult result = execute(standIn.login());

		assertTrue(result.getScriptMessage(), result.getScriptSuccess());
		// The message starts with the status and the count of successful scripts.
		assertTrue(result.getScriptMessage(), result.getScriptMessage().startsWith("Completed | Success | 1 of 1 successful"));
		assertTrue(standIn.getStandIn().getEnsemble().getPhone(8428).getVisibleLines().contains("hello"));
	}

	@Test
	public void scriptEndingWithAnExceptionFailsTheSuite() throws Exception {
		GlobalContext context = standIn.login();
		// the script waits for a text the phone doesn't show, and then ends with the return code Exception
		ScriptElement wait = context.getDataAccess().findObject(ScriptElement.class, 605);
		// The edit is made inside a transaction. Waiting on the commit's result keeps the suite
		// from reading the old element.
		context.getDataAccess().beginTransaction("wait for bye");
		// Replaces the awaited text and the return code inside the element's XML attributes.
		wait.setXmlData(wait.getXmlData().replace("TextToWait=\"hello\"", "TextToWait=\"bye\"")
				.replace("ScriptReturnCode=\"Failure\"", "ScriptReturnCode=\"Exception\""));
		context.getDataAccess().commit()[0].waitForCompletion(5000);

		TestSuiteResult result = execute(context);

		assertFalse(result.getScriptMessage(), result.getScriptSuccess());
		assertTrue(result.getScriptMessage(), result.getScriptMessage().startsWith("Completed | Failure | 0 of 1 successful"));
	}
}
