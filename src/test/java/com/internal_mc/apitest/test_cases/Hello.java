/*
 * Runs the Greet action, waits up to five seconds for the Greeted state, then captures the
 * screen's text and a server image as the record of the run.
 */
package com.internal_mc.apitest.test_cases;

import com.internal_mc.apitest.actions.Greet;
import com.internal_mc.apitest.states.Greeted;
import com.mc.api.device.Device;
import com.mc.api.device.exception.DeviceExecutionException;
import com.mc.api.script.IScriptContext;
import com.mc.api.script.ScriptReturn;
import com.mc.api.script.exception.ScriptFailureException;
import com.mc.api.testcase.TestCase;

/**
 * Greets, checks that the phone shows the greeting, and keeps the screen as proof.
 */
public class Hello extends TestCase {

	public static final Hello instance = new Hello();

	@Override
	protected ScriptReturn execute(Device device, IScriptContext context)
			throws ScriptFailureException, InterruptedException, DeviceExecutionException {
		// A failed Greet ends the test here with FAIL, before any wait or capture.
		if (!executeAction(Greet.instance).getReturn().isSuccess())
			return new ScriptReturn(context, ScriptReturn.ScriptReturnCode.FAIL, "Greet failed");
		waitForState(Greeted.instance, 5000, null);
		// The text extracted after the wait is handed back to captureText, so the record holds
		// what the screen showed at that point.
		device.captureText(device.extractText());
		device.captureServerImage();
		return SUCCESS();
	}
}
