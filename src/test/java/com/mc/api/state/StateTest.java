/*
 * Locks phone 8428 before each test and unlocks it afterwards. The tests then drive the phone with
 * keys or a browser and check which project states it reports. States are looked up by class path,
 * and the same State instance is expected back from waitFor. An unknown state path throws
 * NoSuchStateException, and a state that does not appear in time throws StateNotFoundException
 * after the full wait. The partitioned and interpreted states are checked again after leaving and
 * returning, so detection runs afresh each time.
 */
package com.mc.api.state;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import com.internal_mc.apitest.Keys;
import com.mc.api.device.Device;
import com.mc.api.device.helper.KeyMode;
import com.mc.api.state.exception.NoSuchStateException;
import com.mc.api.state.exception.StateNotFoundException;
import com.mc.api.project.TestProjectRule;
import com.mc.stubs.StandInRule;

/**
 * States of a project (com.internal_mc.apitest in the test sources) detected on a stand-in phone.
 */
public class StateTest {

	@Rule
	public StandInRule standIn = new StandInRule();
	@Rule
	public TestProjectRule project = new TestProjectRule();

	private Device device;

	@Before
	public void lockPhone() throws Exception {
		standIn.login();
		device = Device.get(8428);
		device.lock();
	}

	@After
	public void unlockPhone() {
		device.unlock();
	}

	@Test
	public void stateIsFoundByPathAndWaitedFor() throws Exception {
		State greeted = State.get("com.internal_mc.apitest.states.Greeted");
		assertFalse(device.isCurrentState(greeted));
		device.sendKeys("Hello", KeyMode.ALPHA, Keys.QUICK);
		// Typing "Hello" makes Greeted current within 3 seconds. waitFor returns the very instance
		// that was passed in.
		assertSame(greeted, device.waitFor(greeted, 3000, null));
		assertTrue(device.isCurrentState(greeted));
		assertTrue(device.getCurrentStates().contains(greeted));
		try {
			State.get("com.internal_mc.apitest.states.Asleep");
			fail();
		} catch (NoSuchStateException expected) {
		}
	}

	@Test
	public void waitForAStateThatDoesNotComeTimesOut() throws Exception {
		State greeted = State.get("com.internal_mc.apitest.states.Greeted");
		long start = System.currentTimeMillis();
		try {
			device.waitFor(greeted, 1000, null);
			fail();
		} catch (StateNotFoundException expected) {
		}
		// The timeout is honoured in full, so the failure comes no sooner than 1000 ms after the
		// call.
		assertTrue(System.currentTimeMillis() - start >= 1000);
	}

	@Test
	public void partitionedStateAsksTheDetectorOfThePhoneEachTime() throws Exception {
		State blank = State.get("com.internal_mc.apitest.states.Blank.Blank");
		// Blank holds before any input. Typing "x" leaves it, and [Home] brings it back, so the
		// result is not cached between calls.
		assertTrue(device.isCurrentState(blank));
		device.sendKeys("x", KeyMode.ALPHA, Keys.QUICK);
		assertFalse(device.isCurrentState(blank));
		device.sendKeys("[Home]", KeyMode.ALPHA, Keys.QUICK);
		assertSame(blank, device.waitFor(blank, 2000, null));
	}

	@Test
	public void interpretedStateIsWatchedForAgainAfterAWait() throws Exception {
		State welcome = State.get("com.internal_mc.apitest.states.Welcome.Welcome");
		device.OpenBrowser("http://shop.example/index.html");
		assertSame(welcome, device.waitFor(welcome, 3000, null));
		// A second wait for a state that is already current succeeds again. After [Home] the state
		// is gone, and a 500 ms wait fails.
		assertSame(welcome, device.waitFor(welcome, 3000, null));
		device.sendKeys("[Home]", KeyMode.ALPHA, Keys.QUICK);
		try {
			device.waitFor(welcome, 500, null);
			fail();
		} catch (StateNotFoundException expected) {
		}
	}
}
