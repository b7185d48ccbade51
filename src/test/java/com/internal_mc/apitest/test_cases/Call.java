/*
 * Runs a two-phone test case: the primary device types a line naming the callee's ID, and the
 * callee types "Answered". The test fails unless that text then appears on the callee within five
 * seconds.
 */
package com.internal_mc.apitest.test_cases;

import java.awt.Color;
import java.util.Map;

import com.internal_mc.apitest.Keys;
import com.mc.api.device.Device;
import com.mc.api.device.exception.DeviceExecutionException;
import com.mc.api.device.helper.KeyMode;
import com.mc.api.device.helper.TextForegroundHelper;
import com.mc.api.script.IScriptContext;
import com.mc.api.script.ScriptReturn;
import com.mc.api.script.exception.ScriptFailureException;
import com.mc.api.testcase.MultiDeviceTestCase;

/**
 * The caller dials the phone of slot Callee, which answers.
 */
public class Call extends MultiDeviceTestCase {

	public static final Call instance = new Call();

	@Override
	public Map<Integer, String> getSecondaryDeviceSlots() {
		// Slot 1 is named "Callee", and execute looks the device up by that name, so the two
		// strings must match.
		return java.util.Collections.singletonMap(1, "Callee");
	}

	@Override
	protected ScriptReturn execute(Device caller, Map<String, Device> secondaryDevices, IScriptContext context)
			throws ScriptFailureException, InterruptedException, DeviceExecutionException {
		Device callee = secondaryDevices.get("Callee");
		caller.sendKeys("Calling " + callee.getID(), KeyMode.ALPHA, Keys.QUICK);
		callee.sendKeys("Answered", KeyMode.ALPHA, Keys.QUICK);
		// The wait lasts 5000 ms and looks for black foreground text; a missed match returns FAIL
		// with "No answer" instead of throwing.
		if (!callee.waitText("Answered", 5000, new TextForegroundHelper(Color.BLACK, 0)).isMatched())
			return new ScriptReturn(context, ScriptReturn.ScriptReturnCode.FAIL, "No answer");
		return SUCCESS();
	}
}
