/*
 * Runs actions of the test project on device 8428, which is locked before each test and unlocked
 * after, and compares the simulated phone's text with what each action should leave. The tests
 * cover lookup by class name, a partitioned action that picks its script by platform, and a
 * dynamic action that may run only from the dynamic state listing it.
 */
package com.mc.api.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import com.internal_mc.apitest.Keys;
import com.internal_mc.apitest.actions.Pick;
import com.internal_mc.apitest.states.Menu;
import com.mc.api.device.Device;
import com.mc.api.device.helper.KeyMode;
import com.mc.api.project.TestProjectRule;
import com.mc.api.script.ScriptReturn;
import com.mc.api.script.exception.NoSuchScriptException;
import com.mc.stubs.SimulatedPhone;
import com.mc.stubs.StandInRule;

/**
 * Actions of a project (com.internal_mc.apitest in the test sources) run on the stand-in's phones.
 */
public class ActionTest {

	@Rule
	public StandInRule standIn = new StandInRule();
	@Rule
	public TestProjectRule project = new TestProjectRule();

	private Device device;
	private SimulatedPhone phone;

	@Before
	public void lockPhone() throws Exception {
		standIn.login();
		device = Device.get(8428);
		device.lock();
		// The phone object is read directly, so the screen text is checked without going through
		// the device API.
		phone = standIn.getStandIn().getEnsemble().getPhone(8428);
	}

	@After
	public void unlockPhone() {
		device.unlock();
	}

	@Test
	public void actionIsFoundByPathAndEndsInItsEndState() throws Exception {
		ScriptReturn greet = device.execute(Action.get("com.internal_mc.apitest.actions.Greet")).getReturn();
		assertTrue(greet.getMessage(), greet.isSuccess());
		assertEquals("Hello", phone.getText(null));
		try {
			// A class name with no script behind it throws NoSuchScriptException rather than
			// returning null.
			Action.get("com.internal_mc.apitest.actions.Wave");
			fail();
		} catch (NoSuchScriptException expected) {
		}
	}

	@Test
	public void partitionedActionRunsThePhonesImplementationEachTime() throws Exception {
		Action clear = Action.get("com.internal_mc.apitest.actions.Clear.Clear");
		// Typing different text each round shows that Clear runs again each time and empties the
		// screen.
		for (String text : new String[] { "one", "two" }) {
			device.sendKeys(text, KeyMode.ALPHA, Keys.QUICK);
			ScriptReturn cleared = device.execute(clear).getReturn();
			assertTrue(cleared.getMessage(), cleared.isSuccess());
			assertEquals("", phone.getText(null));
		}

		// the project names no implementation for the iPhone
		Device iPhone = Device.get(8429);
		iPhone.lock();
		// Execute reports the missing script as a failed return naming the device, not as an
		// exception.
		ScriptReturn notFound = iPhone.execute(clear).getReturn();
		assertFalse(notFound.isSuccess());
		assertEquals("Action [apitest/actions/Clear/Clear] not found for device iPhone-8429", notFound.getMessage());
		iPhone.unlock();
	}

	@Test
	public void dynamicActionStartsFromTheDynamicStateThatListsIt() throws Exception {
		Menu drinks = new Menu("drinks");
		Pick tea = new Pick("Tea");
		drinks.add(tea);
		// Adding Pick to the Menu makes that menu its start state.
		assertSame(drinks, tea.getStartState());

		device.sendKeys("Menu", KeyMode.ALPHA, Keys.QUICK);
		assertTrue(drinks.getActions(device).contains(tea));
		assertTrue(device.execute(tea).getReturn().isSuccess());
		// Pick types a space and then its item, so the screen reads "Menu Tea".
		assertEquals("Menu Tea", phone.getText(null));

		device.sendKeys("[Home]", KeyMode.ALPHA, Keys.QUICK);
		// After Home the screen no longer shows "Menu", so the start state check fails and the
		// action does not run.
		ScriptReturn notInMenu = device.execute(tea).getReturn();
		assertFalse(notInMenu.isSuccess());
		assertEquals("Action [apitest/actions/Pick$Tea] cannot be executed because device is not in state [apitest/states/Menu$drinks]",
				notInMenu.getMessage());
	}
}
