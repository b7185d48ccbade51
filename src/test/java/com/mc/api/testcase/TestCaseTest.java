package com.mc.api.testcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import com.mc.api.device.Device;
import com.mc.api.device.helper.LockHelper;
import com.mc.api.device.helper.VideoHelper;
import com.mc.api.project.TestProjectRule;
import com.mc.api.script.ScriptReturn.ScriptReturnCode;
import com.mc.api.script.exception.NoSuchScriptException;
import com.mc.api.script.result.ScriptResult;
import com.mc.api.script.result.ScriptResultCaptureDescriptor;
import com.mc.api.script.result.ScriptResultCaptureDescriptor.ScriptResultCaptureType;
import com.mc.api.script.result.ScriptResultProof;
import com.mc.api.script.result.ScriptResultStep;
import com.mc.api.testcase.helper.MultiDeviceTestCaseHelper;
import com.mc.api.testcase.helper.TestCaseHelper;
import com.mc.stubs.SimulatedPhone;
import com.mc.stubs.StandInRule;

/**
 * Test cases of a project (com.internal_mc.apitest in the test sources), Java and interpreted, run
 * on the stand-in's phones.
 */
public class TestCaseTest {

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
		// The simulated phone behind the same device number, used to inspect its screen and
		// browser.
		phone = standIn.getStandIn().getEnsemble().getPhone(8428);
	}

	/**
	 * A helper whose only device is the locked phone as primary; each call builds a fresh one.
	 */
	private TestCaseHelper onPhone() {
		TestCaseHelper helper = new TestCaseHelper();
		helper.setPrimaryDevice(device);
		return helper;
	}

	/**
	 * Collects proofs depth first, a step's own proofs before those of each child step in order.
	 * The indexes checked in the first test rely on that order.
	 */
	private static List<ScriptResultProof> proofs(ScriptResultStep step) {
		List<ScriptResultProof> proofs = new ArrayList<ScriptResultProof>(step.getProofs());
		for (ScriptResultStep child : step.getChildSteps())
			proofs.addAll(proofs(child));
		return proofs;
	}

	@After
	public void unlockPhone() {
		// Runs even when an assertion fails, so the phone is not left locked for the next test.
		device.unlock();
	}

	@Test
	public void javaTestCaseRunsItsActionAndStateAndKeepsItsProofs() throws Exception {
		ScriptResult result = TestCase.get("com.internal_mc.apitest.test_cases.Hello").execute(onPhone());
		// The script's return message serves as the assertion message, so a failure shows why the
		// script failed.
		assertEquals(result.getReturn().getMessage(), ScriptReturnCode.SUCCESS, result.getScriptReturnCode());
		assertEquals("Hello", phone.getText(null));
		List<ScriptResultProof> proofs = proofs(result);
		// Exactly two proofs are expected: text first, then an image.
		assertEquals(2, proofs.size());
		assertEquals(ScriptResultProof.ProofType.TEXT, proofs.get(0).getProofType());
		assertEquals("Hello", new String(proofs.get(0).getData()[0], "UTF-8"));
		assertEquals(ScriptResultProof.ProofType.IMAGE, proofs.get(1).getProofType());
	}

	@Test
	public void videoOfATestCaseIsKeptAsAProof() throws Exception {
		TestCaseHelper helper = onPhone();
		// Adds video capture to the run; the other constructor arguments are passed as given.
		helper.setCaptureDescriptor(new ScriptResultCaptureDescriptor(ScriptResultCaptureType.VIDEO, 5000, 2, VideoHelper.VideoType.MPEG));
		ScriptResult result = TestCase.get("com.internal_mc.apitest.test_cases.Hello").execute(helper);
		assertEquals(result.getReturn().getMessage(), ScriptReturnCode.SUCCESS, result.getScriptReturnCode());
		boolean video = false;
		// Only the result's own proofs are scanned, not those of its child steps.
		for (ScriptResultProof proof : result.getProofs())
			video |= proof.getProofType() == ScriptResultProof.ProofType.VIDEO;
		assertTrue(video);
	}

	@Test
	public void testCaseIsFoundUnderItsPathAsItsKind() throws Exception {
		try {
			TestCase.get("com.internal_mc.apitest.test_cases.Goodbye");
			fail();
		} catch (NoSuchScriptException expected) {
			// The message names the script by its project folder and the folder name "test cases"
			// rather than by the Java path.
			assertEquals("Test Case [apitest/test cases/Goodbye] not found", expected.getMessage());
		}
		// Call exists as a multi-device test case and Hello as a plain one, so each get returns
		// null for the other kind instead of throwing.
		assertNull(TestCase.get("com.internal_mc.apitest.test_cases.Call"));
		assertNull(MultiDeviceTestCase.get("com.internal_mc.apitest.test_cases.Hello"));
	}

	@Test
	public void multiDeviceTestCaseDrivesThePhoneOfEachSlot() throws Exception {
		Device callee = Device.get(8429);
		callee.lock();
		MultiDeviceTestCaseHelper helper = new MultiDeviceTestCaseHelper();
		helper.setPrimaryDevice(device);
		// The second phone is given to the helper under the slot name Callee.
		helper.setSecondaryDevice("Callee", callee);
		ScriptResult result = MultiDeviceTestCase.get("com.internal_mc.apitest.test_cases.Call").execute(helper);
		assertEquals(result.getReturn().getMessage(), ScriptReturnCode.SUCCESS, result.getScriptReturnCode());
		assertEquals("Calling 8429", phone.getText(null));
		// Both phones changed, which shows that each slot's phone was driven.
		assertEquals("Answered", standIn.getStandIn().getEnsemble().getPhone(8429).getText(null));
		callee.unlock();
	}

	@Test
	public void interpretedTestCaseTakesTheBranchOfWhatTheScreenShows() throws Exception {
		// Loaded once and run twice, with different parameters.
		TestCase shop = TestCase.get("com.internal_mc.apitest.test_cases.Shop.Shop");
		ScriptResult result = shop.execute(onPhone());
		assertEquals(result.getReturn().getMessage(), ScriptReturnCode.SUCCESS, result.getScriptReturnCode());
		assertTrue(phone.getBrowser().getFront().getUrl().endsWith("index.html#books"));
		// The quantity field of the shop page is left at 2 after the script ran.
		assertEquals("2", phone.getBrowser().getFront().getDocument().select("[name=quantity]").val());

		TestCaseHelper closed = onPhone();
		// With the parameter shop set to Closed, the script takes the other branch and ends in
		// FAIL with its own message.
		closed.setParameter("shop", "Closed");
		result = shop.execute(closed);
		assertEquals(ScriptReturnCode.FAIL, result.getScriptReturnCode());
		assertEquals("Fail: The shop did not open", result.getReturn().getMessage());
	}

	@Test
	public void testCaseGivesBackTheTestLockItTook() throws Exception {
		// Replaces the lock taken in lockPhone with a PRIMARY one, so the device is still locked
		// when unlockPhone runs.
		device.unlock();
		device.lock(new LockHelper(LockHelper.LockType.PRIMARY));
		ScriptResult result = TestCase.get("com.internal_mc.apitest.test_cases.Hello").execute(onPhone());
		assertEquals(result.getReturn().getMessage(), ScriptReturnCode.SUCCESS, result.getScriptReturnCode());
		// After the run, no TEST lock remains on the device.
		assertFalse(device.getDeviceStatus().getLocks().contains(LockHelper.LockType.TEST));
	}
}
